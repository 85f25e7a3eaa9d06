/*
 * Uploads local draft stories, which have negative ids and are marked ready to upload, one at a
 * time on the IntentService worker thread. For each draft, it builds an add-story request from the
 * draft's fields, files, location constraints, events and tags, sends it, and passes the result to
 * handleUploadResult. On success, handleUploadResult deletes the draft, its tags and its local
 * upload copies; on failure, it resets the draft's flags and shows a toast. A progress
 * notification covers each story, and the sync manager's in-progress flag is set around the loop
 * before a sync is requested at the end.
 */
package com.quanovo.btchub.sync;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.FileDownloader;
import com.quanovo.btchub.api2.apis.AddStoryAPI;
import com.quanovo.btchub.api2.apis.HubAPI;
import com.quanovo.btchub.api2.apis.StoryApis;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.Geolocation;
import com.quanovo.btchub.common.models.HubEvent;
import com.quanovo.btchub.common.models.RTables;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.Tag;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadStoryIntentService extends IntentService {
    private final static String TAG = UploadStoryIntentService.class.getSimpleName();
    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it
     * between drafts.
     */
    private volatile boolean mDestroyed; // service has been destroyed
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;
    private Resources resources;

    public UploadStoryIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = NotificationManagerCompat.from(this);
        this.notificationBuilder = ViewUtils.createNotificationBuilder();
        this.resources = App.getContext().getResources();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When downloads are cancelled, nothing is uploaded and the sync flag is left untouched.
        if (FileDownloader.isCancelled()) {
            return;
        }
        //Find draft stories and upload
        List<Story> draftSFList = HubDataAccess.getInstance().queryList(
                Story.Columns.URI_VIEW_STORIES_WITH_DESCRIPTION, null,
                "_id <  0 AND draft_ready_to_upload=1", null, null, Story.class);

        // With no ready drafts, the method returns before setting the sync flag, so no sync is
        // requested either.
        if (draftSFList.isEmpty()) {
            return;
        }

        SyncManager.getInstance().setSyncInProgress(true);

        for (Story draftStory : draftSFList) {
            // Stopping is checked only between drafts; a draft whose request has started runs to
            // completion.
            if (mDestroyed || Thread.currentThread().isInterrupted()) {
                break;
            }
            // A null message is sent as an empty string.
            AddStoryAPI ac = StoryApis.createStoryBundle(draftStory.getChannelId(), draftStory.getTitle(), (draftStory.getMessage() != null) ? draftStory.getMessage() : "");
            // The draft, and the story it revises if any, are marked as syncing; the failure path
            // in handleUploadResult clears both marks.
            HubDataAccess.getInstance().setBooleanById(Story.Columns.URI, "is_syncing", true, draftStory.getId());
            Integer originalStoryId = draftStory.getOriginalOfDraftId();
            // A draft of an existing story carries that story's revision id in the request.
            if (originalStoryId != null) {
                Integer originalRevId = HubDataAccess.getInstance().getRevisionId(originalStoryId);
                ac.setRevisionId(originalRevId);
                HubDataAccess.getInstance().setBooleanById(Story.Columns.URI, "is_syncing", true, originalStoryId);
            }
            // loadFiles must run before getFiles; loadLocationConstraints, loadEvents and loadTags
            // are paired with their getters in the same way further down.
            draftStory.loadFiles(this);
            List<HubFile> localFiles = new ArrayList<HubFile>();
            List<HubFile> existingFiles = new ArrayList<HubFile>();
            for (HubFile file : draftStory.getFiles()) {
                // Files with a local copy are sent as uploads; the rest are already on the server
                // and are only described in JSON.
                if (file.hasLocalFile()) {
                    localFiles.add(file);
                } else {
                    existingFiles.add(file);
                }
            }
            // The notification is posted before the request is built, listing only the files that
            // will be uploaded.
            showUploadProgress(localFiles, draftStory.getTitle());
            ac.setSharing(draftStory.getSharingMask())
                    .setProtected(draftStory.isProtected())
                    .setExpiresAt(draftStory.getExpiresAt())
                    .setPublishAt(draftStory.getPublishAt())
                    .setCitrix(draftStory.getCitrix())
                    .setPriorityOrder(draftStory.getPriorityOrder())
                    .setHighlight(draftStory.isHighlighted())
                    .setNotify(draftStory.areNotificationsEnabled() ? 1 : 0)
                    .setAnnotating(draftStory.isAnnotatable());
            Integer featuredImgId = draftStory.getFeaturedImgId();
            if (featuredImgId != null) {
                ac.setFeaturedImageId(featuredImgId);
            }
            if (draftStory.getType() == Story.Type.QUICK_FILE) {
                ac.setQuickFile(true);
            }
            String quicklink = draftStory.getQuicklink();
            if (quicklink != null) {
                ac.setQuickLink(true).
                        setQuickLinkUrl(quicklink).
                        setQuickLinkFallback(draftStory.getQuicklinkFallback());
            }
            // Existing files i.e.already on server
            if (!existingFiles.isEmpty()) {
                JSONArray existingFilesJson = new JSONArray();
                for (int k = 0; k < existingFiles.size(); k++) {
                    JSONObject existingFile = new JSONObject();
                    // A JSON error is printed and the object is still appended, possibly without
                    // the fields that follow the failed one.
                    try {
                        existingFile.put(HubAPI.API_FIELD.NAME.key(), existingFiles.get(k).getName());
                        existingFile.put(HubAPI.API_FIELD.DESCRIPTION.key(), existingFiles.get(k).getDescription());
                        existingFile.put(HubAPI.API_FIELD.SHARE_STATUS.key(), existingFiles.get(k).getShareType());
                        existingFile.put(HubAPI.API_FIELD.SOURCE.key(), existingFiles.get(k).getSource());
                        existingFile.put(HubAPI.API_FIELD.WATERMARK_OVERLAY.key(), existingFiles.get(k).getWatermarkOverlay());
                        Integer existingFileConvertSettings = existingFiles.get(k).getConvertSettings();
                        // The convert settings key is left out when the file has no setting.
                        if (existingFileConvertSettings != null) {
                            existingFile.put(HubAPI.API_FIELD.CONVERT_SETTINGS.key(), existingFileConvertSettings);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    existingFilesJson.put(existingFile);
                }
                if (existingFilesJson.length() != 0) {
                    ac.setExistingFiles(existingFilesJson.toString());
                }
            }

            // Upload files
            if (!localFiles.isEmpty()) {
                // Index j ties each upload file to its watermark, share type and convert setting
                // slot; the count sent equals the number of local files.
                int uploadFileCount = 0;
                for (int j = 0; j < localFiles.size(); j++) {
                    // The upload reads the copy at FileUtils.getUploadedFile for the file name,
                    // and removeStoryFiles deletes that same path after a successful upload.
                    ac.addFileAt(j, FileUtils.getUploadedFile(localFiles.get(j).getName()));
                    ac.setWatermarkOverlay(j, localFiles.get(j).getWatermarkOverlay());
                    ac.addServerShareFile(j, localFiles.get(j).getShareType());
                    ac.setConvertSetting(j, localFiles.get(j).getConvertSettings());
                    uploadFileCount++;
                }
                ac.setFileCount(uploadFileCount);
            }

            // Update location constraints: if there is geo-constraints, upload them.
            draftStory.loadLocationConstraints(this);
            List<Geolocation> locationConstraints = draftStory.getLocationConstraints();
            if (locationConstraints != null && !locationConstraints.isEmpty()) {
                String locationJson = JsonParser2.toJsonGeolocations(locationConstraints);
                ac.setLocationConstraints(true).
                        setLocConstraintsData(locationJson);
            }

            //update event
            draftStory.loadEvents(this);
            List<HubEvent> eventList = draftStory.getEvents();
            if (eventList != null && !eventList.isEmpty()) {
                // The first four entries of the joined event fields are passed in order.
                String[] event = HubEvent.joinEventFields(eventList);
                ac.setEvent(event[0],
                        event[1],
                        event[2],
                        event[3]);
            }

            //update tags
            draftStory.loadTags(this);
            List<Tag> tagsList = draftStory.getTags();
            if (tagsList != null && !tagsList.isEmpty()) {
                StringBuilder tags = new StringBuilder();
                for (Tag tag : tagsList) {
                    tags.append(tag.getName());
                    tags.append(";");
                }
                // Each tag name is followed by ";", and the final one is cut off: tags "a" and "b"
                // give "a;b;" and then "a;b". The list is non-empty, so the length is at least
                // one.
                tags.setLength(tags.length() - 1);
                ac.setTags(tags.toString());
            }

            // execute blocks the worker thread until the server responds or the request fails.
            ApiResponse2 response = ac.execute();
            handleUploadResult(response, draftStory, localFiles);

            // The progress notification is removed after each story, whether the upload succeeded
            // or failed.
            cancelUploadNotification();
        }
        SyncManager.getInstance().setSyncInProgress(false);
        // The sync flag is cleared before this sync request, after all drafts have been processed
        // or the loop has stopped.
        SyncManager.startServiceSync(this, false);
    }

    /**
     * Deletion runs on its own thread so the worker can move on; results of delete are ignored.
     */
    private void removeStoryFiles(final List<HubFile> storyFiles) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (HubFile file : storyFiles) {
                    File f = FileUtils.getUploadedFile(file.getName());
                    f.delete();
                }
            }
        }, "remove story files").start();
    }

    /**
     * On success, the draft and its local data are removed and failed file uploads or a toast are
     * reported. On failure, the draft's flags are reset and a failure toast is shown.
     */
    private void handleUploadResult(ApiResponse2 response, Story draftStory, List<HubFile> uploadedFiles) {
        if (response.isSuccess()) {
            //get tag ids of the draft story
            List<Integer> tagIds = HubDataAccess.getInstance().queryList(
                    RTables.URI_STORIES_TAGS,
                    new String[]{"c_tag_id"}, "c_story_id=?", new String[]{Integer.toString(draftStory.getId())}, null, Integer.class);
            HubDataAccess.getInstance().deleteById(Story.Columns.URI, draftStory.getId());
            //remove tags of draft uploaded story
            if (tagIds != null && !tagIds.isEmpty()) {
                // One placeholder per tag id, so a single delete removes all of the draft's tags.
                this.getContentResolver().delete(Tag.TagContract.URI,
                        "_id " + QueryUtils.placeholders(tagIds.size()),
                        QueryUtils.idArgs(tagIds));
            }

            removeStoryFiles(uploadedFiles);

            // A sync is requested per uploaded story, so the new server copy can arrive before the
            // loop ends.
            SyncManager.startServiceSync(this, false);
            if (response.getBody() != null) {
                JsonObject body = response.getJsonObject();
                JsonArray failedUploads = body.getAsJsonArray("failed_uploads");
                // Each failed upload's filename becomes a line of one notification; with none, a
                // success toast is shown.
                if (failedUploads.size() > 0) {
                    NotificationCompat.Builder mBuilder = ViewUtils.createNotificationBuilder();
                    mBuilder.setContentTitle(getText(R.string.file_upload_failed));
                    mBuilder.setContentText(String.format(getString(R.string.story_), draftStory.getTitle()));
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    inboxStyle.setBigContentTitle(getText(R.string.file_upload_failed));
                    inboxStyle.addLine(String.format(getString(R.string.failed_files_of_story), draftStory.getTitle()));
                    for (int i = 0; i < failedUploads.size(); i++) {
                        inboxStyle.addLine(failedUploads.get(i).getAsJsonObject().getAsJsonPrimitive("filename").getAsString());
                    }
                    mBuilder.setStyle(inboxStyle);
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(R.id.notif_upload_failed, mBuilder.build());
                } else {
                    // Toasts are posted to the main looper because this code runs on the
                    // IntentService worker thread.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            DeviceUtils.showToast(getApplicationContext(), getString(R.string.entity_uploaded, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryName()));
                        }
                    });
                }
            } else {
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceUtils.showToast(getApplicationContext(), getString(R.string.error_occurred));
                    }
                });
            }
        } else {
            // A response without an exception clears the ready flag, so the draft is not picked up
            // again; after an exception, such as a failed request, the flag stays and the next run
            // retries the draft.
            if (!response.hasException()) {
                HubDataAccess.getInstance().setBooleanById(Story.Columns.URI, "draft_ready_to_upload", false, draftStory.getId());
            }
            HubDataAccess.getInstance().setBooleanById(Story.Columns.URI, "is_syncing", false, draftStory.getId());
            Integer originalStoryId = draftStory.getOriginalOfDraftId();
            if (originalStoryId != null) {
                HubDataAccess.getInstance().setBooleanById(Story.Columns.URI, "is_syncing", false, originalStoryId);
            }
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DeviceUtils.showToast(getApplicationContext(), getString(R.string.entity_upload_failed, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryName()));
                }
            });
        }
    }

    /**
     * The progress bar is indeterminate, and the notification is ongoing with low priority; the
     * builder is reused, so each story replaces the previous content.
     */
    private void showUploadProgress(List<? extends File> files, String streamTitle) {
        NotificationCompat.InboxStyle inbox = buildProgressStyle(0, files);
        notificationBuilder
                .setProgress(100, 0, true)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setContentTitle(resources.getString(R.string.uploading_entity, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryName()) + ": " + streamTitle)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setStyle(inbox)
                .setContentText(resources.getString(R.string.uploading));
        notificationManager.notify(R.id.notif_uploading_story_id, notificationBuilder.build());
    }

    private NotificationCompat.InboxStyle buildProgressStyle(int startPos, List<? extends File> files) {
        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle()
                .setBigContentTitle(getString(R.string.uploading));
        // At most five files from startPos are listed: with seven files and startPos 0, five lines
        // appear, followed by a count of 7.
        for (int position = startPos; position < files.size() && (position < startPos + 5); position++) {
            final File file = files.get(position);
            inbox.addLine(file.getName()
                    + " "
                    + ViewUtils.formatSize((int) file.length()));
        }
        return inbox.addLine(resources.getString(R.string.d_files_in_queue, files.size() - startPos));
    }

    private void cancelUploadNotification() {
        notificationManager.cancel(R.id.notif_uploading_story_id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the flag makes the upload loop stop before its next draft.
        mDestroyed = true;
    }

    public static void stop() {
        Intent intent = new Intent(App.getContext(), UploadStoryIntentService.class);
        App.getContext().stopService(intent);
    }

    public static void start() {
        Intent intent = new Intent(App.getContext(), UploadStoryIntentService.class);
        // IntentService queues start intents and handles them in turn, so each start runs the
        // draft loop again.
        App.getContext().startService(intent);
    }
}
