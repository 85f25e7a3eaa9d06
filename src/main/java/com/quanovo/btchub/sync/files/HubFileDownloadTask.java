/*
 * Processor for the hub-file queue. For each file it reports the description and formatted size,
 * then cancels if the network type differs from the one the queue was built for, background sync
 * is off, or the user is logged out. Then it checks free space, reloads the file from the
 * database, and downloads it if it is not yet downloaded. A converted version, when one exists, is
 * downloaded first. A download failure is only logged while the network is still available; a
 * missing connection or a database error cancels instead.
 */
package com.quanovo.btchub.sync.files;

import android.content.Context;
import android.util.Log;

import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.exceptions.DownloadFileException;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.utils.CanceledException;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

import net.sqlcipher.database.SQLiteException;

public class HubFileDownloadTask extends BaseDownloadTask<HubFile> {
    private static final String TAG = HubFileDownloadTask.class.getSimpleName();
    private final int connectionType;

    public HubFileDownloadTask(int connectionType, DownloadNotification notifier, Context context) {
        super(notifier, context);
        this.connectionType = connectionType;
    }

    @Override
    public void processItem(HubFile item, int index, int total) throws CanceledException {
        // Progress is reported before any checks, so cancelled items still count in the
        // notification.
        notifier.onFileDownloaded(item.getDescription() + " (" + ViewUtils.formatSize(item.length()) + ")");

        if (connectionType != DeviceUtils.getActiveNetworkType(App.getContext()) ||
                !GeneralPreferences.isFileBackgroundSync() ||
                !LoginPreferences.isLogged()) {
            throw new CanceledException("Cancelled");
        }

        try {
            // Available megabytes are turned into bytes, and at least 100 bytes must remain after
            // the file. Example: 5 MB is 5242880 bytes, and a 5242800-byte file leaves 80, which
            // throws.
            if (FileUtils.getAvailableSpaceMb() * 1048576L - item.length() >= 100) {
                // download HubFile
                HubFile curFile = HubDataAccess.getInstance().getHubFile(item.getId());

                if (curFile != null) {
                    // Files already marked downloaded are passed over without any network call.
                    if (curFile.getDownloaded() == 0) {
                        if (curFile.getConvertedId() != null) {
                            HubFile convertedFile = HubDataAccess.getInstance().getHubFile(curFile.getConvertedId());
                            if (convertedFile != null) {
                                HubFileOpener.downloadFile(convertedFile, true);
                            }
                        }
                        HubFileOpener.downloadFile(curFile, true);
                    }
                }

            } else {
                Log.e(TAG, "not enough internal memory to download files");
                throw new CanceledException("not enough internal memory to download files");
            }
        } catch (DownloadFileException e) {
            Log.e(TAG, "DownloadFileException: " + e.getMessage());
            e.printStackTrace();
            // A failed file is skipped only while the network is still available; without a
            // connection the item is cancelled.
            if (!DeviceUtils.isNetworkAvailable(App.getContext())) {
                throw new CanceledException("No connection");
            }
        } catch (SQLiteException df) {
            Log.e(TAG, "SQLiteException: " + df.getMessage());
            df.printStackTrace();
            // Database failures always cancel, passing on a short message in place of the
            // exception.
            throw new CanceledException("SQLite failure");
        }
    }

    /**
     * No per-queue cleanup; the service's listener calls checkFinished.
     */
    @Override
    public void onFinished(int total, boolean cancelled) {

    }
}
