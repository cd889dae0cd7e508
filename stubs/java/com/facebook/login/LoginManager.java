/* Stand-in for the Facebook SDK's login manager (see FacebookSdk): holds the session. */
package com.facebook.login;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private String accessToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Clears the Facebook session. */
    public void logOut() {
        accessToken = null;
    }
}
