// Stand-in for the Box Android SDK's client. Box's server can't be had: the folder named by the
// system property "com.box.boxandroidlibv2.root" (default <tmp>/box) serves as the remote Box, with
// real folder listing and downloads. Item ids are paths relative to that folder; "0" is its root.
package com.box.boxandroidlibv2;

import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.authorization.OAuthRefreshListener;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.interfaces.IFileTransferListener;
import com.box.boxjavalibv2.requests.requestobjects.BoxDefaultRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class BoxAndroidClient {
    private final List<OAuthRefreshListener> refreshListeners = new ArrayList<OAuthRefreshListener>();
    private BoxOAuthToken authData;

    /**
     * All four arguments are ignored in this stub, unlike the SDK client, which keeps the client
     * id and secret for OAuth.
     */
    public BoxAndroidClient(String clientId, String clientSecret, Object resourceHub, Object jsonParser) {
    }

    public void authenticate(BoxOAuthToken authData) {
        this.authData = authData;
    }

    public void addOAuthRefreshListener(OAuthRefreshListener listener) {
        // Listeners are only stored: this stub never refreshes a token, so they are never called,
        // unlike the SDK, which notifies them on refresh.
        refreshListeners.add(listener);
    }

    public FilesManager getFilesManager() {
        return new FilesManager();
    }

    public FoldersManager getFoldersManager() {
        return new FoldersManager();
    }

    private File resolve(String id) throws AuthFatalFailureException, BoxServerException {
        if (authData == null || authData.getAccessToken() == null) {
            throw new AuthFatalFailureException();
        }
        if (id == null || id.contains("..")) {
            throw new BoxServerException("Bad id: " + id, 400);
        }
        File root = new File(System.getProperty("com.box.boxandroidlibv2.root",
                new File(System.getProperty("java.io.tmpdir"), "box").getPath()));
        File file = "0".equals(id) ? root : new File(root, id);
        if (!file.exists()) {
            throw new BoxServerException("Not found: " + id, 404);
        }
        return file;
    }

    public class FilesManager {
        public void downloadFile(String fileId, File destination, IFileTransferListener listener,
                BoxDefaultRequestObject requestObject) throws BoxRestException, BoxServerException,
                AuthFatalFailureException, IOException, InterruptedException {
            File source = resolve(fileId);
            InputStream in = new FileInputStream(source);
            OutputStream out = null;
            try {
                out = new FileOutputStream(destination);
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (Thread.interrupted()) {
                        listener.onCanceled();
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    listener.onProgress(done);
                }
            } catch (IOException e) {
                listener.onIOException(e);
                return;
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            listener.onComplete("ok");
        }
    }

    public class FoldersManager {
        public BoxCollection getFolderItems(String folderId, BoxFolderRequestObject requestObject)
                throws BoxRestException, BoxServerException, AuthFatalFailureException {
            File folder = resolve(folderId);
            String prefix = "0".equals(folderId) ? "" : folderId + "/";
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            ArrayList<BoxTypedObject> entries = new ArrayList<BoxTypedObject>();
            File[] children = folder.listFiles();
            if (children != null) {
                for (File child : children) {
                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put(BoxTypedObject.FIELD_ID, prefix + child.getName());
                    item.put("name", child.getName());
                    item.put(BoxTypedObject.FIELD_MODIFIED_AT,
                            iso.format(new Date(child.lastModified())).replaceAll("(\\d\\d)(\\d\\d)$", "$1:$2"));
                    item.put("size", (double) (child.isDirectory() ? 0 : child.length()));
                    if (child.isDirectory()) {
                        item.put(BoxTypedObject.FIELD_TYPE, "folder");
                        entries.add(new BoxAndroidFolder(item));
                    } else {
                        item.put(BoxTypedObject.FIELD_TYPE, "file");
                        entries.add(new BoxFile(item));
                    }
                }
            }
            Map<String, Object> collection = new HashMap<String, Object>();
            collection.put("total_count", entries.size());
            collection.put("entries", entries);
            return new BoxCollection(collection);
        }
    }
}
