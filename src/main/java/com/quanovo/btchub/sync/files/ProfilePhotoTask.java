/*
 * Downloads one profile photo per item into the profile photos directory and tells the notifier
 * before each attempt; onFinished does nothing.
 */
package com.quanovo.btchub.sync.files;

import android.content.Context;
import android.util.Log;

import com.quanovo.btchub.api2.exceptions.DownloadFileException;
import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.utils.CanceledException;
import com.quanovo.btchub.common.utils.FileUtils;

public class ProfilePhotoTask extends BaseDownloadTask<String> {
    private static final String TAG = ProfilePhotoTask.class.getSimpleName();
    
    public ProfilePhotoTask(DownloadNotification notifier, Context context) {
        super(notifier, context);
    }
    
    @Override
    public void onFinished(int totalFiles, boolean cancelled) {}
    
    @Override
    public void processItem(String url, int filenumber, int totalFiles) throws CanceledException {
        downloadPhoto(url,filenumber,totalFiles);
    }

    /**
     * A DownloadFileException is logged and rethrown as CanceledException, which a ParallelRunner
     * treats as a signal to stop all its workers, so under one a single failed photo ends the run.
     */
    public void downloadPhoto(String url, int filenumber, int count) throws CanceledException {
        notifier.onFileDownloaded(null);

        try {
            FileOpener.downloadIfMissing(url, FileUtils.getProfilePhotosDir(), User.UserContract.URI, "profile_photo_url", url, mContext);
        }catch (DownloadFileException dfe) {
            Log.e(TAG, "Message: " + dfe.getMessage());
            dfe.printStackTrace();
            throw new CanceledException(""+dfe);
        }
    }
    
}
