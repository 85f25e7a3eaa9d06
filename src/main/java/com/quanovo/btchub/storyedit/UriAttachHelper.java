/*
 * Turns a list of URIs into HubFile objects, hands them one at a time to a FileAddedListener, and
 * reports whether at least one file was added.
 */
package com.quanovo.btchub.storyedit;

import android.content.Context;
import android.net.Uri;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.utils.FileUtils;

import java.net.URISyntaxException;
import java.util.List;

public class UriAttachHelper {

    /**
     * A null list adds nothing and returns false; URIs that resolve to no file are skipped without
     * error.
     */
    public static boolean attachUris(Context context, FileAddedListener fileAddedListener, List<Uri> uris) throws URISyntaxException {
        int fileCounter = 0;
        if (uris != null) {
            for (Uri uri : uris) {
                List<String> segments = uri.getPathSegments();
                if ("content".equals(uri.getScheme()) && segments.size() >= 2 && "files".equals(segments.get(0))) {
                    HubFile hubFile = HubDataAccess.getInstance().getHubFileByName(segments.get(1));
                    fileAddedListener.onFileAdded(hubFile);
                    fileCounter += 1;
                } else {
                    FileUtils.ResolvedFile resolved = FileUtils.resolveFile(uri, context);
                    // If the URI does not resolve directly, it is retried once after
                    // rewriteAnnotationUri.
                    if (resolved.file == null)
                        resolved = FileUtils.resolveFile(FileUtils.rewriteAnnotationUri(uri), context);

                    if (resolved.file != null) {
                        HubFile hubFile = new HubFile(-1, -1, resolved.file, resolved.displayName);
                        fileAddedListener.onFileAdded(hubFile);
                        fileCounter += 1;
                    }
                }
            }
        }
        return fileCounter > 0;
    }

    public interface FileAddedListener {
        void onFileAdded(HubFile hubFile);
    }
}
