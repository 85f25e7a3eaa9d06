package com.quanovo.btchub.common.preferences.listeners;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.sync.SyncSchedulerService;

/**
 * Listens for changes to the shared {@link BasePreferences}. In particular it listens for a change to background_sync.
 * If "background_sync" becomes true then {@link SyncSchedulerService} is run. If it becomes false, {@link SyncSchedulerService} is stopped.
 */
public class BackgroundSyncListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private final Context mContext;

	public BackgroundSyncListener(final Context context)
	{
		mContext = context;
		// Registration happens in the constructor, so each new instance adds one more listener to
		// the shared preferences.
		BasePreferences.getInstance().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences shared, final String key)
	{
		// The key is compared case-insensitively to the resource string, and the new value is read
		// back through GeneralPreferences rather than from shared.
		if (key.equalsIgnoreCase(mContext.getString(R.string.pref_background_sync_key)))
		{
			if (GeneralPreferences.isBackgroundSync())
			{
				SyncSchedulerService.start();
			} else
			{
				SyncSchedulerService.stop();
			}
		}
	}

}
