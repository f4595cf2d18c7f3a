/*
 * Receives the outcome of a credentials request and moves it onto the fragment's UI thread by
 * posting a success or error runnable that holds this callback.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.Credentials

class CredentialsCallback(val fragment: DocumentFragment) :
        BaseCallback<Credentials, CredentialsManagerException> {

    override fun onSuccess(payload: Credentials?) {
        // If the fragment has no activity, the safe call skips posting and the result is dropped.
        fragment.activity?.runOnUiThread(CredentialsSuccessRunnable(this, payload))
    }

    override fun onFailure(error: CredentialsManagerException?) {
        fragment.activity?.runOnUiThread(CredentialsErrorRunnable(this, error))
    }
}
