package com.quanovo.btchub.screenlock;

import android.app.Application;
import android.content.Intent;

/**
 * Holds the single app-wide lock timer. Activities read lockEnabled and showLockOnResume directly.
 */
public class ControlApplication extends Application {
    protected static final String TAG = ControlApplication.class.getSimpleName();

    private LockWaiter lockTimer;

    public volatile boolean showLockOnResume = true;
    public boolean lockEnabled = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Starts the lock timer to trigger the lock screen
     *
     * @param timeout
     */
    private void startLockTimer(int timeout) {
        // A still-running timer is stopped before it is replaced, so at most one LockWaiter counts
        // down.
        if (lockTimer != null && lockTimer.isAlive()) {
            stopLockTimer();
        }
        lockTimer = new LockWaiter(this, timeout);
        lockTimer.start();
    }

    /**
     * Tells the lock timer thread to stop
     */
    private void stopLockTimer() {
        if (lockTimer != null) {
            lockTimer.stopTimer();
        }
    }

    /**
     * Triggered from a user interacting, resets the timer to count down again
     */
    void notifyUserInteraction() {
        if (lockTimer != null) {
            lockTimer.resetTimer();
        }
    }

    /**
     * Called from app being put in the background.
     */
    void pauseLockTimer() {
        if (lockTimer != null) {
            lockTimer.pauseTimer();
        }
    }

    /**
     * Called from app coming to the foreground
     */
    void resumeLockTimer() {
        if (lockTimer != null) {
            lockTimer.resumeTimer();
        }
    }

    /**
     * Allows activities to enable a lock timeout
     *
     * @param timeout - timeout in seconds
     */
    public void enableScreenLock(int timeout) {
        // Zero or negative timeouts leave the lock state unchanged.
        if (timeout > 0) {
            lockEnabled = true;
            // Seconds to milliseconds, e.g. 30 → 30000.
            startLockTimer(timeout * 1000);
        }
    }

    void launchLockActivity() {
        // Start activity
        Intent i = new Intent(getApplicationContext(), LockActivity.class);
        // NEW_TASK is required because the start comes from the application context, not from an
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(i);
    }

    /**
     * Disables the timed lock
     *
     * @param closeLockScreen - destroy locked screen if displayed
     */
    public void disableScreenLock(boolean closeLockScreen) {
        lockEnabled = false;
        // Reset so that the next enable shows the lock on the first resume.
        showLockOnResume = true;
        stopLockTimer();
        if (closeLockScreen) {
            // Start activity
            Intent i = new Intent(getApplicationContext(), LockActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Closing is requested by launching LockActivity again with "terminate" set to true.
            i.putExtra("terminate", true);
            getApplicationContext().startActivity(i);
        }
    }

    public void setShowLockOnResume(boolean showLockOnResume){
        this.showLockOnResume = showLockOnResume;
    }

}
