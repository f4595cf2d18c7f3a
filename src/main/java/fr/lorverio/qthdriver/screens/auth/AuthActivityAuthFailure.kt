package fr.lorverio.qthdriver.screens.auth

import android.widget.Toast

import com.auth0.android.authentication.AuthenticationException

import fr.lorverio.qthdriver.R

internal class AuthActivityAuthCallback1OnFailure1 internal constructor(
    private val callback: AuthActivityAuthCallback1,
    private val error: AuthenticationException
) : Runnable {
    /**
     * The loader is dismissed first, so every failure branch ends with it closed.
     */
    override fun run() {
        callback.activity.loader.dismiss()
        // Invalid credentials are checked before network errors and return early with the local
        // message. Other errors show the server description.
        if (error.isInvalidCredentials) {
            val message = callback.activity.resources.getString(R.string.email_ou_mot_de_passe_incorrect)
            // 0 and 1 are Toast.LENGTH_SHORT and Toast.LENGTH_LONG.
            Toast.makeText(callback.activity, message, 0).show()
            return
        }
        if (error.isNetworkError) {
            val message =
                callback.activity.resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer)
            Toast.makeText(callback.activity, message, 1).show()
        } else {
            Toast.makeText(callback.activity, error.description, 0).show()
        }
    }
}
