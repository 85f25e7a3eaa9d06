/*
 * Static helpers for the app's local file storage: reading and writing text and streams, copying
 * and deleting trees, picking non-clashing names, sorting, and locating the directories that
 * stories, edits, thumbnails, uploads and caches live in. Shared content comes in two ways:
 * copyClipDataAsync runs copyClipDataFiles on an AsyncTask and reports to a CopyListener on the
 * main thread, while resolveFile turns a Uri into a local copy in the upload cache through
 * writeStream or copyFile. writeStream polls FileDownloader's cancel flag between 256 KB chunks.
 * Getters built on getAppDir get their directory from Context.getDir, which creates it when
 * missing, so no setup call is needed first.
 */
package com.quanovo.btchub.common.utils;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.FileDownloader;
import com.quanovo.btchub.common.files.MyFileOpener;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.HomeScreenPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class FileUtils
{
    private final static String TAG = FileUtils.class.getSimpleName();

    /**
     * Writes text as UTF-8, replacing any existing content; if a write fails, the half-written
     * file is deleted before the exception is rethrown.
     */
    public static void writeText(String text, File file) throws IOException
    {
        BufferedWriter bw = null;

        try
        {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            bw.write(text);
        }
        catch (IOException e)
        {
            // remove the partially written file
            if (bw != null) bw.close();
            // The writer is closed first so the stream is released before the delete; the finally
            // block then closes it again, which BufferedWriter treats as a no-op.
            file.delete();
            throw e;
        }
        finally
        {
            if (bw != null) bw.close();
        }
    }

    /**
     * Rebuilds the file line by line with the platform line separator, so original line endings
     * are normalized and every non-empty result ends with a separator; an empty file gives an
     * empty string.
     */
    public static String readText(File file) throws IOException
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

        try
        {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null)
            {
                sb.append(line);
                sb.append(System.getProperty("line.separator"));
                line = br.readLine();
            }

            return sb.toString();
        }
        finally
        {
            br.close();
        }
    }

    /**
     * Copies in 1 KB chunks and closes both streams on every exit, so the caller gives up the
     * input stream; a failure deletes the partial output before rethrowing.
     */
    public static void copyStreamToFile(InputStream input, File output) throws IOException
    {
        OutputStream out = null;

        try
        {
            out = new FileOutputStream(output);

            byte[] buf = new byte[1024];
            int len;

            while ((len = input.read(buf)) != -1) out.write(buf, 0, len);
            out.flush();
        }
        catch (IOException e)
        {
            // remove the partially written file
            if (out != null) out.close();
            output.delete();
            throw e;
        }
        finally
        {
            try { input.close(); } catch (IOException ignore) {}
            if (out != null) out.close();
        }
    }

    /**
     * Adds a MyFileOpener Uri for targetFile, or for every regular file beneath it when it is a
     * directory, and returns the same list so calls can be chained.
     */
    public static ArrayList<Uri> collectUris(File targetFile, ArrayList<Uri> allUris)
    {
        if (!targetFile.isDirectory())
        {
            allUris.add(MyFileOpener.buildMyFileUri(targetFile));
        }
        else
        {
            collectUrisRecursive(targetFile, allUris);
        }
        return allUris;
    }

    /**
     * Depth-first walk that adds files only, never directories; a directory whose listing fails
     * (listFiles gives null) adds nothing.
     */
    public static void collectUrisRecursive(File targetFile, ArrayList<Uri> allUris)
    {
        File[] files = targetFile.listFiles();

        if (files == null) return;

        for (File file : files)
        {
            if (file.isDirectory())
                collectUrisRecursive(file, allUris);
            else
                allUris.add(MyFileOpener.buildMyFileUri(file));
        }
    }

    /**
     * Returns file unchanged when its path is free; otherwise tries numbered suffixes from 2
     * placed before the extension. Example: with report.pdf and report-2.pdf present, the loop
     * rejects report-2.pdf and returns report-3.pdf.
     */
    public static File uniqueFile(File file)
    {
        File result = file;

        if (result.exists())
        {
            String ext = FileTypes.getFileExtension(Uri.encode(file.getName()));    // the extension, without starting dot
            int suffix = 2;

            while (result.exists())
            {
                String newName;
                if (ext.length() == 0)
                {
                    // Without an extension the suffix goes at the end, so notes becomes notes-2.
                    newName = file.getAbsolutePath() + "-" + suffix;
                }
                else
                {
                    // Each candidate is built from the original path, not the previous candidate,
                    // so suffixes replace one another instead of piling up.
                    newName = file.getAbsolutePath().replace("." + ext, "") + "-" + suffix + "." + ext;
                }
                result = new File(newName);
                suffix++;
            }
        }

        return result;
    }

    /**
     * Keeps the parent directory and the text after the last dot, replacing the rest with
     * newBaseName: /d/a.b.txt with x gives /d/x.txt, and a name without a dot gives /d/x. Any
     * exception returns original unchanged.
     */
    public static File withBaseName(File original, String newBaseName)
    {
        File result = original;
        try
        {
            String[] parts = original.getName().split("\\.");
            if (parts.length > 1)
            {
                result = new File(original.getParent() + "/" + newBaseName + "." + parts[parts.length - 1]);
            }
            else
            {
                result = new File(original.getParent() + "/" + newBaseName);
            }
        }
        catch (Exception e)
        {
            // ignore
        }

        return result;
    }

    public enum SortOrder { NAME, DATE, SIZE, TYPE }

    /**
     * Sorts in place: NAME by full path ascending, DATE newest first (b is compared with a), SIZE
     * smallest first, TYPE by extension text. Collections.sort is stable, so files with equal keys
     * keep their input order.
     */
    public static <T extends File> void sortFiles(List<T> files, final SortOrder sortOrder)
    {
        Collections.sort(files, new Comparator<T>()
        {
            @Override
            public int compare(T a, T b)
            {
                switch (sortOrder)
                {
                    case NAME:
                        return a.getAbsolutePath().compareTo(b.getAbsolutePath());
                    case DATE:
                        // Long.compare is only available from API 19; compareLong returns the same
                        // sign on older devices.
                        return Build.VERSION.SDK_INT >= 19
                                ? Long.compare(b.lastModified(), a.lastModified())
                                : compareLong(b.lastModified(), a.lastModified());
                    case SIZE:
                        return Build.VERSION.SDK_INT >= 19
                                ? Long.compare(a.length(), b.length())
                                : compareLong(a.length(), b.length());
                    case TYPE:
                        String aExt = FileTypes.getFileExtension(Uri.encode(a.getName()));
                        String bExt = FileTypes.getFileExtension(Uri.encode(b.getName()));
                        return aExt.compareTo(bExt);
                    default:
                        throw new IllegalArgumentException("SortOrder " + sortOrder + " not supported.");
                }
            }
        });
    }

    private static int compareLong(long a, long b)
    {
        return a < b ? -1 : a == b ? 0 : 1;
    }

    /**
     * Called on the main thread with either the copied files and a null error, or a null list and
     * the IOException that stopped the copy.
     */
    public interface CopyListener
    {
        void onResult(List<File> files, IOException error);
    }

    /**
     * Each call starts its own task, so one request yields exactly one callback from
     * onPostExecute.
     */
    public static void copyClipDataAsync(ClipData clipData, File targetDir, CopyListener listener)
    {
        new CopyClipDataTask(listener).execute(new CopyClipDataTask.ClipDataRequest(clipData, targetDir));
    }

    /**
     * Runs on the background thread. Copies each Uri item whose MIME type FileTypes recognizes
     * into targetDir under the provider's display name, skipping items with no Uri or an unknown
     * type. The first failure aborts the loop; files copied before it stay on disk but are not
     * returned.
     */
    private static List<File> copyClipDataFiles(ClipData clipData, File targetDir) throws IOException
    {
        List<File> files = new ArrayList<File>(clipData.getItemCount());
        ContentResolver contentResolver = App.getContext().getContentResolver();
        for (int i = 0; i < clipData.getItemCount(); i++)
        {
            ClipData.Item item = clipData.getItemAt(i);
            Uri uri = item.getUri();
            if (uri != null)
            {
                String mimeType = contentResolver.getType(uri);
                if (mimeType != null && FileTypes.isKnownExtensionFromMime(mimeType))
                {
                    String displayName = queryDisplayName(uri, contentResolver);
                    // Only the last path component of the display name is kept, dropping any
                    // directory part the provider sends.
                    File dstFile = new File(targetDir, new File(displayName).getName());
                    // The destination's canonical parent must be targetDir itself; a display name
                    // such as .. resolves to targetDir's parent and is rejected with an
                    // IOException.
                    if (!targetDir.getCanonicalFile().equals(dstFile.getCanonicalFile().getParentFile()))
                    {
                        throw new IOException("Invalid file name: " + displayName);
                    }
                    // An existing file is never overwritten; a clashing name gets a numeric
                    // suffix.
                    File uniqueDstFile = FileUtils.uniqueFile(dstFile);
                    // copyStreamToFile closes this stream.
                    InputStream stream = contentResolver.openInputStream(uri);
                    FileUtils.copyStreamToFile(stream, uniqueDstFile);
                    files.add(uniqueDstFile);
                }
            }
        }
        return files;
    }

    /**
     * Reads DISPLAY_NAME from the first row and closes the cursor on every exit; it expects the
     * provider to return a cursor with at least one row.
     */
    private static String queryDisplayName(Uri uri, ContentResolver resolver)
    {
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            int index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            return cursor.getString(index);
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The IOException is kept in a field because doInBackground can only return the file list;
     * onPostExecute passes both to the listener.
     */
    private static class CopyClipDataTask extends AsyncTask<CopyClipDataTask.ClipDataRequest, Void, List<File>>
    {
        /**
         * Packs both arguments into the single varargs parameter AsyncTask hands to
         * doInBackground; only params[0] is read.
         */
        static class ClipDataRequest
        {
            final ClipData clipData;
            final File targetDir;

            public ClipDataRequest(ClipData clipData, File targetDir)
            {
                this.clipData = clipData;
                this.targetDir = targetDir;
            }
        }

        private final CopyListener listener;
        private IOException error;

        CopyClipDataTask(CopyListener listener)
        {
            this.listener = listener;
        }

        @Override
        protected List<File> doInBackground(ClipDataRequest... params)
        {
            try
            {
                return copyClipDataFiles(params[0].clipData, params[0].targetDir);
            }
            catch (IOException e)
            {
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<File> resultFiles)
        {
            // With a null listener the copy still runs and its result is dropped.
            if (listener != null) listener.onResult(resultFiles, error);
        }
     }

    /**
     * Returns a File for filename inside the story directory, or null when that directory is
     * missing; the file itself need not exist.
     */
    public static File getStoryFile(String filename) {
        File result = null;
        File storyFiles = getStoryFilesDir();
        try {
            if (storyFiles.exists())
                result = new File(storyFiles, filename);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as getStoryFile, using the edited-stories directory.
     */
    public static File getEditedStoryFile(String filename) {
        File result = null;
        File storyFiles = getEditedStoryFilesDir();
        try {
            if (storyFiles.exists())
                result = new File(storyFiles, filename);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies a file, or a whole tree recursively, overwriting files already at dst. For a
     * directory, dst must be absent or already a directory, and mkdir creates only that one level,
     * not missing parents.
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (dst.exists() && !dst.isDirectory())
                throw new IOException("dst it not a diretory.");

            dst.mkdir();
            for (File f : src.listFiles()) {
                copyFile(f, new File(dst, f.getName()));
            }

        } else {
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }


    /**
     * Children go first because File.delete refuses a non-empty directory. The result only says
     * whether f itself was removed, so a child that stays behind shows up as false; null gives
     * false.
     */
    public static boolean deleteRecursively(File f) {
        boolean ok = false;

        if (f != null) {
            if (f.isDirectory()) {
                for (File child : f.listFiles())
                    deleteRecursively(child);
            }

            ok = f.delete();
        }

        return ok;
    }

    /**
     * The non-short-circuit & makes every directory get a delete attempt even after one fails; the
     * result is true only if all were removed.
     */
    public static boolean clearAllCaches() {
        return true
                & deleteRecursively(getStoryFilesDir())
                & deleteRecursively(HomeScreenPreferences.getHomeScreenDir())
                & deleteRecursively(getProfilePhotosDir())
                & deleteRecursively(getTempDownloadDir())
                & deleteRecursively(getMyFilesDir())
                & deleteRecursively(getEditedStoryFilesDir())
                & deleteRecursively(getZipDir())
                & deleteRecursively(getCompanyAssetsDir())
                & deleteRecursively(getUploadedDir())
                & deleteRecursively(getAnnotShareDir())
                & deleteRecursively(getCadDir());
    }

    /**
     * Context.getDir creates this private directory on first use, so each getter built on it
     * returns a directory that exists.
     */
    private static File getAppDir(String name) {
        return App.getContext().getDir(name, Context.MODE_PRIVATE);
    }

    public static File getStoryFilesDir() {
        return getAppDir("story_files");
    }

    public static File getEditedStoryFilesDir() {
        return getAppDir("story_files_edited");
    }

    /**
     * Lives on shared external storage rather than in the app's private storage; the directory is
     * returned even if mkdir fails.
     */
    public static File getCadDir() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/btc_cad";
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }

    /**
     * mkdirs creates the extracted subdirectory on each call when it is missing.
     */
    public static File getExtractedDir() {
        File dir = new File(getAppDir("btc_player"), "extracted");
        dir.mkdirs();
        return dir;
    }

    public static File getProfilePhotosDir() {
        return getAppDir("profile_photos");
    }

    public static File getTempDownloadDir() {
        return getAppDir("temp_download");
    }

    public static File getFeaturedImagesDir() {
        return getAppDir("featured_images");
    }

    public static File getMyFilesDir() {
        return getAppDir("myfiles");
    }

    /**
     * Subdirectory of the story directory; unlike its parent, it is not created here.
     */
    public static File getHtmlDir() {
        return new File(getStoryFilesDir(), "BTChtml");
    }

    public static File getThumbnailsDir() {
        return getAppDir("thumbnails");
    }

    /**
     * The forms subdirectories returned here and by getPendingUploadDir are not created by these
     * getters.
     */
    public static File getDraftFormsDir() {
        return new File(getAppDir("forms"), "draft");
    }

    public static File getPendingUploadDir() {
        return new File(getAppDir("forms"), "pending_upload");
    }

    /**
     * Location of hubFile in the story directory, built as a string; the file need not exist.
     */
    public static String getStoryFilePath(HubFile hubFile) {
        return String.format("%s%s%s", getStoryFilesDir().getAbsolutePath(), File.separator, hubFile.getName());
    }

    public static String getEditedStoryFilePath(HubFile hubFile) {
        return String.format("%s%s%s", getEditedStoryFilesDir().getAbsolutePath(), File.separator, hubFile.getName());
    }

    /**
     * Reads at most 10 lines as UTF-8 and puts a newline before each, so lines a and b give
     * newline, a, newline, b. Returns null for a null stream or a read error, an empty string for
     * an empty stream, and closes in in every case.
     */
    public static String readLines(InputStream in) {
        String result = null;

        if (in != null) {
            StringBuilder outString = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                int maxLines = 10;
                int linesCounter = 0;

                String line;

                // The counter is tested first so an eleventh line is never pulled from the stream.
                while (linesCounter < maxLines && (line = reader.readLine()) != null) {
                    linesCounter++;
                    outString.append("\n" + line); // newline before each line
                }

                reader.close();

            } catch (IOException e) {
                e.printStackTrace();
                return result;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            result = outString.toString();
        }

        return result;
    }

    /**
     * Removes the folder named folderName under the html directory, contents included, if it
     * exists.
     */
    public static void deleteHtmlFile(String folderName) {
        File file = new File(getHtmlDir(), folderName);
        if (file.exists()) {
            deleteRecursively(file);
        }
    }

    /**
     * Free space on the data partition available to normal apps, in whole MB rounded down. The
     * older branch casts block size to long before multiplying: 3,000,000 blocks of 4096 bytes is
     * 12,288,000,000 bytes, beyond int range, giving 11718 MB.
     */
    public static long getAvailableSpaceMb() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long bytesAvailable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            bytesAvailable = stat.getAvailableBlocks() * (long) stat.getBlockSize();
        }
        return bytesAvailable / (1024 * 1024);
    }

    /**
     * Bytes are summed before dividing, so small files still count: three files of 600 KB total
     * 1,843,200 bytes, which is 1 MB rather than 0. A null list throws.
     */
    public static long totalSizeMb(List<HubFile> list) {
        if (list == null)
            throw new NullPointerException();

        long sum = 0;
        for (HubFile f : list) {
            sum += f.length();
        }
        return sum / (1024 * 1024);
    }

    /**
     * Text after the last slash; with no slash lastIndexOf gives -1, so substring(0) returns the
     * whole string.
     */
    public static String getFileName(String path) {
        if (path == null) return null;
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public static File getZipDir() {
        return getAppDir("story_files_zip");
    }

    /**
     * Creates an empty storyName_files.zip in the zip directory when absent and returns its path;
     * an existing file is kept, not truncated.
     */
    public static String createZipFile(String storyName) throws IOException {
        File zipFile = new File(FileUtils.getZipDir(), storyName + "_files.zip");

        if (!zipFile.exists())
            zipFile.createNewFile();

        return zipFile.getPath();
    }

    /**
     * Deletes the zip directory itself, which the next getZipDir call creates again; exceptions
     * are logged, not thrown.
     */
    public static void cleanZipFolder() {
        try {
            deleteRecursively(getZipDir());
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            String message = "Failed to clean zip folder, because " + e.getLocalizedMessage();
            CrashReporter.logError(TAG, message);
        }
    }

    /**
     * Cuts at the last dot, so archive.tar.gz becomes archive.tar; a name without a dot comes back
     * unchanged.
     */
    public static String stripExtension(String s) {
        String result = s;
        if (null == s)
            return null;
        int i = s.lastIndexOf(".");
        if (i != -1) {
            result = s.substring(0, i);
        }
        return result;
    }

    /**
     * A name that isBtc reports on also loses the html folder named after it without extension;
     * then the file is deleted from the story directory. Delete results are ignored.
     */
    public static void deleteStoryFiles(Set<String> storyNames) {
        if (storyNames == null || storyNames.size() == 0)
            return;

        final File storiesDir = FileUtils.getStoryFilesDir();
        for (String storyName : storyNames) {
            if (FileTypes.isBtc(FileTypes.getFileExtension(storyName))) {
                FileUtils.deleteHtmlFile(FileUtils.stripExtension(storyName));
            }

            File file = new File(storiesDir, storyName);
            file.delete();
        }
    }

    /**
     * Same steps as deleteStoryFiles for HubFile objects, also deleting each file's thumbnail.
     */
    public static void deleteHubFiles(Set<HubFile> hubFiles) {
        if (hubFiles == null)
            return;

        for (HubFile hubFile : hubFiles) {
            String name = hubFile.getName();

            if (FileTypes.isBtc(FileTypes.getFileExtension(name))) {
                FileUtils.deleteHtmlFile(FileUtils.stripExtension(name));
            }

            hubFile.getThumbnailFile().delete();
            hubFile.delete();
        }
    }

    public static File getCompanyAssetsDir() {
        return getAppDir("Company_assets");
    }

    /**
     * Copies is to dest in 256 KB chunks, filling the buffer before each write, so cancellation is
     * checked once per full buffer. On cancellation both streams are closed, the bytes already
     * written stay in dest, and CanceledException is thrown. Both streams are closed on every
     * exit.
     */
    public static void writeStream(InputStream is, File dest) throws CanceledException, IOException {

        final int BUFFER_SIZE = 1024 * 256;//256K
        byte[] buffer = new byte[BUFFER_SIZE];
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(dest);

            int count = 0;
            int tempCount = 0;
            // read may return fewer bytes than asked, so tempCount tracks how full the buffer is
            // and the next read continues at that offset; reads of 100 KB, 100 KB and 56 KB fill
            // it before one write.
            while ((count = is.read(buffer, tempCount, buffer.length - tempCount)) != -1) {

                tempCount += count;

                if (tempCount == BUFFER_SIZE) {
                    if (FileDownloader.isCancelled()) {
                        // cancelled - cleanup
                        out.flush();
                        out.close();
                        is.close();
                        throw new CanceledException("Cancel download");
                    } else {
                        out.write(buffer, 0, tempCount);
                        tempCount = 0;
                    }
                }
            }

            // write remaining bytes
            out.write(buffer, 0, tempCount);

            out.flush();
        } finally {
            try {
                if (out != null) out.close();
            } finally {
                is.close();
            }
        }
    }

    /**
     * Path in the upload cache directory with name appended as-is; nothing is created.
     */
    public static File getUploadedFile(String name) {
        return new File(getUploadedDir().getPath() + File.separator + name);
    }

    private static File getUploadedDir() {
        return getAppDir("files_uploaded");
    }

    public static File getAnnotShareDir() {
        return getAppDir("annot_share");
    }

    public static Uri getAnnotationPageUri(String glName) {
        // content uri of an annotation page served by the files provider
        return Uri.parse("content://com.quanovo.thehub.filesprovider" + File.separator + "temp_annotation_pages" + File.separator + glName);
    }

    public static Uri rewriteAnnotationUri(Uri from) {
        // the ipc contentprovider path doesnt match the actual path, so fix it before it goes through
        return Uri.parse(from.toString().replace("content://com.quanovo.thehub.filesprovider/temp_annotation_pages", "file://" + getAnnotShareDir()));
    }

    public static void clearAnnotShare() {
        deleteRecursively(getAnnotShareDir());
    }

    public static String getAnnotSharePath(String glName) {
        return getAnnotShareDir().getPath() + File.separator + glName;
    }

    /**
     * Reads at most the first 10 lines of the file at this path through readLines, then passes
     * them to DateTextFormatter.escapeHtml.
     */
    public static String readFileText(String uri) throws FileNotFoundException {

        InputStream html_ins = new FileInputStream(uri);
        String html_str = readLines(html_ins);
        html_str = DateTextFormatter.escapeHtml(html_str);

        return  html_str;
    }

    /**
     * Produces a local File and a display name for a Uri. content: takes the name from
     * DISPLAY_NAME and copies the data into the upload cache; file: copies the file there too;
     * other schemes use the _data column as a path or convert the Uri directly. Failures are
     * logged and leave file null.
     */
    public static ResolvedFile resolveFile(Uri uri, Context context) {
        File file = null;
        String filename = null;

        if (uri != null) {
            if ("content".equals(uri.getScheme())) {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                // An empty result is turned into a null cursor, so the not-found branch covers
                // both cases.
                if (cursor != null && !cursor.moveToFirst()) {
                    cursor.close();
                    cursor = null;
                }
                if (cursor != null) {
                    filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    // try to write temp file for consistency
                    cursor.close();

                    try {
                        // When the display name has no extension, one is taken from the Uri text,
                        // so the cached copy gets an extension.
                        if (TextUtils.isEmpty(FileTypes.getFileExtension(filename))) {
                            filename = filename + "." + FileTypes.getFileExtension(uri.toString());
                        }
                        // getName drops any directory part, keeping the copy inside the upload
                        // directory; a later copy with the same name replaces the earlier one.
                        File dest = getUploadedFile(new File(filename).getName());
                        writeStream(context.getContentResolver().openInputStream(uri), dest);
                        file = dest;
                    } catch (CanceledException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }

                } else {
                    Log.d(TAG, "File not found by uri " + uri);
                }

            } else if ("file".equals(uri.getScheme())) {
                File src = new File(uri.getPath());
                File dest = getUploadedFile(src.getName());
                // The name is set before copying, so a display name is returned even if the copy
                // fails.
                filename = dest.getName();
                // copy to upload cache
                try {
                    FileUtils.copyFile(src, dest);
                    file = dest;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }  else {
                try {
                    Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        filename = cursor.getString(0);
                        file = new File(filename);
                        cursor.close();
                    } else {
                        IllegalArgumentException e = new IllegalArgumentException("couldn not get file/displayname from file with uri " + uri);
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        // A file: Uri string converts directly; for other schemes the File
                        // constructor throws, and the exception is logged below.
                        file = new File(new URI(uri.toString()));
                    }
                } catch (URISyntaxException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }
        // filename can still be null here when no name was found.
        return new ResolvedFile(file, FileTypes.removeExtension(filename));
    }

    /**
     * Value returned by resolveFile; either field may be null.
     */
    public static class ResolvedFile {

        public final File file;
        public final String displayName;

        ResolvedFile(File file, String displayName) {
            this.file = file;
            this.displayName = displayName;
        }
    }


    /**
     * Part after the last slash, the input itself when there is no slash, and null for null.
     */
    public static String getNameFromPath(String path) {
        if (null != path) {
            int index = path.lastIndexOf("/");
            if (-1 != index)
                path = path.substring(index+1);
        }
        return path;

    }
    /**
     * Cuts at the last occurrence of the extension FileTypes reports, so photo.jpg becomes photo;
     * with an empty extension the name is returned unchanged.
     */
    public static String removeExtension(String filename) {
        String extension = FileTypes.getFileExtension(filename);
        if (!TextUtils.isEmpty(extension) && filename.lastIndexOf("."+extension) != -1)
            return filename.substring(0, filename.lastIndexOf("."+extension));
        else
            return filename;
    }

    /**
     * getCadDir creates the directory when it is missing, so this call may create it just before
     * deleting it; exceptions are logged, not thrown.
     */
    public static void cleanCadFolder() {
        try {
            File dir = FileUtils.getCadDir();
            if (dir.exists()) {
                deleteRecursively(dir);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            String message = "Failed to cleanCADfolder, because " + e.getLocalizedMessage();
            Log.e(TAG, message);
        }
    }

    public static String getFileNameFromUri(Uri uri) throws FileNotFoundException {
        String docuFileLocation;
        String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
            List<String> paths = uri.getPathSegments();
            if (paths.size() >= 2 && paths.get(1) != null && paths.get(1).length() != 0) {
                docuFileLocation = paths.get(1);
            } else {
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
            }
        } else if ("file".equals(scheme)) {
            if (uri.getPath().startsWith(getHtmlDir().getAbsolutePath())) {
                List<String> paths = uri.getPathSegments();
                docuFileLocation = paths.get(paths.size() - 2);
            } else {
                docuFileLocation = uri.getLastPathSegment();
            }
        } else {
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
        return docuFileLocation;
    }
}
