/*
 * Connects the Auth0 password login to AuthActivity. Each result is wrapped in its own Runnable,
 * AuthActivityAuthFailure or AuthActivityAuthSuccess, which uses this callback to reach the
 * activity's loader, clients and views.
 */
package fr.lorverio.qthdriver.screens.auth

import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.AuthenticationCallback
import com.auth0.android.result.Credentials

/**
 * Both outcomes are reposted with runOnUiThread because the handlers touch views, the loader and
 * Toasts.
 */
class AuthActivityAuthCallback internal constructor(
    internal val activity: AuthActivity
) :AuthenticationCallback<Credentials> {
    override fun onFailure(error: AuthenticationException) {
        this.activity.runOnUiThread(AuthActivityAuthFailure(this, error))
    }
    override fun onSuccess(payload: Credentials?) {
        this.activity.runOnUiThread(AuthActivityAuthSuccess(this, payload))
    }
}
