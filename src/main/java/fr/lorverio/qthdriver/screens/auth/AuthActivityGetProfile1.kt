package fr.lorverio.qthdriver.screens.auth

import android.widget.Toast
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.UserProfile
import fr.lorverio.qthdriver.R

/**
 * idToken is kept so the success handler can send it as the bearer token.
 */
class AuthActivityGetProfile1 internal constructor(
    internal val activity: AuthActivity,
    internal val idToken : String
) : BaseCallback<UserProfile, AuthenticationException> {
    /**
     * The handler is posted to the UI thread because it touches views.
     */
    override fun onSuccess(payload: UserProfile?) {
        this.activity.runOnUiThread(AuthActivityGetProfile1OnSuccess1(this, payload))
    }

    override fun onFailure(error: AuthenticationException?) {
        // The loader shown for the sign-in goes, and the user is told why
        this.activity.runOnUiThread {
            activity.loader.dismiss()
            val message = if (error?.isNetworkError == true) activity.getString(R.string.verifier_votre_connexion_internet_et_réessayer) else error?.description
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
