/*
 * Decides whether the device appears rooted by running up to four checks in turn and stopping at
 * the first that reports root. isDeviceRooted chains the build-tag check, a fixed Superuser.apk
 * path check, a shell probe for su through ExecShell, and finally RootTools.isAccessGiven. It
 * records a TimingLogger split after each step that runs. Each check is also public and static, so
 * a caller can run one on its own.
 */
package com.quanovo.btchub.myintentservice;

import android.os.Build;
import android.util.TimingLogger;

import com.crashlytics.android.Crashlytics;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.util.ArrayList;

/**
 * Rapid Root Detector
 */


public class RootDetector {

    private static String TAG  = RootDetector.class.getSimpleName();


    /**
     * Check all methods
     */
    public static boolean isDeviceRooted() {

        boolean result = false;


        // Splits and the final dump only reach the log when TimingLogger logging is enabled for
        // TAG at verbose level.
        TimingLogger timings = new TimingLogger(TAG, "isDeviceRooted");

            result = hasRootTestKeys();
            timings.addSplit("hasRootTags");


            if(!result) {
                result = hasSuperUserApk();
                timings.addSplit("hasSuperUserApk");
            }

            if(!result) {
                result = hasSuBinary();
                timings.addSplit("checkSu");
            }

            // Reached only when the tag, apk and su-binary checks have all returned false.
            if(!result) {
                result = RootTools.isAccessGiven();
                timings.addSplit("isAccessGiven");

            }

             timings.dumpToLog();

            return result;
       }




    /**
     * Method 1: check for root test keys.
     */
    public static boolean hasRootTestKeys() {
        String tags = Build.TAGS;
        // A TAGS value that contains "test-keys" anywhere, for example "release-keys,test-keys",
        // yields true, and a null TAGS yields false.
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        return false;

    }

    /**
     * Method 2: check for the Superuser apk.
     */
    public static boolean hasSuperUserApk() {
        boolean result = false;
        try {
            File file = new File("/system/app/Superuser.apk");

            result = file.exists();
        } catch(Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Method 3: check for the su binary.
     */
    public static boolean hasSuBinary() {
        boolean result = false;

        // The result is either null or a list of the command's output lines, and only its nullness
        // and size matter below.
        ArrayList<String> executedCommand =new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary);

        String osVersion = System.getProperty("os.version");

        // On a kernel version string containing "cyanogenmod", a non-null but empty output counts
        // as no su; elsewhere any non-null output, even an empty one, counts as su found.
        boolean isCM = osVersion.contains("cyanogenmod");

        if(isCM) {
            result = executedCommand == null || executedCommand.size() <=0 ? false : true;

        } else {
            result = executedCommand == null ? false : true;

        }

        return result;
    }
}
