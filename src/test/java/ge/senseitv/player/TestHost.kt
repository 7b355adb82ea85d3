/*
 * Shared helpers for the Robolectric tests: resetting static state, launching MainActivity and
 * fetching its view model, Compose shortcuts, and fixtures. TestHttpServer serves playlists and
 * guides from an in-memory path map. guide builds XMLTV whose times are relative to now, so which
 * programme is airing stays the same whenever the tests run. accountDoc, pairingDoc and
 * firestoreDoc reach the same in-memory Firestore the app uses. waitFor and firestoreDoc idle the
 * main looper so that posted callbacks run.
 */
package ge.senseitv.player

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream
import org.robolectric.Shadows.shadowOf

/** Makes Robolectric's device a TV for UiModeManager too; the "television" qualifier sets only the resources. */
fun asTelevision() {
    val uiModeManager = ApplicationProvider.getApplicationContext<Context>().getSystemService(UiModeManager::class.java)
    shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
}

/** Starts MainActivity as the launcher does. */
fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/**
 * Robolectric gives each test a new Application but keeps static state: the Auth stand-in's session
 * and AndroidViewModelFactory's cached instance, which would build view models on the first test's
 * Application and prefs. Start each test from nothing.
 */
fun freshInstall() {
    FirebaseAuth.getInstance().signOut()
    // Clearing this private static field through reflection makes the next default-factory lookup
    // build a new factory on the current test's Application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}

fun ActivityScenario<MainActivity>.viewModel(): SenseiViewModel {
    lateinit var vm: SenseiViewModel
    // onActivity runs the block on the main thread and returns after it, so vm is set by the time
    // of the return. The provider yields the instance scoped to that activity's store.
    onActivity { vm = ViewModelProvider(it)[SenseiViewModel::class.java] }
    return vm
}

fun ComposeTestRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

fun ComposeTestRule.type(label: String, text: String) = onNodeWithText(label).performScrollTo().performTextInput(text)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** A playlist and guide server on this machine (the JDK's HttpServer). */
class TestHttpServer(port: Int = 0) : Closeable {
    val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Port 0 lets the OS choose a free port, which url reads back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        // One handler serves every path. A stored path returns its bytes with their exact length;
        // any other path gets a 404 with length -1, meaning no body.
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            if (body == null) exchange.sendResponseHeaders(404, -1)
            else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

/** Three channels in groups Info, Sport and Family; stream URLs are never fetched. */
const val PLAYLIST = """#EXTM3U
#EXTINF:-1 tvg-id="news.ge" group-title="Info",News One
http://127.0.0.1:9/news.m3u8
#EXTINF:-1 tvg-id="sport.ge" group-title="Sport",Sport Two
http://127.0.0.1:9/sport.m3u8
#EXTINF:-1 tvg-id="kids.ge" group-title="Family",Kids Three
http://127.0.0.1:9/kids.m3u8
"""

/**
 * Formats times as XMLTV does: fourteen digits, a space and the numeric zone offset.
 */
private val xmltvTime = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
/**
 * The Long literal makes the product a Long. at(-30) is half an hour before now, so the guide's
 * times move with the clock.
 */
private fun at(offsetMinutes: Int) = xmltvTime.format(Date(System.currentTimeMillis() + offsetMinutes * 60_000L))

/** News and Sport air a programme now; Kids' ended an hour ago and Sport's next one is later. */
fun guide(): String = """<?xml version="1.0" encoding="UTF-8"?>
<tv>
<programme channel="news.ge" start="${at(-30)}" stop="${at(60)}"><title>Evening News</title></programme>
<programme channel="sport.ge" start="${at(-30)}" stop="${at(60)}"><title>Live Match</title></programme>
<programme channel="sport.ge" start="${at(60)}" stop="${at(120)}"><title>Later Show</title></programme>
<programme channel="kids.ge" start="${at(-120)}" stop="${at(-60)}"><title>Old Cartoon</title></programme>
</tv>"""

fun gzip(text: String): ByteArray = ByteArrayOutputStream().also { out ->
    GZIPOutputStream(out).use { it.write(text.toByteArray()) }
}.toByteArray()

/** The account cabinet's and the pairing page's side of the Firestore stand-in. */
fun accountDoc(uid: String) = FirebaseFirestore.getInstance().collection("users").document(uid)

fun pairingDoc(code: String) = FirebaseFirestore.getInstance().collection("pairing_codes").document(code)

/** Decodes the QR code that the activity's window shows now (needs GraphicsMode NATIVE). */
fun ActivityScenario<MainActivity>.shownQrCode(): String {
    lateinit var text: String
    onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Copies the drawn window into ARGB ints, which zxing turns into luminance and binarizes.
        // decode throws if it finds no QR code.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }
    return text
}

/** What a document holds now, read as the app reads it: through a snapshot listener. */
fun firestoreDoc(collection: String, id: String): DocumentSnapshot? {
    var snapshot: DocumentSnapshot? = null
    val registration = FirebaseFirestore.getInstance().collection(collection).document(id)
        .addSnapshotListener { snap, _ -> snapshot = snap }
    // The project's FirebaseFirestore delivers snapshots by posting to the main looper, so idling
    // runs the listener before the registration is removed. A missing document still gives a
    // snapshot whose exists() is false.
    shadowOf(Looper.getMainLooper()).idle()
    registration.remove()
    return snapshot
}

/** Runs the main looper until [condition] holds; background work (HTTP, sockets) goes on meanwhile. */
fun waitFor(condition: () -> Boolean) {
    // After ten seconds check throws IllegalStateException. The 10 ms sleep lets background
    // threads progress between idles.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
