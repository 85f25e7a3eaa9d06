/*
 * Gathers device-level helpers: network checks that warn through a dialog or toast, toast
 * placement, storage-encryption checks, device identifiers, markup and escaping helpers, zip
 * creation, Base64 and SHA-256 encoding, and array concatenation. Most methods are independent
 * static calls. The encryption check combines the policy status, the configuration bundle and a
 * warning counter kept in BasePreferences under "encryption_attempts", which checkDeviceEncryption
 * counts down across calls. Several helpers use the application context from App, so they can run
 * without an activity.
 */
package com.quanovo.btchub.common.utils;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.authentication.LogoutManager;
import com.quanovo.btchub.authentication.LoginActivity;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.dialogs.HubAlertDialog;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>Device, network and miscellaneous utilities.</p>
 */
public class DeviceUtils {
	public static final String SIMPLE_NAME = DeviceUtils.class.getSimpleName();

	private static final String TAG = DeviceUtils.class.getSimpleName();

    public static final int SDK_INT = (android.os.Build.VERSION.SDK_INT);

    /**
     * Only a missing active network gives false; the network's isConnected state is not checked
     * here, unlike in networkTypeOf.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * The dialog carries no follow-up action, so the caller must stop its own work when this
     * returns false.
     */
    public static boolean checkInternetWithDialog(Activity activity) {
        if(isNetworkAvailable(activity)) {
            return true;
        } else {
            String message = activity.getString(R.string.message_please_check_internet_connection);
            AlertDialogs.activityMessageDialog(activity, message, (Runnable)null).show();
            return false;
        }
    }

    public static boolean checkInternetWithToast(Context context) {
        if(isNetworkAvailable(context)) {
            return true;
        } else {
            showToast(context, context.getString(
                    R.string.message_please_check_internet_connection));
            return false;
        }
    }

    public static int getActiveNetworkType(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkTypeOf(networkInfo);
    }

    /**
     * Returns TYPE_WIFI or TYPE_MOBILE only when that network is connected; null info, any other
     * network type, or a disconnected network gives -1.
     */
    public static int networkTypeOf(NetworkInfo networkInfo) {
        if (networkInfo != null) {
            int networkType = networkInfo.getType();
            if (networkType == ConnectivityManager.TYPE_WIFI
                    && networkInfo.isConnected()) {
                return networkType;
            } else if (networkType == ConnectivityManager.TYPE_MOBILE
                    && networkInfo.isConnected()) {
                return networkType;
            }
        }
        return -1;
    }

    /**
     * Shows the view's content description as a toast positioned from the screen's top-left
     * corner. It sits half the view's width to the left of the view's x position and just below
     * its bottom edge, so a view at (300, 500) sized 100 by 40 gives an offset of (250, 540).
     */
    public static void showToastAboveView(View view) {
        Toast popup = Toast.makeText(view.getContext(),
                view.getContentDescription(), Toast.LENGTH_SHORT);
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        popup.setGravity(Gravity.TOP |
                Gravity.LEFT,(viewLocation[0] - view.getWidth()/2),
                viewLocation[1]+view.getHeight());
        popup.show();
    }

    public static void showToast(Context context, int strResId) {
        Toast.makeText(context,
                context.getString(strResId), Toast.LENGTH_SHORT)
                .show();
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only ACTIVE and ACTIVATING count as encrypted; INACTIVE, UNSUPPORTED, any other status, and
     * a missing policy service all give false.
     */
    public static boolean isDeviceEncrypted() {
        DevicePolicyManager dpm = (DevicePolicyManager) App.getContext()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null) {
            switch (dpm.getStorageEncryptionStatus()) {
                case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
                case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
                    return false;
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
                case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    public static void openSecuritySettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    /**
     * Returns null, after logging which part was missing, when there is no WifiManager or no
     * connection info.
     */
    public static String getMacAddress() {
        WifiManager mgr = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
        if(mgr != null) {
            WifiInfo wifiInfo = mgr.getConnectionInfo();
            if(wifiInfo != null) {
                return wifiInfo.getMacAddress();
            } else {
                Log.e(TAG, "wifiInfo == null");
                return null;
            }
        } else {
            Log.e(TAG, "wifiManager == null");
            return null;
        }
    }

    /**
     * Builds text from "35" followed by seven digits, each the last digit of a Build field's
     * length; a nine-character BOARD adds 9 and a twelve-character MODEL adds 2. The hash of that
     * text becomes the UUID's high bits and the serial's hash its low bits.
     */
    public static String getDeviceId() {
        String m_szDevIDShort = "35" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;

        String serial;
        try {
            // SERIAL is read by reflection, so a missing field or a null value throws here and is
            // caught. The fallback then hashes the fixed text "serial", so the result depends only
            // on the Build field lengths.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            // fall back to a fixed serial value
            serial = "serial";
        }
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    /**
     * The removals run in order, and (?s) lets patterns cross line breaks. Image tags are removed
     * only when written self-closing with " />". The style and read-more patterns are greedy,
     * taking everything from the first opening tag to the last matching close.
     */
    public static String stripMarkup(String input) {
        return input
                .replaceAll("(?s)<!--.*?-->", "") // remove all comments
                .replaceAll("(?s)<img.*? />", "") // remove all images
                .replaceAll("(?s)<style.*>.*</style>", "") // remove all styles
                .replaceAll("(?s)<div id='btcReadMore'>.*</div>", ""); // remove read more div
    }

    /**
     * Zip an array of files.
     * @param files the array of file paths.
     * @param zipFile the path of the zipFile.
     * @return the zip file
     */
    public static File zipFiles(String[] files, String zipFile) throws IOException {
        int BUFFER_SIZE = 2048;
        BufferedInputStream origin = null;
        FileOutputStream dest = new FileOutputStream(zipFile);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                dest));
        byte data[] = new byte[BUFFER_SIZE];

        try {
        for (int i = 0; i < files.length; i++) {
            Log.v(TAG, "Compress, adding: " + files[i]);
            FileInputStream fi = new FileInputStream(files[i]);
            origin = new BufferedInputStream(fi, BUFFER_SIZE);

            ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
            out.putNextEntry(entry);
            int count;

            while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                out.write(data, 0, count);
            }
            // Each input is closed once copied; the finally block closes the last one again, which
            // Closeable permits.
            origin.close();
        }
        } finally {
            if (origin != null) {
                origin.close();
            }
            // Closing the zip stream writes the archive's central directory, so the file is a
            // complete archive only after this.
            out.close();
        }
        File zip = new File(zipFile);
        if (!zip.exists()) {
            // no zip file was made
            return null;
        } else {
            return zip;
        }
    }

    /**
     * Returns true unless the configuration requires file encryption and the device is not
     * encrypted. A LoginActivity then gets a dialog offering only security settings. A
     * MainActivity gets a non-cancelable dialog with settings or sign-out while attempts remain,
     * and is logged out once they reach zero; with the default of 3, the fourth failing check logs
     * out. Other activities see nothing but still get false.
     */
    public static boolean checkDeviceEncryption(final Activity activity) {
        boolean result = true;
        ConfigurationBundlePreferenceContainer preferences = ConfigurationBundlePreferenceContainer.getInstance();
        if (preferences != null && preferences.hasAndroidFileEncryption() && !isDeviceEncrypted()) {
            Runnable goToSecuritySettings = new Runnable() {
                @Override public void run() {
                    openSecuritySettings(activity);
                }
            };
            Runnable logout = new Runnable() {
                @Override
                public void run() {
                    LogoutManager.getInstance().startLogoutActivity(activity);
                }
            };
            String message = App.getContext().getString(R.string.device_encryption_dialog_msg);
            if (activity instanceof LoginActivity) {
                AlertDialogs.titledMessageDialog(activity, null, message, true,
                        App.getContext().getString(R.string.go_to_security_settings), goToSecuritySettings).show();
            } else if (activity instanceof MainActivity) {
                if (getEncryptionAttempts() > 0) {
                    // The counter drops before the dialog shows, so a warning is spent whichever
                    // button the user picks.
                    setEncryptionAttempts(getEncryptionAttempts() - 1);
                    HubAlertDialog dialog = AlertDialogs.messageResDialog(activity, message,
                            R.string.go_to_security_settings, goToSecuritySettings,
                            R.string.sign_out, logout);
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    LogoutManager.getInstance().startLogoutActivity(activity);
                }
            }
            result = false;
        }
        return result;
    }

    // Escapes both '/' and '"' with a backslash.
    public static String escapeForJs(String data) {
        // For example, </b> becomes <\/b> and a"b becomes a\"b.
        return data.replace("\"", "\\\"").replace("/", "\\/");
    }

    public static String encodeBitmapBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect; NO_WRAP keeps the Base64
        // output on a single line.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * Hashes the UTF-8 bytes and returns the 32-byte digest as 44 Base64 characters without line
     * breaks. Returns an empty string if SHA-256 or UTF-8 is unavailable.
     */
    public static String sha256Base64(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(s.getBytes("UTF-8"));
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Crashlytics.getInstance().core.logException(e);
            return "";
        }
    }


    public static int getEncryptionAttempts() {
        // Defaults to 3 when no value has been stored yet.
        return BasePreferences.getInstance().getInt("encryption_attempts", 3);
    }

    public static void setEncryptionAttempts(int attempts) {
        BasePreferences.getInstance().storeInt("encryption_attempts", attempts);
    }

    /**
     * The result takes first's runtime array type through Arrays.copyOf, and each array in rest is
     * copied after it in order; [a, b] with [c] and [] gives [a, b, c]. An element that first's
     * array type cannot hold makes System.arraycopy throw ArrayStoreException.
     */
    public static <T> T[] concatArrays(T[] first, T[]... rest) {
        int totalLength = first.length;
        for (T[] array : rest) {
            totalLength += array.length;
        }
        T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
