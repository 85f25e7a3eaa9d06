/*
 * A started service that runs file imports into a local directory, one FileImportTask per start
 * request. startImport packs the arguments into intent extras. onStartCommand reads the
 * MyFileService row by id, builds the task and gives it a number from a counter, which serves as
 * both the notification id and the stop-action suffix. It then tracks the task in runningTasks and
 * hands it to an ImportWorker. The worker only connects the task, and the task reports back
 * through FileImportCallback. Progress becomes notification updates. Completion or error removes
 * the task and, on the main thread, clears the notification, broadcasts a refresh and shows a
 * toast. The service stops once no task is left.
 */
package com.quanovo.btchub.myfiles;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.authentication.LoginActivity;
import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.models.files.MyFile;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.mainactivity.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;

public class MyFilesDownloadService extends Service {
    private static final String TAG = MyFilesDownloadService.class.getSimpleName();

    private NotificationManagerCompat notificationManager;
    /**
     * A synchronized list, because tasks are added on the main thread and removed from callback
     * threads.
     */
    private List<FileImportTask> runningTasks = Collections.synchronizedList(new LinkedList<FileImportTask>());
    /**
     * Each task takes the current value and then increments it, so the first task gets 10 and the
     * next 11. resetAndStop sets it back to 10.
     */
    private int nextNotificationId = 10;

    /**
     * These extras keys must match the ones read in onStartCommand. Only the target's absolute
     * path is passed, and it is rebuilt into a File there.
     */
    public static void startImport(final ArrayList<MyFile> sourceFiles, File targetDirectory, boolean move, long databaseId, Context context) {
        //Initialize args
        Bundle args = new Bundle();
        args.putLong("service_db_id", databaseId);
        args.putParcelableArrayList("source_files", sourceFiles);
        args.putString("target_absolute_path", targetDirectory.getAbsolutePath());
        args.putBoolean("move", move);

        //Start downloads
        Intent intent = new Intent(context, MyFilesDownloadService.class);
        intent.putExtras(args);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = NotificationManagerCompat.from(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Extract arguments
        final Bundle args = intent.getExtras();
        final ContentResolver contentResolver = getContentResolver();
        MyFileService service;
        // This selects the row whose _id equals the passed id, given as a string selection
        // argument.
        final Cursor cursor = contentResolver.query(
                MyFileService.D.URI, null, "_id=?", new String[]{"" + args.getLong("service_db_id")}, null
        );
        // With no matching row, the cursor is closed and no task is created or tracked.
        if (cursor.getCount() < 1) {
            Log.e(TAG, "Error: Database entry not found, cancel download.");
            cursor.close();
        } else {
            cursor.moveToFirst();
            // The cursor is moved to the first row before MyFileService reads it, then closed
            // right after.
            service = new MyFileService(cursor);
            cursor.close();

            final ArrayList<MyFile> sourceFiles = args.getParcelableArrayList("source_files");
            FileImportTask task = new FileImportTask(
                    sourceFiles, service, new File(args.getString("target_absolute_path")), args.getBoolean("move"), this
            );
            // The post-increment gives this task the current number, which is later used for its
            // stop broadcast action and its notification.
            task.registerStopReceiver(nextNotificationId ++);
            runningTasks.add(task);
            // Running on a cached thread pool keeps this task off AsyncTask's default serial
            // executor, so it does not wait behind other AsyncTasks.
            new ImportWorker().executeOnExecutor(Executors.newCachedThreadPool(), task);
        }

        // With START_NOT_STICKY, the system does not recreate the service after a kill to
        // redeliver anything.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Numbering restarts at 10 before stopSelf.
     */
    private void resetAndStop() {
        nextNotificationId = 10;
        stopSelf();
    }

    /**
     * doInBackground only listens to the task and starts its connection, then returns. Progress,
     * completion, errors and stop requests all arrive through the FileImportCallback methods.
     */
    private class ImportWorker extends AsyncTask<FileImportTask, ProgressUpdate, Boolean> implements FileImportCallback {

        /**
         * These flags are set from task callbacks and read in handleFinished on the main thread,
         * each under the worker's own monitor.
         */
        private boolean failed, cancelled;
        private FileImportTask currentTask;
        private NotificationCompat.Builder mBuilder;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(final FileImportTask... params) {
            // This returns as soon as the connection has started. The import itself continues and
            // reports only through the callback methods.
            return runTask(params);
        }

        @Override
        protected void onProgressUpdate(ProgressUpdate... progress) {
            showProgress(progress);
        }

        protected void showProgress(ProgressUpdate... progress) {
            // Only the first update is shown. The task's stop action id doubles as the
            // notification id.
            updateNotification(progress[0].progress, progress[0].message, currentTask.getStopActionId(), progress[0].cancelled);
        }

        protected Boolean runTask(final FileImportTask... params) {
            currentTask = params[0];
            currentTask.setListener(this);
            currentTask.connectToService();
            return true;
        }

        @Override
        public void onComplete(final FileImportTask task) {
            synchronized (this) {
                runningTasks.remove(task);
            }
            notifyFinished();
        }

        @Override
        public void onStopRequested(final FileImportTask task) {
            // Progress -1 makes updateNotification show an indeterminate bar with the canceled
            // text. The cancelled flag is then recorded so the final toast reports cancellation.
            onProgress(-1, getString(R.string.import_canceled), true, null);
            synchronized (this) {
                cancelled = true;
            }
        }

        @Override
        public void onError(final FileImportTask task) {
            synchronized (this) {
                failed = true;
                runningTasks.remove(task);
            }
            notifyFinished();
        }

        @Override
        public void onProgress(int progress, String message, boolean cancelled, FileImportTask task) {
            // publishProgress hands the values to onProgressUpdate on the main thread, where the
            // notification is updated.
            publishProgress(new ProgressUpdate(progress, message, cancelled));
        }

        private void notifyFinished() {
            // handleFinished is posted to the main looper because it shows toasts and changes the
            // notification, while the callbacks may come from other threads.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handleFinished();
                }
            });
        }

        private void handleFinished() {
            //Cancel Notification
            cancelNotification(currentTask.getStopActionId());

            // This local broadcast lets listeners in the app reload their file lists after the
            // import ends.
            final Intent resultIntent = new Intent("com.quanovo.android.btchub.BROADCAST_REFRESH");
            LocalBroadcastManager.getInstance(MyFilesDownloadService.this).sendBroadcast(resultIntent);

            final boolean failed, cancelled;
            synchronized (this) {
                failed = this.failed;
            }
            synchronized (this) {
                cancelled= this.cancelled;
            }

            // Failure outranks cancellation, which outranks success. A stop request followed by an
            // error therefore shows import_failed.
            if (failed) {
                Toast.makeText(MyFilesDownloadService.this, R.string.import_failed, Toast.LENGTH_LONG).show();
            } else if (cancelled) {
                Toast.makeText(MyFilesDownloadService.this, R.string.import_canceled, Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(MyFilesDownloadService.this, R.string.import_finished, Toast.LENGTH_LONG).show();
            }
            final boolean stopService;
            synchronized (this) {
                // The service stops only when no task remains. With two imports running, the first
                // to finish leaves one in the list, so the service keeps running.
                stopService = runningTasks.size() == 0;
            }
            if (stopService) {
                resetAndStop();
            }
        }

        private void updateNotification(int progress, String message, int stopActionId, boolean cancelled) {
            // The builder is made once per worker and reused. Its tap action opens LoginActivity
            // with extras naming MainActivity and MyFilesFragment, and it carries a cancel action.
            if (mBuilder == null) {
                final Intent contentIntent = new Intent(MyFilesDownloadService.this, LoginActivity.class);
                contentIntent.setAction(Intent.ACTION_VIEW);
                contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                contentIntent.putExtra("com.quanovo.android.btchub.FRAGMENT_TO_SHOW", MyFilesFragment.class.getName());
                contentIntent.putExtra("com.quanovo.android.btchub.ACTIVITY_TO_SHOW", MainActivity.class.getName());
                final PendingIntent pendingContentIntent = PendingIntent.getActivity(
                        MyFilesDownloadService.this, 0, contentIntent, 0
                );

                // The action name ends with this task's number, the same one passed to
                // registerStopReceiver, so each notification's cancel button targets its own task.
                final Intent stopServiceIntent = new Intent("com.quanovo.android.btchub.ACTION_STOP_DOWNLOAD_" + stopActionId);
                final PendingIntent pendingStopIntent = PendingIntent.getBroadcast(
                        MyFilesDownloadService.this, 0, stopServiceIntent, 0
                );

                mBuilder = ViewUtils.createNotificationBuilder();
                mBuilder.setContentTitle(getText(R.string.my_files))
                        .setOngoing(true)
                        .setContentIntent(pendingContentIntent);
                mBuilder.addAction(
                        R.drawable.ic_action_close_grey,
                        getText(android.R.string.cancel),
                        pendingStopIntent
                );
            }
            mBuilder.setContentText(message);
            // A value of -1 shows an indeterminate bar. Any other value is read against a maximum
            // of 100, so 40 fills 40 percent.
            if (progress == -1) {
                mBuilder.setProgress(0, 0, true);
            } else {
                mBuilder.setProgress(100, progress, false);
            }
            // Notifying with the same id each time replaces this task's existing notification
            // rather than adding a new one.
            notificationManager.notify(stopActionId, mBuilder.build());
        }

        private void cancelNotification(int stopActionId) {
            notificationManager.cancel(stopActionId);
        }
    }

    /**
     * Carries the values of one onProgress call from the callback thread to onProgressUpdate.
     */
    private static class ProgressUpdate {
        final int progress;
        final String message;
        final boolean cancelled;

        public ProgressUpdate(int progress, String message, boolean cancelled) {
            this.progress = progress;
            this.message = message;
            this.cancelled = cancelled;
        }
    }
}
