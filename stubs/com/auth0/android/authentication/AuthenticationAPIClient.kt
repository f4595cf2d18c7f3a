// Stand-in for the Auth0 Android SDK (a sign-in service, not served): the authentication API.
// It signs in the accounts registered in Auth0.accounts (e-mail and password, or phone and the SMS
// code it sent) and answers on a background thread, as the service does.
package com.auth0.android.authentication

import android.util.Log
import com.auth0.android.Auth0
import com.auth0.android.callback.BaseCallback
import com.auth0.android.result.Credentials
import com.auth0.android.result.UserProfile
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class AuthenticationAPIClient(auth0: Auth0) {

    fun login(email: String, password: String) = Request {
        val account = Auth0.accounts.firstOrNull { it.email.equals(email, true) && it.password == password }
            ?: throw AuthenticationException("Wrong email or password.", true, false)
        credentialsFor(account)
    }

    fun passwordlessWithSMS(phone: String) = Request<Void> {
        Auth0.accounts.firstOrNull { it.phone == phone }
            ?: throw AuthenticationException("Unknown phone number.", true, false)
        // The code is made and kept here; the SDK only asks the service to send it and never sees
        // it.
        val code = "%06d".format(Random.nextInt(1000000))
        Auth0.sentCodes[phone] = code
        Log.i("Auth0", "SMS envoyé au $phone : code $code")
        null
    }

    fun loginWithPhoneNumber(phone: String, code: String) = Request {
        val account = Auth0.accounts.firstOrNull { it.phone == phone }
        if (account == null || Auth0.sentCodes[phone] != code) {
            throw AuthenticationException("Wrong phone number or verification code.", true, false)
        }
        Auth0.sentCodes.remove(phone)
        credentialsFor(account)
    }

    fun userInfo(accessToken: String) = Request {
        val account = sessions[accessToken] ?: throw AuthenticationException("Invalid access token.", true, false)
        UserProfile(account.email, account.emailVerified)
    }

    private fun credentialsFor(account: Auth0.Account): Credentials {
        val credentials = Credentials("id-" + UUID.randomUUID(), "access-" + UUID.randomUUID(), "refresh-" + UUID.randomUUID())
        sessions[credentials.accessToken] = account
        return credentials
    }

    private companion object {
        val sessions = ConcurrentHashMap<String, Auth0.Account>()
    }
}

class Request<T>(private val work: () -> T?) {
    fun start(callback: BaseCallback<T, AuthenticationException>) {
        Thread {
            val payload = try {
                if (Auth0.networkError) throw AuthenticationException("Network error.", false, true)
                work()
            } catch (e: AuthenticationException) {
                callback.onFailure(e)
                return@Thread
            }
            callback.onSuccess(payload)
        }.start()
    }
}
