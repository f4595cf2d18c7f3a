/*
 * Handles the three outcomes of the Lock login widget for the authentication activity, and runs
 * each one on the UI thread. On success it shows the loader, stores the credentials through the
 * activity's manager and in shared preferences, builds a users client from the access token and
 * asks the activity for the profile. On cancel or error it makes the content layout visible again,
 * and on error it also shows a toast with the message.
 */
package fr.lorverio.qthdriver.screens.auth

import android.view.View
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.auth0.android.lock.AuthenticationCallback
import com.auth0.android.lock.utils.LockException
import com.auth0.android.result.Credentials

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

import com.auth0.android.management.UsersAPIClient

class LoginCallback(private val activity: AuthentificationActivity) : AuthenticationCallback() {
    override fun onAuthentication(credentials: Credentials?) {
        activity.runOnUiThread(object: Runnable {
            override fun run() {
                activity.loader.show(activity)
                activity.manager!!.saveCredentials(credentials!!)
                SharedPreferencesUtils.setRefreshToken(credentials.refreshToken)
                SharedPreferencesUtils.setIdToken(credentials.idToken)
                // The users client is rebuilt on every successful login, so it always carries the
                // newest access token.
                activity.usersClient = UsersAPIClient(activity.auth0, credentials.accessToken)
                activity.getProfile(credentials.accessToken!!, credentials.idToken!!)

            }
        })

    }

    override fun onCanceled() {
        activity.runOnUiThread(object:Runnable{
            override fun run() {
                // Cancelling only brings the hidden screen back and shows no message.
                activity.findViewById<ConstraintLayout>(R.id.content).visibility = View.VISIBLE
            }
        })
    }

    override fun onError(error: LockException?) {
        activity.runOnUiThread(object: Runnable {
            override fun run() {
                // Lock is gone: the screen shows again, with the widget's error.
                activity.findViewById<ConstraintLayout>(R.id.content).visibility = View.VISIBLE
                Toast.makeText(activity, error?.message, Toast.LENGTH_LONG).show()
            }
        })
    }
}
