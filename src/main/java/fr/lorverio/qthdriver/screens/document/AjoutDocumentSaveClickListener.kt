/*
 * Saves the entry from the document screen when the save button is tapped, reading every input and
 * file slot from the AjoutDocument activity passed in. It first checks for a non-blank name, a due
 * date and at least one attached file, and otherwise shows a toast for the first thing missing. If
 * the attached files differ from the originals, each picked file is copied into app-private
 * storage under a random UUID name. If they match, the original paths are kept. A Document and a
 * Notifications record that share the activity's docID are then written to Realm and upserted into
 * the PaperDB lists. Sync and list-refresh broadcasts follow, then a success toast, and the screen
 * closes.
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
 * Holds no state of its own; every value comes from fields and views of the activity it was built
 * with.
 */
internal class AjoutDocumentSaveClickListener(private val ajoutDocument: AjoutDocument) :
    View.OnClickListener {

    override fun onClick(view: View) {
        // Runs before any check, so the keyboard is hidden even when validation fails and only a
        // toast follows.
        KeyBoardUtils.hideKeyboard(ajoutDocument)
        // Every whitespace character is stripped before the emptiness test, so a name of "  "
        // fails while " a b " becomes "ab" and passes. The file condition is met by any non-null
        // slot or by docFileUploaded.
        if (ajoutDocument.findViewById<EditText>(R.id.input_name).text.replace(("\\s").toRegex(), "").isNotEmpty() && ajoutDocument.findViewById<TextView>(R.id.input_date).text.isNotEmpty() && (ajoutDocument.fileArrayList[0] != null || ajoutDocument.fileArrayList[1] != null || ajoutDocument.fileArrayList[2] != null || ajoutDocument.docFileUploaded)) {
            // If any slot differs from its original, new files are copied; otherwise the original
            // paths are reused. originFile and originFile1 must be non-null here, because the !!
            // operator throws on null.
            if (ajoutDocument.fileArrayList[0] != ajoutDocument.originFile!! || (ajoutDocument.fileArrayList[1] != ajoutDocument.originFile1!! || ajoutDocument.fileArrayList[2] != ajoutDocument.originFile2)) {

                // An empty string means the slot has no file, and it is stored in the Document as
                // it is.
                var fileOneName = ""
                var fileTwoName = ""
                var fileThreeName = ""
                var fileOnePath = ""
                var fileTwoPath = ""
                var fileThreePath = ""

                // In this mode only myFile is copied, into the first slot. The second and third
                // paths stay empty.
                if (ajoutDocument.docFileUploaded) {

                    // If myFile is null, nothing is copied and fileOnePath stays empty, but the
                    // save still continues.
                    ajoutDocument.myFile?.let {
                        try {
                            val fileExtension = it.extension
                            // Only the extension is kept from the picked file, so "scan.pdf" is
                            // stored as a random UUID followed by ".pdf".
                            fileOneName = "${UUID.randomUUID()}.$fileExtension"
                            ajoutDocument.storeFileInInternalStorage(it, fileOneName)
                            // getFileStreamPath only resolves the name inside the app's private
                            // files directory. It does not check that the copy exists.
                            val fileOne = ajoutDocument.application.getFileStreamPath(fileOneName)
                            fileOnePath = fileOne.path
                        } catch (e: Exception) {
                            // If the copy fails, the failure is shown and nothing is saved.
                            Toast.makeText(ajoutDocument, e.message, Toast.LENGTH_LONG).show()
                            // Returns before any Realm or PaperDB write, so the screen stays open
                            // with its inputs unchanged.
                            return
                        }
                    }


                } else {
                    // Each slot is handled independently and outside any try block, so a copy
                    // failure here propagates out of onClick. A non-null slot requires its
                    // matching myFile field to be non-null.
                    if (ajoutDocument.fileArrayList[0] != null) {
                        val fileExtension = ajoutDocument.myFile!!.extension
                        fileOneName = "${UUID.randomUUID()}.$fileExtension"
                        ajoutDocument.storeFileInInternalStorage(ajoutDocument.myFile!!, fileOneName)
                        val fileOne = ajoutDocument.application.getFileStreamPath(fileOneName)
                        fileOnePath = fileOne.path
                    }

                    if (ajoutDocument.fileArrayList[1] != null) {
                        val fileExtension = ajoutDocument.myFile1!!.extension
                        fileTwoName = "${UUID.randomUUID()}.$fileExtension"
                        ajoutDocument.storeFileInInternalStorage(ajoutDocument.myFile1!!, fileTwoName)
                        val fileTwo = ajoutDocument.application.getFileStreamPath(fileTwoName)
                        fileTwoPath = fileTwo.path
                    }

                    if (ajoutDocument.fileArrayList[2] != null) {
                        val fileExtension = ajoutDocument.myFile2!!.extension
                        fileThreeName = "${UUID.randomUUID()}.$fileExtension"
                        ajoutDocument.storeFileInInternalStorage(ajoutDocument.myFile2!!, fileThreeName)
                        val fileThree = ajoutDocument.application.getFileStreamPath(fileThreeName)
                        fileThreePath = fileThree.path
                    }


                }
                // Reusing docID means a later save of the same entry replaces this record instead
                // of adding a new one.
                val document =
                    Document(
                        ajoutDocument.docID,
                        ajoutDocument.findViewById<EditText>(R.id.input_name).text.toString(),
                        ajoutDocument.findViewById<TextView>(R.id.input_date).text.toString(),
                        ajoutDocument.findViewById<Switch>(R.id.switch_notifications).isChecked,
                        ajoutDocument.currentJourNotfication,
                        fileOnePath,
                        fileTwoPath,
                        fileThreePath,
                        StradaApp.getInstance()!!.user.email,
                    )
                // Gets the same id as the Document, which is the key used in the notification
                // upsert below.
                val notification =
                    Notifications(
                        ajoutDocument.docID,
                        ajoutDocument.findViewById<EditText>(R.id.input_name).text.toString(),
                        ajoutDocument.findViewById<TextView>(R.id.input_date).text.toString(),
                        ajoutDocument.findViewById<Switch>(R.id.switch_notifications).isChecked,
                        ajoutDocument.currentJourNotfication,
                        StradaApp.getInstance()!!.user.email
                    )

                RealmManager.UpdateDoc(document)
                RealmManager.UpdateNotification(notification)
                // PaperDB returns the empty default list when the key has never been written, so
                // the first save simply adds.
                val documents = Paper.book().read("documents", ArrayList<Document>())

                // Add the document if there is no such document id, otherwise replace it.
                if (documents.any { it.docId == document.docId }) {
                    // indexOfFirst replaces only the first match; any later entries with the same
                    // docId are left as they are.
                    val index =
                        documents.indexOfFirst { document.docId == it.docId }
                    documents[index] = document
                } else {
                    documents.add(document)
                }

                // PaperDB saves the whole collection as a single file.
                Paper.book().write("documents", documents)
                // The same upsert as for documents, keyed by the notification id.
                val notifications = Paper.book().read("notifications", ArrayList<Notifications>())
                if (notifications.any { it.id == notification.id }) {
                    val index =
                        notifications.indexOfFirst { notification.id == it.id }
                    notifications[index] = notification
                } else {
                    notifications.add(notification)
                }

                // PaperDB saves the whole collection as a single file.
                Paper.book().write("notifications", notifications)
                // Sent after both stores are written, so receivers see the new record.
                ajoutDocument.sendBrodcastSyncronization()
                ajoutDocument.sendRefreshListDocumentsBrodcastReceiver()


                Toast.makeText(
                    ajoutDocument,
                    ajoutDocument.resources.getString(R.string.le_document_a_ete_ajoute_avec_succes),
                    Toast.LENGTH_LONG
                ).show()
                // The screen is closed only on this success path; validation failures leave it
                // open.
                ajoutDocument.finish()

            } else {
                // No file changed, so the stored paths come straight from the originals. All three
                // originFile fields must be non-null, because each path is read through !!.
                val document =
                    Document(
                        ajoutDocument.docID,
                        ajoutDocument.findViewById<EditText>(R.id.input_name).text.toString(),
                        ajoutDocument.findViewById<TextView>(R.id.input_date).text.toString(),
                        ajoutDocument.findViewById<Switch>(R.id.switch_notifications).isChecked,
                        ajoutDocument.currentJourNotfication,
                        ajoutDocument.originFile!!.path,
                        ajoutDocument.originFile1!!.path,
                        ajoutDocument.originFile2!!.path,
                        StradaApp.getInstance()!!.user.email
                    )

                val notification =
                    Notifications(
                        ajoutDocument.docID,
                        ajoutDocument.findViewById<EditText>(R.id.input_name).text.toString(),
                        ajoutDocument.findViewById<TextView>(R.id.input_date).text.toString(),
                        ajoutDocument.findViewById<Switch>(R.id.switch_notifications).isChecked,
                        ajoutDocument.currentJourNotfication,
                        StradaApp.getInstance()!!.user.email
                    )

                //Save Document
                RealmManager.open()
                // Runs after RealmManager.open() in this branch, then mirrors the write order of
                // the copy branch.
                RealmManager.UpdateDoc(document)
                RealmManager.UpdateNotification(notification)
                // The upsert here matches the copy branch: the entry with the same docId is
                // replaced, or the document is added.
                val documents = Paper.book().read("documents", ArrayList<Document>())

                // Add the document if there is no such document id, otherwise replace it.
                if (documents.any { it.docId == document.docId }) {
                    val index =
                        documents.indexOfFirst { document.docId == it.docId }
                    documents[index] = document
                } else {
                    documents.add(document)
                }

                // PaperDB saves the whole collection as a single file.
                Paper.book().write("documents", documents)
                // Notifications are upserted by the shared id, as in the copy branch.
                val notifications = Paper.book().read("notifications", ArrayList<Notifications>())
                if (notifications.any { it.id == notification.id }) {
                    val index =
                        notifications.indexOfFirst { notification.id == it.id }
                    notifications[index] = notification
                } else {
                    notifications.add(notification)
                }

                // PaperDB saves the whole collection as a single file.
                Paper.book().write("notifications", notifications)
                // The broadcasts again follow both writes.
                ajoutDocument.sendBrodcastSyncronization()
                ajoutDocument.sendRefreshListDocumentsBrodcastReceiver()


                Toast.makeText(
                    ajoutDocument,
                    ajoutDocument.resources.getString(R.string.le_document_a_ete_ajoute_avec_succes),
                    Toast.LENGTH_LONG
                ).show()
                // Closes the screen after the unchanged-files save.
                ajoutDocument.finish()
            }

        } else if (ajoutDocument.findViewById<EditText>(R.id.input_name).text.replace(("\\s").toRegex(), "").isEmpty()) {
            // Checked first, so a blank name is reported even when the date or files are also
            // missing.
            Toast.makeText(
                ajoutDocument,
                ajoutDocument.resources.getString(R.string.mettez_votre_nom_de_document),
                Toast.LENGTH_LONG
            ).show()
        } else if (ajoutDocument.findViewById<EditText>(R.id.input_name).text.replace(("\\s").toRegex(), "").isNotEmpty() && ajoutDocument.findViewById<TextView>(R.id.input_date).text.isEmpty()) {
            // Reached only when the name is valid, so the missing date is the problem reported.
            Toast.makeText(
                ajoutDocument,
                ajoutDocument.resources.getString(R.string.mettez_votre_date_d_echeance_du_document),
                Toast.LENGTH_LONG
            ).show()
        } else if (ajoutDocument.fileArrayList[0] == null) {
            // Reached only when the name and date are filled but all three slots are null and
            // docFileUploaded is false. Slot 0 is therefore null here, and this message is shown.
            Toast.makeText(
                ajoutDocument,
                ajoutDocument.resources.getString(R.string.aucun_fichier_n_est_ajoute),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
