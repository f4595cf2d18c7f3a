// Part of the local server replacing the app's servers (see LocalServer.kt).
package localserver

import java.net.URLDecoder

/** One request to the local server (see LocalServer.kt): path as sent ("/api/..."), decoded query, lower-case header names. */
class Exchange(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray
) {
    fun text(): String = String(body, Charsets.UTF_8)

    /** The x-www-form-urlencoded body, keys as sent (e.g. "items[0][price]"). */
    fun form(): Map<String, String> = decodePairs(text())

    companion object {
        fun decodePairs(s: String?): Map<String, String> =
            (s ?: "").split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
    }
}
