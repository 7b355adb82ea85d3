/*
 * Checks each part's rules against real inputs: playlists and guides from a local TestHttpServer,
 * account lists written to the in-memory Firestore, raw shared preferences and plain values.
 * freshInstall runs before every test and the server closes after it. Network-bound calls go
 * through runBlocking or waitFor, so the assertions see fully loaded data.
 */
package ge.senseitv.player

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ge.senseitv.player.data.ContentTab
import ge.senseitv.player.data.EpgParser
import ge.senseitv.player.data.LocalPrefsStore
import ge.senseitv.player.data.M3uParser
import ge.senseitv.player.data.PlaylistSource
import ge.senseitv.player.data.SyncedUserProfile
import ge.senseitv.player.remote.RemoteAction
import ge.senseitv.player.remote.RemoteCommand
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, grouped by the part that holds them. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val server = TestHttpServer()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = freshInstall()

    @After
    fun tearDown() = server.close()

    @Test
    fun m3uParserNamesGroupsArchiveDaysAndUniqueIds() {
        // The bare URL before any #EXTINF must be skipped. The #EXTVLCOPT line between an #EXTINF
        // and its URL must not break that pairing.
        server.files["/rules.m3u"] = """#EXTM3U
http://127.0.0.1:9/orphan.m3u8
#EXTINF:-1 tvg-id="dup" tvg-rec="3" catchup-days="7",Group, Name, Tail
http://127.0.0.1:9/a.m3u8
#EXTINF:-1 tvg-id="dup" tvg-rec="2" group-title="",Second
#EXTVLCOPT:http-user-agent=x
http://127.0.0.1:9/b.m3u8
""".toByteArray()
        val channels = runBlocking { M3uParser.fetchAndParse(server.url("/rules.m3u")) }
        // The name is the text after the last comma, so the commas in "Group, Name, Tail" leave
        // only Tail.
        assertEquals(listOf("Tail", "Second"), channels.map { it.name })
        // Both entries share tvg-id dup, so the ids get _0 and _1 suffixes to stay unique.
        assertEquals(listOf("dup_0", "dup_1"), channels.map { it.id })
        // The first entry carries tvg-rec 3 and catchup-days 7 and gets 7, so catchup-days wins;
        // the second has only tvg-rec and keeps 2.
        assertEquals(listOf(7, 2), channels.map { it.catchupDays })
        // A missing group-title and an empty one fall back to the same default group.
        assertEquals(listOf("სხვა", "სხვა"), channels.map { it.group })
        assertEquals("http://127.0.0.1:9/b.m3u8", channels[1].url)
    }

    @Test
    fun epgParserKeepsProgrammesAiringNowAndChoosesGzipBySuffix() {
        // Strips the stop attribute from the news programme only, so News has a programme with a
        // start and no end.
        val noStop = guide().replace(Regex("""(<programme channel="news.ge" start="[^"]*") stop="[^"]*""""), "$1")
        server.files["/guide.xml"] = noStop.toByteArray()
        server.files["/guide.xml.gz"] = gzip(noStop)
        server.files["/gzipped.xml"] = gzip(noStop)
        val plain = runBlocking { EpgParser.fetchCurrentPrograms(server.url("/guide.xml")) }
        // Only Sport's current programme is kept. News has no stop time, Kids' programme ended an
        // hour ago and Sport's later show has not begun.
        assertEquals(mapOf("sport.ge" to "Live Match"), plain.mapValues { it.value.title })
        assertEquals(plain, runBlocking { EpgParser.fetchCurrentPrograms(server.url("/guide.xml.gz")) })
        // The same gzip bytes under a .xml name are not unpacked, and the unreadable body gives an
        // empty map, not an exception.
        assertTrue(runBlocking { EpgParser.fetchCurrentPrograms(server.url("/gzipped.xml")) }.isEmpty())
    }

    @Test
    fun viewModelFiltersFavouritesHiddenGroupsSearchAndWrapsChannels() {
        server.files["/tv.m3u"] = PLAYLIST.toByteArray()
        server.files["/vod.m3u"] = "#EXTINF:-1 group-title=\"Films\",Sport Two\nhttp://127.0.0.1:9/v1\n#EXTINF:-1 group-title=\"Films\",Film A\nhttp://127.0.0.1:9/v2\n".toByteArray()
        LocalPrefsStore(context).saveLinkedOwnerUid("owner-rules")
        // Film A is both a favourite and hidden by name, so it must not be shown anywhere.
        accountDoc("owner-rules").set(mapOf("favs" to listOf("Sport Two", "Film A"), "hidden" to listOf("Film A")))
        val vm = SenseiViewModel(ApplicationProvider.getApplicationContext<Application>())
        waitFor { vm.uiState.value.hidden.isNotEmpty() }
        vm.loadPlaylistSource(PlaylistSource("Rules", server.url("/tv.m3u"), vodM3uUrl = server.url("/vod.m3u")))
        waitFor { vm.uiState.value.vodItems.isNotEmpty() }
        fun shown() = vm.filteredChannels().map { "${it.name}/${it.group}" }

        vm.selectTab(ContentTab.FAVORITES)
        // Favourites match by name across the live and VOD lists, so Sport Two appears once for
        // each list.
        assertEquals(listOf("Sport Two/Sport", "Sport Two/Films"), shown())
        vm.selectTab(ContentTab.VOD)
        assertEquals(listOf("Sport Two/Films"), shown())
        vm.selectTab(ContentTab.LIVE)
        vm.selectGroup("Sport")
        vm.updateSearch("info")
        assertEquals(emptyList<String>(), shown())
        vm.selectGroup("ყველა")
        // With every group shown, "info" matches News One only through its group Info, so search
        // covers the group and ignores case.
        assertEquals(listOf("News One/Info"), shown())
        vm.updateSearch("")

        vm.playChannel(vm.filteredChannels().last())
        // Offsets wrap around. One step past Kids Three, the last channel, gives the first, and
        // one step back returns to the last.
        vm.switchChannelOffset(1)
        assertEquals("News One", vm.uiState.value.playingChannel?.name)
        vm.switchChannelOffset(-1)
        assertEquals("Kids Three", vm.uiState.value.playingChannel?.name)

        vm.toggleFavorite("News One")
        assertEquals(setOf("Sport Two", "Film A", "News One"), vm.uiState.value.favorites)
        vm.toggleFavorite("News One")
        assertEquals(setOf("Sport Two", "Film A"), vm.uiState.value.favorites)
    }

    @Test
    fun prefsReadCorruptOrBlankValuesAsNothing() {
        val raw = context.getSharedPreferences("sensei_player_prefs", Context.MODE_PRIVATE)
        // commit writes synchronously, so the store built on the next line reads the broken JSON.
        raw.edit().putString("manual_source", "{not json").putString("local_favs", "[\"a\", broken").commit()
        val prefs = LocalPrefsStore(context)
        assertNull(prefs.getManualSource())
        assertTrue(prefs.getLocalFavs().isEmpty())
        // A source whose playlist URL is only whitespace reads back as no source.
        prefs.saveManualSource(PlaylistSource("Blank", " "))
        assertNull(prefs.getManualSource())
    }

    @Test
    fun remoteCommandsRoundTripAndRejectUnknownOrBrokenLines() {
        val command = RemoteCommand(RemoteAction.SEARCH_TEXT, "ახალი \"ამბები\"")
        assertEquals(command, RemoteCommand.fromJsonLine(command.toJsonLine().trim()))
        assertEquals(RemoteCommand(RemoteAction.OK), RemoteCommand.fromJsonLine(RemoteCommand(RemoteAction.OK).toJsonLine()))
        // An action that is not a RemoteAction and a cut-off line both give null instead of
        // throwing.
        assertNull(RemoteCommand.fromJsonLine("""{"action":"EJECT"}"""))
        assertNull(RemoteCommand.fromJsonLine("""{"action":"""))
    }

    @Test
    fun profileBuildsTheRegionsPlaylistOnlyWithARealLogin() {
        fun tvUrl(region: String) = SyncedUserProfile(login = "l", pass = "p", region = region).buildPlaylistSource()?.tvM3uUrl
        assertEquals("http://ru.ru-tv.site/l/p/tv.m3u", tvUrl("Russia"))
        assertEquals("http://us.ru-tv.site/l/p/tv.m3u", tvUrl("America"))
        assertEquals("http://pl.ru-tv.site/l/p/tv.m3u", tvUrl("Europe"))
        assertNull(SyncedUserProfile(login = "", pass = "p").buildPlaylistSource())
        assertNull(SyncedUserProfile(login = "l", pass = "").buildPlaylistSource())
        // A blank login, a blank pass, or the login demo_login all yield no playlist source.
        assertNull(SyncedUserProfile(login = "demo_login", pass = "p").buildPlaylistSource())
    }
}
