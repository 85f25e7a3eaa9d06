package com.quanovo.btchub.common.preferences.storage;

import android.util.Pair;

import com.quanovo.btchub.common.crypto.CryptoException;
import com.quanovo.btchub.common.crypto.CryptoManager;
import com.crashlytics.android.Crashlytics;

/**
 * User name and password remembered per web host, kept encrypted in BasePreferences.
 */
public class WebCredentials {
    private static final String KEY_USER = "web_credentials_user_";
    private static final String KEY_PASSWORD = "web_credentials_password_";

    /**
     * Null when nothing is stored for the host or it can no longer be decrypted.
     */
    public static Pair<String, String> getWebCredentials(String host) {
        BasePreferences preferences = BasePreferences.getInstance();
        String user = preferences.getString(KEY_USER + host, null);
        String password = preferences.getString(KEY_PASSWORD + host, null);
        if (user == null || password == null) {
            return null;
        }
        try {
            return new Pair<>(CryptoManager.getInstance().decrypt(user), CryptoManager.getInstance().decrypt(password));
        } catch (CryptoException e) {
            Crashlytics.logException(e);
            return null;
        }
    }

    public static void saveWebCredentials(String host, String user, String password) {
        try {
            BasePreferences.getInstance().edit()
                    .putString(KEY_USER + host, CryptoManager.getInstance().encrypt(user))
                    .putString(KEY_PASSWORD + host, CryptoManager.getInstance().encrypt(password))
                    .apply();
        } catch (CryptoException e) {
            Crashlytics.logException(e);
        }
    }

    public static void removeWebCredentials(String host) {
        BasePreferences.getInstance().edit().remove(KEY_USER + host).remove(KEY_PASSWORD + host).apply();
    }
}
