/*
 * Draws a phone-side Wi-Fi remote for a TV box and turns each button press into a RemoteAction
 * sent through the LAN client. The client's device list and connected device are observed as
 * Compose state, so the chip row and the header redraw whenever discovery or the connection
 * changes. Picking a chip or entering an IP calls the client's connect methods on a coroutine, and
 * every remote button goes through one local helper that vibrates, sends and reports a failed
 * send. A single nullable status string, local to this screen, holds the outcome of the latest
 * connect attempt or failed send.
 */
package ge.senseitv.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.senseitv.player.remote.DiscoveredTvDevice
import ge.senseitv.player.remote.LanRemoteClient
import ge.senseitv.player.remote.RemoteAction
import ge.senseitv.player.ui.theme.senseiBlue
import ge.senseitv.player.ui.theme.senseiCard
import ge.senseitv.player.ui.theme.senseiCyan
import ge.senseitv.player.ui.theme.senseiNavy
import ge.senseitv.player.ui.theme.senseiTextMuted
import kotlinx.coroutines.launch

/**
 * All networking goes through remoteClient, and onBackToPlayer is only invoked by the header
 * button, so leaving this screen is up to the caller.
 */
@Composable
fun RemoteControlScreen(
    remoteClient: LanRemoteClient,
    onBackToPlayer: () -> Unit
) {
    // Coroutines launched from this scope belong to the screen's composition and are cancelled
    // when it leaves, so a connect or send still in flight at that point is cancelled with it.
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    // collectAsState with no initial value starts from the flows' current values, and each new
    // emission recomposes the screen.
    val devices by remoteClient.devices.collectAsState()
    val connected by remoteClient.connectedDevice.collectAsState()
    // Plain remember keeps these across recompositions but not across a configuration change such
    // as rotation, so typed text and the status reset then. statusText starts null, which keeps
    // the status line hidden.
    var manualIp by remember { mutableStateOf("") }
    var searchOnTv by remember { mutableStateOf("") }
    var statusText by remember { mutableStateOf<String?>(null) }

    // Shared by every remote button. The haptic fires before the send, so it happens even when the
    // send then fails. A false result replaces the status with a connect-first message, and a true
    // one leaves the current status as it was. payload defaults to empty, and only the search
    // button passes one.
    fun sendCmd(action: RemoteAction, payload: String = "") {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        scope.launch {
            val ok = remoteClient.send(action, payload)
            if (!ok) statusText = "ჯერ დაუკავშირდით TV Box-ს Wi-Fi-ზე."
        }
    }

    // Padding comes after verticalScroll, so it is applied inside the scrolled content and scrolls
    // with it rather than framing the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(senseiNavy)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.SettingsRemote, null, tint = senseiCyan)
                Spacer(Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    Text("Wi-Fi პულტი", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                    // The text and its colour both depend on connected: a non-null device shows
                    // its name in green, and null shows the prompt in the muted colour.
                    Text(
                        text = connected?.let { "დაკავშირებულია: ${it.name}" } ?: "აირჩიეთ TV Box Wi-Fi-ზე",
                        color = if (connected != null) Color(0xFF2ECC71) else senseiTextMuted,
                        fontSize = 11.sp
                    )
                }
            }
            FilledTonalButton(onClick = onBackToPlayer) { Text("დაბრუნება პლეიერზე") }
        }

        Spacer(Modifier.height(14.dp))
        // While discovery has found nothing, the chip row and its trailing spacer are left out
        // entirely.
        if (devices.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // A chip is highlighted when its host equals the connected device's host. Names
                // are not compared, so two entries with the same host would both be highlighted.
                // This only changes the chip's background.
                items(devices) { device ->
                    val isConnected = connected?.host == device.host
                    AssistChip(
                        onClick = {
                            scope.launch {
                                // The connecting message is set first so that it shows while
                                // connect suspends. isSuccess reduces the Result to a flag, so the
                                // cause of a failure is never shown.
                                statusText = "მოწყობილობასთან ვუერთდებით..."
                                val ok = remoteClient.connect(device).isSuccess
                                statusText = if (ok) "დაკავშირება წარმატებულია." else "თანდართული მოწყობილობა მიუწვდომელია."
                            }
                        },
                        label = { Text("${device.name} (${device.host})") },
                        colors = AssistChipDefaults.assistChipColors(
                            containerColor = if (isConnected) senseiCard else Color(0xFF202833),
                            labelColor = Color.White
                        )
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            OutlinedTextField(
                value = manualIp,
                onValueChange = { manualIp = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("TV Box IP (ხელით)") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            Spacer(Modifier.width(8.dp))
            // A blank field returns before anything is launched, so the status stays as it was.
            // Otherwise the text is passed exactly as typed.
            Button(
                onClick = {
                    if (manualIp.isBlank()) return@Button
                    scope.launch {
                        statusText = "დაკავშირება სტატიკური IP-ით..."
                        // A manual entry gets the client's fixed name and port. Only the IP
                        // comes from the user.
                        val ok = remoteClient.connectManualIp(manualIp).isSuccess
                        statusText = if (ok) "დაკავშირება წარმატებულია." else "ვერ დაუკავშირდა მითითებულ IP-ს."
                    }
                },
                shape = RoundedCornerShape(14.dp)
            ) { Text("დაკავშირება") }
        }

        // This is rendered only once some action has set a message. The spacer sits inside the
        // let, so no gap is left while the status is null.
        statusText?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = senseiCyan, fontSize = 12.sp)
        }

        Spacer(Modifier.height(20.dp))
        // Worked sizes: each arrow sits 12 dp in from the circle's edge and is 56 dp wide. The
        // left arrow therefore ends 68 dp in and the right one starts 162 dp in, leaving 94 dp
        // between them. The 76 dp OK button in the centre then has 9 dp of clearance on each side.
        // Changing the 230 dp circle, the padding or any button size can make the buttons overlap.
        Box(
            modifier = Modifier
                .size(230.dp)
                .clip(CircleShape)
                .background(senseiCard),
            contentAlignment = Alignment.Center
        ) {
            IconButton(
                onClick = { sendCmd(RemoteAction.UP) },
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp).size(56.dp)
            ) { Icon(Icons.Default.KeyboardArrowUp, null) }
            IconButton(
                onClick = { sendCmd(RemoteAction.DOWN) },
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp).size(56.dp)
            ) { Icon(Icons.Default.KeyboardArrowDown, null) }
            IconButton(
                onClick = { sendCmd(RemoteAction.LEFT) },
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp).size(56.dp)
            ) { Icon(Icons.Default.KeyboardArrowLeft, null) }
            IconButton(
                onClick = { sendCmd(RemoteAction.RIGHT) },
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp).size(56.dp)
            ) { Icon(Icons.Default.KeyboardArrowRight, null) }
            // Has no align modifier, so the Box's contentAlignment places it in the centre of the
            // circle.
            Button(
                onClick = { sendCmd(RemoteAction.OK) },
                modifier = Modifier.size(76.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = senseiBlue)
            ) { Text("OK", fontWeight = FontWeight.Black) }
        }

        Spacer(Modifier.height(20.dp))
        // SpaceEvenly gives equal gaps to the four 54 dp buttons, including before the first and
        // after the last.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            FilledTonalIconButton(onClick = { sendCmd(RemoteAction.BACK) }, modifier = Modifier.size(54.dp)) {
                Icon(Icons.Default.ArrowBack, null)
            }
            FilledTonalIconButton(onClick = { sendCmd(RemoteAction.HOME) }, modifier = Modifier.size(54.dp)) {
                Icon(Icons.Default.Home, null)
            }
            FilledTonalIconButton(onClick = { sendCmd(RemoteAction.PLAY_PAUSE) }, modifier = Modifier.size(54.dp)) {
                Icon(Icons.Default.PlayArrow, null)
            }
            // Mute shows an emoji label instead of an icon, but it still sends through sendCmd
            // like the other keys.
            FilledTonalIconButton(onClick = { sendCmd(RemoteAction.MUTE) }, modifier = Modifier.size(54.dp)) {
                Text("🔇")
            }
        }

        Spacer(Modifier.height(16.dp))
        // weight(1f) on both columns splits the row's width equally after the 12 dp gap between
        // them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(senseiCard)
                    .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("ხმა", color = senseiTextMuted, fontSize = 11.sp)
                // Each tap sends exactly one command, so holding a button down does not repeat
                // volume or channel steps.
                IconButton(onClick = { sendCmd(RemoteAction.VOL_UP) }) { Icon(Icons.Default.Add, null) }
                IconButton(onClick = { sendCmd(RemoteAction.VOL_DOWN) }) { Icon(Icons.Default.Remove, null) }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp))
                    .background(senseiCard)
                    .padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("არხი", color = senseiTextMuted, fontSize = 11.sp)
                IconButton(onClick = { sendCmd(RemoteAction.CH_UP) }) { Icon(Icons.Default.KeyboardArrowUp, null) }
                IconButton(onClick = { sendCmd(RemoteAction.CH_DOWN) }) { Icon(Icons.Default.KeyboardArrowDown, null) }
            }
        }

        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            OutlinedTextField(
                value = searchOnTv,
                onValueChange = { searchOnTv = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("ძიება TV-ზე") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            Spacer(Modifier.width(8.dp))
            // Sends the field's current text as the SEARCH_TEXT payload. The field is not cleared
            // afterwards, so pressing again sends the same text again.
            IconButton(
                onClick = { sendCmd(RemoteAction.SEARCH_TEXT, searchOnTv) },
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(senseiBlue)
            ) { Icon(Icons.Default.Search, null, tint = Color.White) }
        }
    }
}
