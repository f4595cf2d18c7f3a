/*
 * Receives the result of the Auth0 passwordless code request and posts it to the UI thread, where
 * PasswordlessSuccessRunnable or PasswordlessFailureRunnable updates the shared activity; success
 * carries no payload.
 */
package fr.lorverio.qthdriver.screens.auth

import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.AuthenticationCallback

class PasswordlessCodeCallback(val activity: OtpActivity) : AuthenticationCallback<Void> {

    override fun onSuccess(payload: Void?) {

        activity.runOnUiThread(
            PasswordlessSuccessRunnable(this)

        )
    }

    override fun onFailure(error: AuthenticationException) {
        activity.runOnUiThread(
            PasswordlessFailureRunnable(this, error)

        )
    }
}
