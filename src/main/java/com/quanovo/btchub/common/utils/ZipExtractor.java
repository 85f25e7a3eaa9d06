/*
 * Unpacks a zip file on disk into a destination directory, streaming each entry through a 1 KB
 * buffer. Entries whose canonical path would leave the destination are skipped, existing files are
 * never overwritten, and a file left half-written by an error or a FileDownloader cancellation is
 * deleted. Cancellation and I/O errors end the whole extraction and are logged rather than thrown.
 */
package com.quanovo.btchub.common.utils;

import android.util.Log;

import com.quanovo.btchub.api2.FileDownloader;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

    private static final String TAG = ZipExtractor.class.getSimpleName();

    private String zipPath;
    private String destDir;

    public ZipExtractor(String zipPath, String destDir) {
        this.zipPath = zipPath;
        this.destDir = destDir;
        // Creates the destination up front so files can be written even for a zip with no
        // directory entries.
        ensureDirectory("");
    }

    public void extract() {
        try {
            ZipInputStream zipInputStream = null;
            try {
                ZipEntry entry;
                FileInputStream fis = new FileInputStream(zipPath);
                zipInputStream = new ZipInputStream(fis);
                final int BUFFER = 1024;
                byte buffer[] = new byte[BUFFER];

                while ((entry = zipInputStream.getNextEntry()) != null) {
                    FileOutputStream out = null;
                    File partial = null;
                    try {
                        if (entry.isDirectory()) {
                            if (isInsideDestDir(new File(destDir, entry.getName()))) {
                                ensureDirectory(entry.getName());
                            }
                            continue;
                        }

                        String name = entry.getName();

                        // Skips path-escaping names: with destDir /data/x, the name ../y resolves
                        // to /data/y and is dropped.
                        if (!isInsideDestDir(new File(destDir, name))) {
                            continue;
                        }

                        if (name.lastIndexOf("/") != -1) {
                            File file = new File(destDir + name.substring(0, name.lastIndexOf("/")));
                            if (!file.exists()) file.mkdirs();
                        }

                        File file = new File(destDir, name);
                        // An existing file is left as is and its entry skipped; partial marks the
                        // new file for deletion until all its bytes are written.
                        if (!file.exists()) {
                            file.createNewFile();
                            partial = file;
                        } else {
                            continue;
                        }

                        out = new FileOutputStream(file);

                        int count = 0;
                        while ((count = zipInputStream.read(buffer)) != -1) {

                            // Checked after every read, so a logout stops extraction within one
                            // buffer; the exception unwinds through the finally blocks, which
                            // delete the partial file and close the streams.
                            if( FileDownloader.isCancelled() ) {
                                throw new CanceledException("Logging out, cancel unzipping");
                            }

                            out.write(buffer, 0, count);
                        }
                        partial = null;
                    } finally {
                        if (partial != null)
                            partial.delete();
                        // Runs for skipped entries too, since continue still passes through this
                        // finally.
                        zipInputStream.closeEntry();
                        if (null != out)
                            out.close();
                    }
                }
            } finally {
                if( zipInputStream != null ) {
                    zipInputStream.close();
                }
            }
        } catch (CanceledException e) {
            e.printStackTrace();
            Log.i(TAG, "unzip", e);
        } catch (IOException e) {
            Crashlytics.logException(new IOException("Error unzipping file " + zipPath + "\n" + e.toString(), e));
            e.printStackTrace();
            Log.e(TAG, "unzip", e);
        }
    }

    private boolean isInsideDestDir(File file) throws IOException {
        String base = new File(destDir).getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator suffix stops a sibling such as /data/xy from matching base /data/x.
        return path.equals(base) || path.startsWith(base + File.separator);
    }

    /**
     * Appends the entry name to destDir directly, so the empty name used by the constructor
     * targets destDir itself.
     */
    private void ensureDirectory(String entryName) {
        File file = new File(destDir + entryName);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
    }
}
