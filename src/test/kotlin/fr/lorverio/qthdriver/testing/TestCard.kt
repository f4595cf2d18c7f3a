/*
 * Builds the byte images of a driver card's files, keyed by hex file id, for first and second
 * generation cards. Each file is written field by field through Out, big-endian, then zero-padded
 * to its fixed size by file(), which fails if the content is longer. The two maps share the
 * identification, download, licence, usage and activity images. G2 adds files, enlarges several
 * all-zero ones and adds a VIN to each vehicle record.
 */
package fr.lorverio.qthdriver.testing

import java.io.ByteArrayOutputStream

/**
 * The files of a driver card for the tests (EU tachograph driver card, first and second generation),
 * by file id, at the sizes the reader threads read: DUPONT JEAN born 15/03/1980, three days of
 * activities (11-13/03/2024) whose middle record wraps round the end of the cyclic buffer, two
 * vehicles, two GNSS places (G2), last download 2024-03-14 08:00 UTC.
 */
object TestCard {
    const val CARD_NUMBER = "F100000001234501"
    const val SURNAME = "DUPONT"
    const val FIRST_NAME = "JEAN"

    private const val DAY = 1710115200L // 2024-03-11 00:00 UTC
    /**
     * Length of the cyclic activity buffer; the same 13776 is written into both 0501 files.
     */
    private const val ACTIVITY_SIZE = 13776

    private class Out : ByteArrayOutputStream() {
        /**
         * Writes the low size bytes of value, most significant first, so negatives come out in
         * two's complement: n(-1, 3) writes FF FF FF.
         */
        fun n(value: Long, size: Int) = apply { for (i in size - 1 downTo 0) write((value shr (8 * i)).toInt()) }
        /**
         * Pads with spaces to size and writes exactly size bytes, one per character, so longer
         * text is cut.
         */
        fun text(s: String, size: Int) = apply { write(s.padEnd(size).toByteArray(Charsets.ISO_8859_1), 0, size) }
        fun name(s: String) = n(1, 1).text(s, 35)
        fun hex(h: String) = apply { h.chunked(2).forEach { write(it.toInt(16)) } }
        fun vehicle(number: String) = n(0x11, 1).n(1, 1).text(number, 13)
    }

    /**
     * check() throws IllegalStateException when the content exceeds size; copyOf then fills the
     * rest with zeros.
     */
    private fun file(size: Int, fill: Out.() -> Unit = {}): ByteArray =
        Out().apply(fill).toByteArray().also { check(it.size <= size) }.copyOf(size)

    private fun pattern(size: Int) = ByteArray(size) { (it * 7).toByte() }

    private val icc = file(25) { n(0, 1).hex("1234567803240A01").text("E1-0001", 8).n(1, 1).hex("0011AA0101").hex("0001") }
    private val ic = file(8) { hex("A1B2C3D400000001") }
    /**
     * 1 + 16 + 36 + 12 = 65 bytes on this line, then 36 + 36 + 4 + 2 = 78, filling the 143
     * exactly.
     */
    private val identification = file(143) {
        n(0x11, 1).text(CARD_NUMBER, 16).name("PREFECTURE DE POLICE")
            .n(1579046400, 4).n(1579046400, 4).n(1736812800, 4)
        name(SURNAME).name(FIRST_NAME).hex("19800315").text("fr", 2)
    }
    private val download = file(4) { n(1710403200, 4) }
    private val licence = file(53) { name("PREFECTURE DE POLICE").n(0x11, 1).text("DL123456789012FR", 16) }
    private val usage = file(19) { n(DAY + 2 * 86400 + 21600, 4).vehicle("EF-456-GH") }

    /** Daily records of 8, 12 and 4 changes from offset 13736: the second wraps, the newest is at 24. */
    private fun activity(): ByteArray {
        val buffer = ByteArray(ACTIVITY_SIZE)
        var at = 13736
        var previous = 0
        // Each record is 12 header bytes plus 2 per change, a length the second field holds; the
        // first field is the previous record's length, 0 for the oldest.
        listOf(8, 12, 4).forEachIndexed { day, changes ->
            val record = Out().n(previous.toLong(), 2).n(12L + 2 * changes, 2).n(DAY + day * 86400L, 4)
                .n(day + 1L, 2).n(300L + 100 * day, 2)
            // change i: rest at 00:00, then work, driving, availability in turn hourly from 06:00
            for (i in 0 until changes) record.n(if (i == 0) 0L else ((i % 3 + 1L) shl 11) + 300 + 60 * i, 2)
            record.toByteArray().forEachIndexed { i, b -> buffer[(at + i) % ACTIVITY_SIZE] = b }
            previous = record.size()
            // Trace: 28 bytes at 13736 end at 13764; the 36-byte record there ends at 13800 mod
            // 13776 = 24, where the newest 20-byte record starts.
            at = (at + previous) % ACTIVITY_SIZE
        }
        // The two leading values are the oldest and newest record offsets, making 4 + 13776 =
        // 13780 bytes.
        return file(13780) { n(13736, 2).n(24, 2).write(buffer) }
    }

    /** G1 records are 31 bytes; G2 ones add the 17-character VIN. */
    private fun vehicles(g2: Boolean) = file(if (g2) 9602 else 6202) {
        n(1, 2)
        listOf("AB-123-CD", "EF-456-GH").forEachIndexed { i, number ->
            n(120000L - 22000 * i, 3).n(120320L - 22000 * i, 3)
            n(DAY + i * 86400 + 21600, 4).n(DAY + i * 86400 + 61200, 4).vehicle(number).hex("001$i")
            if (g2) text("VF1000000000000$i$i", 17)
        }
    }

    /**
     * Two 18-byte records follow a two-byte 1; the negative value relies on n writing two's
     * complement.
     */
    private val gnss = file(6050) {
        n(1, 2)
        n(DAY + 32400, 4).n(DAY + 32400, 4).n(5, 1).n(48514, 3).n(2210, 3).n(120180, 3)
        n(DAY + 122400, 4).n(DAY + 122400, 4).n(5, 1).n(45450, 3).n(-1330, 3).n(98200, 3)
    }

    fun g1Files(): Map<String, ByteArray> = mapOf(
        "0002" to icc, "0005" to ic, "C100" to pattern(194), "C108" to pattern(194),
        "0501" to file(10) { n(1, 1).hex("0100").n(12, 1).n(24, 1).n(13776, 2).n(200, 2).n(112, 1) },
        "0520" to identification, "050E" to download, "0521" to licence,
        "0502" to file(1728), "0503" to file(1152), "0504" to activity(), "0505" to vehicles(false),
        "0506" to file(1121) { n(0, 1) }, "0507" to usage, "0508" to file(46), "0522" to file(280)
    )

    fun g2Files(): Map<String, ByteArray> = mapOf(
        "0002" to icc, "0005" to ic,
        "0501" to file(17) { n(1, 1).hex("0200").n(12, 1).n(24, 1).n(13776, 2).n(200, 2).n(112, 2).n(336, 2).n(112, 2).n(200, 2) },
        "C100" to pattern(205), "C101" to pattern(205), "C108" to pattern(205), "C109" to pattern(204),
        "0520" to identification, "050E" to download, "0521" to licence,
        "0502" to file(3168), "0503" to file(1152), "0504" to activity(), "0505" to vehicles(true),
        "0506" to file(2354), "0507" to usage, "0508" to file(46), "0522" to file(562),
        "0523" to file(2002), "0524" to gnss
    )
}
