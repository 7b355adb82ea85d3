/*
 * Keeps the player's whole screen state in one StateFlow and fills it from one of three sources: a
 * linked account whose profile is observed, a manual playlist kept in local prefs, or a QR pairing
 * that yields either of these. On creation it restores whichever source was saved. Loading a
 * playlist fetches the live, VOD and series lists into the state, then program guide data. Tab,
 * group and search changes only set fields that filteredChannels reads on demand. Favorites are
 * stored locally and are also pushed to the account when a profile is synced.
 */
package ge.senseitv.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ge.senseitv.player.data.ChannelItem
import ge.senseitv.player.data.ContentTab
import ge.senseitv.player.data.EpgParser
import ge.senseitv.player.data.FirebaseSyncRepository
import ge.senseitv.player.data.LocalPrefsStore
import ge.senseitv.player.data.M3uParser
import ge.senseitv.player.data.PairingResult
import ge.senseitv.player.data.PlaylistSource
import ge.senseitv.player.remote.LanRemoteClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SenseiViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = LocalPrefsStore(app)
    private val repo = FirebaseSyncRepository()
    val remoteClient = LanRemoteClient(app)

    private val _uiState = MutableStateFlow(SenseiUiState())
    val uiState: StateFlow<SenseiUiState> = _uiState.asStateFlow()

    init {
        restoreSession()
    }

    /**
     * Local favorites are set first so they show even without an account; a synced profile
     * replaces them later. The current sign-in UID takes precedence over the stored linked UID,
     * and a manual source is loaded only when neither exists.
     */
    private fun restoreSession() {
        // Load local favorites first
        val localFavs = prefs.getLocalFavs()
        _uiState.update { it.copy(favorites = localFavs) }

        // Check email sign in session
        val authUid = repo.currentEmailUserUid()
        val storedLinkedUid = authUid ?: prefs.getLinkedOwnerUid()

        if (!storedLinkedUid.isNullOrBlank()) {
            attachUserSync(storedLinkedUid)
        } else {
            // Check manual saved playlist
            val manual = prefs.getManualSource()
            if (manual != null) {
                loadPlaylistSource(manual)
            }
        }
    }

    fun startQrPairing() {
        viewModelScope.launch {
            _uiState.update { it.copy(errorMessage = null, pairingCode = null) }
            // The callback can fire after the code has been shown, once pairing completes. A
            // linked account is saved and observed, and a manual playlist is saved and loaded. The
            // returned code is what the UI displays.
            repo.createPairingCode { result ->
                when (result) {
                    is PairingResult.LinkedAccount -> {
                        prefs.saveLinkedOwnerUid(result.ownerUid)
                        attachUserSync(result.ownerUid)
                    }
                    is PairingResult.ManualPlaylist -> {
                        prefs.saveManualSource(result.source)
                        loadPlaylistSource(result.source)
                    }
                }
            }.onSuccess { code ->
                _uiState.update { it.copy(pairingCode = code) }
            }.onFailure { e ->
                _uiState.update { it.copy(errorMessage = "QR კოდის შექმნა ვერ მოხერხდა: ${e.message}") }
            }
        }
    }

    fun loginWithEmail(email: String, password: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // On success isLoading stays true here; attachUserSync clears it, either through
            // loadPlaylistSource or when the profile builds no playlist.
            repo.signInWithEmail(email, password).onSuccess { uid ->
                prefs.saveLinkedOwnerUid(uid)
                attachUserSync(uid)
            }.onFailure { e ->
                _uiState.update { it.copy(isLoading = false, errorMessage = "შესვლა ვერ მოხერხდა: ${e.message}") }
            }
        }
    }

    fun addManualPlaylist(name: String, m3uUrl: String, epgUrl: String) {
        // A blank name falls back to a default label, and URLs are trimmed before being saved and
        // fetched.
        val source = PlaylistSource(
            name = name.ifBlank { "ჩემი პლეილისტი" },
            tvM3uUrl = m3uUrl.trim(),
            epgUrl = epgUrl.trim()
        )
        prefs.saveManualSource(source)
        loadPlaylistSource(source)
    }

    private fun attachUserSync(ownerUid: String) {
        // Runs on every profile update. Favorites and hidden are replaced by the profile's sets,
        // discarding any local changes. The second callback disconnects, clearing all stored
        // state.
        repo.observeUserProfile(ownerUid, { profile ->
            val source = profile.buildPlaylistSource()
            // Read before the update. activeSource is set only by loadPlaylistSource, so a profile
            // change that leaves the source equal, such as a favorites edit, does not refetch the
            // playlists.
            val prevSource = _uiState.value.activeSource
            _uiState.update {
                it.copy(
                    syncedProfile = profile,
                    favorites = profile.favs,
                    hidden = profile.hidden,
                    pairingCode = null,
                    errorMessage = if (source == null) "კაბინეტში მიაბით თქვენი პლეილისტის ლოგინი/პაროლი." else null
                )
            }
            if (source != null && source != prevSource) {
                loadPlaylistSource(source)
            } else if (source == null) {
                _uiState.update { it.copy(isLoading = false) }
            }
        }, {
            disconnectAccount()
        })
    }

    fun loadPlaylistSource(source: PlaylistSource) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null, statusMessage = "იტვირთება პლეილისტი...", activeSource = source, pairingCode = null) }

            // A failed fetch becomes an empty list, so one bad URL does not stop the others. VOD
            // and series are fetched only when their URLs are non-blank, and the three fetches run
            // one after another.
            val tvList = runCatching { M3uParser.fetchAndParse(source.tvM3uUrl) }.getOrElse { emptyList() }
            val vodList = if (source.vodM3uUrl.isNotBlank()) {
                runCatching { M3uParser.fetchAndParse(source.vodM3uUrl) }.getOrElse { emptyList() }
            } else emptyList()
            val seriesList = if (source.seriesM3uUrl.isNotBlank()) {
                runCatching { M3uParser.fetchAndParse(source.seriesM3uUrl) }.getOrElse { emptyList() }
            } else emptyList()

            // The error appears only when all three lists are empty. The group resets to "ყველა",
            // which filteredChannels treats as no group filter.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    statusMessage = null,
                    liveChannels = tvList,
                    vodItems = vodList,
                    seriesItems = seriesList,
                    errorMessage = if (tvList.isEmpty() && vodList.isEmpty() && seriesList.isEmpty()) "პლეილისტი ცარიელია ან ბმული მიუწვდომელია." else null,
                    selectedGroup = "ყველა"
                )
            }

            // Guide data arrives after the lists are shown, so channels appear first. With a blank
            // URL the previous epgMap is left as it is.
            if (source.epgUrl.isNotBlank()) {
                val prog = EpgParser.fetchCurrentPrograms(source.epgUrl)
                _uiState.update { it.copy(epgMap = prog) }
            }
        }
    }

    fun selectTab(tab: ContentTab) {
        // The group is reset because a group picked on one tab may not exist on another.
        _uiState.update { it.copy(selectedTab = tab, selectedGroup = "ყველა") }
    }

    fun selectGroup(group: String) {
        _uiState.update { it.copy(selectedGroup = group) }
    }

    fun updateSearch(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
    }

    fun toggleFavorite(channelName: String) {
        val updated = _uiState.value.favorites.toMutableSet()
        // add returns false when the name is already present, and that case removes it. Favorites
        // are keyed by name, so items with the same name in different lists toggle together.
        if (!updated.add(channelName)) {
            updated.remove(channelName)
        }
        _uiState.update { it.copy(favorites = updated) }
        prefs.saveLocalFavs(updated)

        // Local save always happens; the account is updated only when a synced profile has a
        // non-blank ownerUid.
        val uid = _uiState.value.syncedProfile?.ownerUid
        if (!uid.isNullOrBlank()) {
            viewModelScope.launch { repo.updateFavorites(uid, updated) }
        }
    }

    fun playChannel(channel: ChannelItem?) {
        _uiState.update { it.copy(playingChannel = channel) }
    }

    fun playDirectUrl(url: String, title: String = "Cast Stream") {
        if (url.isBlank()) return
        // Blank URLs are ignored; otherwise the URL is wrapped as a ChannelItem so it plays
        // through the same path as a list item.
        playChannel(ChannelItem(url, title, "Cast", url))
    }

    /**
     * Steps through the currently filtered list, so next and previous follow the tab, group and
     * search. Nothing happens when the playing item is not in that list.
     */
    fun switchChannelOffset(delta: Int) {
        val current = _uiState.value.playingChannel ?: return
        val list = filteredChannels()
        if (list.isEmpty()) return
        val idx = list.indexOfFirst { it.id == current.id }
        if (idx < 0) return
        // Adding list.size keeps the index non-negative: with size 5, index 0 and delta -1, (0 - 1
        // + 5) % 5 = 4. This holds while delta is at least -size.
        val nextIdx = (idx + delta + list.size) % list.size
        playChannel(list[nextIdx])
    }

    fun setRemoteMode(enabled: Boolean) {
        _uiState.update { it.copy(isRemoteMode = enabled) }
        if (enabled) {
            remoteClient.startDiscovery()
        } else {
            remoteClient.stopDiscovery()
        }
    }

    /**
     * Clears prefs as well, so local favorites and any manual playlist are lost along with the
     * linked account.
     */
    fun disconnectAccount() {
        repo.signOut()
        prefs.clearAll()
        _uiState.value = SenseiUiState()
    }

    /**
     * Filters in a fixed order: tab list, then hidden names removed, then group, then search. The
     * Favorites tab merges all three lists and keeps names in favorites.
     */
    fun filteredChannels(): List<ChannelItem> {
        val s = _uiState.value
        val baseList = when (s.selectedTab) {
            ContentTab.LIVE -> s.liveChannels
            ContentTab.VOD -> s.vodItems
            ContentTab.SERIES -> s.seriesItems
            ContentTab.FAVORITES -> (s.liveChannels + s.vodItems + s.seriesItems).filter { s.favorites.contains(it.name) }
        }.filter { !s.hidden.contains(it.name) }

        val groupFiltered = if (s.selectedGroup == "ყველა") baseList else baseList.filter { it.group == s.selectedGroup }

        val query = s.searchQuery.trim().lowercase()
        // Search is case-insensitive and trimmed, and it matches a substring of either the name or
        // the group. For example, " News " matches the group "World News".
        return if (query.isEmpty()) groupFiltered else groupFiltered.filter { it.name.lowercase().contains(query) || it.group.lowercase().contains(query) }
    }

    override fun onCleared() {
        // Tears down the repository and stops LAN discovery and the remote connection when the
        // ViewModel is destroyed.
        super.onCleared()
        repo.cleanup()
        remoteClient.stopDiscovery()
        remoteClient.disconnect()
    }
}
