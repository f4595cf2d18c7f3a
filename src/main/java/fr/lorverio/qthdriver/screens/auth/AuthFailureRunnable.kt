/*
 * Runs on the UI thread after a failed credential exchange: it hides the activity's loader, then
 * shows the exception's description in a long toast.
 */
package fr.lorverio.qthdriver.screens.auth

import android.widget.Toast
import com.auth0.android.authentication.AuthenticationException

class AuthFailureRunnable(private var callback: AuthCallback, private var exception: AuthenticationException) : Runnable {

    override fun run() {
        callback.activity.loader.dismiss()
        Toast.makeText(callback.activity.applicationContext, exception.description.toString(), Toast.LENGTH_LONG).show()
    }
}
