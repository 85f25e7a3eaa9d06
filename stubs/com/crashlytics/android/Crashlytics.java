// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): non-fatals and keys go to android.util.Log.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static Crashlytics instance;
    public final CrashlyticsCore core;

    private Crashlytics(boolean disabled) {
        core = new CrashlyticsCore(disabled);
        instance = this;
    }

    /**
     * Makes an enabled instance on first call, unlike Crashlytics, whose instance comes from the
     * kit set up through Fabric.with.
     */
    public static synchronized Crashlytics getInstance() {
        if (instance == null) {
            instance = new Crashlytics(false);
        }
        return instance;
    }

    public static void logException(Throwable t) {
        getInstance().core.logException(t);
    }

    public static void setString(String key, String value) {
        getInstance().core.setString(key, value);
    }

    public static void setBool(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public static void setDouble(String key, double value) {
        setString(key, String.valueOf(value));
    }

    public static void setLong(String key, long value) {
        setString(key, String.valueOf(value));
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(disabled);
        }
    }
}
