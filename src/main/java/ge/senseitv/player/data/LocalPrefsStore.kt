/*
 * Keeps device-local settings in one private SharedPreferences file: the linked owner uid as a
 * plain string, a manual playlist source as a JSON object string, and favourites as a JSON array
 * string. Writes use apply(), so they are asynchronous. Reads turn unparseable data into null or
 * an empty set instead of throwing.
 */
package ge.senseitv.player.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * ლოკალურად, sign-in-ის გარეშე ინახავს:
 *  - linkedOwnerUid  → დაკავშირებული ანგარიშის uid
 *  - manualSource?  → ან M3U-ები პირდაპირ
 *  - localFavs       → ფავორიტები ამ მოწყობილობაზე
 */
class LocalPrefsStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("sensei_player_prefs", Context.MODE_PRIVATE)

    /**
     * Passing null stores null for the key, which SharedPreferences treats as removing that key.
     */
    fun saveLinkedOwnerUid(uid: String?) {
        prefs.edit().putString("linked_owner_uid", uid).apply()
    }

    fun getLinkedOwnerUid(): String? =
        prefs.getString("linked_owner_uid", null)

    fun saveManualSource(source: PlaylistSource?) {
        if (source == null) {
            prefs.edit().remove("manual_source").apply()
            return
        }
        val json = JSONObject().apply {
            put("name", source.name)
            put("tvM3uUrl", source.tvM3uUrl)
            put("vodM3uUrl", source.vodM3uUrl)
            put("seriesM3uUrl", source.seriesM3uUrl)
            put("epgUrl", source.epgUrl)
        }
        prefs.edit().putString("manual_source", json.toString()).apply()
    }

    /**
     * Returns null when nothing is stored, when the JSON is malformed, or when the TV URL is
     * blank, so a source without a TV playlist counts as absent. Missing fields become empty
     * strings, and a missing name becomes "My Playlist".
     */
    fun getManualSource(): PlaylistSource? {
        val raw = prefs.getString("manual_source", null) ?: return null
        return runCatching {
            val j = JSONObject(raw)
            PlaylistSource(
                name = j.optString("name", "My Playlist"),
                tvM3uUrl = j.optString("tvM3uUrl", ""),
                vodM3uUrl = j.optString("vodM3uUrl", ""),
                seriesM3uUrl = j.optString("seriesM3uUrl", ""),
                epgUrl = j.optString("epgUrl", ""),
            )
        }.getOrNull()?.takeIf { it.tvM3uUrl.isNotBlank() }
    }

    fun saveLocalFavs(favs: Set<String>) {
        val arr = JSONArray(favs.toList())
        prefs.edit().putString("local_favs", arr.toString()).apply()
    }

    /**
     * Any parse failure, including a non-string element, gives an empty set.
     */
    fun getLocalFavs(): Set<String> {
        val raw = prefs.getString("local_favs", null) ?: return emptySet()
        return runCatching {
            val arr = JSONArray(raw)
            buildSet { for (i in 0 until arr.length()) add(arr.getString(i)) }
        }.getOrDefault(emptySet())
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }
}
