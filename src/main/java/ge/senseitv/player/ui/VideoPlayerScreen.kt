/*
 * Plays a channel's stream in a platform VideoView hosted by AndroidView, with a translucent
 * header and a previous/close/next button row drawn over it. The view is created once and reused,
 * so switching channels only swaps its URI through the effect keyed on channel.url. Remote
 * commands arrive as an optional flow collected in a second effect. That effect maps channel up
 * and down to the latest next/previous callbacks and toggles a local pause flag that also drives
 * the header label.
 */
package ge.senseitv.player.ui

import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import ge.senseitv.player.data.ChannelItem
import ge.senseitv.player.remote.RemoteAction
import ge.senseitv.player.remote.RemoteCommand
import ge.senseitv.player.ui.theme.senseiCyan
import ge.senseitv.player.ui.theme.senseiTextMuted
import kotlinx.coroutines.flow.Flow

/**
 * Full-screen player: the stream in a VideoView, the channel name and EPG title on top, and
 * previous/next/close below. System back closes; the LAN remote's CH_UP/CH_DOWN/PLAY_PAUSE act here.
 */
@Composable
fun VideoPlayerScreen(
    channel: ChannelItem,
    epgTitle: String?,
    remoteCommands: Flow<RemoteCommand>?,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // The view is remembered so recompositions and channel changes reuse the same instance. The
    // AndroidView factory below returns this view rather than building a new one.
    val videoView = remember { VideoView(context) }
    // This flag is local only and is not part of any shared UI state. The URL effect resets it
    // whenever a new stream starts.
    var paused by remember { mutableStateOf(false) }
    // rememberUpdatedState lets the long-running collector below always call the newest onNext and
    // onPrevious. Without it, the collection would have to restart whenever the caller passes new
    // lambdas.
    val next by rememberUpdatedState(onNext)
    val previous by rememberUpdatedState(onPrevious)

    // Registered while this screen is composed, so system back closes the player instead of
    // leaving the activity.
    BackHandler(onBack = onClose)

    // Keyed on the URL, so next, previous or a cast URL restarts this effect. It clears paused
    // before starting the new stream, so a pause label never carries over to the next channel.
    LaunchedEffect(channel.url) {
        paused = false
        videoView.setVideoURI(Uri.parse(channel.url))
        videoView.start()
    }

    // This restarts only when a different flow object is passed in, and a null flow collects
    // nothing. LaunchedEffect runs on the composition's main-thread context, so calling videoView
    // from here stays on the UI thread.
    LaunchedEffect(remoteCommands) {
        remoteCommands?.collect { command ->
            when (command.action) {
                RemoteAction.CH_UP -> next()
                RemoteAction.CH_DOWN -> previous()
                RemoteAction.PLAY_PAUSE -> {
                    // The flag is flipped first and the view is then driven from it. Successive
                    // presses therefore alternate pause and start, and the header label follows
                    // the same flag.
                    paused = !paused
                    if (paused) videoView.pause() else videoView.start()
                }
                else -> Unit
            }
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory just returns the remembered view, so layout changes never create a second
        // player.
        AndroidView(factory = { videoView }, modifier = Modifier.fillMaxSize())
        Column(
            Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .background(Color(0x99000000))
                .padding(16.dp)
        ) {
            Text(channel.name, color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
            epgTitle?.let { Text(it, color = senseiCyan, fontSize = 13.sp) }
            if (paused) Text("პაუზა", color = senseiTextMuted, fontSize = 12.sp)
        }
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .background(Color(0x99000000))
                .padding(8.dp)
        ) {
            IconButton(onClick = onPrevious) { Icon(Icons.Default.SkipPrevious, "წინა არხი", tint = Color.White) }
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, "დახურვა", tint = Color.White) }
            IconButton(onClick = onNext) { Icon(Icons.Default.SkipNext, "შემდეგი არხი", tint = Color.White) }
        }
    }
}
