/*
 * Runs on the UI thread after a password login. It persists the tokens, builds the clients that
 * later steps read from the activity, then starts the profile request that
 * AuthActivityProfileCallback handles.
 */
package fr.lorverio.qthdriver.screens.auth

import com.auth0.android.management.UsersAPIClient
import com.auth0.android.result.Credentials

import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

internal class AuthActivityAuthSuccess internal constructor(
    private val callback: AuthActivityAuthCallback,
    private val payload: Credentials?
) : Runnable {
    override fun run() {
        val activity = callback.activity
        // payload!! throws if success arrives with null credentials. Credentials are stored before
        // the API client and profile request need them.
        activity.manager.saveCredentials(payload!!)
        SharedPreferencesUtils.setIdToken(payload.idToken)
        // Must come before getProfile, because the profile flow may call checkUserAbonnéOrNot,
        // which reads stradaApi.
        activity.initStradaApi()
        activity.usersClient = UsersAPIClient(activity.auth0, payload.accessToken)
        // This throws if either the access token or the ID token is null.
        activity.getProfile(payload.accessToken!!, payload.idToken!!)
    }
}
