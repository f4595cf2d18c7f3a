/*
 * Tests the documents feature end to end: the list fragment in MainActivity, the AjoutDocument add
 * and edit screen, its reminder-days dialog and the sort sheet. The results are checked in
 * RealmManager, in the Paper book and, for subscribers, in files stored on the local server.
 * Before each test a fresh server starts and a user is signed in with connecter. Asynchronous
 * results are awaited with attendre. A non-subscriber's documents stay on the phone, while a
 * subscriber's list is the "<email>.json" file on the server plus each document's files.
 */
package fr.lorverio.qthdriver.documents

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.google.gson.Gson
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.DocumentsNotificationsModel
import fr.lorverio.qthdriver.screens.document.AjoutDocument
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.screens.home.fragments.DocumentFragment
import fr.lorverio.qthdriver.testing.attendre
import fr.lorverio.qthdriver.testing.connecter
import fr.lorverio.qthdriver.utils.RealmManager
import io.paperdb.Paper
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The documents list, its sort sheet, adding, editing and deleting, locally and in the cloud. */
@RunWith(RobolectricTestRunner::class)
class DocumentsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val email = "jean@example.com"
    private lateinit var server: LocalServer

    @Before
    fun connexion() {
        server = LocalServer.start()
        connecter(email)
    }

    @After
    fun fin() {
        // Wrapped in runCatching because one test closes the server itself before this runs.
        runCatching { server.close() }
    }

    /**
     * The default intent opens an empty add screen; edition passes "docID" to open an existing
     * document.
     */
    private fun ajout(intent: Intent = Intent(app, AjoutDocument::class.java)) =
        Robolectric.buildActivity(AjoutDocument::class.java, intent).setup().get()

    private fun edition(id: String) = ajout(Intent(app, AjoutDocument::class.java).putExtra("docID", id))

    /**
     * Starts MainActivity and waits until the main container's fragment has a view; the cast fails
     * if that fragment is not the documents list.
     */
    private fun liste(): DocumentFragment {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        attendre { main.supportFragmentManager.findFragmentById(R.id.mainContainer)?.view != null }
        return main.supportFragmentManager.findFragmentById(R.id.mainContainer) as DocumentFragment
    }

    private fun noms(fragment: DocumentFragment) = fragment.listDoc.map { it.docName }

    private fun fichier(nom: String, contenu: String) = File(app.filesDir, nom).apply { writeText(contenu) }

    /**
     * Up to three files fill file, file1 and file2 in order, and missing ones become empty paths.
     */
    private fun doc(id: String, nom: String, date: String, vararg f: File) =
        Document(id, nom, date, false, 0, f.getOrNull(0)?.path ?: "", f.getOrNull(1)?.path ?: "", f.getOrNull(2)?.path ?: "", email)

    /**
     * The source file sits in the cache directory, and the GET_CONTENT request is answered with
     * its file URI, as a picker would answer.
     */
    private fun choisirFichier(activity: AjoutDocument, slot: Int, nom: String, contenu: String) {
        val source = File(app.cacheDir, "source").apply { mkdirs() }.resolve(nom).apply { writeText(contenu) }
        activity.findViewById<View>(slot).performClick()
        val demande = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, demande.intent.action)
        shadowOf(activity).receiveResult(demande.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
    }

    private fun texte(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Parses the user's "<email>.json" as stored on the server; the `!!` throws if the server
     * holds no such file.
     */
    private fun cloud() = Gson().fromJson(String(server.storedFile("$email.json")!!), DocumentsNotificationsModel::class.java)

    @Test
    fun ajoutAvecSesMessagesPuisLaListeLeMontre() {
        val fragment = liste()
        // the list loads once the subscriber check has answered
        attendre { fragment.requireView().findViewById<View>(R.id.layout_empty_document).visibility == View.VISIBLE }
        val a = ajout()
        val enregistrer = a.findViewById<Button>(R.id.btnSave)
        // The checks run in a fixed order, name, then due date, then at least one file, and each
        // save stops at the first missing item with its toast.
        enregistrer.performClick()
        assertEquals(a.getString(R.string.mettez_votre_nom_de_document), ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.input_name).setText("Permis")
        enregistrer.performClick()
        assertEquals(a.getString(R.string.mettez_votre_date_d_echeance_du_document), ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.input_date).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(2030, 0, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // updateDate takes a zero-based month, so 0 is January. The date reaches the field through
        // the dialog's listener, so the looper runs before the field is read as 15/01/2030.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("15/01/2030", texte(a, R.id.input_date))
        enregistrer.performClick()
        assertEquals(a.getString(R.string.aucun_fichier_n_est_ajoute), ShadowToast.getTextOfLatestToast())
        choisirFichier(a, R.id.fichier1, "permis.pdf", "PDF")
        // A name of blanks only is no name
        a.findViewById<EditText>(R.id.input_name).setText("  ")
        enregistrer.performClick()
        assertEquals(a.getString(R.string.mettez_votre_nom_de_document), ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.input_name).setText("Permis")
        enregistrer.performClick()
        assertEquals(a.getString(R.string.le_document_a_ete_ajoute_avec_succes), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        // single() also shows that none of the refused saves stored anything.
        val d = RealmManager.loadDocsByUser(email).single()
        // The picked file is copied into the document's own file, which keeps the .pdf extension,
        // and the saved document is mirrored in Paper's "documents" list.
        assertEquals(listOf("Permis", "15/01/2030", "PDF"), listOf(d.docName, d.docEcheance, File(d.file).readText()))
        assertTrue(d.file.endsWith(".pdf"))
        assertEquals(listOf(d), Paper.book().read("documents", ArrayList<Document>()))
        // The refresh broadcast reloads the list
        attendre { noms(fragment) == listOf("Permis") }
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.layout_empty_document).visibility)
    }

    @Test
    fun editionGardeOuRemplaceLesFichiers() {
        val f = (0..2).map { fichier("f$it.txt", "v$it") }
        RealmManager.saveDoc(doc("d1", "Carte", "01/02/2030", *f.toTypedArray()))
        var a = edition("d1")
        assertEquals("Carte", texte(a, R.id.input_name))
        // The update button stays disabled until a field changes.
        assertFalse(a.findViewById<Button>(R.id.btnUpdate).isEnabled)
        a.findViewById<EditText>(R.id.input_name).setText("Carte grise")
        assertTrue(a.findViewById<Button>(R.id.btnUpdate).isEnabled)
        a.findViewById<Button>(R.id.btnUpdate).performClick()
        var d = RealmManager.loadDocs("d1")
        assertEquals("Carte grise", d.docName)
        // Files that were not replaced keep their original paths.
        assertEquals(f.map { it.path }, listOf(d.file, d.file1, d.file2))

        a = edition("d1")
        choisirFichier(a, R.id.fichier2, "nouveau.txt", "neuf")
        a.findViewById<Button>(R.id.btnUpdate).performClick()
        d = RealmManager.loadDocs("d1")
        assertEquals(listOf("v0", "neuf", "v2"), listOf(d.file, d.file1, d.file2).map { File(it).readText() })
        // A replaced file is stored under a new path.
        assertNotEquals(f[1].path, d.file1)
        assertEquals(listOf(d), Paper.book().read("documents", ArrayList<Document>()))
    }

    @Test
    fun dialogueDesJoursEntre1Et30() {
        val a = ajout()
        val rappel = a.findViewById<Switch>(R.id.switch_notifications)
        // Turning the reminder on opens the days dialog at once.
        rappel.isChecked = true
        var dialog = ShadowDialog.getLatestDialog()
        val affichage = dialog.findViewById<EditText>(R.id.display)
        // The count stays within 1 to 30: forty increments end at 30, and one decrement from there
        // gives 29.
        dialog.findViewById<Button>(R.id.decrement).performClick()
        assertEquals("1", affichage.text.toString())
        repeat(40) { dialog.findViewById<Button>(R.id.increment).performClick() }
        assertEquals("30", affichage.text.toString())
        dialog.findViewById<Button>(R.id.decrement).performClick()
        dialog.findViewById<Button>(R.id.btnDone).performClick()
        assertEquals(29, a.currentJourNotfication)
        assertEquals("Notification automatique 29 jours avant expiration", texte(a, R.id.txtNotification))
        rappel.isChecked = false
        assertEquals(View.GONE, a.findViewById<View>(R.id.txtNotification).visibility)
        // Turning the switch on again opens a new dialog, so the latest dialog is fetched again.
        rappel.isChecked = true
        dialog = ShadowDialog.getLatestDialog()
        // Cancel closes the dialog and turns the switch back off, so no reminder is set.
        dialog.findViewById<Button>(R.id.btnCancel).performClick()
        assertFalse(rappel.isChecked)
        assertFalse(dialog.isShowing)
        assertEquals(View.GONE, a.findViewById<View>(R.id.txtNotification).visibility)
    }

    @Test
    fun suppressionDepuisLaFiche() {
        val d = doc("d1", "Carte", "01/02/2030", fichier("a.txt", "a"))
        RealmManager.saveDoc(d)
        Paper.book().write("documents", arrayListOf(d))
        val a = edition("d1")
        // Deleting a local document removes it from Realm and from Paper's list, and records
        // "<docId>/<email>" in Paper's "deleted_documents" list.
        a.findViewById<Button>(R.id.btnDelete).performClick()
        assertTrue(a.isFinishing)
        assertTrue(RealmManager.loadDocsByUser(email).isEmpty())
        assertTrue(Paper.book().read("documents", ArrayList<Document>()).isEmpty())
        assertEquals(listOf("d1/$email"), Paper.book().read("deleted_documents", ArrayList<String>()))
    }

    @Test
    fun triLimiteDeTroisEtBalayage() {
        RealmManager.saveDoc(doc("d1", "beta", "05/06/2030"))
        RealmManager.saveDoc(doc("d2", "alpha", "01/01/2031"))
        RealmManager.saveDoc(doc("d3", "Gamma", "10/03/2030"))
        val fragment = liste()
        attendre { fragment.listDoc.size == 3 }
        val fab = fragment.requireView().findViewById<View>(R.id.floatingActionButton)
        // The add button is hidden while three documents are held and shows again once one is
        // removed.
        assertEquals(View.INVISIBLE, fab.visibility)
        fragment.requireView().findViewById<Button>(R.id.btnTrier).performClick()
        val feuille = ShadowDialog.getLatestDialog()
        val parDate = feuille.findViewById<Switch>(R.id.switshDateEcheance)
        parDate.isChecked = true
        // By due date, 10/03/2030 comes before 05/06/2030 and 01/01/2031, so the values are
        // compared as dates; compared as strings, the order would be alpha, beta, Gamma.
        assertEquals(listOf("Gamma", "beta", "alpha"), noms(fragment))
        // While date order is on, the A-Z button is disabled, and switching to alphabetical order
        // turns date order off.
        assertFalse(feuille.findViewById<Button>(R.id.btnAZ).isEnabled)
        feuille.findViewById<Switch>(R.id.switshAlphabetique).isChecked = true
        assertFalse(parDate.isChecked)
        // The alphabetical order ignores case, so "Gamma" comes after "beta".
        assertEquals(listOf("alpha", "beta", "Gamma"), noms(fragment))
        feuille.findViewById<Button>(R.id.btnZA).performClick()
        assertEquals(listOf("Gamma", "beta", "alpha"), noms(fragment))
        feuille.findViewById<Button>(R.id.btnAZ).performClick()
        assertEquals(listOf("alpha", "beta", "Gamma"), noms(fragment))
        // Not a subscriber: the swiped document leaves local storage
        fragment.removeItem(0)
        assertEquals(listOf("beta", "Gamma"), noms(fragment))
        assertEquals(listOf("d1", "d3"), RealmManager.loadDocsByUser(email).map { it.docId }.sorted())
        assertEquals(View.VISIBLE, fab.visibility)
        assertEquals(app.getString(R.string.document_supprimee), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun abonneAjouteModifieEtSupprimeDansLeCloud() {
        server.setPaid(email)
        val a = ajout()
        // abonne turns true only after the subscriber check answers, so each screen waits for it
        // before acting.
        attendre { a.abonne }
        a.findViewById<EditText>(R.id.input_name).setText("Assurance")
        a.findViewById<TextView>(R.id.input_date).text = "01/01/2030"
        choisirFichier(a, R.id.fichier1, "assurance.pdf", "ASSUR")
        a.findViewById<Button>(R.id.btnSave).performClick()
        attendre { a.isFinishing }
        val d = RealmManager.loadDocsByUser(email).single()
        // The file is uploaded under its local file name, and the server's JSON list holds exactly
        // the saved document.
        assertEquals("ASSUR", String(server.storedFile(File(d.file).name)!!))
        assertEquals(listOf(d), cloud().documents)

        val e = edition(d.docId)
        attendre { e.abonne }
        e.findViewById<EditText>(R.id.input_name).setText("Assurance auto")
        e.findViewById<Button>(R.id.btnUpdate).performClick()
        attendre { e.isFinishing }
        assertEquals(listOf("Assurance auto"), cloud().documents.map { it.docName })
        assertEquals("Assurance auto", RealmManager.loadDocs(d.docId).docName)

        val s = edition(d.docId)
        attendre { s.abonne }
        s.findViewById<Button>(R.id.btnDelete).performClick()
        attendre { s.isFinishing }
        // Deleting as a subscriber empties the server list as well as Realm.
        assertTrue(cloud().documents.isEmpty())
        assertTrue(RealmManager.loadDocsByUser(email).isEmpty())
    }

    @Test
    fun abonneVoitLeCloudEtLesEchecsNeChangentRien() {
        server.setPaid(email)
        val pdf = fichier("c1.pdf", "C1")
        // The server holds the list and only c1's file; c2's file exists only on the phone.
        server.putFile("c1.pdf", pdf.readBytes())
        val docs = listOf(doc("c1", "Cloud 1", "01/01/2030", pdf), doc("c2", "Cloud 2", "01/01/2031", fichier("c2.pdf", "C2")))
        server.putFile("$email.json", Gson().toJson(DocumentsNotificationsModel(docs, emptyList())).toByteArray())
        val fragment = liste()
        // For a subscriber, the list comes from the server's JSON while Realm holds nothing.
        attendre { fragment.listDoc.size == 2 }
        assertTrue(fragment.abonne)
        // A document only the cloud held opens in the edit screen and is saved there.
        val e = edition("c2")
        attendre { e.abonne }
        e.findViewById<EditText>(R.id.input_name).setText("Cloud 2 bis")
        // Its file is refused by the server once: nothing is saved, the cloud keeps its list.
        server.refuseOnce("c2.pdf")
        e.findViewById<Button>(R.id.btnUpdate).performClick()
        attendre { ShadowToast.getTextOfLatestToast() == "error upload images" }
        assertFalse(e.isFinishing)
        assertEquals(listOf("Cloud 1", "Cloud 2"), cloud().documents.map { it.docName })
        // Then the new list is refused once after the old one was deleted: the old one is put back.
        server.refuseOnce("$email.json")
        e.findViewById<Button>(R.id.btnUpdate).performClick()
        attendre { ShadowToast.getTextOfLatestToast() == "problem in add document" }
        assertEquals(listOf("Cloud 1", "Cloud 2"), cloud().documents.map { it.docName })
        e.findViewById<Button>(R.id.btnUpdate).performClick()
        attendre { e.isFinishing }
        // Once the third try succeeds, the list fragment shows the renamed document too.
        attendre { noms(fragment).contains("Cloud 2 bis") }
        assertEquals(listOf("Cloud 1", "Cloud 2 bis"), cloud().documents.map { it.docName })
        // Removing the first document takes it out of the server list and deletes its file from
        // the server.
        fragment.removeItem(0)
        attendre { fragment.listDoc.size == 1 }
        assertEquals(listOf("c2"), cloud().documents.map { it.docId })
        assertEquals(null, server.storedFile("c1.pdf"))

        val a = ajout()
        attendre { a.abonne }
        a.findViewById<EditText>(R.id.input_name).setText("Vignette")
        a.findViewById<TextView>(R.id.input_date).text = "01/01/2030"
        choisirFichier(a, R.id.fichier1, "vignette.pdf", "V")
        // The same when adding
        server.refuseOnce("$email.json")
        a.findViewById<Button>(R.id.btnSave).performClick()
        attendre { ShadowToast.getTextOfLatestToast() == "problem in add document" }
        assertFalse(a.isFinishing)
        assertEquals(listOf("Cloud 2 bis"), cloud().documents.map { it.docName })
        // With the server closed, the save fails on the network: a toast appears, the screen stays
        // open and nothing reaches Realm.
        server.close()
        // Clears the recorded toasts so that the wait below sees only a toast raised by this save.
        ShadowToast.reset()
        a.findViewById<Button>(R.id.btnSave).performClick()
        attendre { ShadowToast.getLatestToast() != null }
        assertFalse(a.isFinishing)
        assertTrue(RealmManager.loadDocsByUser(email).none { it.docName == "Vignette" })

        // A swipe while the server is down shows the network message and keeps the document in the
        // list.
        fragment.removeItem(0)
        attendre { ShadowToast.getTextOfLatestToast() == app.getString(R.string.verifier_votre_connexion_internet_et_réessayer) }
        assertEquals(listOf("Cloud 2 bis"), noms(fragment))
    }
}
