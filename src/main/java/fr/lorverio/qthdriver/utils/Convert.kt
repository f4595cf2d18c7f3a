/*
 * Parses hex text at two digits per byte; a lone trailing digit is ignored.
 */
package fr.lorverio.qthdriver.utils

object Convert {
    /** "0A1B" -> [0x0A, 0x1B]. */
    fun hexStringToByteArray(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
