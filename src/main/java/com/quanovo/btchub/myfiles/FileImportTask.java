/*
 * Copies files and directories from one storage service into a local directory, optionally
 * deleting the sources. The constructor picks an access adapter by service type and becomes its
 * listener. The caller sets a FileImportCallback, registers the stop receiver and calls
 * connectToService. On onConnected, runImport plans one CopyEntry per item, downloads each into a
 * temp file and renames it on completion, and finish reports the outcome. A stop broadcast sets
 * the shared cancelled flag, which the copy loop checks between entries.
 */
package com.quanovo.btchub.myfiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.models.files.MyFile;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.myfiles.accessadapters.AccessAdapter;
import com.quanovo.btchub.myfiles.accessadapters.AccessAdapterListener;
import com.quanovo.btchub.myfiles.accessadapters.BoxAdapter;
import com.quanovo.btchub.myfiles.accessadapters.CommunicationException;
import com.quanovo.btchub.myfiles.accessadapters.DropboxAdapter;
import com.quanovo.btchub.myfiles.accessadapters.GoogleDriveAccessAdapter;
import com.quanovo.btchub.myfiles.accessadapters.LocalAccessAdapter;
import com.quanovo.btchub.myfiles.accessadapters.OneDriveAccessAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileImportTask implements AccessAdapterListener {

	private static final String TAG = FileImportTask.class.getSimpleName();

	private final ArrayList<MyFile> files;
	private final File destDir;
	private final boolean deleteSource;
	private final Context mContext;
	/**
	 * Source directories whose deletion waits until finish; filled by onDownloadComplete only when
	 * deleteSource is set.
	 */
	private final List<MyFile> deferredDirs;
	/**
	 * Pending copies in planning order, with each directory ahead of its children; entries leave
	 * as they complete, and finish runs when the list is empty.
	 */
	private final List<CopyEntry> copyEntries;
	private final AccessAdapter accessAdapter;

	private FileImportCallback listener;
	private BroadcastReceiver stopReceiver;
	private int stopActionId;
	/**
	 * cancelled is written under the task's lock by the stop receiver; failed selects onError in
	 * finish and suppresses source deletion.
	 */
	private boolean cancelled, failed;
	/**
	 * totalBytes sums the sizes of all planned files; doneBytes counts files whose download call
	 * has returned.
	 */
	private long doneBytes, totalBytes;

	public FileImportTask(ArrayList<MyFile> files, MyFileService service, File destDir,
			boolean deleteSource, Context mContext) {
		this.mContext = mContext;
		this.files = files;
		this.destDir = destDir;
		this.deleteSource = deleteSource;
		copyEntries = new ArrayList<>();
		deferredDirs = new ArrayList<>();

		// Types 0 and 1 both use device storage; an unknown type throws before any adapter exists.
		switch (service.getServiceType()) {
		case 0:
		case 1: // device storage
			accessAdapter = new LocalAccessAdapter(mContext, service);
			break;
		case 2:
			accessAdapter = new DropboxAdapter(mContext, service);
			break;
		case 3: // Google Drive
			accessAdapter = new GoogleDriveAccessAdapter(mContext, service);
			break;
		case 4:
			accessAdapter = new BoxAdapter(mContext, service);
			break;
		case 5:
			accessAdapter = new OneDriveAccessAdapter(mContext, service);
			break;
		default:
			throw new IllegalArgumentException("ServiceType "
					+ service.getServiceType() + " not known.");
		}

		accessAdapter.setListener(this);
	}

	public void setListener(FileImportCallback listener) {
		this.listener = listener;
	}

	/**
	 * Only one receiver is kept: the previous one is unregistered before a new one listens for
	 * ACTION_STOP_DOWNLOAD_ plus actionId. finish returns early while no receiver is registered,
	 * so without this call the callback never learns the result.
	 */
	public void registerStopReceiver(int actionId) {
		stopActionId = actionId;
		if (stopReceiver != null) {
			mContext.unregisterReceiver(stopReceiver);
		}

		stopReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Pairs with the locked read in runImport, which stops before the next entry.
				synchronized (FileImportTask.this) {
					cancelled = true;
				}
				accessAdapter.reset();
				listener.onStopRequested(FileImportTask.this);
			}
		};
		mContext.registerReceiver(
				stopReceiver,
				new IntentFilter("com.quanovo.android.btchub.ACTION_STOP_DOWNLOAD_"
						+ stopActionId));
	}

	public int getStopActionId() {
		return stopActionId;
	}

	public AccessAdapter.ConnectResult connectToService() {
		listener.onProgress(-1,
				mContext.getString(R.string.initializing), false, this);
		return accessAdapter.connect();
	}

	@Override
	public void onConnected() {
		// runImport lists and downloads synchronously, so on the main thread it moves to an
		// AsyncTask; otherwise it runs on the calling thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					runImport();
					return null;
				}
			}.execute(null, null);
		} else {
			runImport();
		}
	}

	@Override
	public void onCommunicationError() {
		failed = true;
		finish();
	}

	@Override
	public void onAuthFailed() {
		failed = true;
		finish();
	}

	@Override
	public void onAuthRequired() {
	}

	@Override
	public void onProgress(MyFile file, long bytesCopied) {
		reportProgress(file.getName(), bytesCopied);
	}

	@Override
	public void onDownloadComplete(MyFile file) {
		// Files are deleted right after their copy; directories wait in deferredDirs until finish.
		if (deleteSource) {
			if (!file.isDirectory()) {
				reportProgress(mContext.getString(R.string.delete) + " "
						+ file.getName(), file.length());
				deleteFile(file);
			} else {
				deferredDirs.add(file);
			}
		}
		// For a directory entry the .tmp directory becomes the target here, which must happen
		// before its children, whose target paths lie inside it, are written.
		CopyEntry entry = findCopyEntry(file);
		entry.tempFile.renameTo(entry.target);
		copyEntries.remove(entry);
		if (copyEntries.size() == 0) {
			finish();
		}
	}

	private void runImport() {
		moveLocalFilesFirst();

		try {
			for (MyFile file : files) {
				// Top-level targets pass through FileUtils.uniqueFile; child targets are built
				// directly under their parent's target.
				File target = FileUtils.uniqueFile(new File(destDir,
						file.getName()));
				copyEntries.add(new CopyEntry(file, target));
				if (file.isDirectory()) {
					// Example: file a of 100 bytes plus directory d holding b of 50 bytes gives
					// totalBytes 150; directories count 0.
					totalBytes += addChildrenCopies(file, target);
					continue;
				}
				totalBytes += file.length();
			}

			doneBytes = 0;
			// Iterates over a copy because onDownloadComplete removes entries during the loop;
			// removing from the list being iterated would throw ConcurrentModificationException.
			for (CopyEntry entry : new ArrayList<>(copyEntries)) {
				boolean stop;
				synchronized (FileImportTask.this) {
					stop = cancelled;
				}
				if (stop) {
					finish();
					return;
				}
				// Directories need no transfer: the temp directory is made and completed at once,
				// ahead of its children.
				if (entry.source.isDirectory()) {
					entry.tempFile.mkdirs();
					onDownloadComplete(entry.source);
				} else {
					reportProgress(entry.source.getName(), 0);
					accessAdapter.download(entry.source, entry.tempFile);
					// Because doneBytes grows only here, reportProgress adds the current file's
					// partial bytes on top of it.
					doneBytes += entry.source.length();
				}
			}
		} catch (CommunicationException e) {
			Log.e(TAG, "CommunicationException", e);
			failed = true;
			finish();
		}
	}

	private void moveLocalFilesFirst() {
		// Local moves only: each item is renamed into destDir and, on success, dropped from files
		// so it is not copied. If every item moved, finish reports completion immediately.
		if (deleteSource && accessAdapter instanceof LocalAccessAdapter) {
			Iterator<MyFile> iterator = files.iterator();
			while (iterator.hasNext()) {
				MyFile file = iterator.next();
				if (file.renameTo(FileUtils.uniqueFile(new File(destDir,
						file.getName())).getAbsoluteFile())) {
					iterator.remove();
				}
			}
			if (files.size() == 0) {
				finish();
			}
		}
	}

	private void reportProgress(String title, long fileDoneBytes) {
		if (cancelled) {
			title = mContext.getString(R.string.import_canceled) + ": " + title;
		}

		// Example: totalBytes 150, doneBytes 100, fileDoneBytes 25 gives 100*125/150 = 83 by long
		// division. With nothing to copy the percent is 100.
		final int prg = totalBytes > 0 ? Math
				.round(100L * (doneBytes + fileDoneBytes) / totalBytes) : 100;
		listener.onProgress(prg, title, false, this);
	}

	/**
	 * Order: source files are deleted, then the listener is told, then the stop receiver is
	 * unregistered. Runs once: a failed or canceled task keeps its sources and reports only once.
	 */
	private synchronized void finish() {
		// A null receiver means finish already ran or registerStopReceiver was never called.
		if (stopReceiver == null) {
			return;
		}
		if (deleteSource && !failed && !cancelled) {
			deleteSourceFiles();
		}

		if (failed) {
			listener.onError(this);
		} else {
			listener.onComplete(this);
		}

		mContext.unregisterReceiver(stopReceiver);
		stopReceiver = null;
	}

	private void deleteFile(MyFile file) {
		// A failed delete is only logged; the import continues.
		boolean deleted = accessAdapter.delete(file);
		if (!deleted) {
			Log.e(TAG, "Deletion of " + file + " failed, copy instead.");
		}
	}

	private void deleteSourceFiles() {
		for (MyFile file : deferredDirs) {
			deleteFile(file);
		}
		for (MyFile file : files) {
			deleteFile(file);
		}
	}

	private CopyEntry findCopyEntry(MyFile file) {
		// Linear search by equals; returns null when no entry matches.
		for (CopyEntry entry : copyEntries) {
			if (entry.source.equals(file)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Recursively adds files and directories below the specified container
	 * directory to the list of known copy entries.
	 */
	private long addChildrenCopies(MyFile container, File targetDir)
			throws CommunicationException {
		long totalBytes = 0;

		// A null listing counts as an empty directory. Each directory's entry is added before
		// recursing into it, and the result is the summed length of all files beneath container.
		List<MyFile> children = accessAdapter.listFiles(container);
		if (children != null) {
			for (MyFile child : children) {
				if (child.isDirectory()) {
					copyEntries.add(new CopyEntry(child, new File(targetDir,
							child.getName())));
					totalBytes += addChildrenCopies(child, new File(targetDir,
							child.getName()));
				} else {
					copyEntries.add(new CopyEntry(child, new File(targetDir,
							child.getName())));
					totalBytes += child.length();
				}
			}
		}

		return totalBytes;
	}

	/**
	 * A combination of source file from the service's file system and target File
	 * and temporary file on the local file systems.
	 */
	private static class CopyEntry {
		/**
		 * The source file on the service's file system.
		 */
		final MyFile source;

		/**
		 * The target file on the file system of this device.
		 */
		final File target;

		/**
		 * Temporary file on the file system of this device. This will be renamed
		 * to the target filename once the source file has been copied
		 * completely.
		 */
		final File tempFile;

		CopyEntry(MyFile source, File target) {
			this.source = source;
			this.target = target;
			// The temp file sits beside the target, named as the target path plus .tmp.
			this.tempFile = new File(target.getAbsolutePath() + ".tmp");
		}
	}
}
