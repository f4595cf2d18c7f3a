// Stand-in for the Auth0 Android SDK (a sign-in service, not served): keeps the credentials it is
// given in SharedPreferences, so every instance hands the same ones to getCredentials callers.
package com.auth0.android.authentication.storage

import android.content.Context
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.Credentials

class CredentialsManager(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("com.auth0.credentials", Context.MODE_PRIVATE)

    fun saveCredentials(credentials: Credentials) {
        prefs.edit()
            .putString("id_token", credentials.idToken)
            .putString("access_token", credentials.accessToken)
            .putString("refresh_token", credentials.refreshToken)
            .apply()
    }

    /**
     * Only checks that an access token is stored; the SDK's check also weighs expiry, and its
     * getCredentials renews expired tokens.
     */
    private fun hasValidCredentials(): Boolean = prefs.getString("access_token", null) != null

    fun getCredentials(callback: BaseCallback<Credentials, CredentialsManagerException>) {
        if (!hasValidCredentials()) {
            callback.onFailure(CredentialsManagerException("Aucune session enregistrée"))
            return
        }
        callback.onSuccess(
            Credentials(
                prefs.getString("id_token", null), prefs.getString("access_token", null),
                prefs.getString("refresh_token", null)
            )
        )
    }
}
