/*
 * Filters preference-change events by key and passes matching ones to a Runnable supplied by the
 * caller.
 */
package com.quanovo.btchub.common.preferences.listeners;

import android.content.SharedPreferences;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;

/**
 * Runs the given callback whenever one of the "show subscribed only" preferences changes.
 */
public class ShowSubscribedOnlyListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private Runnable callback;

	public ShowSubscribedOnlyListener(Runnable callback)
    {
        this.callback = callback;
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences shared, String key)
	{
		// Matches either the configuration-bundle flag key or the user setting key, ignoring case.
		if( key.equalsIgnoreCase("configuration_bundle_has_show_subscribed_only") ||
            key.equalsIgnoreCase(App.getContext().getString(R.string.pref_show_subscribed_only_key)) )
        {
            // A null callback given to the constructor would fail here, so callers must supply
            // one.
            callback.run();
        }
	}


}
