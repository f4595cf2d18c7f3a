/*
 * Receives the Auth0 userinfo result for the password login. Success runs
 * AuthActivityProfileSuccess on the UI thread. onFailure calls echecProfil directly with the
 * activity and its loader, on whichever thread delivers the result.
 */
package fr.lorverio.qthdriver.screens.auth

import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.UserProfile

/**
 * idToken is kept so the success handler can send it as the bearer token.
 */
class AuthActivityProfileCallback internal constructor(
    internal val activity: AuthActivity,
    internal val idToken : String
) : BaseCallback<UserProfile, AuthenticationException> {
    /**
     * The handler is posted to the UI thread because it touches views.
     */
    override fun onSuccess(payload: UserProfile?) {
        this.activity.runOnUiThread(AuthActivityProfileSuccess(this, payload))
    }

    override fun onFailure(error: AuthenticationException?) {
        echecProfil(activity, activity.loader, error)
    }
}
