/*
 * Last step of a subscriber's new document, run with the credentials. callback carries the
 * handler, and through it the AjoutDocument, plus the new Document and its Notifications. The
 * coroutine reads the user's JSON from the server, falls back to Realm when it cannot, appends the
 * new entries and writes the result to a local file. It then uploads each attached file, deletes
 * the server JSON and uploads the rebuilt one, letting remplacerCopieServeur restore the old text
 * if that upload fails. Every branch dismisses the loader and shows a toast.
 */
package fr.lorverio.qthdriver.screens.document

import android.widget.Toast

import com.auth0.android.result.Credentials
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
 * Rebuilds the user's document file: the server or local list plus the new doc and notification.
 * It uploads the doc's images, then replaces the server JSON, and saves to Realm only when every
 * call succeeds.
 */
class DocumentSaveSuccessRunnable(private val callback: DocumentSaveCallback, private val payload: Credentials?) : Runnable {
    /**
     * run() only reads the token and e-mail, then returns; the launched coroutine does all the
     * network work.
     */
    override fun run() {

        // Both force-unwraps sit outside the try. A null payload or token throws before the
        // coroutine starts, and the loader is not dismissed here.
        val idToken = payload!!.idToken!!

        // The e-mail names the server file (the e-mail plus .json) and selects the Realm rows used
        // as a fallback.
        val email = StradaApp.instance!!.user.email
        // Runs on Dispatchers.Main so the loader, Toasts and activity calls below run on the UI
        // thread.
        GlobalScope.launch(Dispatchers.Main) {
            // GlobalScope is not tied to the activity, so the save carries on if the screen is
            // left, and this activity reference is held until it ends.
            val activity = callback.handler.activity
            try {
                // The Webservices created in AjoutDocument.onCreate is reused for every call
                // below.
                val webservices = activity.api
                // Both lists start empty; each branch below replaces them.
                var docs: List<Document> = emptyList()
                var notif: List<Notifications> = emptyList()
                // The server's file as read here, put back if its replacement fails to upload
                var copieServeur: String? = null
                //********************** start get documents from server *****************************************
                val responsedocuments =
                    webservices.getDocumentFromServer(
                            "https://api.docsync.example/api/dcloud/Document/GetOneDocument",
                        "Bearer $idToken",
                        "$email.json"
                    )

                // A non-200 reply or an unparsable body falls back to the Realm copies for this
                // email. The rebuilt file then starts from local data instead of failing.
                if (responsedocuments.code() == 200) {
                    // string() reads the whole body once; the same text is parsed and kept as the
                    // restore copy.
                    val responseString = responsedocuments.body()!!.string()
                    copieServeur = responseString
                    // Null here means malformed JSON or an empty body, which takes the Realm
                    // branch.
                    val docsNotif = activity.parseJsonText(responseString)
                    if (docsNotif != null) {
                        // The parsed lists replace the empty defaults; their items are copied
                        // below, not sent as they are.
                        docs = docsNotif.documents
                        notif = docsNotif.notifications
                    } else {
                        // Same fallback as the non-200 branch, but the unparsable text is still
                        // kept in copieServeur for a restore.
                        notif =
                            RealmManager.loadNotificationsByUser(email)
                        docs =
                            RealmManager.loadDocsByUser(email)
                    }  //********************** end get documents from server *****************************************

                } else {
                    notif =
                        RealmManager.loadNotificationsByUser(email)
                    docs =
                        RealmManager.loadDocsByUser(email)
                }
                // Each item is rebuilt from the listed constructor fields only. Anything the
                // constructors don't take is not carried into the uploaded JSON.
                val notificationsToSave = ArrayList<Notifications>()
                val documentsToSave = ArrayList<Document>()
                // copy notifications
                for (nt in notif) {
                    val n = Notifications(
                            nt.id,
                            nt.title,
                            nt.date,
                            nt.checkEd,
                            nt.currentJourNotfication,
                            nt.emailUser
                    )
                    notificationsToSave.add(n)
                }

                // copy docs
                for (d in docs) {
                    // Paths are copied as stored; the files they point to are not uploaded again,
                    // only the new document's files are.
                    val dc = Document(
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
                    documentsToSave.add(dc)
                }
                // The new entries go last, so the file is the existing entries followed by this
                // doc and notification.
                notificationsToSave.add(callback.docNot)
                // Example: a server file listing 2 documents and 2 notifications yields 3 of each,
                // with the new ones last.
                documentsToSave.add(callback.doc)
                val model = DocumentsNotificationsModel(documentsToSave, notificationsToSave)
                val gson = Gson()
                // Serialised against DocumentsNotificationsModel, so the JSON field names come
                // from that class and its item types.
                val jsonText =
                    gson.toJson(model, DocumentsNotificationsModel::class.java)

                // The rebuilt JSON is written to a local file, which the upload below sends as a
                // file part.
                val jsonFile =
                    activity.createFileJson("${email}.json", jsonText)

                // Null only when writing the local file threw; nothing has gone to the server at
                // that point.
                if (jsonFile != null) {
                    //********************** start add documents to file json synchronize *****************************************
                    var error = false

                    // ************ send image ************
                    if (callback.doc.file != "")
                    {
                        // An empty path means that image slot is unused. Each used slot is
                        // uploaded on its own under form field "file".
                        val attachment = File(callback.doc.file)
                        // The stored path is the internal-storage copy that cheminFichier made, so
                        // its random name is the name the server receives.
                        val requestBodyImage = RequestBody.create(
                            MediaType.parse("multipart/form-data"),
                            attachment
                        )
                        val fileMultipart = MultipartBody.Part.createFormData(
                            "file",
                            attachment.name,
                            requestBodyImage
                        )

                        val uploadResponse =
                            webservices.sendDocument(
                                "https://api.docsync.example/api/dcloud/Document/Synchronize",
                                "Bearer $idToken",
                                fileMultipart
                            )
                        // The first upload assigns error either way; it starts false, so only a
                        // non-200 reply here changes it.
                        if (uploadResponse.code() == 200) {
                            error = false
                        } else error = true
                    }
                    // ************ send image1 ************
                    if (callback.doc.file1 != "")
                    {
                        val attachment = File(callback.doc.file1)
                        val requestBodyImage = RequestBody.create(
                            MediaType.parse("multipart/form-data"),
                            attachment
                        )
                        val fileMultipart = MultipartBody.Part.createFormData(
                            "file",
                            attachment.name,
                            requestBodyImage
                        )

                        val uploadResponse =
                            webservices.sendDocument(
                                "https://api.docsync.example/api/dcloud/Document/Synchronize",
                                "Bearer $idToken",
                                fileMultipart
                            )
                        // The later uploads only set error and never clear it. So one failed image
                        // blocks the JSON upload.
                        if (uploadResponse.code() != 200) error = true
                    }

                    // ************ send image2 ************
                    if (callback.doc.file2 != "")
                    {
                        val attachment = File(callback.doc.file2)
                        val requestBodyImage = RequestBody.create(
                            MediaType.parse("multipart/form-data"),
                            attachment
                        )
                        val fileMultipart = MultipartBody.Part.createFormData(
                            "file",
                            attachment.name,
                            requestBodyImage
                        )

                        val uploadResponse =
                            webservices.sendDocument(
                                "https://api.docsync.example/api/dcloud/Document/Synchronize",
                                "Bearer $idToken",
                                fileMultipart
                            )
                        // Example: file returns 500 while file1 and file2 return 200; error stays
                        // true from the first check and the JSON step is skipped.
                        if (uploadResponse.code() != 200) error = true
                    }


                    // ******** send json file
                    if (error) {
                        // After an image failure, the JSON is neither deleted nor sent, and
                        // nothing is saved to Realm.
                        activity.loader.dismiss()
                        // The local JSON file stays in filesDir and the form stays open, so the
                        // user can tap save again.
                        Toast.makeText(
                            callback.handler.activity.baseContext,
                            "error upload images",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {

                        // The body streams jsonFile, which holds the jsonText written above; its
                        // name, the e-mail plus .json, is the part's file name.
                        val requestBody = RequestBody.create(
                            MediaType.parse("multipart/form-data"),
                             jsonFile
                        )
                        // The part is built before the delete call, which needs only the file
                        // name.
                        var fileMultipart = MultipartBody.Part.createFormData(
                            "file",
                            jsonFile.name,
                            requestBody
                        )
                        //********************** start delete file json synchronize *****************************************
                        val jsonFileName = jsonFile!!.name

                        // The server copy is deleted first, and a failed delete skips the upload.
                        // If the delete succeeds but the upload fails, the copy read above is put
                        // back.
                        val jsonResponseDelete =
                            webservices.deleteDocumentFromServer(
                                    "https://api.docsync.example/api/dcloud/Document/Delete",
                                "Bearer $idToken", jsonFileName
                            )

                        // Only exactly 200 counts as deleted.
                        if (jsonResponseDelete.code() == 200) {
                            //********************** end delete file json synchronize *****************************************
                            val jsonResponse =
                                activity.remplacerCopieServeur(
                                        "https://api.docsync.example/api/dcloud/Document/Synchronize",
                                    "Bearer $idToken",
                                    fileMultipart, jsonFileName, copieServeur
                                )

                            // Realm is written only after both the delete and the upload return
                            // 200, so the local store and the server change together.
                            if (jsonResponse.code() == 200) {
                                //********************** end add documents to file json synchronize *****************************************


                                activity.loader.dismiss()
                                //****************************************** add dynamic to local bdd *****************************************
                                RealmManager.saveDoc(callback.doc)
                                // Realm stores the same Document and Notifications objects that
                                // were serialised into the uploaded JSON.
                                RealmManager.saveNotification(callback.docNot)
                                // The broadcast goes out before finish() so the document list
                                // refreshes with the saved entry.
                                activity.sendRefreshListDocumentsBrodcastReceiver()
                                Toast.makeText(
                                    callback.handler.activity,
                                    callback.handler.activity.resources.getString(R.string.le_document_a_ete_ajoute_avec_succes),
                                    Toast.LENGTH_LONG
                                ).show()
                                // finish() comes last, so only a full success leaves the form.
                                activity.finish()

                            } else {
                                // The upload did not return 200: remplacerCopieServeur has already
                                // tried to put the old server copy back, and Realm is unchanged.
                                activity.loader.dismiss()
                                Toast.makeText(
                                    callback.handler.activity.baseContext,
                                    "problem in add document",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            // Delete refused: no upload was attempted, and Realm is unchanged.
                            activity.loader.dismiss()
                            Toast.makeText(
                                callback.handler.activity.baseContext,
                                "problem in delete file json",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                } else {
                    // Nothing was sent; the form stays open with the message.
                    activity.loader.dismiss()
                    Toast.makeText(
                        callback.handler.activity.baseContext,
                        "jsonFile is null",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                // Any exception, such as a failed call or a missing image file, lands here.
                // e.message may be null.
                activity.loader.dismiss()
                // An exception from the rebuilt JSON's upload arrives here after
                // remplacerCopieServeur's restore attempt.
                Toast.makeText(callback.handler.activity.baseContext, e.message, Toast.LENGTH_LONG)
                    .show()
            }


        }


    }

}
