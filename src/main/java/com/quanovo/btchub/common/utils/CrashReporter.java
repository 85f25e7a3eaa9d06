package com.quanovo.btchub.common.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Reports errors that are not exceptions to the crash reporter as non-fatals.
 */
public class CrashReporter {

    public static void logError(String tag, String message) {
        Log.e(tag, "" + message);
        Crashlytics.logException(new Exception(tag + ": " + message));
    }

    /**
     * Kept with the next crash report.
     */
    public static void setMessage(String message) {
        Crashlytics.setString("message", message);
    }
}
