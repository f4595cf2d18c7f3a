package fr.lorverio.qthdriver.screens.document

import android.view.View
import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.Notifications
import fr.lorverio.qthdriver.utils.KeyBoardUtils
import fr.lorverio.qthdriver.utils.RealmManager
import io.paperdb.Paper

/**
 * Runs the local deletion: records the document as deleted, removes it from Realm and the Paper
 * caches, then closes the screen.
 */
class DeleteDocumentListener(val document: AjoutDocument) : View.OnClickListener {
    override fun onClick(view: View?) {

        KeyBoardUtils.hideKeyboard(document)
        RealmManager.open();
        val doc = RealmManager.loadDocs(document.docID)
        // Remember the deletion as "docId/emailUser"
        var deletedDocuments = ArrayList<String>()
        // The Realm row read above must still exist here, because its docId and emailUser build
        // the "docId/emailUser" entry.
        deletedDocuments = Paper.book().read("deleted_documents", deletedDocuments)!!
        deletedDocuments.add(doc.docId + "/" + doc.emailUser)
        Paper.book().write("deleted_documents", deletedDocuments)
        // This broadcast goes out before the Realm rows are deleted.
        document.sendBrodcastDeleteReceiver();
        RealmManager.deleteDocument(document.docID)
        RealmManager.deleteNotification(document.docID)
        RealmManager.close()
        var docs = ArrayList<Document>()
        // The Paper lists are filtered separately from Realm, by the same docID.
        docs = Paper.book().read("documents", docs)!!
        docs.removeAll { o -> o.docId == document.docID }
        Paper.book().write("documents", docs)
        var notifications = ArrayList<Notifications>()
        notifications = Paper.book().read("notifications", notifications)!!
        notifications.removeAll { o -> o.id == document.docID }
        Paper.book().write("notifications", notifications)
        document.sendRefreshListDocumentsBrodcastReceiver()
        document.finish()
    }


}
