// Small local replacement for the app's own servers, which can't be had here: the user server
// (api/ua/...), the card-file server (api/TachoFile) and the document and activity cloud
// (api/dcloud/...). The subscription backend, the payment backend and Stripe's REST API go to
// Billing (Billing.kt). It runs on 127.0.0.1 with a free port; start() points the app at it
// through ServerSetting.baseUrl. A run seeds it with addDriver, associate and putFile;
// refuseOnce makes the next upload of a file fail.
package localserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fr.lorverio.qthdriver.network.ServerSetting
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** A driver of the user server, answered as the app's Item. */
class Driver(val id: String, val email: String, val phone: String, val cardNumber: String, val firstName: String, val lastName: String)

class LocalServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {

    val baseUrl = "http://127.0.0.1:${http.address.port}/"
    private val billing = Billing()

    private val drivers = Collections.synchronizedList(ArrayList<Driver>())
    private val associations = Collections.synchronizedMap(HashMap<String, String>())
    private val documents = Collections.synchronizedMap(HashMap<String, ByteArray>())
    private val activities = Collections.synchronizedMap(HashMap<String, ByteArray>())
    private val cardFiles = Collections.synchronizedMap(HashMap<String, ByteArray>())
    private val refusedOnce = Collections.synchronizedSet(HashSet<String>())

    companion object {
        fun start(): LocalServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val pool = Executors.newCachedThreadPool()
            http.executor = pool
            val server = LocalServer(http, pool)
            http.createContext("/") { server.serve(it) }
            http.start()
            ServerSetting.baseUrl = server.baseUrl
            return server
        }
    }

    fun close() {
        ServerSetting.baseUrl = ""
        http.stop(0)
        pool.shutdown()
    }

    fun addDriver(id: String, email: String, phone: String, cardNumber: String = "", firstName: String = "", lastName: String = "") {
        drivers.add(Driver(id, email, phone, cardNumber, firstName, lastName))
    }

    /** The card's driver is associated with the user of this email: its card files are accepted. */
    fun associate(cardNumber: String, email: String) {
        associations[cardNumber] = email
    }

    /** A file of the document cloud, else of the activity cloud, else a card file. */
    fun storedFile(name: String): ByteArray? = documents[name] ?: activities[name] ?: cardFiles[name]

    /** Puts a file in the document cloud (GetOneDocument answers it). */
    fun putFile(name: String, bytes: ByteArray) {
        documents[name] = bytes
    }

    fun setPaid(email: String) = billing.setPaid(email)

    /** The next upload of [name] to the cloud is refused (500), as by a server that fails to store it. */
    fun refuseOnce(name: String) {
        refusedOnce.add(name)
    }

    private fun driverByEmail(email: String): Driver? = synchronized(drivers) { drivers.firstOrNull { it.email.equals(email, ignoreCase = true) } }

    private fun driverByPhone(phone: String): Driver? =
        synchronized(drivers) { drivers.firstOrNull { it.phone.removePrefix("+") == phone.removePrefix("+") } }

    private fun serve(he: HttpExchange) {
        val reply = try {
            val x = Exchange(
                he.requestMethod, he.requestURI.path, Exchange.decodePairs(he.requestURI.rawQuery),
                he.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") },
                he.requestBody.readBytes()
            )
            billing.handle(x) ?: route(x)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, e.toString(), "text/plain")
        }
        he.responseHeaders.set("Content-Type", reply.contentType)
        he.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        he.responseBody.use { it.write(reply.bytes) }
    }

    private fun route(x: Exchange): Reply {
        val fileName = x.query["fileName"]
        return when ("${x.method} ${x.path}") {
            // An unknown driver is a 200 with no driver (JSON null), as the sign-in callers expect
            "GET /api/ua/v2/User/GetByEmail" -> Reply(200, Gson().toJson(driverByEmail(x.query["email"] ?: "")))
            "GET /api/ua/v2/User/GetByPhone" -> Reply(200, Gson().toJson(driverByPhone(x.query["phone"] ?: "")))
            "POST /api/TachoFile" -> cardFile(x)
            "GET /api/dcloud/Document/GetOneDocument" ->
                documents[fileName]?.let { Reply(200, contentType = "application/octet-stream", bytes = it) } ?: Reply(404)
            "POST /api/dcloud/Document/Synchronize" -> store(x, documents)
            "POST /api/dcloud/Activities/Synchronize" -> store(x, activities)
            "DELETE /api/dcloud/Document/Delete" -> if (fileName == null) Reply(400) else { documents.remove(fileName); Reply(200) }
            "DELETE /api/dcloud/Delete" -> if (fileName == null) Reply(400) else { activities.remove(fileName); Reply(200) }
            else -> Reply(404)
        }
    }

    /** Stores the multipart part "file" under its file name. */
    private fun store(x: Exchange, into: MutableMap<String, ByteArray>): Reply {
        val boundary = x.headers["content-type"]?.substringAfter("boundary=", "")?.substringBefore(";")?.trim('"')
        if (boundary.isNullOrEmpty()) return Reply(400)
        // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged
        for (part in String(x.body, Charsets.ISO_8859_1).split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n")
            if (!head.contains("name=\"file\"")) continue
            val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val fileName = String(name.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            if (refusedOnce.remove(fileName)) return Reply(500)
            into[fileName] = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            return Reply(200)
        }
        return Reply(400)
    }

    /**
     * A card file: {"checksum", "data", "fileName"}, the data being the file's bytes in Base64 and the
     * checksum their SHA-256 in hex. The card number is in the name F_<card><yyMMddHHmm>.<ext>.
     */
    private fun cardFile(x: Exchange): Reply {
        val json = try { Gson().fromJson(x.text(), JsonObject::class.java) } catch (e: Exception) { null }
        val checksum = json?.get("checksum")?.takeIf { it.isJsonPrimitive }?.asString
        val data = json?.get("data")?.takeIf { it.isJsonPrimitive }?.asString
        val name = json?.get("fileName")?.takeIf { it.isJsonPrimitive }?.asString
        if (checksum == null || data.isNullOrEmpty() || name == null || !name.startsWith("F_")) return Reply(400)
        val bytes = try { Base64.getDecoder().decode(data) } catch (e: IllegalArgumentException) { return Reply(400) }
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        if (!checksum.equals(sha256, ignoreCase = true)) return Reply(400)
        val card = name.removePrefix("F_").substringBeforeLast(".").dropLast(10)
        val associated = card.isNotEmpty() && synchronized(associations) {
            associations.keys.any { it.isNotEmpty() && (it.startsWith(card) || card.startsWith(it)) }
        }
        if (!associated) return Reply(428)
        cardFiles[name] = bytes
        return Reply(200)
    }
}
