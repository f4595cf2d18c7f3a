/*
 * A new document gets a random UUID and null origins, so every chosen file is copied into internal
 * storage before anything is sent. The loader appears only after validation passes and is
 * dismissed later by DocumentSaveSuccessRunnable.
 */
package fr.lorverio.qthdriver.screens.document

import android.view.View

import com.auth0.android.authentication.storage.CredentialsManager

import fr.lorverio.qthdriver.utils.KeyBoardUtils

import java.util.UUID

/**
 * Save button of a new document for a subscriber: the form is checked and the files copied in,
 * then DocumentSaveCallback adds the document to the user's file in the document cloud.
 */
class DocumentSaveHandler(val activity: AjoutDocument) : View.OnClickListener {
    override fun onClick(v: View) {
        KeyBoardUtils.hideKeyboard(activity)
        if (!activity.formulaireValide()) return
        val (document, notification) = activity.documentDuFormulaire(UUID.randomUUID().toString(), listOf(null, null, null))
        activity.loader.show(activity)
        CredentialsManager(activity).getCredentials(DocumentSaveCallback(this, notification, document))
    }
}
