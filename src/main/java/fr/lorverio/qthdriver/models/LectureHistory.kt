/*
 * Records one card file read on this phone, ordered by its time field with the newest first.
 */
package fr.lorverio.qthdriver.models

/**
 * One card file read on this phone. Sorted newest first, so element 0 is the last file read.
 * time and userId are set when the entry is made and saved (RealmManager.saveHistory).
 */
data class LectureHistory(
    val file: String,
    val cardNumber: String,
    val date: String,
    val email: String
) : Comparable<LectureHistory> {
    var time: Long = System.currentTimeMillis()
    var userId: String? = null

    /**
     * Compares other to this, which reverses the order: times 1000 and 2000 sort as 2000, then
     * 1000.
     */
    override fun compareTo(other: LectureHistory): Int = other.time.compareTo(time)
}
