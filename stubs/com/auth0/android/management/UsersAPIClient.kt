// Stand-in for the Auth0 Android SDK (a sign-in service, not served): the management API client
// that the sign-in screens keep for the signed-in account.
package com.auth0.android.management

import com.auth0.android.Auth0

/**
 * No methods here, unlike the SDK's client.
 */
class UsersAPIClient(auth0: Auth0, token: String?)
