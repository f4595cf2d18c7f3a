/*
 * Reuses docID so the cloud entry of the edited document is replaced rather than added. It passes
 * the three original files so untouched slots keep their stored paths, then the credentials
 * request hands both objects to DocumentSyncCallback.
 */
package fr.lorverio.qthdriver.screens.document

import android.view.View

import com.auth0.android.authentication.storage.CredentialsManager

import fr.lorverio.qthdriver.utils.KeyBoardUtils

/**
 * Update button of an edited document for a subscriber: unchanged files keep their path, new
 * ones are copied in, then DocumentSyncCallback replaces the document in the document cloud.
 */
class AjoutDocumentSyncClickListener(val activity: AjoutDocument) : View.OnClickListener {
    override fun onClick(v: View) {
        KeyBoardUtils.hideKeyboard(activity)
        if (!activity.formulaireValide()) return
        val (document, notification) = activity.documentDuFormulaire(activity.docID,
            listOf(activity.originFile, activity.originFile1, activity.originFile2))
        CredentialsManager(activity).getCredentials(DocumentSyncCallback(this, notification, document))
    }
}
