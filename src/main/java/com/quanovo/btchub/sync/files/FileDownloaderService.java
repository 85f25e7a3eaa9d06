/*
 * Background service that downloads featured images, profile photos, thumbnails and, optionally,
 * hub files through four ParallelRunner queues that share one DownloadNotification. startDownloads
 * fills the queues on an AsyncTask, then starts the file queue and the featured-image queue. Each
 * completion listener starts the next queue, from featured images to avatars to thumbnails, while
 * the file queue runs alongside. The thumbnail and file listeners end in checkFinished, which
 * closes the notification or shows it as paused once no queue is running or ready. Pause and
 * resume arrive as intent actions from the notification button, and the pause flag is kept in
 * AppStatePreferences.
 */
package com.quanovo.btchub.sync.files;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.FileDownloader;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.FeaturedImage;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.AppStatePreferences;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.QueryUtils;

import java.util.List;

@SuppressWarnings({"MismatchedReadAndWriteOfArray", "FieldCanBeLocal"})
public class FileDownloaderService extends Service {

    private static final String TAG = FileDownloaderService.class.getSimpleName();

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    // One thread per core for the image queues; the file queue gets four per core. Example: 4
    // cores give 4 and 16 threads.
    private static final int threadCount = cpuCount;

    private static final int maxQueueThreads = cpuCount * 4;

    // action_sync_files starts downloads unless they are paused.
    public static void start() {
        final Intent fileDownloadIntent = new Intent(App.getContext(), FileDownloaderService.class);
        fileDownloadIntent.setAction("action_sync_files");
        App.getContext().startService(fileDownloadIntent);
    }

    public static void stop() {
        Intent intent = new Intent();
        intent.setClass(App.getContext(), FileDownloaderService.class);
        App.getContext().stopService(intent);
    }

    private final ParallelRunner<String> avatarQueue = new ParallelRunner<>(threadCount);
    private final ParallelRunner<FeaturedImage> featuredImageQueue = new ParallelRunner<>(threadCount);
    private final ParallelRunner<HubFile> thumbnailQueue = new ParallelRunner<>(threadCount);
    private final ParallelRunner<HubFile> fileQueue = new ParallelRunner<>(maxQueueThreads);
    private DownloadNotification notifier;
    private AsyncTask<Void, Void, Void> downloadTask;

    @Override
    public void onCreate() {
        super.onCreate();

        notifier = new DownloadNotification(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. If FileDownloader reports cancellation, the notification is
        // closed and no action is handled.
        if (intent != null) {
            if (FileDownloader.isCancelled()) {
                notifier.finish();
                return START_NOT_STICKY;
            }

            String curAction = intent.getAction();

            if ("action_sync_files".equals(curAction)) {
                if (!AppStatePreferences.isFileDownloadPaused()) {
                    startDownloads();
                }
            } else if ("action_pause".equals(curAction)) {
                // The flag is set before cancelAll, so any later checkFinished sees it and shows
                // the paused notification instead of closing it.
                AppStatePreferences.setFileDownloadPaused(true);
                notifier.showPausing();
                cancelAll();
            } else if ("action_resume".equals(curAction)) {
                // startDownloads clears the paused flag itself before it begins.
                startDownloads();
            } else {
                // Any other action throws.
                throw new IllegalArgumentException("Unknown action: " + intent.getAction());
            }
        }

        // START_NOT_STICKY: the system does not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops all four queues when the service is destroyed.
        cancelAll();
    }

    private void cancelAll() {
        featuredImageQueue.cancel();
        avatarQueue.cancel();
        thumbnailQueue.cancel();
        fileQueue.cancel();
    }

    private void startDownloads() {
        // Blocks a second start while the AsyncTask is still filling queues, or while any queue is
        // running or still has items ready.
        if (downloadTask != null || isAnyQueueRunning()) {
            return;
        }

        AppStatePreferences.setFileDownloadPaused(false);
        notifier.prepareNotification();

        downloadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Checked again in the background, because the pause or cancel state can change
                // between scheduling and running.
                if (AppStatePreferences.isFileDownloadPaused() || FileDownloader.isCancelled()) {
                    return null;
                }

                downloadFeaturedImages();
                downloadProfilePhotos();
                downloadThumbnails();

                // Hub files are queued only when background file sync is enabled in the general
                // preferences.
                if (GeneralPreferences.isFileBackgroundSync()) {
                    downloadFiles();
                }

                // The file queue is started only when it was filled. The featured-image queue
                // always starts, because its listener begins the chain through the avatar and
                // thumbnail queues.
                if (fileQueue.isReady()) {
                    fileQueue.execute();
                }
                featuredImageQueue.execute();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Clearing the field in both callbacks lets the next startDownloads pass its
                // guard.
                downloadTask = null;
            }

            @Override
            protected void onCancelled() {
                downloadTask = null;
            }
        };
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void downloadFeaturedImages() {
        List<FeaturedImage> images = queryFeaturedImages();
        // The count is added before the queue runs, so the notification total includes these items
        // from the start.
        notifier.addToTotal(images.size());
        featuredImageQueue.setProcessor(new FeaturedImageDownloadTask(notifier, this));
        featuredImageQueue.setItems(images);
        featuredImageQueue.setListener(new ParallelRunner.CompletionListener() {
            @Override
            public void onComplete(boolean cancelled) {
                // Avatars start only after the featured-image queue completes, and only when they
                // have items ready.
                if (avatarQueue.isReady()) {
                    avatarQueue.execute();
                }
            }
        });
    }

    private void downloadProfilePhotos() {
        // Selects only the photo URL of users not yet marked downloaded who have a URL.
        List<String> avatars = HubDataAccess.getInstance().queryList(User.D.URI, new String[]{"profile_photo_url"},
                "is_downloaded=? AND profile_photo_url NOT NULL",
                QueryUtils.intArgs(QueryUtils.toInt(false)), null, String.class);
        notifier.addToTotal(avatars.size());
        avatarQueue.setProcessor(new ProfilePhotoTask(notifier, this));
        avatarQueue.setItems(avatars);
        avatarQueue.setListener(new ParallelRunner.CompletionListener() {
            @Override
            public void onComplete(boolean cancelled) {
                // If thumbnails were skipped or have nothing ready, this goes straight to
                // checkFinished.
                if (thumbnailQueue.isReady()) {
                    thumbnailQueue.execute();
                } else {
                    checkFinished();
                }
            }
        });
    }

    private void downloadThumbnails() {
        // Thumbnails need both the server configuration flag and the user preference; otherwise
        // the queue gets no items.
        if (!ConfigurationBundlePreferenceContainer.getInstance().areFileThumbnailsEnabled() ||
                !GeneralPreferences.isFileThumbnails()) {
            return;
        }

        // Selects files whose server thumbnail version differs from the local one.
        List<HubFile> thumbnailFiles = HubDataAccess.getInstance().queryList(HubFile.D.URI,
                null, "NOT thumbnail_version = thumbnail_version_local",
                null, null, HubFile.class);

        notifier.addToTotal(thumbnailFiles.size());
        thumbnailQueue.setProcessor(new ThumbnailSyncTask(notifier, this));
        thumbnailQueue.setItems(thumbnailFiles);
        thumbnailQueue.setListener(new ParallelRunner.CompletionListener() {
            @Override
            public void onComplete(boolean cancelled) {
                checkFinished();
            }
        });
    }

    private void downloadFiles() {
        // The download limit depends on the current network type. The same type is passed to
        // HubFileDownloadTask, which cancels items if the network changes.
        int connectionType = DeviceUtils.getActiveNetworkType(App.getContext());
        long limit = ConfigurationBundlePreferenceContainer.getInstance().getDownloadLimit(connectionType);

        List<HubFile> files = HubDataAccess.getInstance().getDownloadableFiles(limit);
        notifier.addToTotal(files.size());

        fileQueue.setProcessor(new HubFileDownloadTask(connectionType, notifier, this));
        fileQueue.setItems(files);
        fileQueue.setListener(new ParallelRunner.CompletionListener() {
            @Override
            public void onComplete(boolean cancelled) {
                checkFinished();
            }
        });
    }

    private List<FeaturedImage> queryFeaturedImages() {
        final String[] projection = new String[]{"_id", "filename", "immutable", "category_id", "is_downloaded"};
        // Images not yet downloaded that are linked to at least one tab, channel, link or story.
        final String selection =
                "  (" +
                "    NOT tabs__id" + " ISNULL OR" +
                " NOT channels__id" + " ISNULL OR" +
                " NOT links__id" + " ISNULL OR" +
                " NOT stories__id" + " ISNULL) AND " +
                "is_downloaded" + "=?";

        //noinspection UnnecessaryLocalVariable
        List<FeaturedImage> images = HubDataAccess.getInstance().queryList(
                FeaturedImage.D.URI_VIEW_FEATURED_IMAGES_WITH_ENTITY,
                projection,
                selection,
                QueryUtils.intArgs(QueryUtils.toInt(false)),
                null,
                FeaturedImage.class
        );

        return images;
    }

    // Called from the last listener in each chain. It acts only when every queue is idle, then
    // either closes the notification or shows it as paused, depending on the flag.
    private void checkFinished() {
        if (!isAnyQueueRunning()) {
            if (!AppStatePreferences.isFileDownloadPaused()) {
                notifier.finish();
            } else {
                notifier.showPaused();
            }
        }
    }

    private boolean isAnyQueueRunning() {
        // A queue that is ready but not yet started also counts, so a pending queue keeps the
        // notification open.
        return (featuredImageQueue.isRunning() || featuredImageQueue.isReady()) ||
                (avatarQueue.isRunning() || avatarQueue.isReady()) ||
                (thumbnailQueue.isRunning() || thumbnailQueue.isReady()) ||
                (fileQueue.isRunning() || fileQueue.isReady());
    }
}
