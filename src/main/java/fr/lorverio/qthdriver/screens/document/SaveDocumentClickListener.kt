/*
 * Checks the add-document form when it is clicked and, if the form is complete, copies the chosen
 * files into internal storage and builds a Document and a Notifications record that share one
 * random id. Both records go to Realm and are appended to the lists Paper keeps under "documents"
 * and "notifications". It then sends the sync and list-refresh broadcasts, shows a success toast
 * and closes the activity. If the form is incomplete, a toast names the first missing item. All
 * input comes from the AjoutDocument activity: its views, fileArrayList, docFileUploaded and
 * myFile, myFile1 and myFile2.
 */
package fr.lorverio.qthdriver.screens.document

import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.Notifications
import fr.lorverio.qthdriver.utils.KeyBoardUtils
import fr.lorverio.qthdriver.utils.RealmManager
import io.paperdb.Paper
import java.util.UUID

/**
 * Holds the activity and reads its fields each time it is clicked, so the files picked later are
 * seen.
 */
internal class SaveDocumentClickListener(private val activity: AjoutDocument) : View.OnClickListener {

    override fun onClick(v: View) {
        KeyBoardUtils.hideKeyboard(activity)
        // Because run is inline, the return in the upload branch leaves onClick itself.
        run {
            // The name must still have a character after all whitespace is removed, so "  " fails.
            // The date must be non-empty. At least one of the three slots must be filled, or an
            // uploaded file must be present.
            if (activity.findViewById<EditText>(R.id.input_name).text.replace(Regex("\\s"), "").isNotEmpty() && activity.findViewById<TextView>(R.id.input_date).text.isNotEmpty() && (activity.fileArrayList.get(0) != null || activity.fileArrayList.get(1) != null || activity.fileArrayList.get(2) != null || activity.docFileUploaded)) {
                // An empty string marks a slot with no file and is stored as is in the Document.
                var filePath0 = ""
                var filePath1 = ""
                var filePath2 = ""

                // Each selected file is copied into internal storage under a random name keeping its extension
                if(activity.docFileUploaded){
                    // An uploaded file fills slot 0 alone. A failure is shown and nothing is
                    // saved.
                    try{
                        val fileExtension = activity.myFile!!.extension
                        // Only the extension is kept. "scan.pdf" becomes a random UUID followed by
                        // ".pdf", and a name with no dot gives an extension of "", so the new name
                        // ends in ".".
                        val fileName = "" + UUID.randomUUID().toString() + "." + fileExtension
                        activity.storeFileInInternalStorage(activity.myFile!!, fileName)
                        // getFileStreamPath resolves the name inside the app's files directory.
                        // That absolute path is what the Document keeps.
                        filePath0 = activity.application.getFileStreamPath(fileName).path
                    }catch (e : Exception){
                        Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                        return
                    }
                }else {
                    // Each slot index is paired with its own field: 0 with myFile, 1 with myFile1
                    // and 2 with myFile2. A filled slot needs its field to be set, or the !!
                    // throws.
                    if (activity.fileArrayList.get(0) != null) {
                        val fileExtension = activity.myFile!!.extension
                        val fileName1 = "" + UUID.randomUUID().toString() + "." + fileExtension
                        activity.storeFileInInternalStorage(activity.myFile!!, fileName1)
                        filePath0 = activity.application.getFileStreamPath(fileName1).path
                    }

                    if (activity.fileArrayList.get(1) != null) {
                        val fileExtension = activity.myFile1!!.extension
                        val fileName2 = "" + UUID.randomUUID().toString() + "." + fileExtension
                        activity.storeFileInInternalStorage(activity.myFile1!!, fileName2)
                        filePath1 = activity.application.getFileStreamPath(fileName2).path
                    }
                    if (activity.fileArrayList.get(2) != null) {
                        val fileExtension = activity.myFile2!!.extension
                        val fileName3 = "" + UUID.randomUUID().toString() + "." + fileExtension
                        activity.storeFileInInternalStorage(activity.myFile2!!, fileName3)
                        filePath2 = activity.application.getFileStreamPath(fileName3).path
                    }
                }

                try {
                    // One id is shared by the document and its notification, so the two records
                    // can be matched later.
                    val idDoc = UUID.randomUUID().toString()
                    val document = Document(idDoc, activity.findViewById<EditText>(R.id.input_name).text.toString(), activity.findViewById<TextView>(R.id.input_date).text.toString(), activity.findViewById<Switch>(R.id.switch_notifications).isChecked, activity.currentJourNotfication, filePath0, filePath1, filePath2, StradaApp.instance!!.user.email)
                    val notification = Notifications(idDoc, activity.findViewById<EditText>(R.id.input_name).text.toString(), activity.findViewById<TextView>(R.id.input_date).text.toString(), activity.findViewById<Switch>(R.id.switch_notifications).isChecked, activity.currentJourNotfication, StradaApp.instance!!.user.email)
                    RealmManager.saveDoc(document)
                    RealmManager.saveNotification(notification)
                    // On first use the read returns the empty default list. The new item is
                    // appended, and the whole list is written back.
                    var docsPaper = Paper.book().read<ArrayList<Document>>("documents", ArrayList())
                    docsPaper.add(document)
                    Paper.book().write<ArrayList<Document>>("documents", docsPaper)
                    var notifsPaper = Paper.book().read<ArrayList<Notifications>>("notifications", ArrayList())
                    notifsPaper.add(notification)
                    Paper.book().write<ArrayList<Notifications>>("notifications", notifsPaper)
                    // The broadcasts and finish run only after every store above has succeeded.
                    activity.sendBrodcastSyncronization()
                    activity.sendRefreshListDocumentsBrodcastReceiver()
                    Toast.makeText(activity, activity.resources.getString(R.string.le_document_a_ete_ajoute_avec_succes), Toast.LENGTH_LONG).show()
                    activity.finish()
                } catch (e: Exception) {
                    // Any failure while building or storing shows its message and leaves the
                    // activity open. Files already copied stay in storage.
                    Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                }
            } else if (activity.findViewById<EditText>(R.id.input_name).text.replace(Regex("\\s"), "").isEmpty()) {
                Toast.makeText(activity, activity.resources.getString(R.string.mettez_votre_nom_de_document), Toast.LENGTH_LONG).show()
            } else if (activity.findViewById<EditText>(R.id.input_name).text.replace(Regex("\\s"), "").isNotEmpty() && activity.findViewById<TextView>(R.id.input_date).text.isEmpty()) {
                Toast.makeText(activity, activity.resources.getString(R.string.mettez_votre_date_d_echeance_du_document), Toast.LENGTH_LONG).show()
            } else if (activity.fileArrayList.get(0) == null) {
                Toast.makeText(activity, activity.resources.getString(R.string.aucun_fichier_n_est_ajoute), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(activity, activity.resources.getString(R.string.veuillez_remplir_tous_les_champs), Toast.LENGTH_LONG).show()
            }
        }
    }
}
