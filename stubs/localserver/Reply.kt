// Part of the local server replacing the app's servers (see LocalServer.kt).
package localserver

/** One answer of the local server (see LocalServer.kt); `bytes` carries a stored file as it was sent. */
class Reply(
    val code: Int,
    val body: String = "",
    val contentType: String = "application/json",
    val bytes: ByteArray = body.toByteArray()
)
