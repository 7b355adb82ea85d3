/*
 * Robolectric tests of the LAN remote in both roles: the phone UI and LanRemoteClient sending
 * commands, and a TV build acting on them. A real LanRemoteServer is started on this machine and
 * the commands it emits are recorded. Network service discovery is driven by hand through
 * Robolectric's NsdManager shadow, by calling the listeners the client registered. The TV test
 * connects a client to the app's own server and checks search, casting a URL, channel switching,
 * pause and volume.
 */
package ge.senseitv.player

import android.content.Context
import android.media.AudioManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ge.senseitv.player.remote.LanRemoteClient
import ge.senseitv.player.remote.LanRemoteServer
import ge.senseitv.player.remote.RemoteAction
import ge.senseitv.player.remote.RemoteCommand
import java.net.InetAddress
import java.net.Socket
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RemoteJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestHttpServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The test owns this IO scope and cancels it in tearDown, so the collector started in
     * withTvServer does not outlive the test.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @Before
    fun setUp() {
        freshInstall()
        server.files["/tv.m3u"] = PLAYLIST.toByteArray()
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
    }

    /** Runs a TV's LAN remote server on this machine and records what it receives. */
    private fun <T> withTvServer(block: (List<RemoteCommand>) -> T): T {
        // Collection starts UNDISPATCHED, so it subscribes to commands before start is called and
        // no early command is missed. A synchronized list is used because the collector adds on an
        // IO thread while the test reads on its own thread.
        val tv = LanRemoteServer(context)
        val received = Collections.synchronizedList(mutableListOf<RemoteCommand>())
        scope.launch(start = CoroutineStart.UNDISPATCHED) { tv.commands.collect { received += it } }
        tv.start()
        try {
            // Polls until a TCP connection to port 8765 succeeds, so block runs only once the
            // server is listening. stop in finally runs even if block fails.
            waitFor { runCatching { Socket("127.0.0.1", 8765).close() }.isSuccess }
            return block(received)
        } finally {
            tv.stop()
        }
    }

    @Test
    fun phoneRemoteConnectsByIpOrDiscoveryAndSendsButtons() = withTvServer { received ->
        launchApp().use {
            compose.click("TV პულტი")
            compose.waitForText("Wi-Fi პულტი")
            compose.click("OK")
            compose.waitForText("ჯერ დაუკავშირდით TV Box-ს Wi-Fi-ზე.")

            compose.type("TV Box IP (ხელით)", "127.0.0.1")
            compose.click("დაკავშირება")
            compose.waitForText("დაკავშირებულია: TV Box (127.0.0.1)")
            compose.click("OK")
            waitFor { received.map { it.action } == listOf(RemoteAction.OK) }

            val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
            val found = NsdServiceInfo().apply { serviceName = "Living Room"; serviceType = "_senseiplayer._tcp." }
            // single() also checks that the client registered exactly one discovery listener for
            // this type. The resolved info supplies the host and the 8765 port the server listens
            // on.
            nsd.getDiscoveryListeners("_senseiplayer._tcp.")!!.single().onServiceFound(found)
            nsd.getResolveListeners(found)!!.single().onServiceResolved(NsdServiceInfo().apply {
                serviceName = "Living Room"; host = InetAddress.getByName("127.0.0.1"); port = 8765
            })
            compose.click("Living Room (127.0.0.1)")
            compose.waitForText("დაკავშირებულია: Living Room")
            compose.click("🔇")
            waitFor { received.map { it.action } == listOf(RemoteAction.OK, RemoteAction.MUTE) }

            // Leaving the remote returns to the main screen, which is still onboarding because no
            // playlist was added.
            compose.click("დაბრუნება პლეიერზე")
            compose.waitForText("QR კოდის შექმნა")
        }
    }

    @Test
    fun tvsFoundTogetherAreAllListed() {
        val phone = LanRemoteClient(context)
        phone.startDiscovery()
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        val tvs = listOf("_senseiplayer._tcp." to "Living Room", "_androidtvremote2._tcp." to "Bedroom").map { (type, name) ->
            NsdServiceInfo().apply { serviceName = name; serviceType = type }.also { nsd.getDiscoveryListeners(type)!!.single().onServiceFound(it) }
        }
        // As on the platform, a resolve asked for while another one runs fails as already active.
        val failed = mutableSetOf<NsdManager.ResolveListener>()
        // For each TV in turn, any resolve already pending for a later TV fails first, and then
        // this TV's remaining listeners are resolved.
        tvs.forEachIndexed { i, tv ->
            tvs.drop(i + 1).forEach { later ->
                nsd.getResolveListeners(later).orEmpty().forEach { it.onResolveFailed(later, NsdManager.FAILURE_ALREADY_ACTIVE); failed += it }
            }
            nsd.getResolveListeners(tv).orEmpty().filterNot { it in failed }.forEach {
                // Each TV resolves to a distinct host derived from its index, so the two entries
                // stay separate.
                it.onServiceResolved(NsdServiceInfo().apply { serviceName = tv.serviceName; host = InetAddress.getByName("127.0.0.${i + 1}"); port = 8765 })
            }
        }
        assertEquals(listOf("Living Room", "Bedroom"), phone.devices.value.map { it.name })
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tvActsOnRemoteCommands() {
        asTelevision()
        launchApp().use { scenario ->
            val vm = scenario.viewModel()
            vm.addManualPlaylist("TV", server.url("/tv.m3u"), "")
            compose.waitForText("Kids Three")
            val phone = LanRemoteClient(context)
            waitFor { runBlocking { phone.connectManualIp("127.0.0.1").isSuccess } }
            fun send(action: RemoteAction, payload: String = "") = assertTrue(runBlocking { phone.send(action, payload) })
            fun playing() = vm.uiState.value.playingChannel?.name

            // SEARCH_TEXT sets the list's search query. The empty payload sent next clears it
            // before the cast.
            send(RemoteAction.SEARCH_TEXT, "sport")
            compose.waitUntil(10_000) { vm.filteredChannels().map { it.name } == listOf("Sport Two") }
            send(RemoteAction.SEARCH_TEXT, "")
            // PLAY_URL opens the player on that URL under the name Cast Stream, and BACK returns
            // to the list.
            send(RemoteAction.PLAY_URL, "http://127.0.0.1:9/cast.m3u8")
            compose.waitForText("Cast Stream")
            assertEquals("http://127.0.0.1:9/cast.m3u8", scenario.videoUri())
            send(RemoteAction.BACK)
            compose.waitForText("Kids Three")

            compose.onNodeWithText("News One").performClick()
            compose.waitForIdle()
            // Playing News One, CH_UP must move to Sport Two and CH_DOWN back again, checked
            // through the playing channel in state.
            send(RemoteAction.CH_UP)
            compose.waitUntil(10_000) { playing() == "Sport Two" }
            send(RemoteAction.CH_DOWN)
            compose.waitUntil(10_000) { playing() == "News One" }
            // Lets the player start the new channel first, which clears the pause.
            compose.waitForIdle()
            // Each PLAY_PAUSE toggles both the pause label and the VideoView's recorded state
            // between PAUSE and START.
            send(RemoteAction.PLAY_PAUSE)
            compose.waitForText("პაუზა")
            assertEquals(ShadowVideoView.PAUSE, scenario.videoState())
            send(RemoteAction.PLAY_PAUSE)
            compose.waitUntil(10_000) { scenario.videoState() == ShadowVideoView.START }

            val audio = context.getSystemService(AudioManager::class.java)!!
            // The volume is set to 5 first, so a single VOL_UP must bring the music stream to
            // exactly 6.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
            send(RemoteAction.VOL_UP)
            waitFor { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6 }
            phone.disconnect()
        }
    }

    @Test
    fun phoneSendsTheRowsChannelToTheConnectedTv() = withTvServer { received ->
        launchApp().use { scenario ->
            val vm = scenario.viewModel()
            vm.addManualPlaylist("Phone", server.url("/tv.m3u"), "")
            compose.waitForText("Kids Three")
            assertTrue(runBlocking { vm.remoteClient.connectManualIp("127.0.0.1") }.isSuccess)
            compose.onNode(hasContentDescription("TV-ზე გაგზავნა") and hasParent(hasText("Sport Two"))).performClick()
            waitFor { received.isNotEmpty() }
            assertEquals(listOf(RemoteCommand(RemoteAction.PLAY_URL, "http://127.0.0.1:9/sport.m3u8")), received.toList())
        }
    }
}
