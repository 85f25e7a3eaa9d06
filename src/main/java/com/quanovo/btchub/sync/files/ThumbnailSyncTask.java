/*
 * Brings local file thumbnails in line with each file's thumbnail version by downloading or
 * deleting the image for each file and queuing content provider updates instead of writing them at
 * once. processItem may run on several threads, so every access to the queue is synchronized on
 * pendingOperations. onFinished applies the whole queue as one batch, clearing Picasso's cache
 * first when anything changed, so database rows change together after all files are handled.
 */
package com.quanovo.btchub.sync.files;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.FileApis;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.preferences.AppStatePreferences;
import com.quanovo.btchub.common.utils.CanceledException;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ThumbnailSyncTask extends BaseDownloadTask<HubFile> {
    private final String TAG = ThumbnailSyncTask.class.getSimpleName();
    /**
     * Updates gathered from every processItem call and applied only in onFinished. They are
     * guarded by this list's own lock rather than by the task.
     */
    private final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    /**
     * Pixel size read from a dimension resource and used as both the width and the height of the
     * requested thumbnail.
     */
    private final int thumbnailSize;
    
    public ThumbnailSyncTask(DownloadNotification notifier, Context context) {
        super(notifier, context);
        thumbnailSize = resources.getDimensionPixelSize(R.dimen.file_thumbnail_h_w);
    }
    
    @Override
    public void onFinished(int totalFiles, boolean cancelled) {
        try {
            synchronized (pendingOperations) {
                if (pendingOperations.size() > 0) {
                    PicassoProvider.clearCache();

                    // A RemoteException or OperationApplicationException is printed and sent to
                    // Crashlytics, and the queued updates are not retried here.
                    mContext.getContentResolver().applyBatch("com.quanovo.thehub.provider", pendingOperations);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        if (!AppStatePreferences.isFileDownloadPaused()) {
        }
    }

    @Override
    public void processItem(HubFile file, int filenumber, int totalFiles) throws CanceledException {
        try {
            notifier.onFileDownloaded(file.getDescription());

            // Version 0 means the file has no thumbnail, so the local image is removed and
            // thumbnail_version_local is set to 0 to match.
            if (file.getThumbnailVersion() == 0) {
                file.getThumbnailFile().delete();
                synchronized (pendingOperations) {
                    pendingOperations
                            .add(ContentProviderOperation
                                    .newUpdate(HubFile.FilesContract.URI)
                                    .withValue("thumbnail_version_local", file.getThumbnailVersion())
                                    .withSelection(BaseColumns._ID + "=?", QueryUtils.intArgs(file.getId()))
                                    .build());
                }
            }else{
                ApiResponse2 response = FileApis.getFileThumbnail(file.getId(), thumbnailSize, thumbnailSize).execute();
                // A non-JSON response is taken as the image bytes; JSON responses carry an error
                // code, which is handled below.
                if (response.isNonJson()) {
                    File destFile = file.getThumbnailFile();

                    // save the thumbnail to a temp file
                    File thumbTemp = new File(destFile.getAbsolutePath() + ".tmp");
                    thumbTemp.delete();
                    FileUtils.writeStream(response.getHttpResponse().getEntity().getContent(), thumbTemp);

                    // replace current with new
                    destFile.delete();
                    boolean renamed = thumbTemp.renameTo(destFile);
                    thumbTemp.delete();
                    // If the rename fails, nothing is queued and thumbnail_version_local keeps its
                    // old value, while the previous thumbnail has already been deleted.
                    if (!renamed) {
                        return;
                    }

                    synchronized (pendingOperations) {
                        // Records the downloaded version. For example, a file with thumbnail
                        // version 3 gets thumbnail_version_local 3 once its image is in place.
                        pendingOperations.add(ContentProviderOperation
                                .newUpdate(HubFile.FilesContract.URI)
                                .withValue("thumbnail_version_local", file.getThumbnailVersion())
                                .withSelection(BaseColumns._ID + "=?", QueryUtils.intArgs(file.getId()))
                                .build());

                        // point stories whose featured image is this file at the local thumbnail
                        pendingOperations.add(ContentProviderOperation
                                .newUpdate(Story.Columns.URI)
                                .withValue("featured_img_from_own_files_filename", destFile.getName())
                                .withSelection("featured_img_filename=?", QueryUtils.stringArgs(destFile.getName()))
                                .build());
                    }
                } else if (response.getCode() != 10) {
                    // Code 10 is passed over with no update. Codes 11 and 12 reset both versions
                    // to 0, so the row then reads as a file with no thumbnail.
                    if (response.getCode() == 12 || response.getCode() == 11) {
                        // reset the local and remote thumbnail versions
                        synchronized (pendingOperations) {
                            pendingOperations
                                    .add(ContentProviderOperation
                                            .newUpdate(HubFile.FilesContract.URI)
                                            .withValue("thumbnail_version_local", 0)
                                            .withValue("thumbnail_version", 0)
                                            .withSelection(BaseColumns._ID + "=?", QueryUtils.intArgs(file.getId()))
                                            .build());
                        }
                    } else {
                        // Other codes are logged and the file is skipped. With no network, a
                        // CanceledException is thrown instead, which a ParallelRunner treats as
                        // stopping every worker rather than letting each remaining file fail the
                        // same way.
                        ApiErrorHandler.getErrorMessage(mContext, response);

                        Log.d(TAG, "Handling error without dialog from thumbail download: " + response.getErrorMessage());

                        if (!DeviceUtils.isNetworkAvailable(mContext)) {
                            throw new CanceledException("No connection.");
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An IOException while downloading or writing is printed and swallowed, so this file
            // is skipped and processing moves on to the next one.
            e.printStackTrace();
        }
    }
}
