/*
 * Holds one immutable snapshot of what the player screen shows: loading and message state,
 * pairing, the chosen source and profile, content for each tab, and the current filters and
 * playback.
 */
package ge.senseitv.player

import ge.senseitv.player.data.ChannelItem
import ge.senseitv.player.data.ContentTab
import ge.senseitv.player.data.EpgProgram
import ge.senseitv.player.data.PlaylistSource
import ge.senseitv.player.data.SyncedUserProfile

/**
 * Every field has a default, so SenseiUiState() starts on the LIVE tab with empty lists and sets,
 * an empty search query and nothing playing; since all fields are val, an update needs a new
 * instance, such as one from copy().
 */
data class SenseiUiState(
    val isLoading: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val pairingCode: String? = null,
    val activeSource: PlaylistSource? = null,
    val syncedProfile: SyncedUserProfile? = null,
    val selectedTab: ContentTab = ContentTab.LIVE,
    val liveChannels: List<ChannelItem> = emptyList(),
    val vodItems: List<ChannelItem> = emptyList(),
    val seriesItems: List<ChannelItem> = emptyList(),
    val epgMap: Map<String, EpgProgram> = emptyMap(),
    val favorites: Set<String> = emptySet(),
    val hidden: Set<String> = emptySet(),
    val selectedGroup: String = "ყველა",
    val searchQuery: String = "",
    val playingChannel: ChannelItem? = null,
    val isRemoteMode: Boolean = false,
)
