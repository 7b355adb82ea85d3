/*
 * Playlist URL set; only the TV M3U URL lacks a default.
 */
package ge.senseitv.player.data

data class PlaylistSource(
    val name: String,
    val tvM3uUrl: String,
    val vodM3uUrl: String = "",
    val seriesM3uUrl: String = "",
    val epgUrl: String = "",
)
