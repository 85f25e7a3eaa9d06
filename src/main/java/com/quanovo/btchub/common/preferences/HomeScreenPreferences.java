/*
 * Tracks home screen content kept in the app-private "home" directory. The home file name and
 * whether the home screen was last shown are kept in preferences, and paths are built to the
 * BTChtml folder and its index.html. Every path is rebuilt on each call from getHomeScreenDir, and
 * Android's getDir creates that directory if it is missing.
 */
package com.quanovo.btchub.common.preferences;

import android.content.Context;

import com.quanovo.btchub.App;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;

import java.io.File;

public class HomeScreenPreferences {
    public static boolean hasHomeScreenFile() {
        String homeFileName = getHomeFileName();
        // Returns false when no file name is stored. Otherwise it checks that the file is present
        // in the home directory, so a stored name whose file has since been deleted also gives
        // false.
        return (homeFileName == null ? false : new File(getHomeScreenDir(), homeFileName).exists());
    }

    public static void setHomeScreenLastShown(boolean isLastShown) {
        BasePreferences.getInstance().storeBoolean("is_home_screen_last_shown", isLastShown);
    }

    public static boolean isHomeScreenLastShown() {
        // Defaults to true when the value has never been stored.
        return BasePreferences.getInstance().getBoolean("is_home_screen_last_shown", true);
    }

    public static File getHomeScreenDir() {
        return App.getContext().getDir("home", Context.MODE_PRIVATE);
    }

    public static File getHomeScreenIndexFile() {
        // Points to the same file as index.html inside getHomeScreenHtmlDir.
        return new File(getHomeScreenDir().getAbsolutePath() + "/BTChtml", "index.html");
    }

    public static File getHomeScreenHtmlDir() {
        return new File(getHomeScreenDir(), "BTChtml");
    }

    public static void setHomeFileName(String fileName) {
        BasePreferences.getInstance().putString("home_file_name", fileName);
    }

    public static String getHomeFileName() {
        return BasePreferences.getInstance().getString("home_file_name", null);
    }
}
