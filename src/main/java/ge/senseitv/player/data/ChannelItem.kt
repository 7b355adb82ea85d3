package ge.senseitv.player.data

/**
 * Defaults let entries without a logo, tvg-id or archive info still be built.
 */
data class ChannelItem(
    val id: String,
    val name: String,
    val group: String,
    val url: String,
    val logoUrl: String = "",
    val tvgId: String = "",   // tvg-id for XMLTV matching
    val catchupDays: Int = 0, // archive days supported (0 = none)
)
