/*
 * Every format goes through block, which prefixes fileId, the appendix byte and the 2-byte length,
 * then cuts the data out of resultData after its 20-hex-character header. The signed forms add a
 * second block built from the signature fields as they are stored.
 */
package fr.lorverio.qthdriver.models

/**
 * One file read from the card. resultData is the reader's answer in hex: a 10-byte CCID header, the
 * file's bytes, the 2-byte status (9000). ReadFile fills the other fields: fileId ("0520"), dataLength
 * and, for a signed file, its signature (signatureDataLength, resultSignatureData), all in hex.
 *
 * The toString forms give the file's blocks of the card file: file id, appendix byte, 2-byte length,
 * then the first `length` bytes of the file; a signed file is followed by its signature block.
 */
class DataCard(var resultData: String) {
    var fileId: String = ""
    var dataLength: String = ""
    var signatureDataLength: String = ""
    var resultSignatureData: String = ""

    /** A first-generation file that is not signed (appendix 00). */
    fun toStringData(length: Int): String = block(length, 0)

    /** A second-generation file that is not signed (appendix 02). */
    fun toStringDataG2(length: Int): String = block(length, 2)

    /** A first-generation signed file: data (00) then signature (01). */
    fun toString(length: Int): String = toString(length, 1)

    /** A signed file whose signature block has the appendix [signatureAppendix] (1, or 3 for the
     * second generation) and its data block the appendix before it (0 or 2). */
    fun toString(length: Int, signatureAppendix: Int): String =
        block(length, signatureAppendix - 1) + fileId + "%02X".format(signatureAppendix) +
                signatureDataLength + resultSignatureData

    /**
     * length counts bytes, so 2*length hex characters are taken. Example: fileId "0520", appendix
     * 0, length 25 gives "0520" + "00" + "0019" + resultData[20 until 70]. A resultData shorter
     * than 20 + 2*length throws StringIndexOutOfBoundsException.
     */
    private fun block(length: Int, appendix: Int): String =
        fileId + "%02X".format(appendix) + "%04X".format(length) + resultData.substring(20, 20 + 2 * length)
}
