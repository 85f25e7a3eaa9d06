/*
 * Sync step for annotations: it is due when the server flags annotation updates or local
 * annotation edits are pending, and its sync sends pending annotations before fetching changes
 * since the given time, with progress stored under its own preference key.
 */
package com.quanovo.btchub.sync;

import com.quanovo.btchub.annotations.editor.AnnotationSync;
import com.quanovo.btchub.annotations.models.HubAnnotationStore;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.common.models.Auth;

public class AnnotationsSyncTask extends SyncTask {
	final private AnnotationSync annotationsApi;

	public AnnotationsSyncTask() {
		annotationsApi = new AnnotationSync(HubAnnotationStore.getInstance());
	}

	@Override
	public String getPrefKey() {
		return "server_time_get_annotations";
	}

	@Override
	public boolean isDue(Auth auth) {
		return auth.getUpdates().getAnnotations() || annotationsApi.hasPendingAnnotations();
	}

	@Override
	public ApiResponse2 sync(double time) {
		annotationsApi.syncPendingAnnotations();
		return annotationsApi.fetchAnnotations(time);
	}
}
