/*
 * Keeps a repeating alarm that starts the sync intent service with the sync action. Callers use
 * the static start, stop and reconnect helpers, which send start or stop commands with an action.
 * START schedules the alarm, RECONNECT cancels and reschedules it, and RESYNC asks the sync
 * manager for a service sync. Stopping the service cancels the alarm in onDestroy.
 */
package com.quanovo.btchub.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quanovo.btchub.App;
import com.crashlytics.android.Crashlytics;

public class SyncSchedulerService extends Service {
    private final static String TAG = SyncSchedulerService.class.getSimpleName();

    private PendingIntent alarmIntent;
    private BroadcastReceiver receiver;
    private AlarmManager alarmManager;

    public static void start() {
        Intent intent = new Intent(App.getContext(), SyncSchedulerService.class);
        intent.setAction("com.quanovo.btchub.START");
        App.getContext().startService(intent);
    }

    public static void stop() {
        Intent intent = new Intent();
        intent.setClass(App.getContext(), SyncSchedulerService.class);
        App.getContext().stopService(intent);
    }

    public static void reconnect() {
        Intent intent = new Intent();
        intent.setClass(App.getContext(), SyncSchedulerService.class);
        intent.setAction("com.quanovo.btchub.RECONNECT");
        App.getContext().startService(intent);
    }

    @Override
    public void onCreate() {
        alarmIntent = createSyncIntent();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getAction().equals("com.quanovo.btchub.START")) {
            scheduleRepeating();
        } else if (intent.getAction().equals("com.quanovo.btchub.RECONNECT")) {
            // Cancelling first and then scheduling again restarts the one-minute cycle with an
            // immediate first firing.
            cancelAlarm();
            scheduleRepeating();
        } else if (intent.getAction().equals("com.quanovo.btchub.RESYNC")) {
                SyncManager.startServiceSync(this, false);
        }
        /**
         * Instructs the system not to restart the service if it dies for some reason
         */
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancels the alarm, then unregisters the receiver if one is set; an unregister error is
     * reported and does not stop the cleanup.
     */
    private void release() {
        cancelAlarm();
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    private PendingIntent createSyncIntent() {
        Intent scheduleSync = new Intent(App.getContext(), SyncIntentService.class);
        scheduleSync.setAction("com.quanovo.android.btchub.ACTION_SYNC");
        // Request code 0 and flags 0 produce an equal PendingIntent each time, so the alarm
        // cancelled in cancelAlarm is the one set in scheduleRepeating.
        return PendingIntent.getService(App.getContext(), 0, scheduleSync, 0);
    }

    private void scheduleRepeating() {
        // The first firing is now and then every 60000 ms, which is one minute; RTC_WAKEUP wakes
        // the device to deliver it.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60000L, alarmIntent);
    }

    private void cancelAlarm() {
        alarmManager.cancel(alarmIntent);
    }
}
