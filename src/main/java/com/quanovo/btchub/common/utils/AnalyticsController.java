/*
 * Keeps one process-wide Google Analytics tracker: getInstance creates it on first call, which
 * configures the tracker from the configured analytics id and reports a single launch event, and
 * later calls to getInstance, requireInstance and getTracker return that same object.
 */
package com.quanovo.btchub.common.utils;

import android.app.Application;

import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsController {

    public final static String TAG = AnalyticsController.class.getSimpleName();

    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    private static AnalyticsController instance;

    /**
     * The Application passed on later calls is ignored once the instance exists.
     */
    public static AnalyticsController getInstance(Application application) {
        if (instance == null) {
            instance = new AnalyticsController(application);
        }

        return instance;
    }

    /**
     * When getInstance has not run yet, records the problem to Crashlytics and still returns null.
     */
    public static AnalyticsController requireInstance() {
        if (instance == null) {
            Crashlytics.logException(new Exception("App should've initialised the GAController already by this point"));
        }
        return instance;
    }

    private AnalyticsController(Application application) {
        setupTracker(application);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("App event")
                .setAction("Launch")
                .build()
        );
    }

    private void setupTracker(Application application) {

        // Create the tracker
        analytics = GoogleAnalytics.getInstance(application);
        analytics.setDryRun(false);
        analytics.enableAutoActivityReports(application);

        String trackingId = ConfigurationBundlePreferenceContainer.getInstance().getAnalyticsId();
        // A null configured id falls back to a fixed id so newTracker always receives a value.
        if (null == trackingId)
            trackingId = "UA-00000000-0";
        tracker = analytics.newTracker(trackingId);


    }

    public Tracker getTracker() {
        return tracker;
    }
}
