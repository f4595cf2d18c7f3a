// Stand-in for the Auth0 Android SDK (a sign-in service, not served): why a sign-in request failed.
package com.auth0.android.authentication;

public class AuthenticationException extends RuntimeException {
    private final boolean invalidCredentials;
    private final boolean networkError;

    public AuthenticationException(String description, boolean invalidCredentials, boolean networkError) {
        super(description);
        this.invalidCredentials = invalidCredentials;
        this.networkError = networkError;
    }

    public String getDescription() { return getMessage(); }

    /**
     * Fixed at construction here; the SDK derives both flags from the error it gets.
     */
    public boolean isInvalidCredentials() { return invalidCredentials; }

    public boolean isNetworkError() { return networkError; }
}
