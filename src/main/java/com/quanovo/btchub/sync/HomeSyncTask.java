/*
 * Keeps the extracted home screen bundle in step with the URL held in the configuration bundle
 * preferences. sync records the bundle's file name and downloads the bundle only when
 * hasHomeScreenFile reports none; it clears the stored name when no URL is configured.
 * downloadHome removes the old plain files, downloads and extracts the bundle, swaps the extracted
 * folder in as the HTML directory and broadcasts a refresh.
 */
package com.quanovo.btchub.sync;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.FileDownloader;
import com.quanovo.btchub.api2.exceptions.DownloadFileException;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.models.Auth;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.HomeScreenPreferences;
import com.quanovo.btchub.common.utils.FileUtils;

import java.io.File;

public class HomeSyncTask extends SyncTask
{
    @Override
    public String getPrefKey()
    {
        return "server_time_get_home";
    }

    @Override
    public boolean isDue(Auth auth)
    {
        return auth.getUpdates().getHomeScreen();
    }

    @Override
    public ApiResponse2 sync(double time) throws SyncException
    {
        String bundleUrl = ConfigurationBundlePreferenceContainer.getInstance().getHomeScreenV2();

        if (bundleUrl != null)
        {
            // A new URL replaces the stored name here, before the download, so the new name stays
            // set even if the download below fails.
            HomeScreenPreferences.setHomeFileName(FileUtils.getFileName(bundleUrl));

            if (!HomeScreenPreferences.hasHomeScreenFile())
            {
                downloadHome(bundleUrl);
            }
        }

        if (bundleUrl == null && HomeScreenPreferences.getHomeFileName() != null)
        {
            HomeScreenPreferences.setHomeFileName(null);
        }

        return ApiResponse2.ofSuccess();
    }

    private static void downloadHome(String bundleUrl) throws SyncException
    {
        try
        {
            // Only plain files are removed; subdirectories are left in place.
            for (File file : HomeScreenPreferences.getHomeScreenDir().listFiles())
            {
                if (file.isFile())
                {
                    file.delete();

                }
            }

            String fileName = FileUtils.getFileName(bundleUrl);
            File bundleFile = new File(HomeScreenPreferences.getHomeScreenDir(), fileName);

            FileDownloader.downloadFile(fileName, bundleUrl, HomeScreenPreferences.getHomeScreenDir());

            String destellsPath = HubFileOpener.extractBundle(bundleFile, HomeScreenPreferences.getHomeScreenDir());
            File destellsDir = new File(destellsPath);
            File homeDir = HomeScreenPreferences.getHomeScreenHtmlDir();

            // The old HTML directory is cleared first so the extracted folder can take its path.
            FileUtils.deleteRecursively(homeDir);
            destellsDir.renameTo(homeDir);

            Intent refreshHome = new Intent("com.quanovo.android.btchub.BROADCAST_REFRESH_HOME");
            // The refresh is broadcast only after the new files are in place, so listeners reload
            // the new content.
            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(refreshHome);
        }
        catch (DownloadFileException e)
        {
            e.printStackTrace();

            // Download failures become a SyncException, and the file name stored in sync is left
            // as it is.
            throw new SyncException(e);
        }
    }
}
