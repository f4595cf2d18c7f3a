/*
 * Once the SMS code has been sent, closes the loader and opens OtpActivity. AuthActivity is not
 * finished, so Back returns to it.
 */
package fr.lorverio.qthdriver.screens.auth

import android.content.Intent

import androidx.appcompat.widget.AppCompatEditText

import fr.lorverio.qthdriver.R

internal class AuthActivityPasswordlessCodeSuccess internal constructor(
    private val callback: AuthActivityPasswordlessCodeCallback
) : Runnable {
    override fun run() {
        callback.activity.loader.dismiss()
        val intent = Intent(callback.activity, OtpActivity::class.java)
        // The field is read at this point and is not trimmed, so its text can differ from the
        // trimmed number the code was sent to.
        val inputEmail = callback.activity.findViewById<AppCompatEditText>(R.id.inputEmail)
        // The code was sent. The text of inputEmail is passed to OtpActivity under the key
        // numTelephone.
        intent.putExtra("numTelephone", inputEmail.getText().toString())
        callback.activity.startActivity(intent)
    }
}
