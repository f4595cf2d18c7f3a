// Stand-in for Auth0 Lock (the sign-in widget of a sign-in service, not served): a plain dialog with
// the e-mail and password fields (found by their tags "email", "password", "login", "cancel"). It
// signs in through the authentication API stand-in, shows a refusal in the dialog, and reports the
// credentials or the cancel to the host's callback.
package com.auth0.android.lock

import android.app.Activity
import android.app.Dialog
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.result.Credentials

class Lock private constructor(
    private val activity: Activity,
    private val auth0: Auth0,
    private val callback: AuthenticationCallback
) {
    class Builder(private val auth0: Auth0, private val callback: AuthenticationCallback) {
        fun build(activity: Activity) = Lock(activity, auth0, callback)
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth0: Auth0, callback: AuthenticationCallback) = Builder(auth0, callback)
    }

    /**
     * Shows a dialog over the host activity, whereas Lock opens its own sign-in activity.
     */
    fun show() {
        val dialog = Dialog(activity)
        val email = EditText(activity).apply { tag = "email"; hint = "E-mail" }
        val password = EditText(activity).apply {
            tag = "password"; hint = "Mot de passe"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val message = TextView(activity)
        val login = Button(activity).apply { tag = "login"; text = "Se connecter" }
        val cancel = Button(activity).apply { tag = "cancel"; text = "Annuler" }
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        listOf(email, password, message, login, cancel).forEach { layout.addView(it) }
        login.setOnClickListener {
            AuthenticationAPIClient(auth0).login(email.text.toString().trim(), password.text.toString())
                .start(object : com.auth0.android.callback.AuthenticationCallback<Credentials> {
                    override fun onSuccess(payload: Credentials) {
                        activity.runOnUiThread { dialog.dismiss() }
                        // Runs on the request's background thread, whereas Lock delivers results
                        // to the host on the main thread.
                        callback.onAuthentication(payload)
                    }

                    override fun onFailure(error: AuthenticationException) {
                        activity.runOnUiThread { message.text = error.description }
                    }
                })
        }
        cancel.setOnClickListener {
            dialog.dismiss()
            callback.onCanceled()
        }
        dialog.setCancelable(false)
        dialog.setContentView(layout)
        dialog.show()
    }
}
