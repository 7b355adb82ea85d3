/*
 * Hosts the whole app in one activity, choosing one of four Compose screens from the view model's
 * UI state. On television devices it also runs a LAN server, and the server's incoming commands
 * either call the view model or are replayed as D-pad key events. The server is created in
 * onCreate before setContent, so the LaunchedEffect keyed on it can see it, and it is stopped in
 * onDestroy. On other devices the activity can show a remote-control screen and cast channels to a
 * connected TV through the view model's remote client.
 */
package ge.senseitv.player

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ge.senseitv.player.remote.LanRemoteServer
import ge.senseitv.player.remote.RemoteAction
import ge.senseitv.player.ui.OnboardingScreen
import ge.senseitv.player.ui.PlayerHomeScreen
import ge.senseitv.player.ui.RemoteControlScreen
import ge.senseitv.player.ui.VideoPlayerScreen
import ge.senseitv.player.ui.theme.SenseiPlayerTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: SenseiViewModel by viewModels()
    /**
     * Stays null on non-TV devices, so every use goes through safe calls, and the command
     * collector, the player's remoteCommands and stop() then do nothing.
     */
    private var lanRemoteServer: LanRemoteServer? = null

    /**
     * Only UI_MODE_TYPE_TELEVISION counts as TV; every other mode type takes the non-TV path.
     */
    private fun isTelevisionDevice(): Boolean =
        (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Evaluated on each onCreate, so a recreated activity checks again and starts a new
        // server.
        val isTv = isTelevisionDevice()
        if (isTv) {
            lanRemoteServer = LanRemoteServer(applicationContext).also { it.start() }
        }

        setContent {
            SenseiPlayerTheme {
                val state by viewModel.uiState.collectAsState()
                val connectedTv by viewModel.remoteClient.connectedDevice.collectAsState()
                val scope = rememberCoroutineScope()

                // TV-ზე ცხოვრობს LAN-remote პულის ბრძანებების მიღება/აღსრულება.
                LaunchedEffect(lanRemoteServer) {
                    // collect keeps running while this effect stays in composition, handling
                    // commands one at a time in arrival order.
                    lanRemoteServer?.commands?.collect { command ->
                        when (command.action) {
                            RemoteAction.SEARCH_TEXT -> viewModel.updateSearch(command.payload)
                            RemoteAction.PLAY_URL -> viewModel.playDirectUrl(command.payload)
                            // Each arrow is sent as a single ACTION_DOWN event through the
                            // activity's own dispatch, so it goes to whatever currently has focus.
                            RemoteAction.UP -> dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
                            RemoteAction.DOWN -> dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
                            RemoteAction.LEFT -> dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
                            RemoteAction.RIGHT -> dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
                            RemoteAction.OK -> dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
                            // BACK first closes a playing channel by clearing it; only when
                            // nothing is playing does it go to the normal back dispatcher.
                            RemoteAction.BACK -> if (state.playingChannel != null) viewModel.playChannel(null) else onBackPressedDispatcher.onBackPressed()
                            else -> Unit
                        }
                    }
                }

                when {
                    // Branches are tried in order, so on a TV with remote mode on, nothing playing
                    // and a source set, the home screen is shown.
                    state.isRemoteMode && !isTv -> RemoteControlScreen(
                        remoteClient = viewModel.remoteClient,
                        onBackToPlayer = { viewModel.setRemoteMode(false) }
                    )

                    state.playingChannel != null -> {
                        // Re-reads playingChannel with !!, relying on the condition just checked.
                        val playing = state.playingChannel!!
                        VideoPlayerScreen(
                            channel = playing,
                            epgTitle = state.epgMap[playing.tvgId]?.title,
                            remoteCommands = lanRemoteServer?.commands,
                            onPrevious = { viewModel.switchChannelOffset(-1) },
                            onNext = { viewModel.switchChannelOffset(1) },
                            onClose = { viewModel.playChannel(null) }
                        )
                    }

                    state.activeSource == null -> OnboardingScreen(
                        state = state,
                        isTelevision = isTv,
                        onStartQr = viewModel::startQrPairing,
                        onLogin = viewModel::loginWithEmail,
                        onAddManual = viewModel::addManualPlaylist,
                        onOpenRemote = { viewModel.setRemoteMode(true) }
                    )

                    else -> PlayerHomeScreen(
                        state = state,
                        channels = viewModel.filteredChannels(),
                        isTv = isTv,
                        onSelectTab = viewModel::selectTab,
                        onSelectGroup = viewModel::selectGroup,
                        onSearchChange = viewModel::updateSearch,
                        onPlayChannel = viewModel::playChannel,
                        onCastToTv = if (connectedTv != null) { channel ->
                            scope.launch { viewModel.remoteClient.send(RemoteAction.PLAY_URL, channel.url) }
                        } else null,
                        onToggleFavorite = viewModel::toggleFavorite,
                        onOpenRemote = { viewModel.setRemoteMode(true) },
                        onDisconnect = viewModel::disconnectAccount
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // On non-TV devices the server is null, so nothing is stopped.
        lanRemoteServer?.stop()
    }
}
