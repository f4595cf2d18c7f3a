/*
 * Wraps a byte array with a cursor that only moves forward. Every read checks that the next bytes
 * exist, takes them and turns them into a number, hex, BCD, text or a UTC timestamp. Callers read
 * the fields in layout order, and each call leaves the cursor on the next field.
 */
package fr.lorverio.qthdriver.utils.cardlib

import fr.lorverio.qthdriver.models.SessionOpenVehicle
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Reads a card file's bytes in order, big-endian, as the tachograph card data types define them.
 * Reading past the end throws an exception with a message (the readers log the message).
 */
class BinaryReader(private val bytes: ByteArray) {
    private var position = 0

    fun readBytes(count: Int): ByteArray {
        // The check comes before the move, so a failed read leaves the position unchanged. The
        // result is a copy of the slice.
        if (position + count > bytes.size)
            throw IllegalStateException("Data too short: $count bytes wanted at $position of ${bytes.size}")
        position += count
        return bytes.copyOfRange(position - count, position)
    }

    /**
     * Masked with 0xFF because Kotlin bytes are signed: byte 0xF0 is -16, and 240 after masking.
     */
    fun readUInt8(): Int = readBytes(1)[0].toInt() and 0xFF

    fun readUInt16(): Int = readUnsigned(2).toInt()

    fun readUInt24(): Int = readUnsigned(3).toInt()

    /** A signed 3-byte integer (two's complement). */
    fun readInt24(): Int = readUInt24().let { if (it >= 0x800000) it - 0x1000000 else it }

    fun readUInt32(): Long = readUnsigned(4)

    /**
     * Upper case, two digits per byte, signed bytes included: 0x0A and 0xFF give "0AFF".
     */
    fun readHex(count: Int): String = readBytes(count).joinToString("") { "%02X".format(it) }

    /** A BCD number of [count] bytes, e.g. 01 23 → 123. */
    fun readBcd(count: Int): Int = readHex(count).toInt()

    /** IA5 (ASCII) text, padding (spaces, zeros) dropped. */
    fun readString(count: Int): String = text(readBytes(count), Charsets.ISO_8859_1)

    /** Text led by its code page byte (ISO/IEC 8859 part, or 85/86 for KOI8-R/U). */
    fun readCodePageString(count: Int): String {
        // Reads count + 1 bytes in all: the code page byte, then the text. Code page 5 selects
        // ISO-8859-5, and a name this JVM does not support falls back to ISO-8859-1.
        val codePage = readUInt8()
        val name = when (codePage) {
            in 1..16 -> "ISO-8859-$codePage"
            85 -> "KOI8-R"
            86 -> "KOI8-U"
            else -> "ISO-8859-1"
        }
        val charset = if (Charset.isSupported(name)) Charset.forName(name) else Charsets.ISO_8859_1
        return text(readBytes(count), charset)
    }

    /** Name: code page and 35 bytes. */
    fun readName(): String = readCodePageString(35)

    /** TimeReal: seconds since 1970-01-01 00:00 UTC. */
    fun readTimeReal(): String = timeReal(readUInt32())

    /** Datef: BCD yyyymmdd, given as "dd/MM/yyyy". */
    fun readDatef(): String = readHex(4).let { it.substring(6, 8) + "/" + it.substring(4, 6) + "/" + it.substring(0, 4) }

    /** VehicleRegistrationIdentification: nation and code page with 13-byte number. */
    fun readVehicleRegistration(): SessionOpenVehicle = SessionOpenVehicle(readUInt8(), readCodePageString(13))

    /**
     * Big-endian: each byte shifts the total left by 8, so bytes 01 02 give 258.
     */
    private fun readUnsigned(count: Int): Long = readBytes(count).fold(0L) { v, b -> (v shl 8) or (b.toLong() and 0xFF) }

    /**
     * Drops characters at or below space, such as zero bytes, from both ends only.
     */
    private fun text(raw: ByteArray, charset: Charset): String = String(raw, charset).trim { it <= ' ' }

    companion object {
        /**
         * Seconds become milliseconds for Date. A new formatter on each call, set to UTC and
         * Locale.US, keeps the output the same whatever the phone's time zone and language.
         */
        fun timeReal(seconds: Long): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(seconds * 1000))
    }
}
