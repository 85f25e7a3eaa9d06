/*
 * Reports a bad field value by building a "type, id, field, value" message, sending it to
 * Crashlytics as a non-fatal IllegalArgumentException and writing it to the error log. The int
 * overload converts the value to text and delegates.
 */
package com.quanovo.btchub.common.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class FieldErrorLogger {
    private static final String TAG = FieldErrorLogger.class.getSimpleName();

    public static void logFieldError(String type, int id, String field, int value) {
        logFieldError(type, id, field, value + "");
    }

    public static void logFieldError(String type, int id, String field, String value) {
        String message = "type: " + type + ", id: " + id + ", field: " + field + ", value: " + value;
        Crashlytics.logException(new IllegalArgumentException(message));
        Log.e(TAG, message);
    }
}
