/*
 * Starts the sync scheduler when the app comes to the foreground and, if a network is present,
 * runs the app's pending network tasks. On going to the background it stops the scheduler unless
 * background sync is enabled in the general preferences.
 */
package com.quanovo.btchub.common.utils;

import com.quanovo.btchub.ActiveStateListener;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.sync.SyncSchedulerService;

public class SyncSettingsListener implements ActiveStateListener
{
    @Override public void onActiveStateChanged(boolean isForeground)
    {
        if (isForeground)
        {
            SyncSchedulerService.start();
            // Requests queued while offline, such as the user settings, go out now.
            if (DeviceUtils.isNetworkAvailable(App.getContext()))
            {
                App.getInstance().runNetworkTasks();
            }
        }
        else if (!GeneralPreferences.isBackgroundSync())
        {
            SyncSchedulerService.stop();
        }
    }
}
