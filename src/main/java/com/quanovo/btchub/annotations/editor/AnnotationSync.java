/*
 * Pushes locally queued annotation changes to the server and pulls remote changes into the store.
 * syncPendingAnnotations first walks the store's pending annotations, deleting or adding each one
 * through the API. It then drains a privacy-toggle queue that is kept as one string in
 * AnnotationPreferences, using popPendingUpdate, which rewrites the queue before each request is
 * sent. fetchAnnotations hands the parsed server list to the store. Every response is read as soon
 * as its call returns, so each method waits on its requests one after another.
 */
package com.quanovo.btchub.annotations.editor;

import android.net.Uri;

import com.quanovo.btchub.annotations.models.HubAnnotation;
import com.quanovo.btchub.annotations.models.HubAnnotationStore;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.FileDownloader;
import com.quanovo.btchub.api2.apis.AnnotationAPI;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.preferences.AnnotationPreferences;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.crashlytics.android.Crashlytics;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class AnnotationSync {

    public static final String TAG = AnnotationSync.class.getSimpleName();

    /**
     * Shared with the caller; the results of every sync are written back into it.
     */
    private HubAnnotationStore store;

    public AnnotationSync(HubAnnotationStore store) {
        this.store = store;
    }

    /**
     * True when either source of work is non-empty, so a caller can skip syncPendingAnnotations
     * when both the pending list and the privacy queue are empty.
     */
    public boolean hasPendingAnnotations() {
        return store.getPendingAnnotations().size() > 0 || AnnotationPreferences.getAnnotationPrivacyToggleQueue().length() > 0;
    }

    /**
     * Returns the number of requests that succeeded, counting deletes, adds and privacy toggles
     * alike; failures are not counted and do not stop the loop.
     */
    public int syncPendingAnnotations() {
        int success = 0;

        for (HubAnnotation annot: store.getPendingAnnotations()) {
            // Cancellation is checked only between pending annotations, and returning here also
            // skips the privacy queue, which stays stored for a later sync.
            if (FileDownloader.isCancelled())
                return success;
            // A record flagged for deletion is only deleted, even if it is also flagged for
            // update; records with neither flag are passed over.
            if (annot.isNeedDelete()) {
                ApiResponse2 response = AnnotationAPI.deleteAnnotation(annot.getId()).execute();
                if (response.isSuccess()) {
                    success++;
                    store.deleteById(annot.getId());
                } else if (!response.hasException()) {
                    Crashlytics.logException(new Throwable("Failed to delete annotation. Response:" + response));
                }
            } else if (annot.isNeedUpdate()) {
                ApiResponse2 response = AnnotationAPI.addAnnotation(annot.getFilename(),
                        annot.getData(), annot.getStoryId(), annot.isPrivate() ? 1 : 0).execute();
                if (response.isSuccess()) {
                    try {
                        // The server's new id is read from the "id" field of the JSON body; if
                        // that field is missing, the add is neither counted nor marked synced,
                        // although the response reported success.
                        int annotId = response.getJson().getInt("id");
                        success++;
                        // markSynced receives the server id together with the local file and user
                        // ids; the local record id is not passed.
                        store.markSynced(annotId, annot.getFileId(), annot.getUserId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Crashlytics.logException(new Throwable("Failed to add annotation. Response:" + response, e));
                    }
                } else if (!response.hasException()) {
                    Crashlytics.logException(new Throwable("Failed to add annotation. Response:" + response));
                }
            }
        }
        // Each pass pops one queue entry, and the queue is saved before the request is made, so an
        // entry is gone whether or not the request succeeds.
        while (true) {
            PendingUpdate update = popPendingUpdate();
            if (update == null) {
                break;
            } else {
                ApiResponse2 response = AnnotationAPI.toggleAnnotationPrivacy(
                        update.filename, update.privacy, update.storyId).execute();
                if (response.isSuccess()) {
                    success++;
                } else {
                    // On failure the local privacy is set to the opposite of the requested value
                    // (a request for 1 stores 0), because the entry has already left the queue and
                    // will not be retried.
                    store.setPrivate(update.annotationId, UserPreferences.getUserId(), 
                            update.privacy == 1 ? 0 : 1);
                    Crashlytics.logException(new Throwable("Failed to update annotation privacy, response:" + response));
                }
            }
        }
        return success;
    }

    // Fetches annotations changed since the given time and stores them locally on success.
    public ApiResponse2 fetchAnnotations(double update_at) {
        // The response is returned whether or not it succeeded, so callers can inspect failures;
        // only a successful body is parsed and handed to the store.
        ApiResponse2 r = AnnotationAPI.getAnnotations(update_at).execute();

        if (r.isSuccess()) {
            List<HubAnnotation> annotations = JsonParser2.parseAnnotations(r.getBody());
            store.syncAnnotations(annotations);
        }

        return r;
    }

    /**
     * Queue entries are "annotId:privacy:storyId:filename" joined by '@' with a trailing '@'; the
     * filename is URI-encoded, so no field contains ':' or '@'. Returns null when the queue is empty.
     */
    private PendingUpdate popPendingUpdate() {
        // Example: the queue "5:1:9:a@5:0:9:a@5:1:9:a@" splits into three entries, since split
        // drops the trailing empty piece. The head is "5:1:9:a" and the rest is "5:0:9:a" and
        // "5:1:9:a". One head/opposite pair is removed, the stored queue becomes "" and the head
        // is returned.
        String privacyToggleQueue = AnnotationPreferences.getAnnotationPrivacyToggleQueue();
        PendingUpdate ret = null;

        if (privacyToggleQueue.length() > 0) {
            String[] items = privacyToggleQueue.split("@");
            String head = items[0];

            List<String> list = new ArrayList<String>(Arrays.asList(items));
            list.remove(0);

            // Drop pairs of this toggle and its opposite from the rest of the queue
            String annotId = head.split(":")[0];
            String requestedPrivacy = head.split(":")[1];
            String storyId = head.split(":")[2];
            String filename = head.split(":")[3];
            // The opposite is built from the still-encoded filename, so it matches entries
            // textually as they are stored.
            String requestedOpposite =
                    annotId.concat(requestedPrivacy.equals("1") ? ":0" : ":1").concat(":" + storyId).concat(":" + filename);
            // Removing matched pairs lets opposing toggles later in the queue cancel out without
            // either being sent, while the head itself is still sent.
            while (list.indexOf(head) != -1 && list.indexOf(requestedOpposite) != -1) {
                list.remove(list.indexOf(head));
                list.remove(list.indexOf(requestedOpposite));
            }
            // A non-empty queue gets its trailing '@' back to keep the stored format described
            // above.
            String newQueue = Joiner.on('@').join(list);
            if (newQueue.length() > 0)
                newQueue += "@";
            AnnotationPreferences.setAnnotationPrivacyToggleQueue(newQueue);

            // Parsed only after the shortened queue has been saved.
            ret = PendingUpdate.parse(head);
        }

        return ret;
    }

    /**
     * One privacy toggle: the annotation id, the requested privacy as 1 or 0 (the same encoding
     * addAnnotation receives for isPrivate), the story id and the decoded filename.
     */
    public static class PendingUpdate {
        private final int annotationId;
        private final int privacy;
        private final int storyId;
        private final String filename;

        public PendingUpdate(int annotationId, int privacy, int storyId, String filename) {
            this.annotationId = annotationId;
            this.privacy = privacy;
            this.storyId = storyId;
            this.filename = filename;
        }

        /**
         * Expects four ':'-separated fields. An empty string yields null, and a non-numeric id,
         * privacy or story field makes Integer.parseInt throw. The filename is URI-decoded only
         * here, after the queue matching has been done on the encoded form.
         */
        public static PendingUpdate parse(String str) {
            if (str.length() == 0)
                return null;
            String[] parts = str.split(":");
            int annotId = Integer.parseInt(parts[0]);
            int privacy = Integer.parseInt(parts[1]);
            int storyId = Integer.parseInt(parts[2]);
            String filename = Uri.decode(parts[3]);
            return new PendingUpdate(annotId, privacy, storyId, filename);
        }
    }
}
