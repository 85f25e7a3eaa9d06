/*
 * Keeps one ongoing notification, under a single id, that shows file-download progress. Download
 * queues add their item counts through addToTotal, and each processed item calls onFileDownloaded.
 * Unless downloads are paused, that call redraws the notification with a progress bar, an "x of y"
 * text and an inbox of the last four file names plus the number still queued. createNotification
 * rebuilds the builder with a tap action that opens MainActivity and, optionally, a pause or
 * resume button chosen from the stored pause flag. The public methods are synchronized because
 * several worker threads report at once.
 */
package com.quanovo.btchub.sync.files;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.preferences.AppStatePreferences;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.mainactivity.MainActivity;

import java.util.LinkedList;
import java.util.List;

public class DownloadNotification {

    private Context mContext;
    /**
     * Sum of every queue's item count for the current run; reset to 0 by finish and showPaused.
     */
    private int totalCount;
    /**
     * Sliding window of the last four file names shown in the inbox style.
     */
    private List<String> recentLines = new LinkedList<>();
    private NotificationManagerCompat notificationManager;
    private Resources resources = App.getContext().getResources();
    private NotificationCompat.Builder notificationBuilder;
    private String downloadingTitle;
    /**
     * Items reported so far in this run; reset together with totalCount.
     */
    private int mProgress;

    public DownloadNotification(Context context) {
        mContext = context;
        notificationManager = NotificationManagerCompat.from(mContext);
        downloadingTitle = resources.getString(R.string.downloading_files);
        // When downloads are not paused, only the builder is prepared and nothing is posted. When
        // they are paused, the paused notification is shown at once.
        if(!AppStatePreferences.isFileDownloadPaused()) {
            createNotification(true);
        } else {
            showPaused();
        }
    }

    /**
     * Queues add their sizes before they start, so the total grows as each queue is filled.
     */
    public synchronized void addToTotal(int amount) {
        totalCount += amount;
    }

    /**
     * Called once per item before its download, so progress counts items started, not items
     * finished. Example: a total of 10 and the third call shows "3 of 10" with 7 in the queue.
     */
    public synchronized void onFileDownloaded(String fileName) {
        mProgress++;


        // While paused, the count still rises but the notification is not redrawn.
        if(!AppStatePreferences.isFileDownloadPaused()) {
            notificationBuilder
                    .setContentTitle(downloadingTitle)
                    .setProgress(totalCount, mProgress, false)
                    .setContentText(resources.getString(R.string.sync_progress_d_of_d_files, mProgress, totalCount));

            notificationBuilder.setStyle(buildInboxStyle(fileName, mProgress, totalCount));

            notificationManager.notify(R.id.notif_downloading_id, notificationBuilder.build());
        }

    }

    /**
     * Clears the window and both counters, so the next run starts from zero.
     */
    public synchronized void finish() {
        recentLines.clear();
        notificationManager.cancel(R.id.notif_downloading_id);
        totalCount = 0;
        mProgress = 0;
    }

    public synchronized void showPausing() {
        // Built without actions, so no pause or resume button is shown while the pause is in
        // progress. The counters are kept; showPaused resets them.
        createNotification(false);
        notificationManager.cancel(R.id.notif_downloading_id);
        notificationBuilder.setContentTitle(mContext.getString(R.string.pausing_file_download));
        notificationManager.notify(R.id.notif_downloading_id, notificationBuilder.build());
    }

    public synchronized void showPaused() {
        // Rebuilt with actions, where the stored pause flag selects the resume button.
        createNotification(true);
        notificationManager.cancel(R.id.notif_downloading_id);
        notificationBuilder.setContentTitle(mContext.getString(R.string.file_download_paused));
        notificationManager.notify(R.id.notif_downloading_id, notificationBuilder.build());
        totalCount = 0;
        mProgress = 0;
    }

    public synchronized void prepareNotification() {
        createNotification(true);
    }

    private NotificationCompat.InboxStyle buildInboxStyle(String fileName, int progress, int total) {
        // The first use fills the list with four blank lines, so remove(0) below always has an
        // entry and the inbox always shows four lines.
        if (recentLines.isEmpty()) {
            for (int i = 0; i < 4; i++) {
                recentLines.add(" ");
            }
        }

        // A null name, as sent by the featured-image task, leaves the window unchanged.
        if (fileName != null) {
            recentLines.remove(0);
            recentLines.add(fileName);
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        for (String line : recentLines) {
            inboxStyle.addLine(line);
        }
        // Remaining count as total minus progress. Example: 10 and 3 give 7.
        inboxStyle.addLine(resources.getString(R.string.d_files_in_queue, total - progress));
        return inboxStyle;
    }

    private void createNotification(boolean addActions) {
        /* The intent to launch when the user clicks the expanded notification */
        Intent intent = new Intent(mContext, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder = ViewUtils.createNotificationBuilder();
        notificationBuilder.setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(pendingIntent);

        // The button's intent targets FileDownloaderService with action_resume or action_pause,
        // the actions its onStartCommand handles. The label and icon follow the same stored flag.
        if (addActions) {
            boolean isPaused = AppStatePreferences.isFileDownloadPaused();
            Intent downloadIntent = new Intent(mContext, FileDownloaderService.class);
            if (isPaused) {
                downloadIntent.setAction("action_resume");
            } else {
                downloadIntent.setAction("action_pause");
            }
            PendingIntent downloadPendingIntent = PendingIntent.getService(mContext.getApplicationContext(), 07,
                    downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action downloadAction = isPaused ? new NotificationCompat.Action(
                    R.drawable.ic_notifications_resume, mContext.getText(R.string.resume),
                    downloadPendingIntent) : new NotificationCompat.Action(
                    R.drawable.ic_notifications_pause, mContext.getText(R.string.pause), downloadPendingIntent);

            notificationBuilder.addAction(downloadAction);
        }
    }
}
