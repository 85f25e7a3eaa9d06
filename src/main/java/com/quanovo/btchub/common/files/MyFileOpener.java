/*
 * Opens a file from the user's own files folder. An AsyncTask builds the viewer intents behind a
 * cancellable progress dialog, tags each intent as a personal file and launches the chooser once
 * it finishes. It also converts between files in that folder and content URIs under the myfiles
 * path. Its viewer extras allow annotating and saving into the same folder.
 */
package com.quanovo.btchub.common.files;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.ProgressHubDialog;
import com.quanovo.btchub.common.models.files.MyFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileTypes;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btcoffice.Viewer;

import java.io.File;
import java.util.ArrayList;

public class MyFileOpener extends FileOpener {
	
	private MyFile myFile;

	
	MyFileOpener (MyFile file) {
		myFile = file;
	}
	
	public void openMyFile (final Activity activity, final boolean showChooserAlways) {

		if (myFile != null) {
			final ArrayList<Intent> targetIntents = new ArrayList<>();
			final String filename = myFile.getName();
			final String extension = FileTypes.getFileExtension(filename);

			// Perform the operation asynchronously.
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				ProgressHubDialog progressDialog;

				@Override
				protected void onPreExecute() {
					// Show a progress dialog
					progressDialog = ProgressHubDialog.showProgressDialog(activity, null, activity.getString(R.string.loading), true);
					// Cancelling the dialog cancels the task; AsyncTask then skips onPostExecute,
					// so no chooser opens.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
					});
				}

				@Override
				protected Void doInBackground(Void... arg0) {

					// Btc files are opened as HTML straight from the file, with no html folder
					// lookup.
					if (FileTypes.isBtc(extension)) {
						targetIntents.add(buildHtmlIntent(activity, myFile, myFile.getName(), null));
					} else if (FileTypes.isApk(extension)) {
						File file = myFile;
						targetIntents.add(buildApkIntent(activity, file, filename, null));
					} else if (FileTypes.isCad(extension)) {
						File file = myFile;
						targetIntents.add(buildCadIntent(activity, file, filename, null));
					} else {
						targetIntents.addAll(resolveIntents (activity, myFile, getUri(), showChooserAlways, null));
					}
					// Runs for every branch so the receiving viewer can tell personal files apart;
					// null intents are skipped.
					markAsMyFile(targetIntents);
					
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					launchChooser(activity, targetIntents);
				}
			};
			task.execute();
		} else {
			DeviceUtils.showToast(activity, R.string.error_occurred);
		}
	}
	
	private void markAsMyFile (ArrayList<Intent> targetIntents) {
		for (Intent intent : targetIntents) {
			if (intent != null) intent.putExtra("extra_is_my_file", true);
		}
	}
	
	private Uri getUri () {
		return buildMyFileUri (myFile);
	}
	
	public static Uri buildMyFileUri (File localFile) {
		// The file must lie under the my files folder: for folder "/x/my" and file "/x/my/sub/a
		// b.pdf" the relative path is "sub/a b.pdf", giving .../myfiles/sub/a%20b.pdf, since
		// slashes are kept unencoded.
		String localPath = localFile.getAbsolutePath().substring (FileUtils.getMyFilesDir().getAbsolutePath().length() + 1);
		
		return Uri.parse(String.format("content://%s/myfiles/%s", "com.quanovo.thehub.filesprovider", Uri.encode(localPath, "/")));
	}
	
	public static Uri toLocalFileUri (Uri contentUri) {
		
		final String contentAuthority = "content://com.quanovo.thehub.filesprovider/myfiles";
		// Reverses buildMyFileUri by plain text replacement, so percent-encoded characters stay
		// encoded in the file URI.
		return Uri.parse(contentUri.toString().replace(contentAuthority, "file://" + FileUtils.getMyFilesDir()));
	}

	@Override
	protected Bundle buildViewerExtras(Uri uri) {
		Intent intent = new Intent ();
		Viewer.configureIntent (intent,
				true, 
				true, 
				false, 
				true, 
				ConfigurationBundlePreferenceContainer.getInstance().hasCopyFileViewer(),
				false,
				null, 
				null,
				FileUtils.getMyFilesDir().getPath(),
				ColorTinter.getInstance().getAccentColor());
		return intent.getExtras();
	}
}
