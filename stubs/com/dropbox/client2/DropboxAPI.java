// Stand-in for the Dropbox Core SDK's API client. The Dropbox server can't be had: the folder named
// by the system property "com.dropbox.client2.root" (default <tmp>/dropbox) serves as the remote
// Dropbox, with real listing and downloads.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxAPI<S extends AndroidAuthSession> {
    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    public static class Entry {
        public boolean isDir;
        public List<Entry> contents;
        public String path;
        public String modified;
        public long bytes;
    }

    /**
     * The hash and rev arguments are ignored, so a full entry is returned even when the Dropbox
     * SDK would fail with a not-modified status.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File file = resolve(path);
        if (!file.exists()) {
            // This throws a plain DropboxException; the Dropbox SDK throws its
            // DropboxServerException with a 404 status here.
            throw new DropboxException("Not found: " + path);
        }
        Entry entry = toEntry(file, path);
        if (entry.isDir && list) {
            entry.contents = new ArrayList<Entry>();
            File[] children = file.listFiles();
            if (children != null) {
                String prefix = path.endsWith("/") ? path : path + "/";
                for (File child : children) {
                    // Listing stops at fileLimit children, and a value of 0 or less means no cap;
                    // the Dropbox API instead fails the call when a folder holds more entries than
                    // the limit.
                    if (fileLimit > 0 && entry.contents.size() >= fileLimit) {
                        break;
                    }
                    entry.contents.add(toEntry(child, prefix + child.getName()));
                }
            }
        }
        return entry;
    }

    public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
        File file = resolve(path);
        if (!file.isFile()) {
            throw new DropboxException("Not a file: " + path);
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                os.write(buffer, 0, read);
                done += read;
                if (listener != null) {
                    listener.onProgress(done, file.length());
                }
            }
            os.close();
        } catch (IOException e) {
            throw new DropboxException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private File resolve(String path) throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxException("Session not linked");
        }
        if (path == null || path.contains("..")) {
            throw new DropboxException("Bad path: " + path);
        }
        File root = new File(System.getProperty("com.dropbox.client2.root",
                new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
        return new File(root, path);
    }

    private static Entry toEntry(File file, String path) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Entry entry = new Entry();
        entry.isDir = file.isDirectory();
        entry.path = path;
        entry.modified = format.format(new Date(file.lastModified()));
        entry.bytes = entry.isDir ? 0 : file.length();
        return entry;
    }
}
