/*
 * When sending the SMS code failed, closes the loader and shows the Auth0 error description as a
 * long Toast. The Toast uses the application context rather than the activity.
 */
package fr.lorverio.qthdriver.screens.auth

import android.widget.Toast

import com.auth0.android.authentication.AuthenticationException

internal class AuthActivityPasswordlessCodeFailure internal constructor(
    private val callback: AuthActivityPasswordlessCodeCallback,
    private val error: AuthenticationException?
) : Runnable {
    override fun run() {
        callback.activity.loader.dismiss()
        // error!! throws if a failure is reported without an exception. The loader is dismissed
        // before that.
        Toast.makeText(callback.activity.applicationContext, error!!.description.toString(), Toast.LENGTH_LONG)
            .show()
    }
}
