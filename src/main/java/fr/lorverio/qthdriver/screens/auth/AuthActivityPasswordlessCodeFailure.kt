package fr.lorverio.qthdriver.screens.auth

import android.widget.Toast

import com.auth0.android.authentication.AuthenticationException

internal class AuthActivityPasswordlessCodeCallback1OnFailure1 internal constructor(
    private val callback: AuthActivityPasswordlessCodeCallback1,
    private val error: AuthenticationException?
) : Runnable {
    override fun run() {
        callback.activity.loader.dismiss()
        // error!! throws if a failure is reported without an exception. The loader is dismissed
        // before that.
        Toast.makeText(callback.activity.applicationContext, error!!.description.toString(), 1)
            .show()
    }
}
