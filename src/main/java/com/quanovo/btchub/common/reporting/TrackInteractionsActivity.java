/*
 * Ties an InteractionTracker to the activity lifecycle. A subclass calls startInteraction to
 * create the tracker; after that, each onResume starts a timed interaction and each onPause stops
 * and saves it. updateObjectId switches the tracked object mid-session by closing the current
 * interaction and opening a new one. disableTracking turns updateObjectId, onResume and onPause
 * into no-ops.
 */
package com.quanovo.btchub.common.reporting;

import android.util.Log;

import com.quanovo.btchub.screenlock.ControlActivity;
import com.crashlytics.android.Crashlytics;

/**
 * Base activity which records the time the user spends in it between onResume() and onPause()
 * once an interaction has been started.
 */
public abstract class TrackInteractionsActivity extends ControlActivity {

    private static final String TAG = TrackInteractionsActivity.class.getSimpleName();
    private InteractionTracker tracker;
    private boolean trackingEnabled = true;

    protected void startInteraction(String eventName, int first_object_id) {
        // An id below 1 is only logged, and the tracker is still created with it.
        if (first_object_id < 1) {
            String msg =  "Invalid objecId " + first_object_id;
            Crashlytics.getInstance().core.logException(new IllegalArgumentException(msg));
            Log.e(TAG,msg);
        }
        // Must run before the first onResume, or onResume logs an uninitialized-tracker exception
        // instead of tracking.
        tracker = new InteractionTracker(eventName, first_object_id);
    }

    /**
     * Nothing sets the flag back to true, so once disabled, tracking stays off for this activity
     * instance.
     */
    protected void disableTracking() { trackingEnabled = false; }

    /**
     * Should be called from anywhere in between that objectId might change.
     * @param objectId the id of the object now being interacted with
     */
    protected void updateObjectId(int objectId) {
        if (!trackingEnabled) {
            return;
        }
        // setObjectId also starts tracking. Calling this while paused therefore opens an
        // interaction, and the next onResume saves it and starts another one.
        if (tracker != null) {
            tracker.setObjectId(objectId);
        }
        else {
            Exception e = new IllegalArgumentException("track interaction not initialized of id: " + objectId);
            Crashlytics.getInstance().core.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if( !trackingEnabled ) {
            return;
        }
        if( tracker != null ) {
            tracker.startTracking();
        }
        else {
            Exception e = new IllegalArgumentException("track interaction not initialized");
            Crashlytics.getInstance().core.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if( !trackingEnabled ) {
            return;
        }
        if( tracker != null ) {
            tracker.stopTracking();
        }
        else {
            Exception e = new IllegalArgumentException("track interaction not initialized");
            Crashlytics.getInstance().core.logException(e);
            e.printStackTrace();
        }
    }
}
