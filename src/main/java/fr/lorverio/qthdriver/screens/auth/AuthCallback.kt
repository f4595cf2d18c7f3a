/*
 * Receives the outcome of the Auth0 credential request and posts it to the UI thread, wrapping
 * success in AuthSuccessRunnable and failure in AuthFailureRunnable, both of which read the shared
 * activity.
 */
package fr.lorverio.qthdriver.screens.auth

import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.AuthenticationCallback
import com.auth0.android.result.Credentials

class AuthCallback(val activity: OtpActivity) : AuthenticationCallback<Credentials> {

    override fun onSuccess(payload: Credentials) {
        activity.runOnUiThread(
            AuthSuccessRunnable(this, payload)

        )
    }

    override fun onFailure(error: AuthenticationException) {
        activity.runOnUiThread(
            AuthFailureRunnable(this, error)

        )
    }
}
