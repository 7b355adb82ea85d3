/*
 * Names travel as the JSON action string, so renaming one breaks existing clients.
 */
package ge.senseitv.player.remote

/**
 * Remote control action sent over the LAN remote protocol.
 */
enum class RemoteAction {
    UP, DOWN, LEFT, RIGHT, OK,
    BACK, HOME, MENU,
    VOL_UP, VOL_DOWN, MUTE,
    CH_UP, CH_DOWN,
    PLAY_PAUSE,
    SEARCH_TEXT,
    PLAY_URL,
}
