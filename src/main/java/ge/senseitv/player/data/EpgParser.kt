/*
 * Downloads an XMLTV feed with OkHttp and stream-parses it with a pull parser. It builds a map
 * keyed by channel id that holds the titled programme whose start-stop window contains the moment
 * the fetch began. fetchCurrentPrograms drives the download and the parse loop. parseXmlTvTime
 * turns XMLTV timestamps into epoch milliseconds and uses 0 for missing or unparseable values.
 */
package ge.senseitv.player.data

import android.util.Xml
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/**
 * Parses an XMLTV feed (plain or gzipped) and answers "what's on now" per channel.
 * Keeps only currently-airing programmes in memory.
 */
object EpgParser {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * Expects a 14-digit local time, then a space, then a numeric zone offset such as +0400.
     */
    private val dateFmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)

    suspend fun fetchCurrentPrograms(epgUrl: String): Map<String, EpgProgram> = withContext(Dispatchers.IO) {
        // A blank URL returns an empty map without making any network call.
        if (epgUrl.isBlank()) return@withContext emptyMap()
        val now = System.currentTimeMillis()
        val out = HashMap<String, EpgProgram>()

        // Any network, gzip or XML failure is swallowed here, and the entries collected before the
        // failure are still returned.
        runCatching {
            client.newCall(Request.Builder().url(epgUrl).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching
                val body = resp.body ?: return@runCatching
                val src: InputStream = body.byteStream().let {
                    // Gzip decoding is chosen only by a case-insensitive .gz suffix on the URL,
                    // not by response headers.
                    if (epgUrl.endsWith(".gz", true)) GZIPInputStream(it) else it
                }
                src.use { input ->
                    val parser = Xml.newPullParser()
                    parser.setInput(input, "UTF-8")
                    var curChannel = ""
                    var curStart = 0L
                    var curStop = 0L
                    var inProgramme = false

                    var event = parser.eventType
                    while (event != XmlPullParser.END_DOCUMENT) {
                        when (event) {
                            XmlPullParser.START_TAG -> {
                                when (parser.name) {
                                    "programme" -> {
                                        curChannel = parser.getAttributeValue(null, "channel") ?: ""
                                        curStart = parseXmlTvTime(parser.getAttributeValue(null, "start"))
                                        curStop = parseXmlTvTime(parser.getAttributeValue(null, "stop"))
                                        // A missing start parses to 0 and still passes the window
                                        // check, but a missing stop gives 0, so the programme is
                                        // never current.
                                        inProgramme = curChannel.isNotEmpty() && curStart <= now && now <= curStop
                                    }
                                    "title" -> if (inProgramme) {
                                        // nextText reads up to the closing title tag. Only the
                                        // first title element of a current programme counts, even
                                        // if it is empty. A later current programme for the same
                                        // channel overwrites the earlier entry.
                                        val t = parser.nextText().trim()
                                        if (t.isNotEmpty()) {
                                            out[curChannel] = EpgProgram(curChannel, t, curStart, curStop)
                                        }
                                        inProgramme = false
                                    }
                                }
                            }
                            // Clears the flag so that title elements outside a matching programme
                            // are ignored.
                            XmlPullParser.END_TAG -> if (parser.name == "programme") inProgramme = false
                        }
                        event = parser.next()
                    }
                }
            }
        }
        out
    }

    private fun parseXmlTvTime(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        // Text that fails to parse gives 0 instead of throwing.
        return runCatching { dateFmt.parse(raw.trim())?.time ?: 0L }.getOrDefault(0L)
    }
}
