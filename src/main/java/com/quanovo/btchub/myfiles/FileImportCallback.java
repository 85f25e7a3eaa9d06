/*
 * Callbacks through which an import task reports progress, completion, failure and stop requests.
 */
package com.quanovo.btchub.myfiles;

public interface FileImportCallback {

	void onProgress(int percent, String title, boolean indeterminate,
			FileImportTask task);

	void onComplete(FileImportTask task);

	void onError(FileImportTask task);

	void onStopRequested(FileImportTask task);
}
