/*
 * Document form, used both to create a document and to edit one. onCreate starts a background
 * subscription check that fills abonne. Each button reads that flag when tapped and picks either
 * the cloud handler or the local one. Each picked file is copied into the cache and held in
 * fileArrayList by slot. documentDuFormulaire and cheminFichier later turn the form into a
 * Document and its Notifications, copying new files into internal storage. The JSON helpers,
 * remplacerCopieServeur and the broadcasts serve the save handlers once they reach the server.
 */
package fr.lorverio.qthdriver.screens.document

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope

import com.auth0.android.authentication.storage.CredentialsManager
import com.google.gson.Gson

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.DocumentsNotificationsModel
import fr.lorverio.qthdriver.models.Notifications
import fr.lorverio.qthdriver.network.StradaApiFactory
import fr.lorverio.qthdriver.network.Webservices
import fr.lorverio.qthdriver.screens.auth.produitAbonnementActif
import fr.lorverio.qthdriver.utils.Loader
import fr.lorverio.qthdriver.utils.RealmManager

import java.io.File
import java.util.Calendar
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Adds a document, or edits the one of the extra "docID": name, due date, up to three files and
 * the reminder. A subscriber's documents go to the document cloud, anyone else's stay local.
 */
class AjoutDocument : AppCompatActivity() {
    /**
     * Shared Loader instance; the save handlers show and dismiss it through this field.
     */
    var loader: Loader = Loader.getInstance()
    lateinit var api: Webservices
    var docID = ""
    /**
     * False while onCreate runs, and set true only as its last step.
     */
    var firstTime = false
    var docFileUploaded = false
    /**
     * Days before expiry for the reminder; it starts at 0 for a new document and is restored from
     * the stored one when editing.
     */
    var currentJourNotfication = 0
    /**
     * False until the check returns; a tap before then, or a failed check, takes the local path.
     */
    var abonne = false

    // One entry per file slot: the file chosen (or kept), null when the slot is empty
    val fileArrayList = arrayListOf<File?>(null, null, null)
    // The save listeners' names for the three slots
    val myFile get() = fileArrayList[0]
    val myFile1 get() = fileArrayList[1]
    val myFile2 get() = fileArrayList[2]
    /**
     * Set only when editing; cheminFichier compares against them to keep unchanged paths.
     */
    var originFile: File? = null
    var originFile1: File? = null
    var originFile2: File? = null
    /**
     * The slot index doubles as the picker request code, so 0..2 maps a result back to its view.
     */
    private val slots = intArrayOf(R.id.fichier1, R.id.fichier2, R.id.fichier3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ajout_document)
        api = Webservices.create()
        val email = StradaApp.getInstance()!!.user.email
        lifecycleScope.launch {
            // Runs on the main thread through lifecycleScope; abonnementActif moves the network
            // work to IO.
            abonne = try { abonnementActif(email) } catch (e: Exception) { false }
        }
        findViewById<TextView>(R.id.input_date).setOnClickListener { choisirDate() }
        for (slot in 0..2) findViewById<TextView>(slots[slot]).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            startActivityForResult(intent, slot)
        }
        if (intent.hasExtra("docID")) {
            docID = intent.getStringExtra("docID")!!
            val doc = RealmManager.loadDocs(docID)
            findViewById<EditText>(R.id.input_name).setText(doc.docName)
            findViewById<TextView>(R.id.input_date).text = doc.docEcheance
            // An empty slot keeps File(""), so the save listener can compare and reuse its path
            originFile = File(doc.file)
            originFile1 = File(doc.file1)
            originFile2 = File(doc.file2)
            // Slots with an empty stored path stay null; the others show the stored file's own
            // name.
            listOf(originFile!!, originFile1!!, originFile2!!).forEachIndexed { slot, file ->
                if (file.path != "") garderFichier(slot, file, file.name)
            }
            currentJourNotfication = doc.currentJourNotfication
            findViewById<Switch>(R.id.switch_notifications).isChecked = doc.notification
            if (doc.notification) afficherNotification()
            val btnUpdate = findViewById<Button>(R.id.btnUpdate)
            btnUpdate.visibility = View.VISIBLE
            // Update starts disabled and grey; activerMiseAJour enables it on the first date, file
            // or name change.
            btnUpdate.isEnabled = false
            btnUpdate.background = ContextCompat.getDrawable(this, R.drawable.bg_btn_filter_g_r)
            btnUpdate.setOnClickListener {
                if (abonne) AjoutDocumentSyncClickListener(this).onClick(it) else AjoutDocumentSaveClickListener(this).onClick(it)
            }
            findViewById<Button>(R.id.btnDelete).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnDelete).setOnClickListener {
                val listener = DeleteDocumentListener(this)
                // For a subscriber, the delete listener goes out with a credentials request
                // instead of running directly.
                if (abonne) CredentialsManager(this).getCredentials(SyncCredentialsCallback(listener)) else listener.onClick(it)
            }
            findViewById<EditText>(R.id.input_name).doAfterTextChanged { activerMiseAJour() }
        } else {
            findViewById<Button>(R.id.btnSave).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnSave).setOnClickListener {
                if (abonne) DocumentSaveHandler(this).onClick(it) else SaveDocumentClickListener(this).onClick(it)
            }
        }
        // Attached after isChecked is restored, so restoring a saved reminder does not fire it.
        findViewById<Switch>(R.id.switch_notifications).setOnCheckedChangeListener(FirstTimeCheckedListener(this))
        firstTime = true
    }

    private fun choisirDate() {
        val c = Calendar.getInstance()
        // The picker opens on today, not on the stored due date. Its month is 0-based, hence mois
        // + 1, so jour 5 with mois 2 gives 05/03 followed by the year.
        DatePickerDialog(this, { _, annee, mois, jour ->
            findViewById<TextView>(R.id.input_date).text = String.format("%02d/%02d/%d", jour, mois + 1, annee)
            activerMiseAJour()
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    /** The file picked for a slot is copied into the cache until the document is saved. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick, a missing URI or an unknown request code leaves the slot as it was.
        if (resultCode != RESULT_OK || uri == null || requestCode !in 0..2) return
        try {
            val nom = nomFichier(uri)
            // A random name keeps the picked file's extension; a name without one yields a name
            // ending in a dot.
            val file = File(cacheDir, "${UUID.randomUUID()}.${File(nom).extension}")
            // If opening or copying throws, the slot is not changed and the error message is
            // shown.
            contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            garderFichier(requestCode, file, nom)
            activerMiseAJour()
        } catch (e: Exception) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun nomFichier(uri: Uri): String {
        val nom = try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) { null }
        // Falls back to the URI's last path segment, then to fichier, when the display name is
        // missing or the query fails.
        return nom ?: uri.lastPathSegment ?: "fichier"
    }

    private fun garderFichier(slot: Int, file: File, nom: String) {
        fileArrayList[slot] = file
        findViewById<TextView>(slots[slot]).text = nom
    }

    private fun afficherNotification() {
        val txt = findViewById<TextView>(R.id.txtNotification)
        txt.visibility = View.VISIBLE
        txt.text = getString(R.string.notification_automatique) + " " + currentJourNotfication + " " + getString(R.string.jours_avant_expiration)
    }

    private fun activerMiseAJour() {
        val btnUpdate = findViewById<Button>(R.id.btnUpdate)
        btnUpdate.background = ContextCompat.getDrawable(this, R.drawable.bg_btn)
        btnUpdate.isEnabled = true
    }

    /** The form's checks and messages, as the save listeners make them. */
    fun formulaireValide(): Boolean {
        // Whitespace is removed only for this check, so a name of spaces counts as empty while the
        // saved name keeps its spaces.
        val nom = findViewById<EditText>(R.id.input_name).text.replace(Regex("\\s"), "")
        val message = when {
            nom.isEmpty() -> R.string.mettez_votre_nom_de_document
            findViewById<TextView>(R.id.input_date).text.isEmpty() -> R.string.mettez_votre_date_d_echeance_du_document
            // Checks run in order and only the first failure is shown; files are required unless
            // docFileUploaded is true.
            fileArrayList.all { it == null } && !docFileUploaded -> R.string.aucun_fichier_n_est_ajoute
            else -> return true
        }
        Toast.makeText(this, getString(message), Toast.LENGTH_LONG).show()
        return false
    }

    /**
     * The form as the document [id] and its reminder, for the user; a file that is still the one of
     * [origins] (one per slot) keeps its path, a new one is copied in.
     */
    fun documentDuFormulaire(id: String, origins: List<File?>): Pair<Document, Notifications> {
        val nom = findViewById<EditText>(R.id.input_name).text.toString()
        val date = findViewById<TextView>(R.id.input_date).text.toString()
        val rappel = findViewById<Switch>(R.id.switch_notifications).isChecked
        val email = StradaApp.getInstance()!!.user.email
        // The reminder shares the document's id, name, date and reminder settings, so both carry
        // the same id.
        val document = Document(id, nom, date, rappel, currentJourNotfication,
            cheminFichier(0, origins[0]), cheminFichier(1, origins[1]), cheminFichier(2, origins[2]), email)
        return document to Notifications(id, nom, date, rappel, currentJourNotfication, email)
    }

    /** The path of a slot's file: "" when empty, kept when unchanged, else a new copy. */
    fun cheminFichier(slot: Int, origin: File?): String {
        val file = fileArrayList[slot] ?: return ""
        // File equality compares paths. A slot still holding the loaded file keeps its stored
        // path. A cache copy from the picker, or any file when origin is null, is copied again.
        if (file == origin) return file.path
        val name = "${UUID.randomUUID()}.${file.extension}"
        storeFileInInternalStorage(file, name)
        // getFileStreamPath gives the path of that name under the app's files directory, where
        // openFileOutput wrote it.
        return application.getFileStreamPath(name).path
    }

    fun storeFileInInternalStorage(file: File, name: String) {
        // MODE_PRIVATE replaces any file of the same name.
        file.inputStream().use { input -> openFileOutput(name, MODE_PRIVATE).use { input.copyTo(it) } }
    }

    /**
     * Null when Gson throws on malformed JSON; Gson also returns null for empty input.
     */
    fun parseJsonText(json: String): DocumentsNotificationsModel? =
        try { Gson().fromJson(json, DocumentsNotificationsModel::class.java) } catch (e: Exception) { null }

    /**
     * Writes into filesDir, replacing an earlier file of the same name; null if writing throws.
     */
    fun createFileJson(fileName: String, json: String): File? =
        try { File(filesDir, fileName).apply { writeText(json) } } catch (e: Exception) { null }

    /**
     * Uploads [part], the rebuilt [fileName] that replaces the server copy just deleted. When the
     * upload fails or throws, the copy read before ([copie], null when the server had none) is put back.
     */
    suspend fun remplacerCopieServeur(url: String, token: String, part: MultipartBody.Part, fileName: String, copie: String?): Response<ResponseBody> {
        // Restore step: runCatching keeps a failure of its own from hiding the original response
        // or exception.
        val remettre = suspend {
            if (copie != null) runCatching {
                val fichier = RequestBody.create(MediaType.parse("multipart/form-data"), copie)
                api.sendDocument(url, token, MultipartBody.Part.createFormData("file", fileName, fichier))
            }
        }
        // A thrown upload restores the old copy and then rethrows. A non-200 reply restores it and
        // is still returned, so the caller can report it.
        val response = try { api.sendDocument(url, token, part) } catch (e: Exception) { remettre(); throw e }
        if (response.code() != 200) remettre()
        return response
    }

    fun sendRefreshListDocumentsBrodcastReceiver() {
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(Intent(REFRESH_LIST_DOCUMENTS).setPackage(packageName))
    }

    fun sendBrodcastSyncronization() {
        sendBroadcast(Intent(SYNCHRONIZE_DATA_DOCUMENTS).setPackage(packageName))
    }

    fun sendBrodcastDeleteReceiver() {
        sendBroadcast(Intent(DELETE_DOCUMENT).setPackage(packageName))
    }

    companion object {
        const val REFRESH_LIST_DOCUMENTS = "REFRESH_LIST_DOCUMENTS"
        const val SYNCHRONIZE_DATA_DOCUMENTS = "SYNCHRONIZE_DATA_DOCUMENTS"
        const val DELETE_DOCUMENT = "DELETE_DOCUMENT"
    }
}

/** Whether the user of this e-mail has an active subscription, asked as the sign-in screens ask it. */
suspend fun abonnementActif(email: String): Boolean = withContext(Dispatchers.IO) {
    // A new StradaApi is made for each check; exceptions reach the caller, which in onCreate turns
    // them into false.
    produitAbonnementActif(StradaApiFactory().create(), email) != null
}
