/*
 * Fetches the browser restriction list when the auth updates flag asks for it, and saves the
 * response body unchanged into browser restriction preferences.
 */
package com.quanovo.btchub.sync;

import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.AuthApis;
import com.quanovo.btchub.common.models.Auth;
import com.quanovo.btchub.common.preferences.BrowserRestrictionPreferences;

public class BrowserRestrictionsSyncTask extends SyncTask
{
    @Override
    public String getPrefKey()
    {
        return "server_time_get_browser_restrictions";
    }

    @Override
    public boolean isDue(Auth auth)
    {
        return auth.getUpdates().getBrowserRestrictions();
    }

    @Override
    public ApiResponse2 sync(double sinceTime)
    {
        // sinceTime is not passed on, so every run fetches the full list; a failed call leaves the
        // saved list as it was.
        ApiResponse2 result = AuthApis.getBrowserRestrictions().execute();

        if (result.isSuccess())
        {
            saveRestrictions(result.getBody());
        }

        return result;
    }

    private void saveRestrictions(String s)
    {
        BrowserRestrictionPreferences.saveBrowserRestrictionList(s);
    }
}
