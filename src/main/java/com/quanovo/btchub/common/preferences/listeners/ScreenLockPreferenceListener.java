/*
 * Reacts to any shared-preference change by reading the user lock-screen timeout from the
 * configuration container. Only when that timeout differs from the stored old timeout does it save
 * the new value and then either disable the screen lock (timeout 0) or enable it with the new
 * timeout.
 */
package com.quanovo.btchub.common.preferences.listeners;

import android.content.SharedPreferences;

import com.quanovo.btchub.App;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.ScreenLockPreferences;
import com.quanovo.btchub.screenlock.ControlApplication;

public class ScreenLockPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public ScreenLockPreferenceListener()
	{
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		int newTimeout = ConfigurationBundlePreferenceContainer.getInstance().getUserLockScreenTimeout();
		
	    // The changed key is ignored. Comparing against the stored value keeps unrelated
	    // preference changes from re-applying the lock.
	    if (ScreenLockPreferences.getUserOldTimeout() != newTimeout) 
	    {
	    	ScreenLockPreferences.setUserOldTimeout(newTimeout);
	    	
	        if (newTimeout == 0) 
	        {
	        	((ControlApplication) App.getContext()).disableScreenLock(true);
	        } 
	        else
	        {
	        	App.getInstance().enableScreenLock(newTimeout);
	        }	        
	    }
	}

}
