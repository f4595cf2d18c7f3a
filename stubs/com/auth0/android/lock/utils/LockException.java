// Stand-in for Auth0 Lock (the sign-in widget of a sign-in service, not served): a widget error.
package com.auth0.android.lock.utils;

public class LockException extends Exception {
    public LockException(String message) {
        super(message);
    }
}
