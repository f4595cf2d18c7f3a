// Stand-in for the Auth0 Android SDK (a sign-in service, not served): no credentials to hand out.
package com.auth0.android.authentication.storage;

public class CredentialsManagerException extends Exception {
    public CredentialsManagerException(String message) {
        super(message);
    }
}
