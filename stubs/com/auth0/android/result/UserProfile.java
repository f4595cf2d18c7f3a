// Stand-in for the Auth0 Android SDK (a sign-in service, not served): the signed-in account's profile.
package com.auth0.android.result;

public class UserProfile {
    private final String email;
    private final boolean emailVerified;

    /**
     * Only these two; the SDK's profile holds more.
     */
    public UserProfile(String email, boolean emailVerified) {
        this.email = email;
        this.emailVerified = emailVerified;
    }

    public String getEmail() { return email; }

    public boolean isEmailVerified() { return emailVerified; }
}
