/*
 * Deletes the open document on the device only. It records the deletion in Paper, sends the delete
 * broadcast, and removes the document and its notification from Realm and from the two Paper
 * lists. It then asks for a list refresh and closes the screen. Realm is opened before the lookup
 * and closed once both deletions are done.
 */
package fr.lorverio.qthdriver.screens.document

import android.view.View
import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.Notifications
import fr.lorverio.qthdriver.utils.KeyBoardUtils
import fr.lorverio.qthdriver.utils.RealmManager
import io.paperdb.Paper

class DeleteDocumentListener(val activity: AjoutDocument) : View.OnClickListener {
    override fun onClick(view: View?) {

        KeyBoardUtils.hideKeyboard(activity)
        RealmManager.open();
        val doc = RealmManager.loadDocs(activity.docID)
        // Remember the deletion as "docId/emailUser"
        var deletedDocuments = ArrayList<String>()
        // Paper returns the empty default when the key was never written, so the first deletion
        // starts a new list.
        deletedDocuments = Paper.book().read("deleted_documents", deletedDocuments)!!
        deletedDocuments.add(doc.docId + "/" + doc.emailUser)
        Paper.book().write("deleted_documents", deletedDocuments)
        activity.sendBrodcastDeleteReceiver();
        RealmManager.deleteDocument(activity.docID)
        RealmManager.deleteNotification(activity.docID)
        RealmManager.close()
        var docs = ArrayList<Document>()
        docs = Paper.book().read("documents", docs)!!
        // removeAll drops every entry with the id, duplicates included; with no match the list is
        // written back unchanged.
        docs.removeAll { o -> o.docId == activity.docID }
        Paper.book().write("documents", docs)
        var notifications = ArrayList<Notifications>()
        notifications = Paper.book().read("notifications", notifications)!!
        notifications.removeAll { o -> o.id == activity.docID }
        Paper.book().write("notifications", notifications)
        activity.sendRefreshListDocumentsBrodcastReceiver()
        activity.finish()
    }


}
