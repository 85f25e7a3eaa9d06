// Stand-in for the Radaee PDF library's Global settings (the library and its native renderer are
// not served); documents are read and drawn by Apache PDFBox instead, see Document and Page.
package com.radaee.pdf;

import android.app.Activity;

import java.io.File;

public final class Global {
    /** 0 draft, 1 normal (fast), 2 best quality; Page.RenderToBmp reads it. */
    public static int render_mode = 1;
    /** The view mode the reader starts in. */
    public static int def_view = 0;
    /** Colour of selected and found text. */
    public static int selColor = 0x400000C0;
    /** Folder for the renderer's scratch files. */
    public static String tmp_path;

    private Global() {
    }

    /** PDFBox needs no activation, so the key, e-mail and company are not used. */
    public static void setActivationParameters(int mode, String key, String email, String company) {
    }

    public static boolean Init(Activity activity) {
        File dir = new File(activity.getCacheDir(), "rdtmp");
        tmp_path = dir.getPath();
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void RemoveTmp() {
        File[] files = tmp_path == null ? null : new File(tmp_path).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
