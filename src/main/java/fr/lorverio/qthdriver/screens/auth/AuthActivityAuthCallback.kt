package fr.lorverio.qthdriver.screens.auth

import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.AuthenticationCallback
import com.auth0.android.result.Credentials

/**
 * Both outcomes are reposted with runOnUiThread because the handlers touch views, the loader and
 * Toasts.
 */
class AuthActivityAuthCallback1 internal constructor(
    internal val activity: AuthActivity
) :AuthenticationCallback<Credentials> {
    override fun onFailure(error: AuthenticationException) {
        this.activity.runOnUiThread(AuthActivityAuthCallback1OnFailure1(this, error))
    }
    override fun onSuccess(payload: Credentials?) {
        this.activity.runOnUiThread(AuthActivityAuthCallback1OnSuccess1(this, payload))
    }
}
