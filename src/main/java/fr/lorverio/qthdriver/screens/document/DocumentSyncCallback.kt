/*
 * Receives the outcome of a credentials request and moves it to the owner activity's UI thread.
 * Success posts a DocumentSyncSuccessRunnable with the credentials, and that runnable uses owner,
 * docNot and doc to save the document. Failure shows the exception message in a long toast.
 */
package fr.lorverio.qthdriver.screens.document

import android.widget.Toast

import com.auth0.android.authentication.storage.CredentialsManagerException

import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.Notifications

class DocumentSyncCallback(val owner: AjoutDocumentSyncClickListener, val docNot: Notifications, val doc:Document) : com.auth0.android.callback.BaseCallback<com.auth0.android.result.Credentials, CredentialsManagerException> {



    override fun onSuccess(payload: com.auth0.android.result.Credentials?) {
        this.owner.activity.runOnUiThread(DocumentSyncSuccessRunnable(this,payload))
    }

    override fun onFailure(error: CredentialsManagerException?) {

        this.owner.activity.runOnUiThread {
            // Show error to user
            Toast.makeText(this.owner.activity.baseContext, error!!.message, Toast.LENGTH_LONG).show()
        }
    }
}
