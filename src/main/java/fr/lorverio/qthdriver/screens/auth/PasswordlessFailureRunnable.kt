/*
 * Runs on the UI thread when sending the passwordless code fails: it dismisses the activity's
 * loader and shows the exception's description as a long toast.
 */
package fr.lorverio.qthdriver.screens.auth

import android.widget.Toast
import com.auth0.android.authentication.AuthenticationException

class PasswordlessFailureRunnable(
    private var callback: PasswordlessCodeCallback,
    private var exception: AuthenticationException
) : Runnable {

    override fun run() {
        callback.activity.loader.dismiss()
        Toast.makeText(
            callback.activity.applicationContext,
            exception.description.toString(),
            Toast.LENGTH_LONG
        ).show()
    }
}
