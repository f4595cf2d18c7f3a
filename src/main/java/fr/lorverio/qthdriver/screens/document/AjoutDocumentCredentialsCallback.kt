/*
 * Handles the result of a credentials request for the add-document screen, and on success rebuilds
 * and re-uploads the user's document index. The index is read from the server (or from local Realm
 * storage as a fallback), the entry for the activity's current document ID is swapped for the new
 * document and notification, and the result is written to a local JSON file. Any filled attachment
 * slots are uploaded first. Only then is the server index deleted and replaced, and local Realm
 * records are updated only after that replacement succeeds. Every outcome dismisses the activity's
 * loader, and on success the activity is finished.
 */
package fr.lorverio.qthdriver.screens.document

import android.widget.Toast
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.Credentials
import com.google.gson.Gson
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.DocumentsNotificationsModel
import fr.lorverio.qthdriver.models.Notifications
import fr.lorverio.qthdriver.utils.RealmManager
import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Holds the new document and its notification, to be merged into the index once credentials
 * arrive. The activity supplies the API, the loader, the JSON helpers and the ID of the entry
 * being replaced.
 */
class AjoutDocumentCredentialsCallback(private val activity: AjoutDocument, private val docNot : Notifications, private val doc : Document) : BaseCallback<Credentials, CredentialsManagerException> {
    /**
     * The loader is shown on the UI thread before the coroutine starts. The coroutine runs on
     * Main, so every later Toast and loader call stays on the UI thread.
     */
    override fun onSuccess(credentials: Credentials) {
        activity.runOnUiThread {
            activity.loader.show(activity)
            val idToken = credentials.idToken!!
            val email = StradaApp.getInstance()!!.user.email
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    // The index is chosen in two cases. A 200 response whose body parses gives the
                    // server copy. A non-200 response, or a body that parses to null, gives the
                    // documents and notifications stored locally for this email.
                    var documents = emptyList<Document>()
                    var notifications = emptyList<Notifications>()
                    // This stays null unless the server answered 200. It is handed to
                    // remplacerCopieServeur below as the previously read index.
                    var strJson: String? = null
                    val url = "https://api.docsync.example/api/dcloud/Document/GetOneDocument"
                    // The server index is named after the user's email plus ".json". The same name
                    // is used for the local file and for the delete below.
                    val response = activity.api.getDocumentFromServer(url,"Bearer $idToken", "$email.json")
                    if (response.code() == HttpsURLConnection.HTTP_OK) {
                        strJson = response.body()!!.string()
                        val model = activity.parseJsonText(strJson)
                        if (model != null) {
                            documents = model.documents
                            notifications = model.notifications
                        }else {
                            notifications = RealmManager.loadNotificationsByUser(email)
                            documents = RealmManager.loadDocsByUser(email)
                        }
                    } else {
                        notifications = RealmManager.loadNotificationsByUser(email)
                        documents = RealmManager.loadDocsByUser(email)
                    }
                    // Keep every entry except the one being replaced, then append the new one
                    val noti = ArrayList<Notifications>()
                    val docs = ArrayList<Document>()
                    // Entries are copied into fresh instances with the same field values rather
                    // than reused.
                    for (n in notifications) {
                        // Matching is by activity.docID, not by doc.docId. For example, with
                        // existing documents A, B, C and docID B, the list becomes A, C and then
                        // A, C plus doc after the append. If no entry matches, as for a new
                        // document, everything is kept and doc is simply added.
                        if (activity.docID != n.id) {
                            noti.add(Notifications(n.id,n.title,n.date,n.checkEd,n.currentJourNotfication,n.emailUser))
                        }
                    }
                    for (d in documents) {
                        if (activity.docID != d.docId) {
                            docs.add(Document(d.docId,d.docName,d.docEcheance,d.notification,d.currentJourNotfication,d.file,d.file1,d.file2,d.emailUser))
                        }
                    }
                    noti.add(docNot)
                    docs.add(doc)
                    val model = DocumentsNotificationsModel(docs,noti)
                    // The combined lists are serialized into one JSON object of the
                    // DocumentsNotificationsModel shape.
                    val json = Gson().toJson(model, DocumentsNotificationsModel::class.java)



                    // A null result means the local JSON file could not be written. In that case
                    // nothing is sent to the server.
                    val file = activity.createFileJson("$email.json",json)
                    if (file != null) {
                        // An empty path means that attachment slot is unused. Each filled slot is
                        // sent as its own multipart request under the form field "file"; one the
                        // server refuses stops the save before the index is touched.
                        var error = false
                        if (doc.file != "") {
                            val attachment = File(doc.file)
                            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), attachment)
                            val body =
                                MultipartBody.Part.createFormData("file", attachment.name, requestFile)
                            val response = activity.api.sendDocument("https://api.docsync.example/api/dcloud/Document/Synchronize", "Bearer $idToken", body)
                            if (response.code() != HttpsURLConnection.HTTP_OK) error = true
                        }
                        if (doc.file1 != "") {
                            val attachment = File(doc.file1)
                            val requestFile1 = RequestBody.create(MediaType.parse("multipart/form-data"), attachment)
                            val body1 =
                                MultipartBody.Part.createFormData("file", attachment.name, requestFile1)
                            val response = activity.api.sendDocument("https://api.docsync.example/api/dcloud/Document/Synchronize", "Bearer $idToken", body1)
                            if (response.code() != HttpsURLConnection.HTTP_OK) error = true
                        }
                        if (doc.file2 != "") {
                            val attachment = File(doc.file2)
                            val requestFile2 = RequestBody.create(MediaType.parse("multipart/form-data"), attachment)
                            val body2 = MultipartBody.Part.createFormData("file", attachment.name, requestFile2)
                            val response = activity.api.sendDocument("https://api.docsync.example/api/dcloud/Document/Synchronize", "Bearer $idToken", body2)
                            if (response.code() != HttpsURLConnection.HTTP_OK) error = true
                        }
                        // This check runs only after all three slots have been tried, so a failure
                        // in one slot does not stop the other uploads from being sent.
                        if (error) {
                            activity.loader.dismiss()
                            Toast.makeText(activity.baseContext, "error upload images", Toast.LENGTH_LONG).show()
                            return@launch
                        }
                        // The user's JSON index is replaced on the server: delete the old one, then upload the new one
                        val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
                        val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
                        val url = "https://api.docsync.example/api/dcloud/Document/Delete"
                        // The delete is identified only by the file name, that is, the email-based
                        // index name.
                        val deleteResponse = activity.api.deleteDocumentFromServer(url,"Bearer $idToken", file.name)
                        // The new index is uploaded only after the delete returns 200; if that upload
                        // fails, the index read above goes back.
                        if (deleteResponse.code() == HttpsURLConnection.HTTP_OK) {
                            val url = "https://api.docsync.example/api/dcloud/Document/Synchronize"
                            val uploadResponse = activity.remplacerCopieServeur(url,"Bearer $idToken", body, file.name, strJson)
                            if (uploadResponse.code() == HttpsURLConnection.HTTP_OK) {
                                activity.loader.dismiss()
                                // Local Realm storage changes only here, after both the delete and
                                // the upload returned 200. Any earlier failure leaves local data
                                // as it was.
                                RealmManager.UpdateDoc(doc)
                                RealmManager.UpdateNotification(docNot)
                                // The broadcast lets the document list refresh before this screen
                                // finishes.
                                activity.sendRefreshListDocumentsBrodcastReceiver()
                                Toast.makeText(
                                    activity,
                                    activity.resources.getString(R.string.le_document_a_ete_ajoute_avec_succes),
                                    Toast.LENGTH_LONG
                                ).show()
                                activity.finish()

                            }else {
                                activity.loader.dismiss()
                                Toast.makeText(activity.baseContext, "problem in add document", Toast.LENGTH_LONG).show()
                            }
                        }else {
                            activity.loader.dismiss()
                            Toast.makeText(activity.baseContext, "problem in delete file json", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        activity.loader.dismiss()
                        Toast.makeText(activity.baseContext,"error crete file json", Toast.LENGTH_LONG).show()
                    }
                }catch (e : Exception){
                    activity.loader.dismiss()
                    Toast.makeText(activity.baseContext,e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Credentials could not be obtained, so no request is made. The loader was never shown on this
     * path, so only the error message is displayed.
     */
    override fun onFailure(error: CredentialsManagerException) {
        activity.runOnUiThread {
            Toast.makeText(activity.baseContext,error.message, Toast.LENGTH_LONG).show()
        }
    }
}
