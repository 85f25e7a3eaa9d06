/*
 * Downloads files requested by id, one at a time on a worker thread, while the service runs in the
 * foreground with a notification showing how many files are queued. enqueue sends the id as an
 * intent extra, and onStartCommand adds it to requestQueue and starts a worker if none is running.
 * The worker drains the queue while holding lock, downloading a file's converted version before
 * the file itself. When the queue is empty, it checks the queue again under startLock, then either
 * starts a fresh thread or leaves the foreground and stops the service. requestQueue,
 * workerRunning and lastStartId are shared between the start path and the worker.
 */
package com.quanovo.btchub.sync;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.api2.FileDownloader;
import com.quanovo.btchub.api2.exceptions.DownloadFileException;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.mainactivity.MainActivity;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Process files in separate thread. Thread is running in foreground state with notification.
 * Running one thread at the moment.
 */

public class OnRequestFileDownloaderService extends Service {
	public static final String TAG = OnRequestFileDownloaderService.class.getSimpleName();
	private static OnRequestFileDownloaderService sInstance;

	private static final String SHARE_ID = "_id";

	/**
	 * Ids waiting for download; onDestroy sets this to null, and the worker's null checks then end
	 * its loop.
	 */
	private LinkedBlockingQueue<Integer> requestQueue;
	private NotificationCompat.Builder notificationBuilder;
	private Resources resources;
	private PendingIntent mPendingIntent;

	private final Object lock = new Object();

	/**
	 * startLock makes adding an id, reading workerRunning and the worker's final empty check one
	 * step, so an id is either seen by the worker or causes a new worker to start.
	 */
	private final Object startLock = new Object();
	private boolean workerRunning;
	private int lastStartId;

	private final Runnable worker = new Runnable() {

		@Override
		public void run() {
			// Holding lock means a replacement thread started inside this run waits until the
			// current one has released it, so only one thread downloads at a time.
			synchronized (lock) {
				while (requestQueue != null && !requestQueue.isEmpty()) {
					// The count is read before poll, so it includes the file about to download:
					// three waiting ids show 3.
					startForeground(R.id.notif_onrequest_downloading, buildNotification(requestQueue.size()));
					Integer fileId = requestQueue.poll();
					// On cancellation the id just polled and any ids still queued are dropped, and
					// the whole service stops.
					if (FileDownloader.isCancelled()) {
						//sync was canceled
						stopForeground(true);
						stopSelf();
						return;
					}
					HubFile image = HubDataAccess.getInstance().getHubFile(fileId);
					if (image != null) {
						try {
							// The converted version is downloaded first, when the file has one and
							// it is in the database, and then the file itself.
							if (image.getConvertedId() != null) {
								HubFile convertedImg = HubDataAccess.getInstance().getHubFile(image.getConvertedId());
								if (convertedImg != null) HubFileOpener.downloadFile(convertedImg, false);
							}
							HubFileOpener.downloadFile(image, false);

						} catch (DownloadFileException e) {
							// A failed download records 0 as the file's downloaded state; the loop
							// then moves on to the next id.
							HubDataAccess.getInstance().setFileDownloaded(image, 0);
							Log.e(TAG, "Exception " + e.getMessage());
							e.printStackTrace();
						}
					} else
						Log.w(TAG, "Files requested to download not in DB");
				}
				// Ids added after the loop ended but before this point would otherwise be lost,
				// because onStartCommand still sees workerRunning as true and starts no thread.
				synchronized (startLock) {
					if (requestQueue != null && !requestQueue.isEmpty()) {
						workerThread = new Thread(worker, TAG + ":worker");
						workerThread.start();
						return;
					}
					workerRunning = false;
					stopForeground(true);
					// stopSelf with the last start id stops the service only if no newer start
					// request has arrived since.
					stopSelf(lastStartId);
				}
			}
		}
	};
	private Thread workerThread = new Thread(worker, TAG + ":worker");

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Each call delivers one id through a separate start command; repeated ids are queued and
	 * downloaded again.
	 */
	public static void enqueue(Context context, int id) {
		final Intent intent = new Intent(context, OnRequestFileDownloaderService.class);
		intent.putExtra(SHARE_ID, id);
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		requestQueue = new LinkedBlockingQueue<Integer>();
		notificationBuilder = ViewUtils.createNotificationBuilder();
		resources = getResources();
		createContentIntent();
		notificationBuilder.setContentIntent(mPendingIntent);
	}

	/**
	 * Create PendingIntent that brings MainActivity to front
	 */
	private void createContentIntent() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private Notification buildNotification(int filesCount) {
		String text = getString(R.string.files_in_queue_d, filesCount);
		notificationBuilder
				.setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.setContentTitle(getString(R.string.requested_downloads))
				.setContentText(text)
				.setProgress(0, 0, true);
		return notificationBuilder.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sInstance = this;
		int shareId = intent.getIntExtra(SHARE_ID, -1);
		synchronized (startLock) {
			lastStartId = startId;
			requestQueue.add(shareId);
			// A live worker adds one for the file it is working on: two queued ids with a busy
			// worker show 3.
			int filesCount = requestQueue.size() + (workerThread.isAlive() ? 1 : 0);
			startForeground(R.id.notif_onrequest_downloading, buildNotification(filesCount));
			// A finished thread can't be started again, so a request after the queue ran empty gets a new one.
			if (!workerRunning) {
				workerRunning = true;
				workerThread = new Thread(worker, TAG + ":worker");
				workerThread.start();
			}
		}
		// If the process is killed, the system redelivers the intent, so its id is queued again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		requestQueue = null;
		notificationBuilder = null;
	}
}
