/*
 * Receives the outcome of a credentials request and moves both results onto the activity's UI
 * thread. On success it hands the credentials to DocumentSaveSuccessRunnable. On failure it
 * dismisses the loader and shows the error message in a long toast.
 */
package fr.lorverio.qthdriver.screens.document

import android.widget.Toast

import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.Credentials

import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.Notifications

class DocumentSaveCallback(val handler: DocumentSaveHandler,val docNot: Notifications, val doc: Document) :
    BaseCallback<Credentials, CredentialsManagerException> {


    override fun onSuccess(payload: Credentials?) {
        // Passes this callback along so the runnable can reach handler, docNot and doc; the
        // payload is forwarded as received, possibly null.
        handler.activity.runOnUiThread(DocumentSaveSuccessRunnable(this, payload))
    }

    /**
     * Called when an error occurs during the operation.
     *
     * @param error the exception info.
     */
    override fun onFailure(error: CredentialsManagerException?) {
        handler.activity.runOnUiThread {
            handler.activity.loader.dismiss()
            Toast.makeText(this.handler.activity, error!!.message, Toast.LENGTH_LONG)
                .show()
        }


    }
}
