// Stand-in for Crashlytics' core kit (com.crashlytics.android.core): keys and non-fatals go to android.util.Log.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {
    private static final String TAG = "Crashlytics";
    private boolean disabled;

    public CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public void setUserIdentifier(String id) {
        setString("user_id", id);
    }

    public void setUserEmail(String email) {
        setString("user_email", email);
    }

    public void setString(String key, String value) {
        // Only logs the pair, whereas the real kit keeps custom keys for later crash reports.
        if (!disabled) Log.d(TAG, key + " = " + value);
    }

    public void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public void logException(Throwable t) {
        if (!disabled) Log.w(TAG, "non-fatal", t);
    }
}
