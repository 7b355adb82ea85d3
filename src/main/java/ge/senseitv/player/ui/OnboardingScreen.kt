/*
 * Builds the onboarding page as one scrolling column of three cards: QR pairing, email sign-in and
 * a manual playlist. Every action goes up through the callbacks, so the caller decides what
 * happens. Form text lives only in local remembered state and is read out at click time. Progress,
 * status, error and pairing code arrive read-only through SenseiUiState. Once that state carries a
 * pairing code, the code and a QR image of the pairing link are drawn from it.
 */
package ge.senseitv.player.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import ge.senseitv.player.BuildConfig
import ge.senseitv.player.SenseiUiState
import ge.senseitv.player.ui.theme.senseiCard
import ge.senseitv.player.ui.theme.senseiCyan
import ge.senseitv.player.ui.theme.senseiNavy
import ge.senseitv.player.ui.theme.senseiTextMuted

/**
 * First screen while no playlist is active: QR pairing, email sign-in or a manual M3U playlist.
 * The remote-control button is shown only off TV.
 */
@Composable
fun OnboardingScreen(
    state: SenseiUiState,
    isTelevision: Boolean,
    onStartQr: () -> Unit,
    onLogin: (String, String) -> Unit,
    onAddManual: (String, String, String) -> Unit,
    onOpenRemote: () -> Unit,
) {
    // These are kept with remember, not rememberSaveable, so typed values reset when the screen
    // leaves the composition or the activity is recreated.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var m3uUrl by remember { mutableStateOf("") }
    var epgUrl by remember { mutableStateOf("") }
    val fieldShape = RoundedCornerShape(14.dp)

    // verticalScroll lets the three cards fit on small or landscape screens. On a television the
    // side padding widens from 16 to 48 dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(senseiNavy)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (isTelevision) 48.dp else 16.dp, vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Sensei Player", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 24.sp)
        Text("დააკავშირეთ პლეილისტი", color = senseiTextMuted, fontSize = 13.sp)
        // isTelevision hides the remote-control button. The TV test asserts that the button does
        // not exist there.
        if (!isTelevision) {
            FilledTonalButton(onClick = onOpenRemote) { Text("TV პულტი") }
        }
        // statusMessage is drawn only together with the spinner, so a message left over after
        // loading is not shown. errorMessage is drawn whatever isLoading is.
        if (state.isLoading) {
            CircularProgressIndicator(color = senseiCyan)
            state.statusMessage?.let { Text(it, color = senseiTextMuted, fontSize = 12.sp) }
        }
        state.errorMessage?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 13.sp) }

        // One modifier is reused for all three cards. It fills the width up to 520 dp, so on wide
        // screens the cards stop growing and stay centred by the column's alignment.
        val section = Modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .background(senseiCard, RoundedCornerShape(18.dp))
            .padding(14.dp)

        Column(section, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("QR კოდით დაკავშირება", color = Color.White, fontWeight = FontWeight.Bold)
            Button(onClick = onStartQr) { Text("QR კოდის შექმნა") }
            // Nothing is drawn under the button until the state holds a pairing code.
            state.pairingCode?.let { code ->
                Text(code, color = senseiCyan, fontWeight = FontWeight.Black, fontSize = 28.sp)
                // Keying remember on the code re-encodes the bitmap only when a new code arrives,
                // not on every recomposition. The encoded text is PAIR_BASE_URL with the code as
                // the code query parameter, and a test reads exactly this string back from the
                // shown image.
                val qr = remember(code) { qrBitmap("${BuildConfig.PAIR_BASE_URL}?code=$code") }
                // The bitmap has one pixel per QR module. It is scaled up to 180 dp with
                // FilterQuality.None so module edges stay hard instead of being blurred by
                // filtering.
                Image(qr.asImageBitmap(), "QR", modifier = Modifier.size(180.dp), filterQuality = FilterQuality.None)
            }
        }

        Column(section, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("ელ-ფოსტით შესვლა", color = Color.White, fontWeight = FontWeight.Bold)
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("ელ-ფოსტა") }, singleLine = true, shape = fieldShape)
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("პაროლი") }, singleLine = true, shape = fieldShape, visualTransformation = PasswordVisualTransformation())
            // The lambda reads email and password when clicked, so the latest typed values are
            // sent. Nothing is validated here, so empty strings are passed on as they are.
            Button(onClick = { onLogin(email, password) }, modifier = Modifier.fillMaxWidth()) { Text("შესვლა") }
        }

        Column(section, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("პლეილისტი ხელით", color = Color.White, fontWeight = FontWeight.Bold)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("სახელი") }, singleLine = true, shape = fieldShape)
            OutlinedTextField(m3uUrl, { m3uUrl = it }, Modifier.fillMaxWidth(), label = { Text("M3U ბმული") }, singleLine = true, shape = fieldShape)
            OutlinedTextField(epgUrl, { epgUrl = it }, Modifier.fillMaxWidth(), label = { Text("EPG ბმული") }, singleLine = true, shape = fieldShape)
            // The name and the EPG link may be empty. A test fills only the M3U link and still
            // expects the playlist to load under a default name.
            Button(onClick = { onAddManual(name, m3uUrl, epgUrl) }, modifier = Modifier.fillMaxWidth()) { Text("დამატება") }
        }
    }
}

/** Black-on-white QR code of [text], one pixel per module plus zxing's default quiet zone. */
private fun qrBitmap(text: String): Bitmap {
    // Passing 0 for width and height makes zxing use the minimum size, so the matrix is one cell
    // per module plus its margin. The matrix is indexed as [x, y].
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0)
    val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
        // Every pixel is written. Set bits become black and all others, the margin included,
        // become white.
        bitmap.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
    }
    return bitmap
}
