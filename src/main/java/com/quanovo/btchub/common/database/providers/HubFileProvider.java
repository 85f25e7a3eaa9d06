/*
 * Serves files from five app directories to content resolver clients through URIs under the
 * com.quanovo.thehub.filesprovider authority. onCreate registers one URI pattern per directory.
 * openFile and query each map a URI to a directory and build a File through resolveInside, then
 * either open it or report its name and size. resolveInside compares canonical paths, so a
 * relative part such as ../ cannot leave the chosen directory. Only the edited-files and my-files
 * directories honour write modes; the other three open read-only, and insert, update and delete
 * change nothing.
 */
package com.quanovo.btchub.common.database.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import com.quanovo.btchub.common.utils.FileTypes;
import com.quanovo.btchub.common.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HubFileProvider extends ContentProvider {

    public static final String TAG = HubFileProvider.class.getSimpleName();

    /**
     * Match codes returned by uriMatcher. openFile and query switch on them, and any other value,
     * including NO_MATCH, is not served.
     */
    private static final int ZIP_DIR = 0x01;
    private static final int FILES_DIR = 0x02;
    private static final int TEMP_ANNOTATION_PAGES = 0x03;
    private static final int MY_FILES_DIR = 0x04;
    private static final int EDITED_FILES_DIR = 0x05;

    /**
     * Built in onCreate and read by openFile, query and getType, which Android calls only after
     * onCreate has returned.
     */
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        // In UriMatcher a * matches exactly one path segment. So files/<a>/<b> and
        // files_edited/<a>/<b> need two segments after their prefix, while zip, myfiles and
        // temp_annotation_pages take one.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.quanovo.thehub.filesprovider", "zip/*", ZIP_DIR);
        uriMatcher.addURI("com.quanovo.thehub.filesprovider", "files/*/*", FILES_DIR);
        uriMatcher.addURI("com.quanovo.thehub.filesprovider", "myfiles/*", MY_FILES_DIR);
        uriMatcher.addURI("com.quanovo.thehub.filesprovider", "temp_annotation_pages/*", TEMP_ANNOTATION_PAGES);
        uriMatcher.addURI("com.quanovo.thehub.filesprovider", "files_edited/*/*", EDITED_FILES_DIR);

        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int type = uriMatcher.match(uri);

        // try another way
        if(type == UriMatcher.NO_MATCH && uri.getPath().startsWith("/myfiles/")) {
            type = MY_FILES_DIR;
        }
        int fileMode;
        // "w" opens write-only without truncation and "wt" adds truncation. Any other mode string,
        // including "r" and "rw", opens read-only.
        if (mode.equals("w")) {
            fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY;
        }
        else if (mode.equals("wt")) {
            fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE;
        }
        // assume no append
        else {
            fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
        }
        File file;
        switch (type) {
            case ZIP_DIR:
                // Only the final URI segment names the file, and the requested mode is ignored
                // here.
                file = resolveInside(FileUtils.getZipDir(), uri.getLastPathSegment());
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

            case FILES_DIR:
                // The file name comes from FileUtils.getFileNameFromUri. As with ZIP_DIR, the file
                // opens read-only whatever mode was asked for.
                file = resolveInside(FileUtils.getStoryFilesDir(), FileUtils.getFileNameFromUri(uri));
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

            case EDITED_FILES_DIR:
                file = resolveInside(FileUtils.getEditedStoryFilesDir(), FileUtils.getFileNameFromUri(uri));
                // Same name source as FILES_DIR, but this branch honours the mode mapped above.
                return ParcelFileDescriptor.open(file, fileMode);

            case MY_FILES_DIR:
                // Keeps every segment after the first one, subfolders included: for
                // /myfiles/docs/a.pdf, indexOf("/", 1) is 8 and substring(9) is docs/a.pdf.
                String path = uri.getPath();
                int firstIndex = path.indexOf("/", 1);
                path = path.substring(firstIndex+1);
                file = resolveInside(FileUtils.getMyFilesDir(), path);
                return ParcelFileDescriptor.open(file, fileMode);

            case TEMP_ANNOTATION_PAGES:
                file = resolveInside(FileUtils.getAnnotShareDir(), uri.getLastPathSegment());
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

            default:
                // URIs matching no pattern and lacking the /myfiles/ prefix end here instead of
                // opening anything.
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
    }

    /**
     * Joins baseDir's string form and relative with a separator, canonicalises both paths and
     * requires the file's canonical path to start with the base path plus a trailing separator.
     * The separator matters: with base /data/my, ../my2/x becomes /data/my2/x, which starts with
     * /data/my but not with /data/my/, so it is rejected. The returned File is the uncanonicalised
     * one, and its existence is not checked. IOException is rewrapped so callers handle a single
     * exception type.
     */
    private static File resolveInside(Object baseDir, String relative) throws FileNotFoundException {
        File base = new File(baseDir + File.separator);
        File file = new File(baseDir + File.separator + relative);
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new FileNotFoundException("File outside of provider directory: " + relative);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return file;
    }

    /**
     * update, delete and insert change no data: the first two report 0 rows and insert returns
     * null.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * The MIME type is inferred from the last path segment alone, whichever pattern the URI
     * matches.
     */
    @Override
    public String getType(Uri uri) {
        uriMatcher.match(uri);
        return FileTypes.getMimeTypeFromPath(uri.getLastPathSegment().toString());
    }

    /**
     * Resolves the file the same way as openFile but never opens it. It returns a one-row cursor
     * when the file exists, and null when the URI is unmatched, the file is missing or
     * resolveInside rejects the path.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int type = uriMatcher.match(uri);
        // try another way
        if(type == UriMatcher.NO_MATCH && uri.getPath().startsWith("/myfiles/")) {
            type = MY_FILES_DIR;
        }
        File file = null;
        try {
            switch (type) {
                case ZIP_DIR:
                    file = resolveInside(FileUtils.getZipDir(), uri.getLastPathSegment());
                    break;

                case FILES_DIR:
                    file = resolveInside(FileUtils.getStoryFilesDir(), FileUtils.getFileNameFromUri(uri));
                    break;
                case EDITED_FILES_DIR:
                    file = resolveInside(FileUtils.getEditedStoryFilesDir(), FileUtils.getFileNameFromUri(uri));
                    break;
                case MY_FILES_DIR:
                    String path = uri.getPath();
                    int firstIndex = path.indexOf("/", 1);
                    path = path.substring(firstIndex+1);
                    file = resolveInside(FileUtils.getMyFilesDir(), path);
                    break;

                case TEMP_ANNOTATION_PAGES:
                    file = resolveInside(FileUtils.getAnnotShareDir(), uri.getLastPathSegment());
                    break;
            }
            MatrixCursor cursor = null;

            // A missing file gives a null cursor, not an empty one.
            if (file != null && file.exists()) {
                // With no projection, the cursor carries the two columns clients use for a file's
                // name and size.
                if (projection == null) {
                    projection = new String[] {
                            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
                    };
                }
                cursor = new MatrixCursor(projection);
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; ++i) {
                    if (projection[i].equals(OpenableColumns.DISPLAY_NAME)) {
                        // The display name is the URI's last segment, not the resolved file's
                        // name; for /myfiles/docs/a.pdf it is a.pdf.
                        row[i] = uri.getLastPathSegment();
                    }
                    else if (projection[i].equals(OpenableColumns.SIZE)) {
                        // Size in bytes from File.length.
                        row[i] = file.length();
                    }
                    else {
                        // Unknown columns are logged and left null instead of failing the query.
                        Log.w(TAG, "Unrecognised column " + projection[i]);
                        row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }
        catch (FileNotFoundException e) {
            return null;
        }
    }
}
