/*
 * Draws the player's browsing screen as one column from the passed SenseiUiState and the channels
 * list. Its only state of its own is the remembered group list. Every user action goes out through
 * the callback parameters, so tab, group and search changes show up only once the caller updates
 * the state and recomposes. Group chips come from the selected tab's full content, or from
 * channels itself for favorites, while the list below shows channels as given. A loading flag or
 * an empty list replaces that list with a status message.
 */
package ge.senseitv.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.senseitv.player.SenseiUiState
import ge.senseitv.player.data.ChannelItem
import ge.senseitv.player.data.ContentTab
import ge.senseitv.player.ui.theme.senseiBlue
import ge.senseitv.player.ui.theme.senseiCyan
import ge.senseitv.player.ui.theme.senseiNavy
import ge.senseitv.player.ui.theme.senseiTextMuted

/**
 * Playlist home: header, content tabs, search, group filter and channel list,
 * with larger padding on TV.
 */
@Composable
fun PlayerHomeScreen(
    state: SenseiUiState,
    channels: List<ChannelItem>,
    isTv: Boolean,
    onSelectTab: (ContentTab) -> Unit,
    onSelectGroup: (String) -> Unit,
    onSearchChange: (String) -> Unit,
    onPlayChannel: (ChannelItem) -> Unit,
    onCastToTv: ((ChannelItem) -> Unit)?,
    onToggleFavorite: (String) -> Unit,
    onOpenRemote: () -> Unit,
    onDisconnect: () -> Unit,
) {
    // Picks the unfiltered source for the group chips. The live, VOD and series tabs use the
    // state's own lists, but FAVORITES uses the channels argument, so favorites groups follow
    // whatever the caller passed in.
    val allInTab = when (state.selectedTab) {
        ContentTab.LIVE -> state.liveChannels
        ContentTab.VOD -> state.vodItems
        ContentTab.SERIES -> state.seriesItems
        ContentTab.FAVORITES -> channels
    }
    // The fixed first entry is put in front, then each item's group in first-seen order with
    // duplicates dropped. For example, groups News, Sport, News give [first entry, News, Sport].
    // remember recomputes only when allInTab changes by equality, not on every recomposition.
    val groups = remember(allInTab) { listOf("ყველა") + allInTab.map { it.group }.distinct() }
    // TV gets twice the phone padding horizontally (28 vs 14 dp) and 20 vs 12 dp vertically. The
    // same flag also hides the remote button and turns off compact rows.
    val hPad = if (isTv) 28.dp else 14.dp
    val vPad = if (isTv) 20.dp else 12.dp

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(senseiNavy)
            .padding(horizontal = hPad, vertical = vPad),
    ) {
        // Header row: SpaceBetween pushes the title block to the start and the action buttons to
        // the end.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.LiveTv, null, tint = senseiCyan, modifier = Modifier.size(28.dp))
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("Sensei Player", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 19.sp)
                    // The subtitle shows the active source's name, or a fixed text when
                    // activeSource is null. It is kept to one line and ellipsized.
                    Text(
                        state.activeSource?.name ?: "დაკავშირებულია",
                        color = senseiTextMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only non-TV devices get the button that calls onOpenRemote. The disconnect
                // button after it is shown on both.
                if (!isTv) {
                    Button(
                        onClick = onOpenRemote,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = senseiBlue),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    ) {
                        Icon(Icons.Default.CastConnected, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("TV", fontSize = 13.sp)
                    }
                }
                IconButton(onClick = onDisconnect) {
                    Icon(Icons.Default.Logout, null, tint = senseiTextMuted)
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per ContentTab, in declaration order. A tap only reports the tab, and the
            // highlight moves once state.selectedTab is updated.
            items(ContentTab.entries) { tab ->
                FilterChip(
                    selected = state.selectedTab == tab,
                    onClick = { onSelectTab(tab) },
                    label = { Text(tab.label, fontSize = 12.sp) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = senseiBlue,
                        selectedLabelColor = Color.White,
                        containerColor = Color(0x1AFFFFFF),
                        labelColor = Color.White,
                    ),
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // Controlled field: it shows state.searchQuery, so typed text appears only after
        // onSearchChange feeds it back into the state.
        OutlinedTextField(
            value = state.searchQuery,
            onValueChange = onSearchChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("ძებნა...", fontSize = 13.sp) },
            leadingIcon = { Icon(Icons.Default.Search, null, tint = senseiTextMuted, modifier = Modifier.size(18.dp)) },
            trailingIcon = {
                if (state.searchQuery.isNotEmpty()) {
                    // Clearing goes through the same callback with an empty string, so the caller
                    // sees it as an ordinary edit. The icon is hidden while the query is already
                    // empty.
                    IconButton(onClick = { onSearchChange("") }) {
                        Icon(Icons.Default.Close, null, tint = senseiTextMuted, modifier = Modifier.size(16.dp))
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
        )

        Spacer(Modifier.height(10.dp))

        // A size of 1 means only the fixed first entry, so the tab has no items. In that case the
        // group row and its trailing spacer are skipped.
        if (groups.size > 1) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(groups) { group ->
                    FilterChip(
                        // The sentinel chip counts as selected exactly when no group filter is
                        // set (`selectedGroup == "ყველა"`).
                        selected = state.selectedGroup == group,
                        onClick = { onSelectGroup(group) },
                        label = { Text(group, fontSize = 10.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = senseiCyan,
                            selectedLabelColor = senseiNavy,
                            containerColor = Color(0x1AFFFFFF),
                            labelColor = Color.White,
                        ),
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        when {
            // Loading is checked first, so the spinner replaces any list, empty or not. The status
            // message falls back to fixed text when it is null.
            state.isLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = senseiCyan)
                    Spacer(Modifier.height(12.dp))
                    Text(state.statusMessage ?: "იტვირთება...", color = senseiTextMuted)
                }
            }
            // When loading is done and channels is empty, errorMessage is shown if set, otherwise
            // a fixed not-found text. Any empty channels list lands here, whatever filtering
            // produced it.
            channels.isEmpty() -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text(
                    state.errorMessage ?: "არხები ვერ მოიძებნა.",
                    color = senseiTextMuted,
                    fontSize = 14.sp,
                )
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by id, so a row's state follows its channel when the list is
                // reordered or filtered. Ids must be unique within channels, because LazyColumn
                // rejects duplicate keys. A row is highlighted when its id matches the playing
                // channel, and none is when playingChannel is null. Favorites are toggled by
                // channel name rather than id, and the cast action does nothing when onCastToTv is
                // null.
                items(
                    items = channels,
                    key = { it.id },
                ) { channel ->
                    ChannelRow(
                        channel = channel,
                        selected = state.playingChannel?.id == channel.id,
                        compact = !isTv,
                        onPlay = { onPlayChannel(channel) },
                        onFavorite = { onToggleFavorite(channel.name) },
                        onCast = { onCastToTv?.invoke(channel) },
                    )
                }
            }
        }
    }
}
