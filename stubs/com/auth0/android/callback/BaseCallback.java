// Stand-in for the Auth0 Android SDK (a sign-in service, not served). A Java interface, so that
// Kotlin overrides may take the payload and the error as nullable or not.
package com.auth0.android.callback;

public interface BaseCallback<T, U extends Exception> {
    void onSuccess(T payload);

    void onFailure(U error);
}
