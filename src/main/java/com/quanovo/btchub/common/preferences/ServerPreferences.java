package com.quanovo.btchub.common.preferences;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;

/**
 * The sign-in mode (0 e-mail on the hosted server, 1 e-mail on a private server, 2 LDAP, 3 SSO)
 * and the private server. Modes 1 to 3 talk to the private server, mode 0 to the hosted one.
 */
public class ServerPreferences {
    public static final String TAG = ServerPreferences.class.getSimpleName();

    private static final String KEY_SIGNIN_MODE = "signin_mode";
    private static final String KEY_PRIVATE_SERVER = "private_server";

    public static int getSigninMode() { return BasePreferences.getInstance().getInt(KEY_SIGNIN_MODE, 0); }
    public static void setSigninMode(int mode) { BasePreferences.getInstance().storeInt(KEY_SIGNIN_MODE, mode); }

    public static String getSigninModeName() {
        String[] names = App.getContext().getResources().getStringArray(R.array.signin_modes);
        int mode = getSigninMode();
        return mode >= 0 && mode < names.length ? names[mode] : String.valueOf(mode);
    }

    public static String getPrivateServer() { return BasePreferences.getInstance().getString(KEY_PRIVATE_SERVER, null); }
    public static void setPrivateServer(String serverUrl) { BasePreferences.getInstance().storeString(KEY_PRIVATE_SERVER, serverUrl); }

    /**
     * Scheme and host (and port) of the server, without "/api" and without a trailing slash.
     */
    public static String getBaseUrl() {
        String server = getSigninMode() == 0 ? null : getPrivateServer();
        if (server == null || server.trim().length() == 0) {
            server = App.getContext().getString(R.string.hosted_server_address);
        }
        server = server.trim();
        if (!server.contains("://")) {
            server = "https://" + server;
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }
}
