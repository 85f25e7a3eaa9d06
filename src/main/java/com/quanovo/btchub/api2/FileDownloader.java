/*
 * Downloads a URL into a named file through the session's HTTP transport. It writes first to a
 * .tmp file in the target folder and renames that file once the transfer finishes, so a partial
 * download never sits under the final name. Failures from bad arguments, I/O, cancellation or
 * anything unexpected all leave as a DownloadFileException. A volatile static cancelled flag can
 * be set and read from any thread.
 */
package com.quanovo.btchub.api2;

import com.quanovo.btchub.api2.exceptions.DownloadFileException;
import com.quanovo.btchub.api2.http.HttpTransport;
import com.quanovo.btchub.common.utils.CanceledException;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

public class FileDownloader {

    private final static String TAG = FileDownloader.class.getSimpleName();

    private static volatile boolean cancelled;

    /**
     * Download a file to a temp file in the target folder and then rename it on completion.
     *
     * @param filename name of the file to create
     * @param url address to download from
     * @param dir folder to store the file in
     * @throws com.quanovo.btchub.api2.exceptions.DownloadFileException
     */
    public static void downloadFile(String filename, String url, File dir) throws DownloadFileException {
        try {
            // An empty name or URL is rejected before anything on disk changes. A null filename or
            // url throws NullPointerException, which the last handler logs and wraps.
            if (filename.length() == 0) {
                throw new DownloadFileException(filename, url, "filename cannot be empty.");
            }

            if (url.length() == 0) {
                throw new DownloadFileException(filename, url, "url cannot be empty. Filename: " + filename);
            }

            // The mkdirs result is not checked; a folder that cannot be created shows up as an
            // IOException from createNewFile.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File tempFile = new File(dir, filename + ".tmp");

            // A temp file left by an earlier attempt is removed so the download starts from an
            // empty file.
            if (tempFile.exists()) {
                tempFile.delete();
            }

            tempFile.createNewFile();

            HttpTransport transport = ApiSession.getInstance().getTransport();
            transport.download(url, tempFile);

            // rename to full file
            File finalFile = new File(dir, filename);
            // Any existing file with the final name is removed before the rename. If renameTo
            // still fails, the IOException below becomes a DownloadFileException.
            finalFile.delete();
            if (!tempFile.renameTo(finalFile))
                throw new IOException("Could not move downloaded file into place: " + filename);

            tempFile.delete();

        } catch (IOException e) {
            e.printStackTrace();
            throw new DownloadFileException(filename, url, e.toString());
        } catch (CanceledException e) {
            e.printStackTrace();
            throw new DownloadFileException(filename, url, e.toString());
        } catch (DownloadFileException e) {
            throw e;
        } catch (Exception e) {
            // Only unexpected exceptions are reported to Crashlytics; I/O and cancellation
            // failures are just printed.
            Crashlytics.logException(e);
            e.printStackTrace();
            throw new DownloadFileException(filename, url, e.toString());
        }
    }

    public static void setCancelled(boolean b) {
        cancelled = b;
    }

    public static boolean isCancelled() {
        return cancelled;
    }
}
