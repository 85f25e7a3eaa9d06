/*
 * Processor for the featured-image queue. For each image it counts one item of progress without a
 * name, then hands the item's URL, the featured-images directory, the content URI, the "filename"
 * column and the item's name to FileOpener.downloadIfMissing along with the context.
 */
package com.quanovo.btchub.sync.files;

import android.content.Context;
import android.util.Log;

import com.quanovo.btchub.api2.exceptions.DownloadFileException;
import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.models.FeaturedImage;
import com.quanovo.btchub.common.utils.CanceledException;
import com.quanovo.btchub.common.utils.FileUtils;

public class FeaturedImageDownloadTask extends BaseDownloadTask<FeaturedImage> {

    private static final String TAG = FeaturedImageDownloadTask.class.getSimpleName();

    public FeaturedImageDownloadTask(DownloadNotification notifier, Context context) {
        super(notifier, context);
    }

    @Override
    public void processItem(FeaturedImage item, int index, int total) throws CanceledException {
        // Progress is reported before the download, with null so the list of recent file names is
        // not changed.
        notifier.onFileDownloaded(null);
        try {
            FileOpener.downloadIfMissing(
                    item.getUrl(),
                    FileUtils.getFeaturedImagesDir(),
                    FeaturedImage.D.URI,
                    "filename",
                    item.getName(),
                    mContext
            );
        } catch (DownloadFileException e) {
            Log.e(TAG,"Message: "+e.getMessage());
            e.printStackTrace();
            // A download failure becomes a CanceledException, the only checked exception
            // processItem declares, carrying the original exception's text.
            throw new CanceledException(""+e);
        }
    }

    /**
     * Nothing to clean up here; the service's completion listener handles the end of the queue.
     */
    @Override
    public void onFinished(int total, boolean cancelled) {

    }
}
