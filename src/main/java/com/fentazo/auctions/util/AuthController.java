package com.fentazo.auctions.util;

/**
 * Holds the signed-in user's session token.
 */
public class AuthController {
    private static final AuthController sInstance = new AuthController();

    private String mAuthToken;

    public static AuthController getInstance() {
        return sInstance;
    }

    /**
     * @return The session token, or null when no user is signed in.
     */
    public String getAuthToken() {
        return mAuthToken;
    }

    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }
}
