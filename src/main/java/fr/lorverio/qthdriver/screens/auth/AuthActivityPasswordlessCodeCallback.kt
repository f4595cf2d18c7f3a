/*
 * Receives the result of asking Auth0 to send an SMS code and passes it, on the UI thread, to
 * AuthActivityPasswordlessCodeFailure or AuthActivityPasswordlessCodeSuccess, which reach
 * AuthActivity through this callback.
 */
package fr.lorverio.qthdriver.screens.auth

import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.AuthenticationCallback

/**
 * The Void payload means success only confirms the code was sent. Both results run on the UI
 * thread.
 */
class AuthActivityPasswordlessCodeCallback internal constructor(
    internal val activity: AuthActivity
) :AuthenticationCallback<Void> {
    override fun onFailure(error: AuthenticationException?) {
        this.activity.runOnUiThread(AuthActivityPasswordlessCodeFailure(this, error))
    }
    override fun onSuccess(payload: Void?) {
        this.activity.runOnUiThread(AuthActivityPasswordlessCodeSuccess(this))
    }
}
