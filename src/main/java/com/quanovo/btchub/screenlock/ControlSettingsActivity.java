/*
 * Base class for preference screens tied to ControlApplication's screen-lock timer: user
 * interaction resets the timer, pausing pauses it, and resuming either launches the lock screen or
 * resumes the timer, depending on the shared showLockOnResume flag. It also reports start and stop
 * to Google Analytics, brackets each visible period with App.beginActivity/endActivity, and
 * accepts only three settings fragments.
 */
package com.quanovo.btchub.screenlock;

import android.os.Bundle;

import com.quanovo.btchub.App;
import com.quanovo.btchub.settings.AppCompatPreferenceActivity;
import com.quanovo.btchub.settings.SettingsGeneralFragment;
import com.quanovo.btchub.settings.SettingsNotificationsFragment;
import com.quanovo.btchub.settings.SettingsOtherFragment;
import com.google.android.gms.analytics.GoogleAnalytics;

public abstract class ControlSettingsActivity extends AppCompatPreferenceActivity {
    protected static final String TAG = ControlSettingsActivity.class.getSimpleName();

    protected ControlApplication getControlApplication(){
        // The cast requires the manifest's application class to be ControlApplication; otherwise
        // it throws ClassCastException.
        return (ControlApplication) getApplication();
    }

    /**
     * Resets the lock timer when a user is interacting with the app
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // lockEnabled becomes true only through enableScreenLock with a positive timeout, so
        // without it interactions are ignored.
        if (getControlApplication().lockEnabled) {
            getControlApplication().notifyUserInteraction();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        com.android.a.a.a.B(this).a(this);
    }

    // Only the settings fragments may be loaded
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Names are matched case-insensitively against the three settings fragment classes, and
        // any other fragment name is rejected.
        return fragmentName.equalsIgnoreCase(SettingsGeneralFragment.class.getName()) ||
               fragmentName.equalsIgnoreCase(SettingsNotificationsFragment.class.getName()) ||
               fragmentName.equalsIgnoreCase(SettingsOtherFragment.class.getName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(App.getContext()).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getControlApplication().lockEnabled) {
            if(getControlApplication().showLockOnResume) {
                getControlApplication().launchLockActivity();
                // Clearing the flag after launching the lock makes the next resume call
                // resumeLockTimer instead of launching the lock screen again.
                getControlApplication().setShowLockOnResume(false);
            } else {
                getControlApplication().resumeLockTimer();
            }
        }
        // Paired with App.endActivity in onStop.
        App.beginActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(getControlApplication().lockEnabled) {
            //pause the lock timer because the app was paused (could have been a screenlock event, or minimizing the app)
            getControlApplication().pauseLockTimer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(App.getContext()).reportActivityStop(this);
        App.endActivity();
    }
}
