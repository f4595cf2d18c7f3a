// Stand-in for the Auth0 Android SDK (a sign-in service, not served): the tokens a sign-in gives.
package com.auth0.android.result;

public class Credentials {
    private final String idToken;
    private final String accessToken;
    private final String refreshToken;

    /**
     * Holds only three tokens; the SDK's also holds type, expiry and scope.
     */
    public Credentials(String idToken, String accessToken, String refreshToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getIdToken() { return idToken; }

    public String getAccessToken() { return accessToken; }

    public String getRefreshToken() { return refreshToken; }
}
