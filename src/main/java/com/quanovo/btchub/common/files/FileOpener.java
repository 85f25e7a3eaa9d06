/*
 * Turns a local file into one or more view intents and launches them, with static factories for
 * hub, local and personal file openers. resolveIntents picks the route by extension. BTC bundles
 * are extracted and opened as HTML inside the app. APK and CAD files are copied to a shared folder
 * and opened with ACTION_VIEW. Any other file gets a preferred in-app intent from buildIntents,
 * optionally followed by a generic one. launchChooser shows a chooser or starts the intent and
 * reports failure with a dialog. downloadIfMissing separately fetches a remote file into a folder
 * and marks its content-provider row as downloaded.
 */
package com.quanovo.btchub.common.files;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.FileDownloader;
import com.quanovo.btchub.api2.exceptions.DownloadFileException;
import com.quanovo.btchub.common.callbacks.RequestHandler;
import com.quanovo.btchub.common.callbacks.SizeListener;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.dialogs.ChooserDialog;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.models.files.MyFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileTypes;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.IntentHelper;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.fileviewer.ImageZoomActivity;
import com.quanovo.btchub.fileviewer.PdfReaderActivity;
import com.quanovo.btchub.fileviewer.VideoActivity;
import com.quanovo.btchub.fileviewer.WebActivity;
import com.quanovo.btcoffice.Viewer;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class FileOpener {
    protected FileOpener() {}
    public static final String TAG = FileOpener.class.getSimpleName();

    public static HubFileOpener forHubFile(HubFile file) {
        return new HubFileOpener(file);
    }

    public static LocalFileOpener forFile(File file) {
        return new LocalFileOpener(file);
    }

    public static MyFileOpener forMyFile(MyFile file) {
        return new MyFileOpener(file);
    }

    /**
     * Returns an empty list when the file does not exist, after posting an error toast to the main
     * thread so it can be called from any thread. buildApkIntent and buildCadIntent return null
     * when the copy fails or permission is missing, and that null is added to the list as is.
     */
    protected ArrayList<Intent> resolveIntents(final Context context, File file,
                                                      Uri uri,
                                                      boolean prepareChooser,
                                                      Bundle configBundle) {
        ArrayList<Intent> intents = new ArrayList<>();

        if (!file.exists()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DeviceUtils.showToast(context, R.string.error_occurred);
                }
            });
            return intents;
        }

        String filename = file.getName();
        String extension = FileTypes.getFileExtension(filename);
        if (FileTypes.isBtc(extension) || FileTypes.isBtcForm(extension)) {
            Intent intent = buildHtmlIntent(context, file, filename, configBundle);
            intents.add(intent);
        } else if (FileTypes.isApk(extension)) {
            // The APK and CAD routes resolve their source through FileUtils.getStoryFile by name,
            // not from the file argument.
            Intent intent = buildApkIntent(context, FileUtils.getStoryFile(filename), filename, configBundle);
            intents.add(intent);
        } else if (FileTypes.isCad(extension)) {
            Intent intent = buildCadIntent(context, FileUtils.getStoryFile(filename), filename, configBundle);
            intents.add(intent);
        } else {
            // Viewable files get viewer extras merged in, and a new bundle is created when the
            // caller passed none.
            if (FileTypes.isViewable(extension)) {
                if (configBundle == null) {
                    configBundle = new Bundle();
                }

                configBundle.putAll(buildViewerExtras(uri));
            }

            // The flag is inverted on the way in: prepareChooser false passes all=true, which
            // yields only the preferred in-app intent; true passes all=false, which adds the
            // generic intent after it.
            if (!prepareChooser) {
                ArrayList<Intent> built = buildIntents(context, uri, -1, configBundle, true);
                intents.addAll(built);
            } else {
                ArrayList<Intent> built = buildIntents(context, uri, -1, configBundle, false);
                intents.addAll(built);
            }
        }

        return intents;
    }

    /**
     * @return ArrayList<Intent> intents.get(0) will be the preferred intent.
     *         intents.get(1..*) will be the generic intents.
     */
    protected ArrayList<Intent> buildIntents(Context context,
                                                    Uri uri,
                                                    int requestCode,
                                                    Bundle extras,
                                                    boolean all) {
        // The first entry always targets this app's package with the activity picked by extension,
        // and that class is null for unrecognised extensions. When all is false, a second entry
        // with no class or package is appended. Mime type and extension are both derived from the
        // uri string, so a uri without a file extension gives no activity class.
        ArrayList<Intent> toReturn = new ArrayList<>();
        String mimeType = FileTypes.getMimeTypeFromPath(uri.toString());
        String extension = FileTypes.getFileExtension(uri.toString());
        String preferredPackage = App.getContext().getPackageName();
        Class activityClass = activityClassFor(extension);

        toReturn.add(IntentHelper.buildViewIntent(context, activityClass, preferredPackage,
                mimeType, uri, requestCode, false, extras));

        if (!all) {
            toReturn.add(IntentHelper.buildViewIntent(context, null, null,
                    mimeType, uri, requestCode, true, extras));
        }

        return toReturn;
    }

    /**
     * Returns whether showOrStart reported a launch. Any exception is logged and treated as not
     * launched, and the finally block then shows the failure dialog in both cases.
     */
    protected boolean launchChooser(final Context context, ArrayList<Intent> intents) {
        boolean launched = false;
        try {
             launched = IntentHelper.createChooserDialog(context, intents, new ChooserDialog.IntentStarter() {
                @Override
                public void onStart(Intent intent, int type) {
                    context.startActivity(intent);
                }
            }, 0, null).showOrStart();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } finally {
            if (!launched)
                showOpenFailure(context);
        }

        return launched;
    }

    /**
     * Order matters: viewable is tested first, so an extension that is also an image goes to
     * Viewer. A null extension or one matching no test returns null.
     */
    private static Class activityClassFor(String extension) {
        Class activityClass = null;
        if (extension != null) {
            if (FileTypes.isViewable(extension))
                activityClass = Viewer.class;
            else if (FileTypes.isImage(extension))
                activityClass = ImageZoomActivity.class;
            else if (FileTypes.isVideo(extension) || FileTypes.isAudio(extension))
                activityClass = VideoActivity.class;
            else if (FileTypes.isHtml(extension))
                activityClass = WebActivity.class;
            else if (FileTypes.isBtc(extension))
                activityClass = WebActivity.class;
            else if (FileTypes.isBtcForm(extension))
                activityClass = WebActivity.class;
            else if (FileTypes.isPdf(extension))
                activityClass = PdfReaderActivity.class;
        }

        return activityClass;
    }

    /**
     * Only an Activity context gets the dialog, posted to its UI thread. For any other context an
     * IllegalArgumentException is logged but not thrown.
     */
    protected void showOpenFailure(final Context context) {
        if (context instanceof Activity) {
            final Activity activity = (Activity)context;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialogs.activityMessageDialog(activity, activity.getString(R.string.message_sorry_no_able_open_file), null).show();
                }
            });
        } else {
            Crashlytics.logException(new IllegalArgumentException("Could not show dialog as context is not an activity."));;
        }
    }

    /**
     * Extracts the bundle into the zip folder and opens index.html under a folder named for the
     * part before the first dot. For "report.v2.btc" this gives zipDir/report/index.html. The
     * extra_is_btc_file flag is added, creating a bundle if needed, and request code 3 is used.
     * Only the preferred intent is returned.
     */
    protected Intent buildHtmlIntent(final Context context, File file, String filename, Bundle bundle) {
        HubFileOpener.extractBundle(file, FileUtils.getZipDir());
        File returnTo = new File(FileUtils.getZipDir(), filename.split("\\.")[0] + "/index.html");
        if (bundle == null)
            bundle = new Bundle();
        bundle.putBoolean("extra_is_btc_file", true);

        ArrayList<Intent> intents = buildIntents(context, Uri.fromFile(returnTo), 3, bundle, true);
        return intents.get(0);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. Without it, returns null and posts a permission request. With
     * it, copies the file into the public Downloads folder and returns an ACTION_VIEW intent for
     * that copy with the package-archive mime type.
     */
    protected Intent buildApkIntent(final Context context, File file, String filename, Bundle bundle) {
        Intent intent = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            final File destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
            try {
                // A failed copy is printed and no intent is returned.
                FileUtils.copyFile(file, destFile);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(destFile), "application/vnd.android.package-archive");

            // The public copy is deleted by a background thread after 15000 ms, which is 15
            // seconds. If that thread is interrupted while sleeping, the copy is left in place.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(15000);
                        destFile.delete();
                    } catch (InterruptedException e) {

                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            }, "delete temp files").start();

        } else {
            // The context must implement RequestHandler. The cast runs inside the posted runnable
            // on the main thread, not here. A grant only shows a toast asking the user to retry;
            // the file is not opened automatically.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((RequestHandler)context).handleRequest(new SizeListener() {
                        @Override
                        public void onPermissionResult(int requestCode, int grantResult) {
                            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(context, R.string.permission_please_retry_open_the_file, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 0, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_write_external_storage_for_APK_explanation);
                }
            });
        }

        return intent;
    }

    /**
     * Same shape as buildApkIntent, but copies into the CAD folder and takes the mime type from
     * the copied path. The CAD folder is cleaned first, even when permission is missing and
     * nothing is copied.
     */
    protected Intent buildCadIntent(final Context context, File file, String filename, Bundle bundle) {
        Intent intent = null;
        FileUtils.cleanCadFolder();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File destFile = new File(FileUtils.getCadDir(), filename);
            try {
                FileUtils.copyFile(file, destFile);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            Uri destFileUri = Uri.fromFile(destFile);
            intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(destFileUri,
                            FileTypes.getMimeTypeFromPath(destFileUri.toString()));
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((RequestHandler)context).handleRequest(new SizeListener() {
                        @Override
                        public void onPermissionResult(int requestCode, int grantResult) {
                            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(context, R.string.permission_please_retry_open_the_file, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 0, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_write_external_storage_for_CAD_explanation);
                }
            });
        }

        return intent;
    }

    /**
     * Does nothing for a null or empty url, and then the provider row is not updated. An existing
     * file is not downloaded again, but its row is still marked as downloaded. A new file is
     * fetched into the temp folder and then renamed into path.
     */
    public static void downloadIfMissing(String fileUrl, File path, Uri uri, String where, String arg, Context context) throws DownloadFileException {
        if (fileUrl == null || fileUrl.length() == 0)
            return;

        String filename = FileUtils.getNameFromPath(fileUrl);
        File existingFile = new File(path, filename);

        try {
            if (!existingFile.exists()) {
                FileDownloader.downloadFile(filename, fileUrl, FileUtils.getTempDownloadDir());
                File tempFile = new File(FileUtils.getTempDownloadDir(), filename);
                // renameTo reports failure by returning false, so it is turned into an
                // IOException. The generic catch below then wraps that as a DownloadFileException.
                if (!tempFile.renameTo(new File(path, filename)))
                    throw new IOException("Could not move downloaded file into place: " + filename);
            }
            ContentValues cv = new ContentValues(1);
            cv.put("is_downloaded", true);
            // The selection is where + "=?", so where "id" gives "id=?", bound to arg through
            // QueryUtils.stringArgs.
            context.getContentResolver().update(uri, cv, where + "=?", QueryUtils.stringArgs(arg));
        } catch (DownloadFileException dfe){
            Crashlytics.logException(dfe);
            dfe.printStackTrace();
            Log.e(TAG, "FileProcessor error:" + dfe.getMessage());
            throw dfe;
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.e(TAG, "FileProcessor error:" + e.getMessage());
            throw new DownloadFileException(filename, fileUrl, e.toString());
        }
    }

    /**
     * Saves the watermark first when the uri has one. It then lets Viewer.configureIntent fill a
     * throwaway intent and returns only that intent's extras, carrying the copy setting from
     * configuration, the watermark flag and the current accent colour.
     */
    protected Bundle buildViewerExtras(Uri uri) {
        // check for watermark
        boolean hasWatermark = ImageProcessor.hasWatermark(uri);

        if (hasWatermark) {
            ImageProcessor.saveWatermark(App.getContext());
        }

        Intent intent = new Intent();
        boolean copyEnabled = ConfigurationBundlePreferenceContainer.getInstance().hasCopyFileViewer();

        Viewer.configureIntent(intent,
                false,
                false,
                false,
                false,
                copyEnabled,
                hasWatermark,
                null,
                null,
                null,
                ColorTinter.getInstance().getAccentColor());

        return intent.getExtras();
    }
}
