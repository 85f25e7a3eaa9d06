package com.quanovo.btchub.common.preferences;

import com.quanovo.btchub.common.preferences.storage.BasePreferences;

/**
 * The screen-lock PIN (its SHA-256, Base64) and the lock timeout last applied.
 */
public class ScreenLockPreferences {
    private static final String KEY_PIN = "pin_screenlock";
    private static final String KEY_PIN_ENABLED = "pin_screenlock_enabled";
    private static final String KEY_RESET_MODE = "lock_screen_reset_password_mode";
    private static final String KEY_OLD_TIMEOUT = "user_old_lock_screen_timeout";

    /**
     * False once the PIN is disabled, so that the next lock sets a new one.
     */
    public static boolean hasPinScreenlock() {
        return BasePreferences.getInstance().getBoolean(KEY_PIN_ENABLED, false) && getPinScreenlock() != null;
    }

    public static String getPinScreenlock() { return BasePreferences.getInstance().getString(KEY_PIN, null); }

    public static void setPinScreenlock(String pinHash) {
        BasePreferences.getInstance().edit().putString(KEY_PIN, pinHash).putBoolean(KEY_RESET_MODE, false).commit();
    }

    public static void setPinScreenlockEnabled(boolean enabled) { BasePreferences.getInstance().storeBoolean(KEY_PIN_ENABLED, enabled); }

    public static boolean isLockScreenResetPasswordMode() { return BasePreferences.getInstance().getBoolean(KEY_RESET_MODE, false); }

    public static int getUserOldTimeout() { return BasePreferences.getInstance().getInt(KEY_OLD_TIMEOUT, 0); }
    public static void setUserOldTimeout(int timeout) { BasePreferences.getInstance().storeInt(KEY_OLD_TIMEOUT, timeout); }
}
