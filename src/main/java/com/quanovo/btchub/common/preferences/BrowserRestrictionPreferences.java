/*
 * Stores the browser restriction list as JSON text in preferences and keeps its parsed form in a
 * static cache. Saving writes the JSON and re-parses the cache straight away. Reading parses the
 * stored JSON only while the cache is empty, and after that it keeps returning the same object.
 */
package com.quanovo.btchub.common.preferences;

import com.quanovo.btchub.common.models.BrowserRestrictionList;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.google.gson.Gson;

public class BrowserRestrictionPreferences {
    private static BrowserRestrictionList browserRestrictionList;

    public static void saveBrowserRestrictionList(String browserRestrictionListJson){
        BasePreferences.getInstance().putString("pref_browser_restriction_list_key", browserRestrictionListJson);
        final Gson gson = new Gson();
        browserRestrictionList = gson.fromJson(browserRestrictionListJson, BrowserRestrictionList.class);
    }

    public static BrowserRestrictionList getBrowserRestrictionList(){
        // Gson returns null for the empty default, so when nothing has been saved the cache stays
        // null and parsing is retried on every call.
        if(browserRestrictionList == null) {
            final String json = BasePreferences.getInstance().getString("pref_browser_restriction_list_key", "");
            final Gson gson = new Gson();
            browserRestrictionList = gson.fromJson(json, BrowserRestrictionList.class);
        }
        return browserRestrictionList;
    }
}
