/*
 * Robolectric tests of how the app gets its playlist: the onboarding page, manual links, QR
 * pairing, email sign-in, the order of sources at start, and disconnecting. They drive the app
 * through visible text and the view model. They also read and write Firebase Auth and Firestore
 * documents and expect the app to react to those writes. The local HTTP server serves the test
 * playlist, and a path it does not hold serves as an unreachable link.
 */
package ge.senseitv.player

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.auth.FirebaseAuth
import androidx.test.core.app.ApplicationProvider
import ge.senseitv.player.data.LocalPrefsStore
import ge.senseitv.player.data.PlaylistSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestHttpServer()
    /**
     * A getter, so each use fetches the application context of the running test.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        freshInstall()
        server.files["/tv.m3u"] = PLAYLIST.toByteArray()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun startShowsOnboardingWithoutSavedSource() {
        launchApp().use {
            compose.waitForText("QR კოდის შექმნა")
            compose.onNodeWithText("შესვლა").assertExists()
            compose.onNodeWithText("დამატება").assertExists()
            compose.onNodeWithText("TV პულტი").assertExists()
        }
    }

    @Test
    fun manualPlaylistLoadsAndIsRestoredAtNextStart() {
        launchApp().use {
            compose.waitForText("დამატება")
            compose.type("M3U ბმული", server.url("/tv.m3u"))
            compose.click("დამატება")
            compose.waitForText("Kids Three")
            compose.onNodeWithText("News One").assertExists()
            compose.onNodeWithText("ჩემი პლეილისტი").assertExists()
        }
        launchApp().use {
            compose.waitForText("Sport Two")
            // The saved manual source keeps the link exactly as it was typed.
            assertEquals(server.url("/tv.m3u"), LocalPrefsStore(context).getManualSource()?.tvM3uUrl)
        }
    }

    @Test
    fun unreachablePlaylistShowsMessage() {
        launchApp().use {
            compose.waitForText("დამატება")
            compose.type("სახელი", "Home")
            compose.type("M3U ბმული", server.url("/missing.m3u"))
            compose.click("დამატება")
            compose.waitForText("პლეილისტი ცარიელია ან ბმული მიუწვდომელია.")
            compose.onNodeWithText("Home").assertExists()
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrPairingLoadsTheApprovedPlaylistOrLinksTheOwner() {
        asTelevision()
        launchApp().use { scenario ->
            val vm = scenario.viewModel()
            compose.waitForText("QR კოდის შექმნა")
            compose.onNodeWithText("TV პულტი").assertDoesNotExist()
            compose.click("QR კოდის შექმნა")
            compose.waitUntil(10_000) { vm.uiState.value.pairingCode != null }
            val code = vm.uiState.value.pairingCode!!
            // A pairing code is six digits. The same code is shown as text, encoded in the QR link
            // and written to a Firestore document with status pending.
            assertTrue(code.matches(Regex("\\d{6}")))
            compose.onNodeWithText(code).assertExists()
            assertEquals("${BuildConfig.PAIR_BASE_URL}?code=$code", scenario.shownQrCode())
            assertEquals("pending", firestoreDoc("pairing_codes", code)?.getString("status"))

            val playlist = mapOf("name" to "Paired", "url" to server.url("/tv.m3u"), "epgUrl" to "")
            // Approving with a manualPlaylist map must load that playlist under its name and
            // delete the pairing document.
            pairingDoc(code).update(mapOf("status" to "approved", "manualPlaylist" to playlist))
            compose.waitForText("Sport Two")
            compose.onNodeWithText("Paired").assertExists()
            assertEquals(false, firestoreDoc("pairing_codes", code)?.exists())

            // After disconnecting, a second code is approved with only an ownerUid. That account
            // has no playlist credentials, so the app shows the same message as the email test's
            // bare account and stores the owner uid locally.
            vm.disconnectAccount()
            compose.click("QR კოდის შექმნა")
            compose.waitUntil(10_000) { vm.uiState.value.pairingCode != null }
            accountDoc("owner-7").set(mapOf("email" to "tv@sensei.ge"))
            pairingDoc(vm.uiState.value.pairingCode!!).update(mapOf("status" to "approved", "ownerUid" to "owner-7"))
            compose.waitForText("კაბინეტში მიაბით თქვენი პლეილისტის ლოგინი/პაროლი.")
            assertEquals("owner-7", LocalPrefsStore(context).getLinkedOwnerUid())
        }
    }

    @Test
    fun emailLoginLoadsTheAccountPlaylist() {
        // The account's playlist host resolves to this machine through src/test/resources/hosts.
        TestHttpServer(80).use { accountHost ->
            accountHost.files["/u8/p8/tv.m3u"] = PLAYLIST.toByteArray()
            launchApp().use {
                compose.type("ელ-ფოსტა", "viewer@sensei.ge")
                // Signing in without a password must fail first. The error is matched as a prefix
                // because the reason text after it varies.
                compose.click("შესვლა")
                compose.waitForText("შესვლა ვერ მოხერხდა: ", substring = true)
                compose.type("პაროლი", "secret")
                compose.click("შესვლა")
                compose.waitUntil(10_000) { FirebaseAuth.getInstance().currentUser != null }
                val uid = FirebaseAuth.getInstance().currentUser!!.uid
                // The account document is written only after sign-in and then rewritten, so the
                // app has to follow changes to it. It first sees no credentials, then login, pass,
                // favourites and hidden channels.
                accountDoc(uid).set(mapOf("email" to "viewer@sensei.ge"))
                compose.waitForText("კაბინეტში მიაბით თქვენი პლეილისტის ლოგინი/პაროლი.")

                accountDoc(uid).set(mapOf("email" to "viewer@sensei.ge", "login" to "u8", "pass" to "p8",
                    "favs" to listOf("News One"), "hidden" to listOf("Kids Three")))
                compose.waitForText("Sport Two")
                compose.onNodeWithText("Synced Account (viewer@sensei.ge)").assertExists()
                // Channels named in hidden are left out of the list.
                compose.onNodeWithText("Kids Three").assertDoesNotExist()
                compose.onNode(hasContentDescription("ფავორიტი") and hasParent(hasText("Sport Two"))).performClick()
                // Starring a channel appends it to the account's favs array in Firestore, after
                // the favourite already there.
                waitFor { firestoreDoc("users", uid)?.get("favs") == listOf("News One", "Sport Two") }
            }
        }
    }

    @Test
    fun startPrefersEmailSessionThenLinkedUidThenManualPlaylist() {
        val prefs = LocalPrefsStore(context)
        prefs.saveManualSource(PlaylistSource("Saved", server.url("/tv.m3u")))
        prefs.saveLinkedOwnerUid("owner-9")
        accountDoc("owner-9").set(mapOf("email" to "linked@sensei.ge", "login" to "l9", "pass" to "p9"))
        // Reading result without waiting relies on the sign-in task having already completed at
        // this point.
        val emailUid = FirebaseAuth.getInstance().signInWithEmailAndPassword("mail@sensei.ge", "pw").result.user!!.uid
        accountDoc(emailUid).set(mapOf("email" to "mail@sensei.ge", "login" to "m9", "pass" to "p9"))
        // Launches a fresh app, waits until a source is active and returns its name. use closes
        // the scenario, so the next call starts over.
        fun startedSource() = launchApp().use { scenario ->
            val vm = scenario.viewModel()
            compose.waitUntil(10_000) { vm.uiState.value.activeSource != null }
            vm.uiState.value.activeSource!!.name
        }
        assertEquals("Synced Account (mail@sensei.ge)", startedSource())
        FirebaseAuth.getInstance().signOut()
        assertEquals("Synced Account (linked@sensei.ge)", startedSource())
        prefs.saveLinkedOwnerUid(null)
        assertEquals("Saved", startedSource())
    }

    @Test
    fun disconnectSignsOutWipesPrefsAndReturnsToOnboarding() {
        launchApp().use { scenario ->
            val vm = scenario.viewModel()
            // loginWithEmail is not awaited before the playlist and a favourite are added.
            // Disconnecting must undo all of it: state equals a fresh SenseiUiState, Auth is
            // signed out, the linked uid, manual source and local favourites are cleared, and the
            // next launch shows onboarding.
            vm.loginWithEmail("leaving@sensei.ge", "pw")
            vm.addManualPlaylist("Mine", server.url("/tv.m3u"), "")
            compose.waitForText("News One")
            vm.toggleFavorite("News One")
            vm.disconnectAccount()
            compose.waitForText("QR კოდის შექმნა")
            assertEquals(SenseiUiState(), vm.uiState.value)
        }
        val prefs = LocalPrefsStore(context)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(prefs.getLinkedOwnerUid())
        assertNull(prefs.getManualSource())
        assertTrue(prefs.getLocalFavs().isEmpty())
        launchApp().use { compose.waitForText("QR კოდის შექმნა") }
    }
}
