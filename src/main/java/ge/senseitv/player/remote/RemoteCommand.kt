/*
 * Encodes a command as one JSON object per line and decodes it back, returning null instead of
 * throwing on bad input.
 */
package ge.senseitv.player.remote

import org.json.JSONObject

data class RemoteCommand(
    val action: RemoteAction,
    val payload: String = "",
) {
    fun toJsonLine(): String = JSONObject().apply {
        put("action", action.name)
        // An empty payload is omitted, and decoding restores it as empty.
        if (payload.isNotEmpty()) put("payload", payload)
    }.toString() + "\n"

    companion object {
        fun fromJsonLine(line: String): RemoteCommand? = runCatching {
            val j = JSONObject(line)
            RemoteCommand(
                action = RemoteAction.valueOf(j.getString("action")),
                payload = j.optString("payload", ""),
            )
        }.getOrNull()
    }
}
