/*
 * Tests RealmManager's storage. It covers the login history that spots a second user on the phone,
 * readings kept per user with the newest first, and documents and comments that are saved,
 * replaced and deleted by id.
 */
package fr.lorverio.qthdriver.core

import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.Comments
import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.LectureHistory
import fr.lorverio.qthdriver.models.LoginHistory
import fr.lorverio.qthdriver.models.User
import fr.lorverio.qthdriver.utils.RealmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealmManagerTest {

    /**
     * Each reading has a fixed card and e-mail; only the file and the time vary, and the time sets
     * the order.
     */
    private fun reading(file: String, time: Long) =
        LectureHistory(file, "DRIVER0000001", "date", "jean@example.com").apply { this.time = time }

    @Test
    fun otherUserOnThePhoneAndReadingsNewestFirstSurviveClear() {
        val app = StradaApp.getInstance()!!
        // With no history there is no other user. After id1 signs in, id1 alone is still one user,
        // while id2 would make two.
        assertFalse(RealmManager.isAppLoginHistoryContainTwoUsers("id1"))
        RealmManager.saveLoginHistory(LoginHistory("id1", 1L))
        assertFalse(RealmManager.isAppLoginHistoryContainTwoUsers("id1"))
        assertTrue(RealmManager.isAppLoginHistoryContainTwoUsers("id2"))

        // saveHistory files each reading under the user saved at that moment, so the first two
        // readings belong to id1 and the third to id2.
        app.saveUser(User("id1", "jean@example.com", ""))
        RealmManager.saveHistory(reading("/old.DDD", 1000))
        RealmManager.saveHistory(reading("/new.DDD", 2000))
        app.saveUser(User("id2", "paul@example.com", ""))
        RealmManager.saveHistory(reading("/other.DDD", 3000))

        // After clear, id1's readings still come back newest first (2000 before 1000), and the
        // login history still names id1.
        RealmManager.clear()
        assertEquals(listOf("/new.DDD", "/old.DDD"), RealmManager.loadHistoryByUser("id1").map { it.file })
        assertTrue(RealmManager.isAppLoginHistoryContainTwoUsers("id2"))
    }

    @Test
    fun documentsAndCommentsReplacedAndDeletedById() {
        val permis = Document("d1", "Permis", "01/01/2030", true, 3, "", "", "", "jean@example.com")
        RealmManager.saveDoc(permis)
        RealmManager.saveDoc(permis.copy(docId = "d2", docName = "Carte", emailUser = "paul@example.com"))
        RealmManager.UpdateDoc(permis.copy(docName = "Permis C"))
        assertEquals(listOf("Permis C"), RealmManager.loadDocsByUser("jean@example.com").map { it.docName })
        RealmManager.deleteDocument("d1")
        assertTrue(RealmManager.loadDocsByUser("jean@example.com").isEmpty())
        assertEquals("Carte", RealmManager.loadDocs("d2").docName)

        // The comments result is loaded before any change and read again afterwards, so it shows
        // later updates and deletes live.
        val comments = RealmManager.loadComments("jean@example.com")
        RealmManager.UpdateComments(Comments("c1", "01/01/2024", "premier", "jean@example.com"))
        // Saving the same id again replaces the comment instead of adding a second one.
        RealmManager.UpdateComments(Comments("c1", "01/01/2024", "corrigé", "jean@example.com"))
        assertEquals(listOf("corrigé"), comments.map { it.comment })
        RealmManager.deleteComments("c1")
        assertEquals(0, comments.size)
    }
}
