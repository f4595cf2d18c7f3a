// Stand-in for the USB smart-card reader (a CCID device, not served) and the driver card in it. The
// card is an image file the run gives: CardReader.image (tests) or the system property
// "cardreader.image"; none, or a file that is not there, is "no card". The image holds the card's
// files, one line each, "<DF>/<EF id>=<hex>", DF being MF (ICC, IC), TACHO (first generation
// application) or SMRDT (second generation); the card writes its updates back into it. It signs a
// file with a plain digest (SHA-1 in TACHO, SHA-256 in SMRDT) repeated to 128 or 64 bytes: no keys.
package cardreader

import java.io.File
import java.security.MessageDigest

object CardReader {
    @Volatile
    var image: File? = System.getProperty("cardreader.image")?.let { File(it) }

    private val ATR = byteArrayOf(0x3B, 0x02, 0x14, 0x50)
    private val OK = byteArrayOf(0x90.toByte(), 0x00)

    /** The powered card's files by "DF/EF"; null while the card is off or out. */
    private var files: MutableMap<String, ByteArray>? = null
    private var df = "MF"
    private var ef: String? = null
    private var digest: ByteArray? = null

    /**
     * One CCID message to the reader (PC_to_RDR_IccPowerOn 62, IccPowerOff 63, XfrBlock 6F) and its
     * answer (RDR_to_PC_DataBlock 80 or SlotStatus 81), with bStatus 42 (no card) when none is in.
     */
    @Synchronized
    fun transfer(message: ByteArray): ByteArray {
        val seq = message[6]
        val card = image?.takeIf { it.isFile }
        if (card == null) {
            files = null
            return answer(0x80, seq, 0x42, 0xFE)
        }
        return when (message[0].toInt()) {
            0x62 -> {
                files = load(card)
                df = "MF"
                ef = null
                answer(0x80, seq, 0x00, 0x00, ATR)
            }
            0x63 -> {
                files = null
                answer(0x81, seq, 0x01, 0x00)
            }
            0x6F -> {
                val powered = files ?: return answer(0x80, seq, 0x41, 0xFE)
                answer(0x80, seq, 0x00, 0x00, apdu(powered, card, message.copyOfRange(10, message.size)))
            }
            else -> answer(0x80, seq, 0x40, 0x00)
        }
    }

    private fun answer(type: Int, seq: Byte, status: Int, error: Int, data: ByteArray = ByteArray(0)): ByteArray {
        val out = ByteArray(10 + data.size)
        out[0] = type.toByte()
        for (i in 0..3) out[1 + i] = (data.size shr (8 * i)).toByte()
        out[6] = seq
        out[7] = status.toByte()
        out[8] = error.toByte()
        data.copyInto(out, 10)
        return out
    }

    private fun sw(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    /** SELECT, READ BINARY, UPDATE BINARY, PERFORM HASH OF FILE and PSO COMPUTE DIGITAL SIGNATURE. */
    private fun apdu(files: MutableMap<String, ByteArray>, card: File, c: ByteArray): ByteArray {
        val ins = c[1].toInt() and 0xFF
        val p1 = c[2].toInt() and 0xFF
        val offset = ((p1 and 0x7F) shl 8) or (c[3].toInt() and 0xFF)
        val lc = if (c.size > 5) c[4].toInt() and 0xFF else 0
        val data = c.copyOfRange(minOf(5, c.size), minOf(5 + lc, c.size))
        val le = if (c.size == 5) (c[4].toInt() and 0xFF).let { if (it == 0) 256 else it } else 0
        val selected = ef?.let { files[it] }
        return when {
            ins == 0xA4 && p1 == 0x04 -> {
                val name = String(data, 1, data.size - 1, Charsets.ISO_8859_1)
                if (files.keys.none { it.startsWith("$name/") }) sw(0x6A82) else OK.also { df = name; ef = null }
            }
            ins == 0xA4 && hex(data) == "3F00" -> OK.also { df = "MF"; ef = null }
            ins == 0xA4 -> "$df/${hex(data)}".let { if (it in files) OK.also { _ -> ef = it; digest = null } else sw(0x6A82) }
            selected == null -> sw(0x6986)
            ins == 0xB0 -> {
                if (offset >= selected.size) return sw(0x6B00)
                val part = selected.copyOfRange(offset, minOf(selected.size, offset + le))
                part + if (part.size < le) sw(0x6282) else OK
            }
            ins == 0xD6 -> {
                if (offset + data.size > selected.size) return sw(0x6700)
                data.copyInto(selected, offset)
                card.writeText(files.entries.joinToString("\n") { "${it.key}=${hex(it.value)}" })
                OK
            }
            ins == 0x2A && p1 == 0x90 ->
                OK.also { digest = MessageDigest.getInstance(if (df == "SMRDT") "SHA-256" else "SHA-1").digest(selected) }
            ins == 0x2A && p1 == 0x9E -> digest?.let { d -> ByteArray(if (df == "SMRDT") 64 else 128) { d[it % d.size] } + OK }
                ?: sw(0x6985)
            else -> sw(0x6D00)
        }
    }

    private fun load(card: File): MutableMap<String, ByteArray> =
        card.readLines().filter { '=' in it }.associate { line ->
            val hex = line.substringAfter('=').trim()
            line.substringBefore('=').trim() to ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        }.toMutableMap()
}
