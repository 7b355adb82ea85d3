/*
 * Downloads an M3U playlist on the IO dispatcher and turns it into channel items. A blank URL or a
 * non-success response gives an empty list. Otherwise the body is streamed as UTF-8 into
 * parseReader, which pairs each #EXTINF line with the next non-comment line as the stream URL.
 */
package ge.senseitv.player.data

import java.io.BufferedReader
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

object M3uParser {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    // key="value" attributes of an #EXTINF line
    private val attrRegex = Regex("""([a-zA-Z0-9_-]+)="([^"]*)"""")

    /**
     * IOExceptions from execute() are not caught and reach the caller.
     */
    suspend fun fetchAndParse(url: String): List<ChannelItem> = withContext(Dispatchers.IO) {
        if (url.isBlank()) return@withContext emptyList()
        val req = Request.Builder().url(url).header("User-Agent", "SenseiPlayer/1.0 (Android)").build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext emptyList()
            val body = resp.body ?: return@withContext emptyList()
            body.byteStream().bufferedReader(Charsets.UTF_8).use { reader ->
                parseReader(reader)
            }
        }
    }

    private fun parseReader(reader: BufferedReader): List<ChannelItem> {
        val out = ArrayList<ChannelItem>(512)
        // Holds the latest #EXTINF line until its URL arrives. A second #EXTINF line before any
        // URL replaces the first, and URL lines with nothing pending are skipped.
        var pendingMeta: String? = null
        var index = 0

        reader.forEachLine { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEachLine

            when {
                line.startsWith("#EXTINF:", ignoreCase = true) -> {
                    pendingMeta = line
                }
                !line.startsWith("#") && pendingMeta != null -> {
                    val meta = pendingMeta!!
                    pendingMeta = null

                    // Takes the text after the last comma, e.g. `#EXTINF:-1 tvg-id="a",News` gives
                    // "News". With no comma or a trailing comma it falls back to "Channel n",
                    // using the 1-based index.
                    val commaIdx = meta.lastIndexOf(',')
                    val name = if (commaIdx >= 0 && commaIdx + 1 < meta.length) {
                        meta.substring(commaIdx + 1).trim()
                    } else {
                        "Channel ${index + 1}"
                    }

                    // Keys are lowercased, so attribute names match regardless of case. A repeated
                    // key keeps its last value.
                    val attrs = attrRegex
                        .findAll(meta)
                        .associate { it.groupValues[1].lowercase() to it.groupValues[2] }

                    val group = attrs["group-title"]?.takeIf { it.isNotBlank() } ?: "\u10e1\u10ee\u10d5\u10d0"
                    val logo = attrs["tvg-logo"].orEmpty()
                    val tvgId = attrs["tvg-id"].orEmpty()
                    // catchup-days wins over tvg-rec, and a missing or non-numeric value gives 0.
                    val catchupDays = attrs["catchup-days"]?.toIntOrNull()
                        ?: attrs["tvg-rec"]?.toIntOrNull()
                        ?: 0

                    // The running index keeps ids unique even when tvg-ids or names repeat, e.g.
                    // "news_0" and "news_3".
                    val id = buildString {
                        append(if (tvgId.isNotBlank()) tvgId else name)
                        append("_")
                        append(index)
                    }

                    out += ChannelItem(
                        id = id,
                        name = name,
                        group = group,
                        url = line,
                        logoUrl = logo,
                        tvgId = tvgId,
                        catchupDays = catchupDays,
                    )
                    index++
                }
            }
        }
        return out
    }
}
