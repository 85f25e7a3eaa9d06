/*
 * Base for one sync step: subclasses name the preference that holds their last sync time, decide
 * from the auth updates whether they are due, and perform the sync for a timestamp.
 */
package com.quanovo.btchub.sync;

import android.content.ContentProviderResult;
import android.util.Log;

import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.common.models.Auth;
import com.quanovo.btchub.common.models.Identifiable;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;

import java.util.List;

public abstract class SyncTask {
	private final static String TAG = SyncTask.class.getSimpleName();

	abstract String getPrefKey();

	public abstract boolean isDue(Auth auth);
	public double getLastSyncTime() {
		return readSyncTime(getPrefKey());
	}
	double readSyncTime(String prefKey) {
		// When nothing has been stored under the key, the time is 0.
		return BasePreferences.getInstance().getDouble(prefKey, 0);
	}

	void logResults(String table, ContentProviderResult[] results) {
		int count = 0;
		int zero = 0;
		for (ContentProviderResult i : results) {
			// A result counts as changed when its count is positive or it carries a uri, and this
			// total is kept in zero; the rest go into count. Three results, two with a uri and one
			// with count 0, log "changed 2, unchanged 1"; a log line appears only when at least
			// one result is unchanged.
			if (i.count != null && i.count > 0 || i.uri != null) {
				zero++;
			} else {
				count++;
			}
		}
		if (count > 0) {
			Log.e(TAG, table + " changed " + zero + ", unchanged " + count);
		}
	}

	void logBatchResults(String table, List<? extends Identifiable> ops, ContentProviderResult[] results) {
		StringBuilder ids = new StringBuilder();
	}

	public abstract ApiResponse2 sync(double timestamp) throws SyncException;
}
