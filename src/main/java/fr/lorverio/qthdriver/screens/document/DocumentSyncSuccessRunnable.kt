/*
 * Carries out the save of one document once credentials arrive, on the activity's UI thread. It
 * fetches the user's JSON file of documents and notifications from the server, or loads both lists
 * from Realm when the fetch is not 200 or parsing yields null. It drops entries whose id equals
 * the activity's docID, appends the callback's doc and docNot, and writes the merged model to a
 * local file. It then uploads the attachments, deletes the server's JSON and sends the new one
 * through remplacerCopieServeur; only a 200 there updates Realm, sends the refresh broadcast and
 * finishes the activity.
 */
package fr.lorverio.qthdriver.screens.document

import android.widget.Toast

import com.google.gson.Gson

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.DocumentsNotificationsModel
import fr.lorverio.qthdriver.models.Notifications
import fr.lorverio.qthdriver.utils.RealmManager

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Holds the callback, which gives access to the owner activity, doc and docNot, plus the
 * credentials it was handed; DocumentSyncCallback.onSuccess posts it to the UI thread.
 */
class DocumentSyncSuccessRunnable(val callback: DocumentSyncCallback,val payload: com.auth0.android.result.Credentials?): Runnable {

    override fun run() {

            // The loader is shown before the token is read, and each branch inside the coroutine
            // dismisses it before its toast or before finish.
            this.callback.owner.activity.loader.show(this.callback.owner.activity)

            // The ID token is the Bearer value for every request below: the fetch, the uploads,
            // the delete and the sync.
            val token = payload!!.idToken!!


        // The email keys both the server file name and the Realm fallback queries; for an email e
        // the file is e followed by .json.
        val email = StradaApp.instance!!.user.email



        // This runs on the main dispatcher, so the loader, toasts and finish below are called on
        // the UI thread, and an exception anywhere in the try goes to the catch at the end.
        GlobalScope.launch(Dispatchers.Main) {

            try {

                val jsonUrl = "https://api.docsync.example/api/dcloud/Document/GetOneDocument"
                val response = callback.owner.activity.api.getDocumentFromServer(
                    jsonUrl,
                    "Bearer $token",
                    "$email.json"
                )

                // Stays null unless the fetch returns 200, and it is passed as is to
                // remplacerCopieServeur later.
                var jsonText: String? = null

                var notifications: List<Notifications> = emptyList()

                var documents: List<Document> = emptyList()

                // Any status other than 200 falls back to the lists stored in Realm for this
                // email.
                if (response!!.code() == 200) {
                    jsonText = response.body()!!.string()


                    // When parseJsonText returns null, the Realm lists are used instead, just as
                    // for a non-200 response.
                    val model = callback.owner.activity.parseJsonText(jsonText)

                    if (model != null) {
                        documents = model.documents
                        notifications = model.notifications
                    } else {
                            notifications = RealmManager.loadNotificationsByUser(email)
                            documents = RealmManager.loadDocsByUser(email)

                    }


                } else {
                    notifications = RealmManager.loadNotificationsByUser(email)
                    documents = RealmManager.loadDocsByUser(email)

                }


                // The merged lists start empty and are filled with copies of the kept entries,
                // each built anew from its fields.
                val mNotifications: ArrayList<Notifications> = ArrayList()
                val mDocs: ArrayList<Document> = ArrayList()

                for (n in notifications) {

                    // Notifications are matched on id and documents on docId, and an entry whose
                    // id equals docID is left out. For example, 3 fetched documents with one
                    // matching docID give 2 copies here, and 3 entries once callback.doc is added.
                    if (callback.owner.activity.docID != n.id) {
                        mNotifications.add(
                            Notifications(
                                n.id,
                                n.title,
                                n.date,
                                n.checkEd,
                                n.currentJourNotfication,
                                n.emailUser
                            )
                        )

                    }
                }



                for (d in documents) {
                    if (callback.owner.activity.docID != d.docId) {

                        mDocs.add(
                            Document(
                                d.docId,
                                d.docName,
                                d.docEcheance,
                                d.notification,
                                d.currentJourNotfication,
                                d.file,
                                d.file1,
                                d.file2,
                                d.emailUser
                            )
                        )
                    }
                }


                // These are appended after the filter, so each list ends with the entry being
                // saved; when docID equals its id, it takes the place of the dropped one.
                mNotifications.add(callback.docNot)
                mDocs.add(callback.doc)

                val model = DocumentsNotificationsModel(mDocs, mNotifications)

                // Gson serialises the model as DocumentsNotificationsModel, and the result is the
                // whole new JSON for the user.
                val parser = Gson()
                val finalJsonText = parser.toJson(model, DocumentsNotificationsModel::class.java)
                val FileName = "$email.json"


                // create file json
                val file =
                    callback.owner.activity.createFileJson(FileName, finalJsonText)


                // A null from createFileJson stops the save before any upload, with the loader
                // dismissed.
                if (file == null) {
                    callback.owner.activity.loader.dismiss()
                    Toast.makeText(
                        callback.owner.activity.baseContext,
                        "error crete file json",
                        Toast.LENGTH_LONG
                    ).show()
                } else {


                    // Each of file, file1 and file2 is uploaded only when it is not the empty
                    // string. Every upload uses the part name "file". One that fails stops the
                    // save before the JSON is touched.
                    var error = false
                    // Each path is wrapped as a multipart part and sent to the same Synchronize
                    // endpoint that later takes the JSON. The three uploads run in turn, and all
                    // are attempted even after one fails, since error is only read after the
                    // third.
                    if (callback.doc.file!="") {

                        // send new doc1
                        val attachment = File(callback.doc.file)
                        val requestFile =
                            RequestBody.create(MediaType.parse("multipart/form-data"), attachment)
                        val formData = MultipartBody.Part.createFormData(
                            "file",
                            attachment.name,
                            requestFile
                        )

                        val responseNewDoc1 =
                            callback.owner.activity.api.sendDocument(
                                "https://api.docsync.example/api/dcloud/Document/Synchronize",
                                "Bearer $token",
                                formData
                            )
                        // Only the status code is checked here; a thrown exception goes to the
                        // catch instead of setting error.
                        if (responseNewDoc1.code() != 200) error = true

                    }

                    if (callback.doc.file1!="") {

                        // send new doc2
                        val attachment = File(callback.doc.file1)
                        val requestFile =
                            RequestBody.create(MediaType.parse("multipart/form-data"), attachment)
                        val formData = MultipartBody.Part.createFormData(
                            "file",
                            attachment.name,
                            requestFile
                        )

                        val responseNewDoc2 =
                            callback.owner.activity.api.sendDocument(
                                "https://api.docsync.example/api/dcloud/Document/Synchronize",
                                "Bearer $token",
                                formData
                            )
                        if (responseNewDoc2.code() != 200) error = true
                    }

                    if (callback.doc.file2!="") {

                        // send new doc3
                        val attachment = File(callback.doc.file2)
                        val requestFile =
                            RequestBody.create(MediaType.parse("multipart/form-data"), attachment)
                        val formData = MultipartBody.Part.createFormData(
                            "file",
                            attachment.name,
                            requestFile
                        )

                        val responseNewDoc3 =
                            callback.owner.activity.api.sendDocument(
                                "https://api.docsync.example/api/dcloud/Document/Synchronize",
                                "Bearer $token",
                                formData
                            )
                        if (responseNewDoc3.code() != 200) error = true
                    }

                    if (error) {
                        callback.owner.activity.loader.dismiss()
                        Toast.makeText(
                            callback.owner.activity.baseContext,
                            "error upload images",
                            Toast.LENGTH_LONG
                        ).show()
                        // return@launch ends only this coroutine and leaves the activity open.
                        return@launch
                    }

                    // The part for the merged JSON is built before the delete, so it is ready for
                    // remplacerCopieServeur.
                    val requestFile =
                        RequestBody.create(MediaType.parse("multipart/form-data"), file)
                    val formData = MultipartBody.Part.createFormData(
                        "file",
                        file.name,
                        requestFile
                    )

                       // The server copy is deleted by the local file's name before the new JSON
                       // is sent.
                       val deleteresponse =
                            callback.owner.activity.api.deleteDocumentFromServer(
                                "https://api.docsync.example/api/dcloud/Document/Delete",
                                "Bearer $token",
                                file.name
                            )



                        // A delete that is not 200 stops here, so the new JSON is never sent.
                        if (deleteresponse.code() == 200) {

                            // remplacerCopieServeur gets both the new part and the JSON text read
                            // earlier, which is null when the first fetch did not return 200.
                            val syncresponse =
                                callback.owner.activity.remplacerCopieServeur(
                                    "https://api.docsync.example/api/dcloud/Document/Synchronize",
                                    "Bearer $token",
                                    formData, file.name, jsonText
                                )

                            // Realm is updated only after the server accepts the new JSON. A
                            // failed delete or sync leaves the local store unchanged, and after a
                            // failed sync the server gets back the JSON read above.
                            if (syncresponse.code() == 200) {
                                callback.owner.activity.loader.dismiss()

                                // The doc and its notification are written to Realm, and
                                // sendRefreshListDocumentsBrodcastReceiver is called before the
                                // activity closes.
                                RealmManager.UpdateDoc(callback.doc)
                                RealmManager.UpdateNotification(callback.docNot)

                                callback.owner.activity.sendRefreshListDocumentsBrodcastReceiver()

                               Toast.makeText(
                                    callback.owner.activity,
                                   callback.owner.activity.resources.getString(R.string.le_document_a_ete_ajoute_avec_succes),
                                    Toast.LENGTH_LONG
                                ).show()
                                // The activity is finished only on full success; every failure
                                // path keeps it open.
                                callback.owner.activity.finish()

                            } else {
                                callback.owner.activity.loader.dismiss()
                                Toast.makeText(
                                    callback.owner.activity.baseContext,
                                    "problem in add document",
                                    Toast.LENGTH_LONG
                                ).show()
                            }


                        } else {
                            callback.owner.activity.loader.dismiss()
                            Toast.makeText(
                                callback.owner.activity.baseContext,
                                "problem in delete file json",
                                Toast.LENGTH_LONG
                            ).show()
                        }


                }


            } catch (e: Exception) {
                // Any exception, whether from a null response or body, a network call or the file
                // handling, dismisses the loader and shows its message.
                callback.owner.activity.loader.dismiss()
                Toast.makeText(
                    callback.owner.activity.baseContext,
                    e.message,
                    Toast.LENGTH_LONG
                ).show()
            }


        }
    }
}
