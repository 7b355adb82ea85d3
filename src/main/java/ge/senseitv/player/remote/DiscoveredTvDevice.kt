/*
 * Carries a discovered device's name, host and port, plus an isSenseiPlayer flag.
 */
package ge.senseitv.player.remote

data class DiscoveredTvDevice(
    val name: String,
    val host: String,
    val port: Int,
    val isSenseiPlayer: Boolean
)
