/*
 * Deletes one document for the signed-in user once an ID token is available. It reads the user's
 * combined JSON of documents and notifications from the server, or from Realm when that read gives
 * nothing usable. It rebuilds that JSON without the chosen document, uploads it, and asks the
 * server to delete up to three attached files. Only after the upload succeeds does it clear the
 * entry from Paper, Realm and the fragment's list, then adjust the empty-state layout and the add
 * button. The fragment's loader, api, adapter and listDoc are shared state touched throughout.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.Credentials
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.DocumentsNotificationsModel
import fr.lorverio.qthdriver.models.Notifications
import fr.lorverio.qthdriver.utils.RealmManager
import io.paperdb.Paper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Runs once credentials are available. The pos index into fragment.listDoc is read again after
 * every network call and is removed from the list only at the end, so it must still point at the
 * same document until then.
 */
class RemoveItemCallback(private val fragment: DocumentFragment, private val pos: Int) : BaseCallback<Credentials, CredentialsManagerException> {
    /**
     * Posts to the UI thread before showing the loader, so the loader and every view touched later
     * are handled there.
     */
    override fun onSuccess(payload: Credentials?) {
        fragment.activity?.runOnUiThread {
            fragment.loader.show(fragment.activity)
            //load the user's documents and notifications from server
            var jsonText: String?
            var docs = emptyList<Document>()
            var notifications = emptyList<Notifications>()
            // One bearer token built from the ID token is reused for the fetch, the upload and
            // each file delete.
            val token = "Bearer ${payload!!.idToken!!}"
            val email = StradaApp.instance!!.user.email
            // The whole block, including the code after each api call, runs on the main
            // dispatcher, so it can update fragment.listDoc and views directly.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    // The server copy is addressed by the file name "<email>.json", the same name
                    // used when writing and uploading the rebuilt copy.
                    val response = fragment.api.getDocumentFromServer(
                        "https://api.driverhub.example/api/dcloud/Document/GetOneDocument",
                        token,
                        "$email.json"
                    )
                    // Only a 200 status uses the server body; any other status falls back to the
                    // documents and notifications stored in Realm for this email.
                    if (response.code() == 200) {
                        jsonText = response.body()!!.string()
                        // A null parse result is treated like a failed fetch and also loads the
                        // Realm copies.
                        fragment.parseJsonText(jsonText!!).let {
                            if (it != null) {
                                docs = it.documents
                                notifications = it.notifications
                            } else {
                                notifications = RealmManager.loadNotificationsByUser(email)
                                docs = RealmManager.loadDocsByUser(email)
                            }
                        }

                    } else {
                        notifications = RealmManager.loadNotificationsByUser(email)
                        docs = RealmManager.loadDocsByUser(email)
                    }
                    // A notification is tied to a document by having its id equal the docId, so
                    // deleting docId 7 drops document 7 and notification 7 and keeps everything
                    // else.
                    val tempListDoc = mutableListOf<Document>()
                    val tempListNotification = mutableListOf<Notifications>()
                    // Each kept notification is copied field by field into a new Notifications
                    // instance before being added.
                    notifications.forEach {
                        if (it.id != fragment.listDoc[pos].docId) {
                            val notification = Notifications(
                                id = it.id,
                                title = it.title,
                                date = it.date,
                                checkEd = it.checkEd,
                                currentJourNotfication = it.currentJourNotfication,
                                emailUser = it.emailUser
                            )
                            tempListNotification.add(notification)

                        }

                    }

                    // Every document whose docId matches is dropped, so duplicate entries with
                    // that id are all removed together.
                    docs.forEach {
                        if (it.docId != fragment.listDoc[pos].docId) {
                            val document = Document(
                                docId = it.docId,
                                docName = it.docName,
                                docEcheance = it.docEcheance,
                                notification = it.notification,
                                currentJourNotfication = it.currentJourNotfication,
                                file = it.file,
                                file1 = it.file1,
                                file2 = it.file2,
                                emailUser = it.emailUser
                            )
                            tempListDoc.add(document)

                        }

                    }
                    val model = DocumentsNotificationsModel(
                        tempListDoc,
                        tempListNotification
                    )
                    // Gson serializes the model to the shape the fetch step parses back from the
                    // server.
                    val json = Gson().toJson(model, DocumentsNotificationsModel::class.java)
                    //sauvegarder le file.json
                    val file = fragment.createFileJson("$email.json", json)
                    if (file == null){
                        fragment.loader.dismiss()
                        Toast.makeText(fragment.context, "error create file json", Toast.LENGTH_LONG)
                            .show()
                        return@launch
                    }
                    // The file is sent as the multipart part named "file" to the Synchronize
                    // endpoint, which receives the full rebuilt list.
                    val requestBody: RequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
                    val fileToUpload: MultipartBody.Part =
                        MultipartBody.Part.createFormData("file", file.name, requestBody)
                    //send file json to server
                    val uploadResponse = fragment.api.sendDocument(
                        "https://api.driverhub.example/api/dcloud/Document/Synchronize",
                        token,
                        fileToUpload
                    )
                    // A non-200 upload stops here, so Paper, Realm and the visible list still hold
                    // the document.
                    if (uploadResponse.code() != 200) {
                        fragment.loader.dismiss()
                        Toast.makeText(fragment.context, "error ${uploadResponse.code()}", Toast.LENGTH_LONG)
                            .show()
                        return@launch
                    }
                    //delete files
                    if (fragment.listDoc[pos].file != "") {
                        val fileName: String = fragment.listDoc[pos].file.split("/").last()
                        fragment.api.deleteDocumentFromServer(
                            "https://api.driverhub.example/api/dcloud/Document/Delete",
                            token,
                            fileName
                        )
                    }
                    if (fragment.listDoc[pos].file1 != "") {
                        val fileName: String = fragment.listDoc[pos].file1.split("/").last()
                        fragment.api.deleteDocumentFromServer(
                            "https://api.driverhub.example/api/dcloud/Document/Delete",
                            token,
                            fileName
                        )
                    }
                    if (fragment.listDoc[pos].file2 != "") {
                        val fileName: String = fragment.listDoc[pos].file2.split("/").last()
                        fragment.api.deleteDocumentFromServer(
                            "https://api.driverhub.example/api/dcloud/Document/Delete",
                            token,
                            fileName
                        )
                    }
                    // Paper's "documents" entry defaults to an empty list when absent; all entries
                    // with the deleted docId are removed and the list is written back.
                    val listDocsPaper =
                        Paper.book().read("documents", ArrayList<Document>())!!
                    listDocsPaper.removeAll { it.docId == fragment.listDoc[pos].docId }
                    Paper.book().write("documents", listDocsPaper)
                    //delete notification from Paper
                    val listNotificationsPaper = Paper.book()
                        .read("notifications", ArrayList<Notifications>())!!
                    // Notifications in Paper are matched by id against the docId, the same pairing
                    // used in the rebuilt JSON.
                    listNotificationsPaper.removeAll { it.id == fragment.listDoc[pos].docId }
                    Paper.book().write("notifications", listNotificationsPaper)
                    //dismiss loader
                    fragment.loader.dismiss()
                    //delete from realm
                    RealmManager.deleteNotification(fragment.listDoc[pos].docId)
                    // Realm rows for the notification and the document are deleted using the
                    // docId, still read from listDoc[pos].
                    RealmManager.deleteDocument(fragment.listDoc[pos].docId)
                    //notify adapter
                    fragment.listDoc.removeAt(pos)
                    fragment.adapter.notifyDataSetChanged()
                    //check if empty layout
                    if (fragment.listDoc.isEmpty()) {
                        val LayoutEmpty =
                            fragment.requireView().findViewById<LinearLayout>(R.id.layout_empty_document)
                        LayoutEmpty.visibility = View.VISIBLE
                    } else {
                        val LayoutEmpty =
                            fragment.requireView().findViewById<LinearLayout>(R.id.layout_empty_document)
                        LayoutEmpty.visibility = View.GONE
                    }
                    //check if can show floating action button
                    if (fragment.listDoc.size >= 3) {
                        val floatingActionButton =
                            fragment.requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton)
                        floatingActionButton.visibility = View.INVISIBLE
                    } else {
                        val floatingActionButton =
                            fragment.requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton)
                        floatingActionButton.visibility = View.VISIBLE

                    }
                    Toast.makeText(
                        fragment.activity,
                        fragment.activity!!.resources.getString(R.string.document_supprimee),
                        Toast.LENGTH_LONG
                    ).show()

                } catch (e: Exception) {
                    fragment.loader.dismiss()
                    Toast.makeText(
                        fragment.context,
                        fragment.resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * When credentials cannot be obtained, no request is made and the loader was never shown, so
     * only the connection message is displayed.
     */
    override fun onFailure(error: CredentialsManagerException?) {
        fragment.activity?.runOnUiThread {
            Toast.makeText(
                fragment.context,
                fragment.resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer),
                Toast.LENGTH_LONG
            ).show()
        }
    }

}
