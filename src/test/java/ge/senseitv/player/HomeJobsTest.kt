/*
 * Robolectric UI tests of the channel list and the player on a phone-sized screen, run against a
 * local HTTP server that serves a playlist and a gzipped guide. Each test adds the playlist
 * through the view model, waits for the last channel to appear, then drives Compose semantics
 * nodes. The helpers at the end find the VideoView in the activity's view tree and read back the
 * URI and the play state Robolectric recorded for it. The other test classes use these helpers
 * too.
 */
package ge.senseitv.player

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ge.senseitv.player.data.ContentTab
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVideoView

/**
 * The qualifier fixes a 411 by 891 dp phone configuration without the television qualifier, so the
 * phone layout is used on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeJobsTest {
    /**
     * An empty compose rule attaches to whatever activity the test launches, so one test can start
     * the app several times.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = TestHttpServer()

    @Before
    fun setUp() {
        freshInstall()
        server.files["/tv.m3u"] = PLAYLIST.toByteArray()
        // The guide is served gzipped. The guide test expects titles from it, so the app's loader
        // has to read the compressed form.
        server.files["/guide.xml.gz"] = gzip(guide())
    }

    @After
    fun tearDown() = server.close()

    /** Starts the app with the test playlist added as onboarding adds it. */
    private fun <T> withPlaylist(block: (ActivityScenario<MainActivity>) -> T): T = launchApp().use { scenario ->
        scenario.viewModel().addManualPlaylist("Test", server.url("/tv.m3u"), server.url("/guide.xml.gz"))
        compose.waitForText("Kids Three")
        block(scenario)
    }

    /**
     * All three channels are checked every time: listed names must be present and the others
     * absent. The assertion message is the channel name that failed. waitForIdle lets filtering
     * settle first.
     */
    private fun shown(vararg names: String) {
        compose.waitForIdle()
        for (name in listOf("News One", "Sport Two", "Kids Three")) {
            assertEquals(name, name in names, compose.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty())
        }
    }

    /**
     * Chips are matched by text plus the Checkbox role. Without the role, a row's group line or a
     * tab with the same text would match too.
     */
    private fun chip(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))

    /**
     * The star's description is the same on every row, so hasParent narrows the match to the row
     * whose text holds the name.
     */
    private fun favourite(name: String) =
        compose.onNode(hasContentDescription("ფავორიტი") and hasParent(hasText(name))).performClick()

    @Test
    fun tabsGroupChipsAndSearchFilterTheList() {
        withPlaylist {
            ContentTab.entries.forEach { compose.onNodeWithText(it.label).assertExists() }
            chip("ყველა").assertIsSelected()
            chip("Sport").performClick()
            shown("Sport Two")
            chip("Sport").assertIsSelected()
            chip("ყველა").assertIsNotSelected()
            chip("ყველა").performClick()
            chip("ყველა").assertIsSelected()
            shown("News One", "Sport Two", "Kids Three")

            // The mixed-case query can only match Kids Three through its group, and the Family
            // chip stays available. This shows that search covers groups and ignores case.
            compose.onNode(hasSetTextAction()).performTextReplacement("fAmIlY")
            shown("Kids Three")
            chip("Family").assertExists()
            compose.onNode(hasSetTextAction()).performTextReplacement("ONE")
            shown("News One")
        }
    }

    @Test
    fun favouritesToggleByNameAndAreRestoredAtStart() {
        withPlaylist {
            favourite("News One")
            favourite("Kids Three")
            compose.onNodeWithText(ContentTab.FAVORITES.label).performClick()
            shown("News One", "Kids Three")
        }
        withPlaylist { scenario ->
            assertEquals(setOf("News One", "Kids Three"), scenario.viewModel().uiState.value.favorites)
            compose.onNodeWithText(ContentTab.FAVORITES.label).performClick()
            shown("News One", "Kids Three")
            favourite("News One")
            shown("Kids Three")
        }
    }

    @Test
    fun rowPlaysWithGuideTitleAndPreviousNextWrap() {
        withPlaylist { scenario ->
            compose.waitUntil(10_000) { scenario.viewModel().uiState.value.epgMap.isNotEmpty() }
            compose.onNodeWithText("News One").performClick()
            compose.waitForText("Evening News")
            assertEquals("http://127.0.0.1:9/news.m3u8", scenario.videoUri())
            compose.onNodeWithContentDescription("შემდეგი არხი").performClick()
            compose.waitForText("Live Match")
            // Playing Sport Two, two previous presses go to News One and then wrap to Kids Three.
            // The next press then wraps from the last channel back to News One, which is
            // recognised by its guide title.
            compose.onNodeWithContentDescription("წინა არხი").performClick()
            compose.onNodeWithContentDescription("წინა არხი").performClick()
            compose.waitForText("Kids Three")
            assertEquals("http://127.0.0.1:9/kids.m3u8", scenario.videoUri())
            compose.onNodeWithContentDescription("შემდეგი არხი").performClick()
            compose.waitForText("Evening News")
            compose.onNodeWithContentDescription("დახურვა").performClick()
            compose.waitForText("Sport Two")
            compose.onNodeWithText("News One").performClick()
            compose.waitForText("Evening News")
            // Both the close button and system back must return to the list, which is recognised
            // by a row and the search field.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("Sport Two")
            compose.onNode(hasSetTextAction()).assertExists()
        }
    }

    @Test
    fun guideKeepsOnlyProgrammesAiringNow() {
        // Builds the view model without an activity. The expected map has only News One and Sport
        // Two, keyed by their guide channel ids, because only programmes airing now are kept and
        // Kids Three has none.
        val vm = SenseiViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.addManualPlaylist("Guide", server.url("/tv.m3u"), server.url("/guide.xml.gz"))
        waitFor { vm.uiState.value.epgMap.isNotEmpty() }
        assertEquals(mapOf("news.ge" to "Evening News", "sport.ge" to "Live Match"), vm.uiState.value.epgMap.mapValues { it.value.title })
    }
}

/** The player's VideoView as Robolectric records it: the stream it was given and its state. */
private fun ActivityScenario<MainActivity>.video(): ShadowVideoView? {
    // onActivity runs the lambda before it returns, so video is set by the time it is returned. It
    // stays null when no VideoView is in the view tree, for example while the list is showing.
    var video: ShadowVideoView? = null
    onActivity { activity ->
        fun find(view: View): VideoView? = view as? VideoView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        video = find(activity.window.decorView)?.let { shadowOf(it) }
    }
    return video
}

/**
 * Returns null while the player is not on screen.
 */
fun ActivityScenario<MainActivity>.videoUri() = video()?.videoURIString

/**
 * Returns null while the player is not on screen; otherwise it is a ShadowVideoView state constant
 * such as START or PAUSE.
 */
fun ActivityScenario<MainActivity>.videoState() = video()?.currentVideoState
