/*
 * Holds a single log tag constant equal to the class's simple name.
 */
package com.quanovo.btchub.common.utils;

public class LogTags {

    public static final String TAG = LogTags.class.getSimpleName();

}
