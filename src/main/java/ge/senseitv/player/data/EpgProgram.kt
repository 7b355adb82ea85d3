/*
 * Holds one programme's channel, title and airing window in epoch milliseconds.
 */
package ge.senseitv.player.data

data class EpgProgram(
    val channelId: String,
    val title: String,
    val startMs: Long,
    val endMs: Long,
)
