package ge.senseitv.player

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import ge.senseitv.player.data.LocalPrefsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OnboardingJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestHttpServer()

    @Before
    fun setUp() {
        freshInstall()
        server.files["/tv.m3u"] = PLAYLIST.toByteArray()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun j1_startShowsOnboardingWithoutSavedSource() {
        launchApp().use {
            compose.waitForText("QR კოდის შექმნა")
            compose.onNodeWithText("შესვლა").assertExists()
            compose.onNodeWithText("დამატება").assertExists()
            compose.onNodeWithText("TV პულტი").assertExists()
        }
    }

    @Test
    fun j2_manualPlaylistLoadsAndIsRestoredAtNextStart() {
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
            assertEquals(server.url("/tv.m3u"), LocalPrefsStore(ApplicationProvider.getApplicationContext()).getManualSource()?.tvM3uUrl)
        }
    }

    @Test
    fun j2_unreachablePlaylistShowsMessage() {
        launchApp().use {
            compose.waitForText("დამატება")
            compose.type("სახელი", "Home")
            compose.type("M3U ბმული", server.url("/missing.m3u"))
            compose.click("დამატება")
            compose.waitForText("პლეილისტი ცარიელია ან ბმული მიუწვდომელია.")
            compose.onNodeWithText("Home").assertExists()
        }
    }
}
