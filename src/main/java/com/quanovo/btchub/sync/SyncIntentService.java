/*
 * Handles the periodic sync intent on a background thread. It returns early unless the user is
 * logged in and a network is available. Uploading ready drafts takes priority over syncing.
 * Otherwise, the sync action runs data sync and file downloads, each only when the app is active
 * or the matching background setting is on; a null intent or any other action is reported to the
 * crash logger.
 */
package com.quanovo.btchub.sync;

import android.app.IntentService;
import android.content.Intent;

import com.quanovo.btchub.App;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.sync.files.FileDownloaderService;
import com.crashlytics.android.Crashlytics;

public class SyncIntentService extends IntentService {
	private final static String TAG = SyncIntentService.class.getSimpleName();

	public SyncIntentService() {
		this(TAG);
	}

	public SyncIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!LoginPreferences.isAuthenticated() || !DeviceUtils.isNetworkAvailable(this)) {
			return;
		}
		// Ready drafts have negative ids; while any exist, this run starts the upload service and
		// skips sync, and the upload service requests a sync itself when it finishes.
		if (HubDataAccess.getInstance().exists(Story.Columns.URI, "_id<0  AND draft_ready_to_upload=1", null)) {
			UploadStoryIntentService.start();
		} else {
			if (intent == null) {
				Crashlytics.getInstance().core.logException(new IllegalArgumentException("Intent was null"));
				return;
			}
			final String action = intent.getAction();
			if ((action != null) && "com.quanovo.android.btchub.ACTION_SYNC".equals(action)) {
				// Data sync and file download are gated separately, so either one can run in the
				// background without the other.
				if (App.isActive() || GeneralPreferences.isBackgroundSync()) {
					SyncManager.getInstance().syncAll();
				}
				if (App.isActive() || GeneralPreferences.isFileBackgroundSync()) {
					FileDownloaderService.start();
				}
			} else {
				IllegalArgumentException iae = new IllegalArgumentException("Unknown action " + action);
				Crashlytics.getInstance().core.logException(iae);
			}
		}
	}
}
