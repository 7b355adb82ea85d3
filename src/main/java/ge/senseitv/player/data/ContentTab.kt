/*
 * Enumerates the content tabs, each pairing an entry with its label.
 */
package ge.senseitv.player.data

enum class ContentTab(val label: String) {
    LIVE("Live TV"),
    VOD("ფილმები"),
    SERIES("სერიალები"),
    FAVORITES("ფავორიტები"),
}
