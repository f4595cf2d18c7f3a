/*
 * Once credentials arrive, deletes the open document by uploading the user's whole JSON file
 * without it. The coroutine fetches the current file and falls back to the Realm data on a non-200
 * status or an unparsable body. It then drops every document and notification whose id is docID,
 * serializes the rest with Gson and uploads the result as multipart data. Only a 200 reply to the
 * upload removes the document locally and closes the screen. Every other outcome dismisses the
 * loader and shows a toast.
 */
package fr.lorverio.qthdriver.screens.document

import android.widget.Toast
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.Credentials
import com.google.gson.Gson
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.DocumentsNotificationsModel
import fr.lorverio.qthdriver.models.Notifications
import fr.lorverio.qthdriver.utils.KeyBoardUtils
import fr.lorverio.qthdriver.utils.RealmManager
import io.paperdb.Paper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The listener is used only for its activity, which supplies docID, the API client, the loader and
 * the file and parsing helpers.
 */
class SyncCredentialsCallback(private val listener: DeleteDocumentListener) : BaseCallback<Credentials, CredentialsManagerException> {
    override fun onSuccess(payload: Credentials?) {
        // Posts to the UI thread, so the loader is shown and the coroutine is launched from there,
        // whatever thread the callback runs on.
        listener.activity.runOnUiThread(Runnable {
            listener.activity.loader.show(listener.activity)
            val jwt = payload!!.idToken!!
            val userEmail = StradaApp.getInstance()!!.user.email;
            // Dispatchers.Main keeps the toasts, the loader calls and finish on the main thread.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    var notifications = emptyList<Notifications>()
                    var documents = emptyList<Document>()
                    val webservices = listener.activity.api
                    val token = "Bearer $jwt"
                    // The same name, the email plus ".json", is used for the fetch and for the
                    // file written before the upload.
                    val jsonName = "$userEmail.json"
                    val response = webservices.getDocumentFromServer("https://docs-api.example/api/dcloud/Document/GetOneDocument", token, jsonName);
                    // Use the server copy when available, otherwise the local Realm data
                    if (response.code() == 200) {
                        val strJson = response.body()!!.string()
                        val model = listener.activity.parseJsonText(strJson)
                        // A null model takes the same Realm fallback as a non-200 status.
                        if (model != null) {
                            documents = model.documents
                            notifications = model.notifications
                        } else {
                            notifications = RealmManager.loadNotificationsByUser(userEmail)
                            documents = RealmManager.loadDocsByUser(userEmail)
                        }
                    } else {
                        notifications = RealmManager.loadNotificationsByUser(userEmail)
                        documents = RealmManager.loadDocsByUser(userEmail)
                    }
                    // Rebuild the lists without the deleted document and upload them
                    val notificationToSave = ArrayList<Notifications>();
                    val documentToSave = ArrayList<Document>();
                    // Keeps each notification whose id differs from docID. For example, three
                    // entries with one match leave two, and no match uploads the list unchanged.
                    for (notification in notifications) {
                        if (notification.id != listener.activity.docID) {
                            notificationToSave.add(
                                Notifications(
                                    notification.id,
                                    notification.title,
                                    notification.date,
                                    notification.checkEd,
                                    notification.currentJourNotfication,
                                    notification.emailUser
                                )
                            )
                        }
                    }
                    // The same filter applies to documents, matched on docId. Each kept document
                    // is rebuilt with all nine fields, including the three file fields.
                    for (document in documents) {
                        if (document.docId != listener.activity.docID) {
                            documentToSave.add(
                                Document(
                                    document.docId,
                                    document.docName,
                                    document.docEcheance,
                                    document.notification,
                                    document.currentJourNotfication,
                                    document.file,
                                    document.file1,
                                    document.file2,
                                    document.emailUser
                                )
                            )
                        }
                    }
                    // The model carries the whole remaining set of both lists, not just the
                    // deletion.
                    val model = DocumentsNotificationsModel(documentToSave, notificationToSave)
                    val json =
                        Gson().toJson(model, DocumentsNotificationsModel::class.java)
                    // A null file counts as a failure: nothing is uploaded and a toast is shown.
                    val file = listener.activity.createFileJson(jsonName, json)
                    if (file != null) {
                        val requestFile: RequestBody =
                            RequestBody.create(MediaType.parse("multipart/form-data"), file)
                        val body =
                            MultipartBody.Part.createFormData("file", file.name, requestFile)
                        val update_response = webservices.sendDocument(
                            "https://docs-api.example/api/dcloud/Document/Synchronize",
                            token,
                            body
                        );
                        // Local deletion waits for the server to accept the file, so a failed
                        // upload leaves the document in Realm and Paper.
                        if (update_response.code() == 200) {
                            listener.activity.loader.dismiss()
                            KeyBoardUtils.hideKeyboard(listener.activity)
                            RealmManager.open();
                            RealmManager.deleteDocument(listener.activity.docID)
                            RealmManager.deleteNotification(listener.activity.docID)
                            RealmManager.close()
                            var docs = ArrayList<Document>()
                            // Paper returns the empty default if "documents" was never written;
                            // removeAll then clears every entry with docID.
                            docs = Paper.book().read("documents", docs)!!
                            docs.removeAll { o -> o.docId == listener.activity.docID }
                            Paper.book().write("documents", docs)
                            var notif = ArrayList<Notifications>()
                            notif = Paper.book().read("notifications", notif)!!
                            notif.removeAll { o -> o.id == listener.activity.docID }
                            Paper.book().write("notifications", notif)
                            listener.activity.sendRefreshListDocumentsBrodcastReceiver()
                            listener.activity.finish()
                        } else {
                            // The loader is dismissed on every exit: on success, on a non-200
                            // status, when the file is missing, and in the catch.
                            listener.activity.loader.dismiss()
                            Toast.makeText(
                                listener.activity,
                                "error " + update_response.code(),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        listener.activity.loader.dismiss()
                        Toast.makeText(listener.activity, "error create file json", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    // Any exception from the fetch, parsing, file writing or upload ends here. If
                    // it is thrown before the 200 check, no local data has been removed.
                    listener.activity.loader.dismiss()
                    Toast.makeText(listener.activity, e.message, Toast.LENGTH_LONG)
                        .show()
                }
            }
        })
    }

    override fun onFailure(error: CredentialsManagerException?) {
        listener.activity.runOnUiThread(Runnable {
            // A credentials failure only shows its message; the loader was never shown on this
            // path, so there is nothing to dismiss.
            Toast.makeText(listener.activity, error!!.message, Toast.LENGTH_LONG).show()
        })
    }
}
