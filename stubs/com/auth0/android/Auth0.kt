// Stand-in for the Auth0 Android SDK (a sign-in service, not served). The accounts it signs in are
// the ones the run gives (tests, the README's start): addAccount(email, password, phone, verified).
// A test can make every request fail as with no network (networkError). The SMS codes it "sends"
// are kept in sentCodes (and logged).
package com.auth0.android

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Ignores context, unlike the SDK, which reads its client id and domain from it.
 */
class Auth0(context: Context) {

    class Account(val email: String, val password: String, val phone: String, val emailVerified: Boolean)

    companion object {
        val accounts = mutableListOf<Account>()
        var networkError = false
        val sentCodes = ConcurrentHashMap<String, String>()

        @JvmStatic
        fun addAccount(email: String, password: String, phone: String, emailVerified: Boolean = true) {
            accounts.add(Account(email, password, phone, emailVerified))
        }
    }
}
