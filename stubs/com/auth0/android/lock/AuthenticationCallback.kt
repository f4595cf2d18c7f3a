// Stand-in for Auth0 Lock (the sign-in widget of a sign-in service, not served): what the widget
// reports to its host.
package com.auth0.android.lock

import com.auth0.android.lock.utils.LockException
import com.auth0.android.result.Credentials

abstract class AuthenticationCallback {
    abstract fun onAuthentication(credentials: Credentials?)

    abstract fun onCanceled()

    abstract fun onError(error: LockException?)
}
