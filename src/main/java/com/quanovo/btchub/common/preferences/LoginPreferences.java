package com.quanovo.btchub.common.preferences;

import com.quanovo.btchub.common.preferences.storage.BasePreferences;

/**
 * Logged: a user has signed in on this device. Authenticated: the current session is accepted by
 * the server; an auth error clears it until the password is given again.
 */
public class LoginPreferences {
    private static final String KEY_LOGGED_IN = "is_logged_in";
    private static final String KEY_AUTHENTICATED = "is_authenticated";

    public static boolean isLogged() { return BasePreferences.getInstance().getBoolean(KEY_LOGGED_IN, false); }
    public static void setLoggedIn(boolean loggedIn) { BasePreferences.getInstance().storeBoolean(KEY_LOGGED_IN, loggedIn); }

    public static boolean isAuthenticated() { return BasePreferences.getInstance().getBoolean(KEY_AUTHENTICATED, false); }
    public static void setAuthenticated(boolean authenticated) { BasePreferences.getInstance().storeBoolean(KEY_AUTHENTICATED, authenticated); }
}
