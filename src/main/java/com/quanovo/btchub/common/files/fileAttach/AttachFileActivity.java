/*
 * An Activity that collects files or captured media for its caller and hands their URIs back. On
 * creation it builds a list of pick and capture intents on a background thread, behind a loading
 * dialog, and then shows them in a ChooserDialog. When a result arrives, onActivityResult gathers
 * the URIs from the returned data, from its ClipData, or from the camera output file, stores them
 * under "key_extra_result_uris", and finishes. capturedFilePath is state shared by
 * createImageFile, the cancel listener and onActivityResult, so a camera file that stays empty
 * gets removed.
 */
package com.quanovo.btchub.common.files.fileAttach;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.ChooserDialog;
import com.quanovo.btchub.common.dialogs.ProgressHubDialog;
import com.quanovo.btchub.common.utils.IntentHelper;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttachFileActivity extends Activity {

    private static final String LOG_TAG = "AttachFileActivity";

    private String capturedFilePath;
    private ProgressHubDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The task is a field, so a new one is created with each activity instance; this matters
        // because an AsyncTask instance can only be executed once.
        loadTask.execute();
    }

    /**
     * An anonymous inner task that holds the activity. It builds the intents off the main thread,
     * and its pre and post steps run on the UI thread.
     */
    AsyncTask<Void, String, ArrayList<Intent>> loadTask = new AsyncTask<Void, String, ArrayList<Intent>>() {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new ProgressHubDialog(AttachFileActivity.this);
            loadingDialog.setMessage(getString(R.string.loading));
            // The dialog cannot be cancelled or dismissed by touch while the query runs;
            // showChooser is the only place that dismisses it.
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }

        @Override
        protected ArrayList<Intent> doInBackground(Void... params) {
            return buildChooserIntents(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Intent> chooserIntents) {
            showChooser(chooserIntents);
        }

        protected ArrayList<Intent> buildChooserIntents(Void... params) {
            // This GET_CONTENT intent accepts any MIME type and is only used to query the apps
            // that handle it; it is never added to the list itself.
            Intent chooserGetContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            chooserGetContentIntent.setType("*/*");
            chooserGetContentIntent.addCategory(Intent.CATEGORY_OPENABLE);

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "");

            Intent chooserCameraImageIntent = null;

            // The image capture entry needs a pre-created file in public storage, so it is only
            // offered when write permission is granted; otherwise it stays null and is skipped
            // below.
            if (ContextCompat.checkSelfPermission(AttachFileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    // createImageFile also sets capturedFilePath, which onActivityResult falls
                    // back to when no URI comes back.
                    File photoFile = createImageFile();
                    if (photoFile != null) {
                        chooserCameraImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT makes the camera write into photoFile, and the camera may
                        // return no URI at all, which is why onActivityResult falls back to
                        // capturedFilePath.
                        chooserCameraImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    }
                } catch (IOException ex) {
                    // If file creation fails, the chooser still opens, just without the image
                    // capture entry.
                    Crashlytics.getInstance().core.logException(ex);
                    Log.d(LOG_TAG, "Something went wrong when creating a photoFile for ACTION_IMAGE_CAPTURE");
                }
            } else {
                Log.d(LOG_TAG, "Permission for Manifest.permission.WRITE_EXTERNAL_STORAGE denied. Cannot create a photoFile for ACTION_IMAGE_CAPTURE.");
            }

            Intent chooserCameraVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            Intent chooserRecordSoundIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            Intent chooserForMyFiles;

            chooserForMyFiles = new Intent("android.intent.action.GET_MYFILES_CONTENT");
            chooserForMyFiles.setType("*/*");

            List<ResolveInfo> listCam = IntentHelper.queryActivities(AttachFileActivity.this, chooserGetContentIntent);

            boolean supportMultiple = android.os.Build.VERSION.SDK_INT >= 16;

            // size only presizes the list, because the ArrayList grows as needed; for example,
            // with three query matches the capacity is 6 on SDK 16 or later.
            int size = supportMultiple ? 3 : 2;

            final ArrayList<Intent> intentList = new ArrayList<>(size + listCam.size());

            // The final order is My Files (SDK 16 or later), image capture, video capture, sound
            // recording, and then one entry per GET_CONTENT app in query order.
            if (supportMultiple)
                intentList.add(chooserForMyFiles);
            if (chooserCameraImageIntent != null)
                intentList.add(chooserCameraImageIntent);
            intentList.add(chooserCameraVideoIntent);
            intentList.add(chooserRecordSoundIntent);

            for (int i = 0; i < listCam.size(); i++) {
                ResolveInfo resolveInfo = listCam.get(i);
                String packageName = resolveInfo.activityInfo.packageName;

                Intent intent = new Intent();
                // Each matched app gets its own explicit intent with its component and package
                // set, so it shows up as a separate choice.
                intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setPackage(packageName);
                // Multi-select is requested only here, for the GET_CONTENT apps; the capture
                // intents return a single item.
                allowMultiple(intent);
                intentList.add(new Intent(intent));
            }

            return intentList;
        }

        // @TargetApi only quiets lint, and the runtime check keeps the extra off older platforms.
        @TargetApi(18)
        private void allowMultiple(Intent intent) {
            if (Build.VERSION.SDK_INT >= 18) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        }

        // Called from onPostExecute, so this runs on the UI thread after the background query.
        protected void showChooser(ArrayList<Intent> chooserIntents) {
            super.onPostExecute(chooserIntents);

            loadingDialog.dismiss();

            if(chooserIntents != null) {
                ChooserDialog chooserDialog = new ChooserDialog(AttachFileActivity.this, chooserIntents, 0);
                // On cancel no result is set, so the caller gets the default cancelled result; the
                // empty camera file created earlier is removed first.
                chooserDialog.setOnCancelDialogListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        deleteEmptyCapturedFile();
                        finish();
                    }
                });
                chooserDialog.showOrStartWithGalleryWorkaround();
            }
        }
    };

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // This runs before checking the result, so an unused, zero-length camera file is removed
        // whether the user picked another app, cancelled the camera, or failed; a photo the camera
        // actually wrote is kept.
        deleteEmptyCapturedFile();

        // A non-OK result is only logged, and the method then reaches the finish() at the end
        // without calling setResult.
        if (resultCode != Activity.RESULT_OK) {
            Log.i(LOG_TAG, "Something went wrong when picking up file. Result code: " + resultCode);
        }
        else if(requestCode == 0) {
            try {
                ArrayList<Uri> uris = new ArrayList<>();
                if (data != null) {
                    final Uri uri = data.getData();
                    if (uri != null)
                        uris.add(uri);

                    // Multi-select returns its items in ClipData, so ClipData replaces the single
                    // URI rather than adding to it; for example, getData A with clip [A, B] gives
                    // [A, B], not [A, A, B].
                    if (Build.VERSION.SDK_INT >= 16) {
                        final ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            uris.clear();
                            for (int i = 0; i < clipData.getItemCount(); i++)
                            {
                                uris.add(clipData.getItemAt(i).getUri());
                            }
                        }
                    }
                }

                // The camera case: if no URIs came back, the pre-created file is used, and it only
                // still exists here if the camera wrote into it.
                if (uris.size() == 0 && capturedFilePath != null) {
                    final File file = new File(capturedFilePath);
                    if (file.exists()) {
                        uris.add(Uri.fromFile(file));
                    }
                }

                // The camera may return no data when it wrote to the output file
                final Intent resultData = data != null ? data : new Intent();
                // The caller reads the list under this key; the list can be empty when nothing was
                // found.
                resultData.putExtra("key_extra_result_uris", uris);

                setResult(Activity.RESULT_OK, resultData);

                finish();
            }
            catch (Exception e)
            {
                // On any exception, no OK result is set, and the activity still finishes below.
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

        // Every path reaches this finish(), so the activity never stays open after a result.
        super.onActivityResult(requestCode, resultCode, data);

        finish();
    }

    /**
     * File.createTempFile creates the file right away as an empty file named
     * IMG_<yyyyMMdd_HHmmss>_<random>.jpg in the public Pictures directory. That empty file is why
     * deleteEmptyCapturedFile checks for zero length.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so the captured photo can be returned
        capturedFilePath = image.getAbsolutePath();
        return image;
    }

    private void deleteEmptyCapturedFile() {
        if (capturedFilePath != null) {
            final File file = new File(capturedFilePath);
            // Only a zero-length file is deleted, so a real capture survives repeated calls.
            if (file.exists() && file.length() == 0) {
                file.delete();
            }
        }
    }
}
