// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): hits are logged, not sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final boolean dryRun;

    Tracker(String trackingId, boolean dryRun) {
        this.trackingId = trackingId;
        this.dryRun = dryRun;
    }

    public void send(Map<String, String> hit) {
        Log.d("Analytics", (dryRun ? "dry run " : "") + trackingId + " " + hit);
    }
}
