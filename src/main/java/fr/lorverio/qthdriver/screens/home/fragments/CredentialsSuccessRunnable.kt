/*
 * Turns successful credentials into a subscription check on the UI thread, pairing the ID token
 * with the app user's email.
 */
package fr.lorverio.qthdriver.screens.home.fragments

import com.auth0.android.result.Credentials

import fr.lorverio.qthdriver.StradaApp

class CredentialsSuccessRunnable(
        private val callback: CredentialsCallback,
        private val payload: Credentials?
) : Runnable {

    override fun run() {
        // The payload and its ID token must both be non-null, or a NullPointerException stops the
        // check.
        val idToken = payload!!.idToken!!
        val email = StradaApp.getInstance()!!.user.email
        callback.fragment.checkUserAbonneOrNote(email, idToken)
    }
}
