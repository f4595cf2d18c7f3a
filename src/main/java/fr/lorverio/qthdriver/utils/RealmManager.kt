/*
 * Stores the app's local records in one Paper book, each kind as a list under its own key. Every
 * change reads the whole list, edits it in memory and writes it back, so nothing stays open
 * between calls. Documents, notifications and comments are replaced or deleted by their own id
 * field and loaded by emailUser. The card's data are single objects, one per key, and each save
 * overwrites the last.
 */
package fr.lorverio.qthdriver.utils

import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.CardDownload
import fr.lorverio.qthdriver.models.CardDriverActivity
import fr.lorverio.qthdriver.models.CardIdentification
import fr.lorverio.qthdriver.models.CardVehiclesUsed
import fr.lorverio.qthdriver.models.Comments
import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.LectureHistory
import fr.lorverio.qthdriver.models.LoginHistory
import fr.lorverio.qthdriver.models.Notifications

import io.paperdb.Paper
import io.realm.RealmResults

/**
 * The app's records on this phone: sign-ins, card files read, the last card's data, documents,
 * their reminders and comments. Kept in the Paper book "realm", one list per kind.
 */
object RealmManager {
    private const val LOGINS = "login_history"
    private const val READINGS = "lecture_history"
    private const val DOCUMENTS = "documents"
    private const val NOTIFICATIONS = "notifications"
    private const val COMMENTS = "comments"
    private const val CARD_DRIVER_ACTIVITY = "card_driver_activity"
    private const val CARD_IDENTIFICATION = "card_identification"
    private const val CARD_VEHICLES_USED = "card_vehicles_used"
    private const val CARD_DOWNLOAD = "card_download"
    private const val CARD_DOWNLOAD_TIME = "card_download_time"

    private fun book() = Paper.book("realm")

    /** Nothing to open or close: every call reads or writes the book. */
    fun open() {}

    fun close() {}

    /** Wipes the records of the previous user; the sign-in and reading histories stay. */
    fun clear() {
        // Deleting a key makes the next read of that list return its empty default. The sign-in
        // and reading lists are left as they are.
        for (key in listOf(DOCUMENTS, NOTIFICATIONS, COMMENTS)) book().delete(key)
        clearCard()
    }

    // ---- sign-ins

    fun saveLoginHistory(loginHistory: LoginHistory) {
        // Reads the stored list, or an empty one when the key is missing, appends the entry and
        // writes the whole list back. Duplicate entries are kept.
        book().write(LOGINS, book().read(LOGINS, ArrayList<LoginHistory>()).apply { add(loginHistory) })
    }

    /** True when someone other than userId signed in on this phone before. */
    fun isAppLoginHistoryContainTwoUsers(userId: String?): Boolean =
        book().read(LOGINS, ArrayList<LoginHistory>()).any { it.userId != userId }

    // ---- card files read

    /** Records a card file read, for the signed-in user. */
    fun saveHistory(history: LectureHistory) {
        // The id is filled in here, so callers need not set it. With no app instance or no
        // signed-in user it is null, and such readings come back only through
        // loadHistoryByUser(null).
        history.userId = StradaApp.getInstance()?.user?.id
        book().write(READINGS, book().read(READINGS, ArrayList<LectureHistory>()).apply { add(history) })
    }

    /** The card files read by this user, newest first (the later saved first at equal times). */
    fun loadHistoryByUser(userId: String?): List<LectureHistory> =
        book().read(READINGS, ArrayList<LectureHistory>()).filter { it.userId == userId }.reversed().sorted()

    // ---- the last card's data

    fun saveCardDriverActivity(cardDriverActivity: CardDriverActivity?) {
        // One object per key, overwritten by each save, so only the last card read is kept.
        book().write(CARD_DRIVER_ACTIVITY, cardDriverActivity)
    }

    fun saveCardIdentification(cardIdentification: CardIdentification) {
        book().write(CARD_IDENTIFICATION, cardIdentification)
    }

    fun saveCardVehiclesUsed(cardVehiclesUsed: CardVehiclesUsed?) {
        book().write(CARD_VEHICLES_USED, cardVehiclesUsed)
    }

    fun saveCardDownload(cardDownload: CardDownload?) {
        book().write(CARD_DOWNLOAD, cardDownload)
    }

    /** The time the card file was last accepted by the server. */
    fun updateCardDownload(time: String) {
        // Kept under a key of its own, apart from CardDownload; clearCard removes both.
        book().write(CARD_DOWNLOAD_TIME, time)
    }

    fun clearCard() {
        // Deletes the card's identity and download keys, then the activity and vehicle data
        // through clearActivitiesAndVehicule. That method can also be called alone to drop only
        // those two.
        for (key in listOf(CARD_IDENTIFICATION, CARD_DOWNLOAD, CARD_DOWNLOAD_TIME)) book().delete(key)
        clearActivitiesAndVehicule()
    }

    fun clearActivitiesAndVehicule() {
        book().delete(CARD_DRIVER_ACTIVITY)
        book().delete(CARD_VEHICLES_USED)
    }

    // ---- documents and their reminders

    private fun docs() = book().read(DOCUMENTS, ArrayList<Document>())

    private fun notifications() = book().read(NOTIFICATIONS, ArrayList<Notifications>())

    /**
     * first throws NoSuchElementException when no stored document has this docId, so the id must
     * exist.
     */
    fun loadDocs(docId: String): Document = docs().first { it.docId == docId }

    fun loadDocsByUser(email: String): List<Document> = docs().filter { it.emailUser == email }

    fun loadNotificationsByUser(email: String): List<Notifications> =
        notifications().filter { it.emailUser == email }

    /**
     * Same as UpdateDoc: saving an existing docId replaces that entry and does not add a second
     * one.
     */
    fun saveDoc(document: Document) = UpdateDoc(document)

    fun saveNotification(notification: Notifications) = UpdateNotification(notification)

    /** Inserts the document, or replaces the one with the same id. */
    fun UpdateDoc(document: Document) {
        // upsert edits the list just read, in place, and returns it; the whole list is then
        // written back.
        book().write(DOCUMENTS, upsert(docs(), document) { it.docId == document.docId })
    }

    fun UpdateNotification(notification: Notifications) {
        book().write(NOTIFICATIONS, upsert(notifications(), notification) { it.id == notification.id })
    }

    fun deleteDocument(docId: String) {
        // Writes the list back without every entry that has this id. An unknown id writes it back
        // unchanged.
        book().write(DOCUMENTS, docs().filter { it.docId != docId })
    }

    fun deleteNotification(id: String) {
        book().write(NOTIFICATIONS, notifications().filter { it.id != id })
    }

    // ---- comments

    private fun comments() = book().read(COMMENTS, ArrayList<Comments>())

    /** The user's comments, following later changes. */
    fun loadComments(email: String): RealmResults<Comments> =
        RealmResults { comments().filter { it.emailUser == email } }

    fun UpdateComments(comment: Comments) {
        book().write(COMMENTS, upsert(comments(), comment) { it.commID == comment.commID })
    }

    fun deleteComments(commID: String) {
        book().write(COMMENTS, comments().filter { it.commID != commID })
    }

    /**
     * Replaces only the first entry that matches same and appends the item when none match. With
     * ids [a, b], saving a new b gives [a, b'] and saving c gives [a, b, c].
     */
    private fun <T> upsert(list: ArrayList<T>, item: T, same: (T) -> Boolean): ArrayList<T> {
        val index = list.indexOfFirst(same)
        if (index >= 0) list[index] = item else list.add(item)
        return list
    }
}
