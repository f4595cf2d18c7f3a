/*
 * Tests of reading a driver card and sending the file made from it, run against a local server.
 * Before each test, the card files from TestCard are written to a temporary text file, one
 * "DF/id=HEX" line per file, and CardReader reads that file as its card image. Helpers open the
 * reader screen and join its identification thread, then idle the main looper and join the full
 * read thread. The tests check the layout of the written file, the download time written back to
 * the card image, the sync of the activities JSON, the confirmation and new-card dialogs, a card
 * removed during the read, and the server's error codes.
 */
package fr.lorverio.qthdriver.reader

import android.content.Intent
import android.os.Looper
import android.view.View
import cardreader.CardReader
import com.auth0.android.authentication.storage.CredentialsManager
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.network.ServerSetting
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.screens.home.ReaderActivityKotlin
import fr.lorverio.qthdriver.screens.home.SendFileCallback
import fr.lorverio.qthdriver.testing.TestCard
import fr.lorverio.qthdriver.testing.attendre
import fr.lorverio.qthdriver.testing.connecter
import fr.lorverio.qthdriver.utils.Convert
import fr.lorverio.qthdriver.utils.RealmManager
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Reading a driver card (image in the card reader stand-in) to its file, then sending it. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so no card image
     * carries over into the next test.
     */
    @get:Rule
    val dossier = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: LocalServer
    private lateinit var carte: File

    @Before
    fun debut() {
        server = LocalServer.start()
        // The card number is passed to connecter along with the email.
        connecter(EMAIL, CARTE)
        // IDs in mf are written with the MF prefix. Every other first-generation file goes under
        // TACHO, and every second-generation file except those two goes under SMRDT. Example line:
        // "TACHO/050E=" followed by the file's hex bytes.
        val mf = setOf("0002", "0005")
        carte = dossier.newFile("carte.txt")
        carte.writeText((TestCard.g1Files().map { (id, b) -> (if (id in mf) "MF" else "TACHO") + "/$id=" + hex(b) } +
                TestCard.g2Files().filterKeys { it !in mf }.map { (id, b) -> "SMRDT/$id=" + hex(b) }).joinToString("\n"))
        // The image is set only after the file is complete, so a read never sees a half-written
        // card.
        CardReader.image = carte
    }

    @After
    fun fin() {
        // runCatching keeps a failing close from hiding the test's own result; one test closes the
        // server itself.
        runCatching { server.close() }
        // CardReader.image is global, so it is cleared here or the next test would start with this
        // card.
        CardReader.image = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the reader screen and lets the identification read run to its end. */
    private fun identifier(): ReaderActivityKotlin {
        val activity = Robolectric.buildActivity(ReaderActivityKotlin::class.java).setup().get()
        // Joining the identification thread means its outcome, a read starting or a dialog, is
        // already decided when the test goes on; the !! fails if no such thread exists.
        activity.startThread!!.join()
        return activity
    }

    private fun lireTout(activity: ReaderActivityKotlin) {
        // The first idle runs the main-looper work that starts the read thread, the join waits for
        // the read, and the second idle runs what the read posted back.
        idle()
        activity.readCardThread!!.join()
        idle()
    }

    /**
     * Returns the value of the first "<df>/050E=" line, for example the hex after "TACHO/050E=".
     * It is read from the image file, so it shows what the app wrote back to the card.
     */
    private fun telechargement(df: String) = carte.readLines().first { it.startsWith("$df/050E=") }.substringAfter('=')

    @Test
    fun lectureEcritLeFichierPuisLEnvoieEtSynchroniseLesActivites() {
        // Without associate, the server refuses the file with 428, as
        // conducteurNonAssocieRefuse428 shows.
        server.associate(CARTE, EMAIL)
        // Seconds, to compare with the new download time, which is stored as seconds in hex.
        val debut = System.currentTimeMillis() / 1000
        val activity = identifier()
        lireTout(activity)

        val fichier = activity.file!!
        assertTrue(fichier.name, fichier.name.matches(Regex("F_${CARTE}\\d{10}\\.DDD")))
        // resultData is the file's content in hex; its decoded length must equal the file's size
        // on disk.
        val octets = Convert.hexStringToByteArray(activity.resultData)
        assertEquals(octets.size, fichier.length().toInt())
        // Every block: file id, appendix, length, then the whole file or its signature
        val blocs = ArrayList<String>()
        // Each block is a 2-byte id, a 1-byte appendix and a 2-byte big-endian length, followed by
        // that many bytes. Header 05 0E 01 00 80 gives id 050E, appendix 1 and n = 0x0080 = 128,
        // so i moves on by 133.
        var i = 0
        while (i < octets.size) {
            val id = hex(octets.copyOfRange(i, i + 2))
            val annexe = octets[i + 2].toInt()
            val n = ((octets[i + 3].toInt() and 0xFF) shl 8) or (octets[i + 4].toInt() and 0xFF)
            val donnees = octets.copyOfRange(i + 5, i + 5 + n)
            // Appendix 0 must hold the first-generation file and appendix 2 the second-generation
            // file. Appendix 1 must be 128 bytes long, and any other appendix 64 bytes long.
            when (annexe) {
                0 -> assertArrayEquals(id, TestCard.g1Files()[id], donnees)
                2 -> assertArrayEquals(id, TestCard.g2Files()[id], donnees)
                else -> assertEquals(id, if (annexe == 1) 128 else 64, n)
            }
            blocs += "$id/$annexe"
            i += 5 + n
        }
        // Each id is followed by its signature block: signes("0501 0520", 0) gives 0501/0, 0501/1,
        // 0520/0, 0520/1.
        val signes = { ids: String, a: Int -> ids.split(" ").flatMap { listOf("$it/$a", "$it/${a + 1}") } }
        assertEquals(listOf("0002/0", "0005/0", "C100/0", "C108/0") +
                signes("0501 0520 050E 0521 0502 0503 0504 0505 0506 0507 0508 0522", 0) +
                "0002 0005 C100 C101 C108 C109".split(" ").map { "$it/2" } +
                signes("050E 0521 0502 0503 0501 0520 0506 0524 0504 0505 0522 0523 0507 0508", 2), blocs)
        // The card's last download time stands at hex 1750
        assertEquals(ANCIEN, activity.resultData.substring(1750, 1758))
        // The history saved for user "id1" points to this file, and the app's user now holds the
        // card number and names from the card.
        assertEquals(fichier.path, RealmManager.loadHistoryByUser("id1").first().file)
        assertEquals("$CARTE;DUPONT;JEAN", StradaApp.getInstance()!!.user.let { "${it.cardNumber};${it.name}" })

        // Sent and accepted (200): the card and the file get the new download time
        attendre { server.storedFile(fichier.name) != null && telechargement("TACHO") != ANCIEN }
        // Bytes 875 to 878 of the file are the same four bytes as hex characters 1750 to 1757 (875
        // × 2 = 1750); the test holds until the app rewrites them.
        attendre { hex(fichier.readBytes().copyOfRange(875, 879)) != ANCIEN }
        val nouveau = hex(fichier.readBytes().copyOfRange(875, 879))
        // The time is rewritten in place: the file keeps its size and the new value is a time read
        // as hex seconds, no earlier than the start of the test.
        assertEquals(octets.size, fichier.length().toInt())
        assertTrue(nouveau.toLong(16) >= debut)
        // Both the TACHO and the SMRDT copies of 050E on the card image get the same new time.
        assertEquals(nouveau, telechargement("TACHO"))
        assertEquals(nouveau, telechargement("SMRDT"))
        assertTrue(ShadowToast.showedToast(app.getString(R.string.le_fichier_est_envoye_avec_succes)))
        // The activities JSON is synchronised (200)
        attendre { ShadowToast.showedToast(app.getString(R.string.Vos_données_ont_été_synchronisées)) }
        // The activities are stored on the server under the email plus ".json".
        val json = String(server.storedFile("$EMAIL.json")!!)
        // It carries the card, its days of activities and the vehicles used
        listOf(CARTE, "2024-03-12", "AB-123-CD").forEach { assertTrue(it, json.contains(it)) }
    }

    @Test
    fun fenetreDEnvoiDemandeAvantDEnvoyerLeFichier() {
        server.associate(CARTE, EMAIL)
        // With this preference on, a finished read asks before sending the card file.
        SharedPreferencesUtils.setPopupShowDispatcherFile(true)
        val activity = identifier()
        lireTout(activity)
        val question = activity.dialogConfirmationEnvoie!!
        assertTrue(question.isShowing)
        // The activities are synchronised meanwhile; the card file waits for the answer
        attendre { server.storedFile("$EMAIL.json") != null }
        // Before the answer, no file with this name exists on the server.
        assertNull(server.storedFile(activity.fileName!!))
        question.findViewById<View>(R.id.btnOui)!!.performClick()
        // Sent and accepted, the question closes
        attendre { server.storedFile(activity.fileName!!) != null && !question.isShowing }
    }

    @Test
    fun carteRetireeEnCoursDeLectureRevientAInserezLaCarte() {
        // The card is pulled after identification and before the full read, so the read fails.
        val activity = identifier()
        CardReader.image = null
        lireTout(activity)
        assertEquals(app.getString(R.string.reader_use_driver_card), activity.textViewState!!.text.toString())
        assertEquals(View.VISIBLE, activity.imageViewState!!.visibility)
        assertTrue(activity.btnBack!!.isEnabled)
        assertNull(activity.file)

        // Put back, the card is read again from the picture
        CardReader.image = carte
        // Tapping the state image starts identification again with the card put back.
        activity.imageViewState!!.performClick()
        activity.startThread!!.join()
        lireTout(activity)
        assertTrue(activity.file!!.exists())
    }

    @Test
    fun uneAutreCarteDemandeAvantDEtreLue() {
        // The stored user holds a different card number, and the first-scan flag is set, so the
        // reader asks before reading this card.
        StradaApp.getInstance()!!.saveUser(StradaApp.getInstance()!!.user.copy(cardNumber = "F9999999999999"))
        SharedPreferencesUtils.setSCANNEDInFirstTime(true)
        // "No" goes back to the main screen without reading
        val refusee = identifier()
        idle()
        // "No" finishes the activity before the read thread has ever started, so it is still in
        // state NEW.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_no)!!.performClick()
        assertTrue(refusee.isFinishing)
        assertEquals(Thread.State.NEW, refusee.readCardThread!!.state)

        val activity = identifier()
        idle()
        val question = ShadowDialog.getLatestDialog()
        assertTrue(question.isShowing)
        assertEquals(Thread.State.NEW, activity.readCardThread!!.state)
        question.findViewById<View>(R.id.btn_yes)!!.performClick()
        // "Yes" marks the card as new, the read runs, the question closes, and the user's card
        // number becomes the one read.
        assertTrue(activity.isNewCard)
        lireTout(activity)
        assertFalse(question.isShowing)
        assertEquals(activity.file!!.path, RealmManager.loadHistoryByUser("id1").first().file)
        assertEquals(CARTE, StradaApp.getInstance()!!.user.cardNumber)
    }

    @Test
    fun conducteurNonAssocieRefuse428() {
        val activity = identifier()
        lireTout(activity)
        attendre { ShadowToast.showedToast(app.getString(R.string.Precondition_Required_no_associated_driver)) }
        assertEquals("428", activity.log.responseCodeTFD)
        assertNull(server.storedFile(activity.fileName!!))
        assertEquals(ANCIEN, telechargement("TACHO"))
    }

    @Test
    fun fichierRefuseParLeServeurDonneSonCode() {
        // With no image, no card read takes place; the callback is handed straight to
        // CredentialsManager with one card file's hex as content, and the server answers it with
        // 400.
        CardReader.image = null
        val activity = identifier()
        CredentialsManager(activity).getCredentials(
            SendFileCallback(activity, "0000", hex(TestCard.g1Files()["0002"]!!), "F_${CARTE}2403140800.DDD"))
        attendre { ShadowToast.showedToast(app.getString(R.string.Erreur_de_connexion_au_serveur, "400")) }
        assertEquals("400", activity.log.responseCodeTFD)
    }

    @Test
    fun sansReseauNiLeFichierNiLesActivitesNePartent() {
        val activity = identifier()
        // The base URL points at the server that was just closed, so every request fails to
        // connect.
        server.close()
        ServerSetting.baseUrl = server.baseUrl
        lireTout(activity)
        attendre { ShadowToast.showedToast(app.getString(R.string.verifier_votre_connexion_internet_et_réessayer)) }
        assertEquals(ANCIEN, telechargement("TACHO"))
        // The activities sync fails too: it shows its error and goes back to the main screen
        val demarrees = ArrayList<Intent>()
        attendre {
            generateSequence { shadowOf(app).nextStartedActivity }.toCollection(demarrees)
            demarrees.any { it.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 }
        }
        // Every activity started is MainActivity, and the log holds exactly one send message,
        // which starts with "fail".
        assertTrue(demarrees.all { it.component!!.className == MainActivity::class.java.name })
        assertTrue(activity.log.sendMessages.single().startsWith("fail"))
    }

    companion object {
        const val EMAIL = "jean@example.com"
        /**
         * The first 14 characters of the test card's number, used for sign-in, for association and
         * in the file name.
         */
        val CARTE = TestCard.CARD_NUMBER.take(14)
        /** The test card's last download, 2024-03-14 08:00 UTC. */
        const val ANCIEN = "65F2AE80"

        /**
         * Two uppercase hex digits per byte; Java's formatter treats a Byte as unsigned here, so
         * (-1).toByte() becomes "FF".
         */
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
    }
}
