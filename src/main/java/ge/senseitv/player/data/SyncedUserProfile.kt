/*
 * Holds a user's synced account settings and builds a PlaylistSource whose TV, VOD and series URLs
 * share one region-based base path.
 */
package ge.senseitv.player.data

data class SyncedUserProfile(
    val ownerUid: String = "",
    val email: String = "",
    val login: String = "",
    val pass: String = "",
    val region: String = "Europe",
    val server: String = "auto",
    val favs: Set<String> = emptySet(),
    val hidden: Set<String> = emptySet()
) {
    fun buildPlaylistSource(): PlaylistSource? {
        // Returns null for blank credentials or the demo login, so no source exists until real
        // credentials are set.
        if (login.isBlank() || pass.isBlank() || login == "demo_login") return null
        // Any region other than Russia or America, including the default Europe, uses the pl host.
        val baseUrl = when (region) {
            "Russia" -> "http://ru.ru-tv.site/$login/$pass"
            "America" -> "http://us.ru-tv.site/$login/$pass"
            else -> "http://pl.ru-tv.site/$login/$pass"
        }
        
        return PlaylistSource(
            name = "Synced Account ($email)",
            tvM3uUrl = "$baseUrl/tv.m3u",
            vodM3uUrl = "$baseUrl/vod.m3u",
            seriesM3uUrl = "$baseUrl/series.m3u",
            epgUrl = "http://epg3.ru-tv.site/epg.xml.gz"
        )
    }
}
