// Stand-in for the Live SDK's REST client. OneDrive's server can't be had: the folder named by the
// system property "com.microsoft.live.root" (default <tmp>/onedrive) serves as the remote OneDrive.
// "me/skydrive" is its root; item ids are "folder.<relative path>" or "file.<relative path>".
// GET "<id>/files" lists a folder; download "<id>/content" reads a file.
package com.microsoft.live;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LiveConnectClient {
    private static final String ROOT = "me/skydrive";

    public LiveConnectClient(LiveConnectSession session) {
    }

    /**
     * In this stub only paths ending in "/files" are answered, by listing a local folder with just
     * id, name, type, updated_time and size per entry; any other path or missing folder gives a
     * resource_not_found error result instead of a call to the REST service.
     */
    public LiveOperation get(String path) throws LiveOperationException {
        try {
            File folder = path.endsWith("/files") ? resolve(path.substring(0, path.length() - 6)) : null;
            if (folder == null || !folder.isDirectory()) {
                return new LiveOperation(new JSONObject().put("error", new JSONObject()
                        .put("code", "resource_not_found").put("message", "The resource could not be found.")));
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String prefix = relative(path.substring(0, path.length() - 6));
            JSONArray data = new JSONArray();
            File[] children = folder.listFiles();
            if (children != null) {
                for (File child : children) {
                    String type = child.isDirectory() ? "folder" : "file";
                    data.put(new JSONObject()
                            .put("id", type + "." + prefix + child.getName())
                            .put("name", child.getName())
                            .put("type", type)
                            .put("updated_time", format.format(new Date(child.lastModified())))
                            .put("size", child.isDirectory() ? 0 : child.length()));
                }
            }
            return new LiveOperation(new JSONObject().put("data", data));
        } catch (JSONException e) {
            throw new LiveOperationException("Bad response", e);
        }
    }

    /**
     * In this stub the local file is opened directly, and anything that is not an existing file
     * throws at once rather than failing over the network.
     */
    public LiveDownloadOperation download(String path) throws LiveOperationException {
        File file = path.endsWith("/content") ? resolve(path.substring(0, path.length() - 8)) : null;
        if (file == null || !file.isFile()) {
            throw new LiveOperationException("The resource could not be found: " + path, null);
        }
        try {
            return new LiveDownloadOperation(new FileInputStream(file));
        } catch (IOException e) {
            throw new LiveOperationException("Download failed", e);
        }
    }

    private static String relative(String id) {
        if (ROOT.equals(id)) {
            return "";
        }
        return id.substring(id.indexOf('.') + 1) + "/";
    }

    private static File resolve(String id) {
        File root = new File(System.getProperty("com.microsoft.live.root",
                new File(System.getProperty("java.io.tmpdir"), "onedrive").getPath()));
        if (ROOT.equals(id)) {
            return root;
        }
        int dot = id.indexOf('.');
        String rel = id.substring(dot + 1);
        if (dot < 0 || rel.contains("..")) {
            return null;
        }
        return new File(root, rel);
    }
}
