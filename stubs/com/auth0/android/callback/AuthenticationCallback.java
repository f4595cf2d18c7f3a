// Stand-in for the Auth0 Android SDK (a sign-in service, not served): the callback of a sign-in request.
package com.auth0.android.callback;

import com.auth0.android.authentication.AuthenticationException;

public interface AuthenticationCallback<T> extends BaseCallback<T, AuthenticationException> {
}
