/*
 * Reports a failed password login: the loader closes, then one Toast is chosen by the kind of
 * AuthenticationException. Bad credentials and lost connectivity get local strings; any other
 * error gets the server's description.
 */
package fr.lorverio.qthdriver.screens.auth

import android.widget.Toast

import com.auth0.android.authentication.AuthenticationException

import fr.lorverio.qthdriver.R

internal class AuthActivityAuthFailure internal constructor(
    private val callback: AuthActivityAuthCallback,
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
            Toast.makeText(callback.activity, message, Toast.LENGTH_SHORT).show()
            return
        }
        // Only the network message uses LENGTH_LONG. An error of neither kind shows
        // error.description, which is whatever text the server sent.
        if (error.isNetworkError) {
            val message =
                callback.activity.resources.getString(R.string.verifier_votre_connexion_internet_et_réessayer)
            Toast.makeText(callback.activity, message, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(callback.activity, error.description, Toast.LENGTH_SHORT).show()
        }
    }
}
