package com.quanovo.btchub.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.FileDownloader;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.HomeScreenPreferences;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;

public class FileUtils2 {

    static final String TAG = FileUtils2.class.getSimpleName();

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

    private static File getAppDir(String name) {
        return App.getContext().getDir(name, Context.MODE_PRIVATE);
    }

    public static File getStoryFilesDir() {
        return getAppDir("story_files");
    }

    public static File getEditedStoryFilesDir() {
        return getAppDir("story_files_edited");
    }

    public static File getCadDir() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/btc_cad";
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdir();
        return dir;
    }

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

    public static File getHtmlDir() {
        return new File(getStoryFilesDir(), "BTChtml");
    }

    public static File getThumbnailsDir() {
        return getAppDir("thumbnails");
    }

    public static File getDraftFormsDir() {
        return new File(getAppDir("forms"), "draft");
    }

    public static File getPendingUploadDir() {
        return new File(getAppDir("forms"), "pending_upload");
    }

    public static String getStoryFilePath(HubFile hubFile) {
        return String.format("%s%s%s", getStoryFilesDir().getAbsolutePath(), File.separator, hubFile.getName());
    }

    public static String getEditedStoryFilePath(HubFile hubFile) {
        return String.format("%s%s%s", getEditedStoryFilesDir().getAbsolutePath(), File.separator, hubFile.getName());
    }

    public static String readLines(InputStream in) {
        String result = null;

        if (in != null) {
            StringBuilder outString = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                int maxLines = 10;
                int linesCounter = 0;

                String line;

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

    public static void deleteHtmlFile(String folderName) {
        File file = new File(getHtmlDir(), folderName);
        if (file.exists()) {
            deleteRecursively(file);
        }
    }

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

    public static long totalSizeMb(List<HubFile> list) {
        if (list == null)
            throw new NullPointerException();

        long sum = 0;
        for (HubFile f : list) {
            sum += f.length();
        }
        return sum / (1024 * 1024);
    }

    public static String getFileName(String path) {
        if (path == null) return null;
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public static File getZipDir() {
        return getAppDir("story_files_zip");
    }

    public static String createZipFile(String storyName) throws IOException {
        File zipFile = new File(FileUtils2.getZipDir(), storyName + "_files.zip");

        if (!zipFile.exists())
            zipFile.createNewFile();

        return zipFile.getPath();
    }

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

    public static void deleteStoryFiles(Set<String> storyNames) {
        if (storyNames == null || storyNames.size() == 0)
            return;

        final File storiesDir = FileUtils2.getStoryFilesDir();
        for (String storyName : storyNames) {
            if (FileTypes.isBtc(FileTypes.getFileExtension(storyName))) {
                FileUtils2.deleteHtmlFile(FileUtils2.stripExtension(storyName));
            }

            File file = new File(storiesDir, storyName);
            file.delete();
        }
    }

    public static void deleteHubFiles(Set<HubFile> hubFiles) {
        if (hubFiles == null)
            return;

        for (HubFile hubFile : hubFiles) {
            String name = hubFile.getName();

            if (FileTypes.isBtc(FileTypes.getFileExtension(name))) {
                FileUtils2.deleteHtmlFile(FileUtils2.stripExtension(name));
            }

            hubFile.getThumbnailFile().delete();
            hubFile.delete();
        }
    }

    public static File getCompanyAssetsDir() {
        return getAppDir("Company_assets");
    }

    public static void writeStream(InputStream is, File dest) throws CanceledException, IOException {

        final int BUFFER_SIZE = 1024 * 256;//256K
        byte[] buffer = new byte[BUFFER_SIZE];
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(dest);

            int count = 0;
            int tempCount = 0;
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

    public static String readFileText(String uri) throws FileNotFoundException {

        InputStream html_ins = new FileInputStream(uri);
        String html_str = readLines(html_ins);
        html_str = DateTextFormatter.escapeHtml(html_str);

        return  html_str;
    }

    public static ResolvedFile resolveFile(Uri uri, Context context) {
        File file = null;
        String filename = null;

        if (uri != null) {
            if ("content".equals(uri.getScheme())) {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && !cursor.moveToFirst()) {
                    cursor.close();
                    cursor = null;
                }
                if (cursor != null) {
                    filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    // try to write temp file for consistency
                    cursor.close();

                    try {
                        if (TextUtils.isEmpty(FileTypes.getFileExtension(filename))) {
                            filename = filename + "." + FileTypes.getFileExtension(uri.toString());
                        }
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
                filename = dest.getName();
                // copy to upload cache
                try {
                    FileUtils2.copyFile(src, dest);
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
        return new ResolvedFile(file, FileTypes.removeExtension(filename));
    }

    public static class ResolvedFile {

        public final File file;
        public final String displayName;

        ResolvedFile(File file, String displayName) {
            this.file = file;
            this.displayName = displayName;
        }
    }


    public static String getNameFromPath(String path) {
        if (null != path) {
            int index = path.lastIndexOf("/");
            if (-1 != index)
                path = path.substring(index+1);
        }
        return path;

    }
    public static String removeExtension(String filename) {
        String extension = FileTypes.getFileExtension(filename);
        if (!TextUtils.isEmpty(extension) && filename.lastIndexOf("."+extension) != -1)
            return filename.substring(0, filename.lastIndexOf("."+extension));
        else
            return filename;
    }

    public static void cleanCadFolder() {
        try {
            File dir = FileUtils2.getCadDir();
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
