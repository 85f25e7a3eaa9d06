/*
 * Applies a structure response from the server to the local content provider and to the file
 * cache. sync fetches the response for a server time and, only on success, syncLatestPush runs
 * syncStructure, which parses the body and writes deletions, groups, users, tabs, links, channels,
 * stories, tags, aliases and collections in that order as batches of ContentProviderOperations.
 * The order matters because later steps read the IDs stored by earlier ones (stories check stored
 * channel, user and featured image IDs, for instance) and drop or clear references that are not
 * found, logging each through FieldErrorLogger. Files of deleted file and story rows gather in
 * pendingFiles; after the structure is written, names still present in the file table are taken
 * out of that set, the rest are deleted from disk and the downloader service is started.
 */
package com.quanovo.btchub.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimingLogger;

import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.AuthApis;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.Alias;
import com.quanovo.btchub.common.models.Auth;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Comment;
import com.quanovo.btchub.common.models.Deletion;
import com.quanovo.btchub.common.models.Entity;
import com.quanovo.btchub.common.models.FeaturedImage;
import com.quanovo.btchub.common.models.Feed;
import com.quanovo.btchub.common.models.Geolocation;
import com.quanovo.btchub.common.models.GetStructure;
import com.quanovo.btchub.common.models.Groups;
import com.quanovo.btchub.common.models.HubCollection;
import com.quanovo.btchub.common.models.HubEvent;
import com.quanovo.btchub.common.models.HubTab;
import com.quanovo.btchub.common.models.Link;
import com.quanovo.btchub.common.models.RTables;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.Tag;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.UserPraise;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.reporting.InteractionTracker;
import com.quanovo.btchub.common.utils.CrashReporter;
import com.quanovo.btchub.common.utils.FieldErrorLogger;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.sync.files.FileDownloaderService;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteConstraintException;

import org.json.JSONException;

/**
 * Sync task for the structure endpoint; an instance holds pendingFiles from the deletion step
 * until the disk cleanup, and since syncLatestPush replaces that set at its start, two overlapping
 * runs on one instance would share and overwrite it.
 */
public class GetStructureSync extends SyncTask {
    private static final String TAG = GetStructureSync.class.getSimpleName();

    /**
     * Files whose local copies may be deleted, gathered by applyDeletions; it is created anew in
     * syncLatestPush, so applyDeletions needs that call to have run first or this is still null.
     */
    private Set<HubFile> pendingFiles;

    /**
     * Fixed preference key for this task; changing the string would stop matching any value
     * already saved under the old one.
     */
    @Override
    public String getPrefKey() {
        return "server_time_get_structure";
    }

    /**
     * The task is due only when the update flags in the auth payload report a structure change.
     */
    @Override
    public boolean isDue(Auth auth) {
        return auth.getUpdates().getStructure();
    }

    /**
     * Requests the structure for serverTime and applies it only when the response is successful;
     * the response is returned in both cases so the caller sees its status, while failures while
     * applying surface as SyncException from syncLatestPush.
     */
    @Override
    public ApiResponse2 sync(double serverTime) throws SyncException {
        ApiResponse2 response = AuthApis.getStructure(serverTime).execute();

        if (response.isSuccess()) syncLatestPush(response);

        return response;
    }

    /**
     * Uploads pending interaction data, then applies the structure and the file cleanup in a fixed
     * order; any failure is logged, given to CrashReporter together with the login state, and
     * rethrown as a SyncException that carries the response.
     */
    private void syncLatestPush(ApiResponse2 response) throws SyncException {
        InteractionTracker.uploadPending();

        TimingLogger timings = new TimingLogger("SyncService", "syncLatestPush");

        String message;

        try {
            // Nothing in this block declares JSONException; this keeps its handler below legal
            if (false) {
                throw (JSONException) null;
            }
            // A new set per run, so files queued by an earlier run are not handled again;
            // applyDeletions fills it during syncStructure.
            pendingFiles = new HashSet<>();
            syncStructure(response);
            // Runs after syncStructure so that files whose filenames are again in the file table
            // after this response, for example re-sent with a story, are dropped from the set and
            // kept on disk.
            removeExistingFiles(pendingFiles);
            // Only the files still left in the set are deleted, and the downloader service is
            // started after that cleanup.
            FileUtils.deleteHubFiles(pendingFiles);
            FileDownloaderService.start();
        } catch (SyncException e) {
            // The section methods wrap provider failures as SyncException, so the message and the
            // rethrown exception use the wrapped cause rather than the wrapper.
            message = "syncGetStructure() " + e.getCause().getMessage() + " isLoggedIn:" + LoginPreferences.isLogged();

            Log.e(TAG, message);

            e.getCause().printStackTrace();

            CrashReporter.setMessage(message);

            throw new SyncException(e.getCause(), response);
        } catch (JSONException e) {
            message = "syncGetStructure() " + e.getMessage() + " isLoggedIn:" + LoginPreferences.isLogged();

            Log.e(TAG, message);

            e.printStackTrace();

            CrashReporter.setMessage(message);

            throw new SyncException(e, response);
        } catch (SQLiteConstraintException e) {
            // Constraint errors from the database are reported as server data that breaks local
            // relations; this clause must come before the catch of Exception, which already covers
            // it and would make this clause a compile error if it came first.
            message = "Sync failed because of inconsistent data from the server: " + e.getLocalizedMessage() + " isLoggedIn:" + LoginPreferences.isLogged();

            Log.e(TAG, message);

            e.printStackTrace();

            CrashReporter.setMessage(message);

            throw new SyncException(e, response);
        } catch (Exception e) {
            // Catches everything else, such as the IllegalArgumentException entityUri throws for
            // an unknown entity, so every failure reaches the caller as a SyncException.
            message = "Sync failed because of " + e.getLocalizedMessage() + " isLoggedIn:" + LoginPreferences.isLogged();

            Log.e(TAG, message);

            e.printStackTrace();

            CrashReporter.setMessage(message);

            throw new SyncException(e, response);
        }

        // Reached only when nothing was thrown, since every handler above rethrows.
        timings.addSplit("stories synched");
        timings.dumpToLog();
    }

    /**
     * Parses the body and writes each section in dependency order; when the body is null or empty,
     * which TextUtils.isEmpty covers both, it is only logged and no table changes.
     */
    private void syncStructure(ApiResponse2 structureResponse) throws SyncException {
        if (!TextUtils.isEmpty(structureResponse.getBody())) {
            TimingLogger syncTime = new TimingLogger(TAG, "sync timings");

            /** Parse Structure */
            GetStructure structure = JsonParser2.parseStructure(structureResponse.getBody());

            /** Deletions */
            applyDeletions(structure.getDeletions());
            // Deletions run first, so rows the server removed no longer count as valid references
            // when later steps read their ID sets from the tables.
            syncTime.addSplit("execute deletions");

            /** User Groups */
            syncGroups(structure.getGroups());
            syncTime.addSplit("sync UserGroups");

            /** Users **/
            List<User> users = structure.getUsers();
            // Users are written before channels and stories because syncStories checks story
            // authors, comment authors and subscribers against the stored user table.
            syncUsers(users);
            syncTime.addSplit("sync users");

            /** Current user among the synced users */
            int userId = UserPreferences.getUserId();
            for (User user : users) {
                if (user.getId() == userId) {
                    SyncManager.getInstance().getLastSyncResponse();
                    break;
                }
            }
            syncTime.addSplit("sync users settings");

            /** Tabs **/
            syncTabs(structure.getTabs());
            syncTime.addSplit("sync tabs:");

            /** Links **/
            syncLinks(structure.getLinks());
            syncTime.addSplit("sync links:");


            /** Channels **/
            syncTime.addSplit("sync channels");
            // Channels follow tabs and precede stories: syncChannels links only to stored tab IDs,
            // and syncStories keeps only stories whose channel ID is stored. Passing false selects
            // toContentValues rather than the sorting variant.
            syncChannels(structure.getChannels(), false);
            syncTime.addSplit("Backend call took:");

            /** Stories **/
            syncStories(structure.getStories());
            // Tags, aliases and collections come after stories because each checks its story IDs
            // against the story table written by syncStories.
            syncTime.addSplit("sync stories");

            /** Tags **/
            syncTags(structure.getTags());
            syncTime.addSplit("sync tags");

            /** Aliases **/
            syncAliases(structure.getAliases());
            syncTime.addSplit("sync aliases");

            /** Collections */
            syncCollections(structure.getCollections());
            syncTime.addSplit("sync collections");

            syncTime.dumpToLog();
        } else {
            Log.e(TAG, "no latest push from back end");
        }
    }

    /**
     * Turns each Deletion into delete operations: entries with ids delete rows of the table that
     * entityUri maps the entity to, and entries without ids but with alias ids delete alias rows
     * by story and channel. Provider errors are only logged here, so the sync goes on, but an
     * unknown entity makes entityUri throw and that is not caught here.
     */
    private void applyDeletions(List<Deletion> deletions) {
        ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
        ArrayList<ContentProviderOperation> aliasesOps = Lists.newArrayList();
        for (Deletion d : deletions) {
            List<Integer> ids = d.getIds();
            List<Deletion.AliasDeletion> aliasesIds = d.getAliasIds();
            if (ids != null) {
                Entity e = d.getEntity();
                Uri uri = entityUri(e);
                // The selection is "_id" followed by QueryUtils.placeholders for the list size,
                // with whereArgs holding the ids as strings in the same order; ids [4, 9] give
                // whereArgs {"4", "9"}.
                String where = "_id" + QueryUtils.placeholders(ids.size());
                String[] whereArgs = new String[ids.size()];
                for (int i = 0; i < whereArgs.length; ++i) {
                    whereArgs[i] = String.valueOf(ids.get(i));
                }

                ops.add(ContentProviderOperation.newDelete(uri)
                        .withSelection(where, whereArgs)
                        .build());

                /** we need to delete files from the device **/
                if (Entity.File.equals(e)) {
                    // Each deleted file that is still stored is queued in pendingFiles; the lookup
                    // must happen now, because the batch at the end of this method removes the row
                    // it reads.
                    for (int fileId : ids) {
                        HubFile file = HubDataAccess.getInstance().getHubFile(fileId);
                        if (file != null) {
                            pendingFiles.add(file);
                        }
                    }
                } else if (Entity.Story.equals(e)) {
                    // For a deleted story every file stored under its ID is queued, so the
                    // downloads go with the story unless removeExistingFiles later finds the
                    // filename still in use.
                    for (int sid : ids) {
                        for (HubFile file : HubDataAccess.getInstance().getFiles(sid, -1, null)) {
                            pendingFiles.add(file);
                        }
                    }
                } else if (Entity.FeaturedImg.equals(e)) {
                    // Featured images are not queued but removed from the featured images
                    // directory right away, using filenames read with the same selection as the
                    // delete operation, before the batch removes those rows.
                    Cursor cursor = App.getContext().getContentResolver().query(FeaturedImage.D.URI, new String[]{"filename"}, where, whereArgs, null);
                    while (cursor.moveToNext()) {
                        File file = new File(FileUtils.getFeaturedImagesDir(), cursor.getString(0));
                        file.delete();
                    }
                    cursor.close();
                }
            } else if (aliasesIds != null) {
                // An alias deletion is matched by permId as story_id together with channel_id
                // rather than by a row id.
                for (Deletion.AliasDeletion aliasId : aliasesIds) {
                    String where = "story_id = ? AND channel_id = ?";
                    String[] whereArgs = {String.valueOf(aliasId.permId), String.valueOf(aliasId.channelId)};
                    aliasesOps.add(ContentProviderOperation.newDelete(Alias.D.URI)
                            .withSelection(where, whereArgs)
                            .build());
                }
            }
        }
        try {
            ContentResolver cr = App.getContext().getContentResolver();
            // Alias deletions are applied as their own batch before the entity deletions; the
            // results of the second batch are handed to logDeletionResults together with the
            // deletion list.
            logResults("DEL ALIAS", cr.applyBatch("com.quanovo.thehub.provider", aliasesOps));
            ContentProviderResult[] results = cr.applyBatch("com.quanovo.thehub.provider", ops);
            logDeletionResults("DEL", deletions, results);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes each group as an update operation built from toContentValues; like applyDeletions it
     * only logs provider errors and does not throw, so a failed group batch does not stop the
     * sync.
     */
    private void syncGroups(List<Groups> groups) {
        int columnsCount = 3;
        ContentValues cv = new ContentValues(columnsCount);
        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
        for (Groups group : groups) {
            group.toContentValues(cv);
            ContentProviderOperation op = ContentProviderOperation.newUpdate(Groups.D.URI)
                    .withValues(cv).build();
            operations.add(op);
        }
        try {
            ContentProviderResult[] results = App.getContext().getContentResolver().applyBatch("com.quanovo.thehub.provider", operations);
            logBatchResults("GROUP", groups, results);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes user rows, deletes outdated profile photos, then rebuilds each user's group
     * memberships and follow relations; provider errors become SyncException.
     */
    private void syncUsers(List<User> users) throws SyncException {
        try {
            ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
            ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
            Set<String> deletedPhotosFiles = new HashSet<>();

            int userCols = 17;
            ContentValues cv = new ContentValues(userCols);
            for (User user : users) {
                // The stored photo URL is read before the update batch overwrites it; null means
                // there is no stored value, for example for a user not yet in the table, and then
                // nothing is deleted.
                String url = QueryUtils.queryString(User.D.URI, "profile_photo_url", "_id=?", QueryUtils.intArgs(user.getId()));
                String newUrl = user.getProfilePhotoUrl();

                // A stored URL that differs from the new one, including a new one that is null,
                // marks the photo as not downloaded and queues the old URL so deleteProfilePhotos
                // removes the file named after it.
                if (url != null && !url.equals(newUrl)) {
                    user.markNotDownloaded();
                    deletedPhotosFiles.add(url);
                }

                user.toContentValues(cv);
                ContentProviderOperation op = ContentProviderOperation.newUpdate(User.D.URI)
                        .withValues(cv).build();
                operations.add(op);
            }

            ContentResolver cr = App.getContext().getContentResolver();
            ContentProviderResult[] results = cr.applyBatch("com.quanovo.thehub.provider", operations);
            logBatchResults("USER", users, results);

            // Photos are deleted only after the user batch went through; if applyBatch throws, the
            // old files stay. The operations list is then cleared and reused for the relation
            // inserts.
            deleteProfilePhotos(deletedPhotosFiles);
            operations.clear();

            int userGroupsCols = 2;
            ContentValues ugCV = new ContentValues(userGroupsCols);

            int followsCols = 2;
            ContentValues frCV = new ContentValues(followsCols);

            // Both ID sets are read after the user batch, so users added in this run count as
            // valid follow targets.
            Set<Integer> groupIds = QueryUtils.queryIdSet(Groups.D.URI, null, null, null, null);
            Set<Integer> userIds = QueryUtils.queryIdSet(User.D.URI, null, null, null, null);
            for (User user : users) {
                // Every group and follow row of the user is deleted and the current ones inserted
                // again, so a group or follow the server no longer lists disappears locally.
                ops.add(ContentProviderOperation.newDelete(RTables.URI_USERS_GROUPS)
                        .withSelection("c_user_id=?", QueryUtils.intArgs(user.getId()))
                        .build());
                ugCV.put("c_user_id", user.getId());
                // Only stored groups are linked: for user 5 with groups [1, 7] and stored groups
                // {1, 2}, the row (5, 1) is inserted and group 7 is logged as a field error. ugCV
                // keeps c_user_id for the user while c_groups_id changes per group.
                for (Integer groupId : user.getGroups()) {
                    if (groupIds.contains(groupId)) {
                        ugCV.put("c_groups_id", groupId);
                        ContentProviderOperation op = ContentProviderOperation.newInsert(RTables.URI_USERS_GROUPS)
                                .withValues(ugCV).build();
                        operations.add(op);
                    } else {
                        FieldErrorLogger.logFieldError("user", user.getId(), "groupId", groupId);
                    }
                }

                ops.add(ContentProviderOperation.newDelete(RTables.URI_RT_FOLLOW)
                        .withSelection("c_follower_id=?", QueryUtils.intArgs(user.getId()))
                        .build());
                frCV.put("c_follower_id", user.getId());
                for (Integer followdId : user.getFollowing()) {
                    if (userIds.contains(followdId)) {
                        frCV.put("c_followed_id", followdId);
                        ContentProviderOperation op = ContentProviderOperation.newInsert(RTables.URI_RT_FOLLOW)
                                .withValues(frCV).build();
                        operations.add(op);
                    } else {
                        FieldErrorLogger.logFieldError("user", user.getId(), "followdId", followdId);
                    }
                }

            }
            // The delete batch runs before the insert batch; in the other order the deletes would
            // remove the rows just inserted.
            results = App.getContext().getContentResolver().applyBatch("com.quanovo.thehub.provider", ops);
            results = App.getContext().getContentResolver().applyBatch("com.quanovo.thehub.provider", operations);
            logResults("USER_G+F", results);
        } catch (OperationApplicationException e) {
            throw new SyncException(e);
        } catch (RemoteException e) {
            throw new SyncException(e);
        }
    }

    /**
     * Deletes the file in the profile photos directory named by FileUtils.getNameFromPath for each
     * URL; a null or empty set returns at once, and File.delete results are not checked, so a
     * missing file is passed over.
     */
    private void deleteProfilePhotos(Set<String> deletedPhotosFiles) {
        if (deletedPhotosFiles == null || deletedPhotosFiles.size() == 0) return;

        File dir = FileUtils.getProfilePhotosDir();
        for (String url : deletedPhotosFiles) {
            String name = FileUtils.getNameFromPath(url);
            File file = new File(dir, name);
            file.delete();
        }
    }

    /**
     * Writes each tab as an update operation from toContentValues and logs the results against the
     * tab list; provider errors become SyncException.
     */
    private void syncTabs(List<HubTab> tabs) throws SyncException {
        try {
            ArrayList<ContentProviderOperation> operations = Lists.newArrayList();

            int tabCols = 8;
            ContentValues cv = new ContentValues(tabCols);
            for (HubTab tab : tabs) {
                tab.toContentValues(cv);
                ContentProviderOperation op = ContentProviderOperation.newUpdate(HubTab.D.URI)
                        .withValues(cv).build();
                operations.add(op);
            }

            ContentProviderResult[] results = App.getContext().getContentResolver().applyBatch("com.quanovo.thehub.provider", operations);
            logBatchResults("TAB", tabs, results);
        } catch (OperationApplicationException e) {
            throw new SyncException(e);
        } catch (RemoteException e) {
            throw new SyncException(e);
        }
    }

    /**
     * Writes each link as an update operation from toContentValues and logs the results against
     * the link list; provider errors become SyncException.
     */
    private void syncLinks(List<Link> links) throws SyncException {
        try {
            ArrayList<ContentProviderOperation> operations = Lists.newArrayList();

            int linkCols = 7;
            ContentValues cv = new ContentValues(linkCols);
            for (Link link : links) {
                link.toContentValues(cv);
                ContentProviderOperation op = ContentProviderOperation.newUpdate(Link.D.URI)
                        .withValues(cv).build();
                operations.add(op);
            }
            ContentResolver cr = App.getContext().getContentResolver();
            ContentProviderResult[] results = cr.applyBatch("com.quanovo.thehub.provider", operations);
            logBatchResults("LINK", links, results);

        } catch (OperationApplicationException e) {
            throw new SyncException(e);
        } catch (RemoteException e) {
            throw new SyncException(e);
        }
    }

    /**
     * Writes channel rows, then replaces each channel's tab links; newEntity chooses
     * toContentValuesWithSorting when true, and syncStructure passes false.
     */
    private void syncChannels(List<Channel> channels, boolean newEntity) throws SyncException {
        try {
            ArrayList<ContentProviderOperation> operations = Lists.newArrayListWithExpectedSize(channels.size());
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ArrayList<ContentProviderOperation> ops2 = new ArrayList<>();

            // Read after syncTabs has run in the same pass, so tabs of this response are valid
            // link targets.
            Set<Integer> tabIds = QueryUtils.queryIdSet(HubTab.D.URI, null, null, null, null);

            int channelCols = 14;
            ContentValues cv = new ContentValues(channelCols);

            int tabsCols = 2;
            ContentValues tcCV = new ContentValues(tabsCols);

            for (Channel channel : channels) {
                if (newEntity) {
                    channel.toContentValuesWithSorting(cv);
                } else {
                    channel.toContentValues(cv);
                }
                operations.add(ContentProviderOperation.newUpdate(Channel.D.URI).withValues(cv).build());

                ops.add(ContentProviderOperation.newDelete(RTables.URI_TABS_CHANNELS)
                        .withSelection("c_channel_id=?", new String[]{String.valueOf(channel.getId())})
                        .build());

                tcCV.put("c_channel_id", channel.getId());
                // A null tab list still deletes the channel's existing links but inserts none, and
                // is logged as a field error with the value "null".
                if (channel.getTabIds() != null) {
                    for (Integer tabId : channel.getTabIds()) {
                        if (tabIds.contains(tabId)) {
                            tcCV.put("c_tab_id", tabId);

                            ops2.add(ContentProviderOperation.newInsert(RTables.URI_TABS_CHANNELS)
                                    .withValues(tcCV).build());
                        } else {
                            FieldErrorLogger.logFieldError("channel", channel.getId(), "tabId", tabId);
                        }
                    }
                } else {
                    FieldErrorLogger.logFieldError("channel", channel.getId(), "tabId", "null");
                }
            }

            ContentResolver cr = App.getContext().getContentResolver();
            // Three batches in order: channel rows, link deletions, link insertions; the deletions
            // must precede the insertions or the new links would be removed.
            ContentProviderResult[] results = cr.applyBatch("com.quanovo.thehub.provider", operations);
            logBatchResults("CHANNEL", channels, results);
            results = cr.applyBatch("com.quanovo.thehub.provider", ops);
            results = cr.applyBatch("com.quanovo.thehub.provider", ops2);
            logResults("TABS_CHANNELS", results);
        } catch (OperationApplicationException e) {
            throw new SyncException(e);
        } catch (RemoteException e) {
            throw new SyncException(e);
        }
    }

    /**
     * Wraps one story in a single-element list so callers outside this class get the same
     * reference checks and relation writes that syncStories applies in a full structure sync.
     */
    public void syncStory(Story story) throws SyncException {
        List<Story> stories = new ArrayList<>(1);
        stories.add(story);
        syncStories(stories);
    }

    /**
     * Writes stories in two passes. The first checks references against stored users, featured
     * images and channels: an unknown author or featured image is cleared and the story kept,
     * while a story with an unknown channel is not written. The second pass queues messages,
     * files, subscribers, comments, locations and events, with subscriber deletions in a separate
     * batch applied first. Provider errors become SyncException.
     */
    private void syncStories(List<Story> stories) throws SyncException {
        try {
            // Returns before any query when there is nothing to write; a null list is accepted the
            // same way as an empty one.
            if (stories == null || stories.size() <= 0) return;

            ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
            ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
            // These ID sets come from the tables, so syncChannels and syncUsers must have run
            // earlier for the channels and users of this response to count.
            Set<Integer> channelIds = QueryUtils.queryIdSet(Channel.D.URI, null, null, null, null);
            Set<Integer> userIds = QueryUtils.queryIdSet(User.D.URI, null, null, null, null);
            Set<Integer> featured = QueryUtils.queryIdSet(FeaturedImage.D.URI, null, null, null, null);

            int storiesCols = 38;
            ContentValues cv = new ContentValues(storiesCols);

            for (Story story : stories) {
                if (story.getAuthorId() != null && !userIds.contains(story.getAuthorId())) {
                    FieldErrorLogger.logFieldError("story", story.getId(), "author id", story.getAuthorId());
                    story.clearAuthorId();
                }

                if (story.getFeaturedImgId() != null && !featured.contains(story.getFeaturedImgId())) {
                    FieldErrorLogger.logFieldError("story", story.getId(), "featuredImgId", story.getFeaturedImgId());
                    story.clearFeaturedImgId();
                }

                if (channelIds.contains(story.getChannelId())) {
                    story.toContentValues(cv);

                    ContentProviderOperation op = ContentProviderOperation.newUpdate(Story.D.URI)
                            .withValues(cv).build();
                    operations.add(op);
                } else {
                    FieldErrorLogger.logFieldError("story", story.getId(), "channelId", story.getChannelId());
                }
            }

            ContentResolver cr = App.getContext().getContentResolver();
            ContentProviderResult[] results = cr.applyBatch("com.quanovo.thehub.provider", operations);
            logBatchResults("STORY", stories, results);

            operations.clear();
            String where;
            String[] whereArgs;

            int filesCols = 15;
            ContentValues fCV = new ContentValues(filesCols);

            int commentCols = 7;
            ContentValues commentCV = new ContentValues(commentCols);

            int geoCols = 6;
            ContentValues geoCV = new ContentValues(geoCols);

            int eventsCols = 6;
            ContentValues eventsCV = new ContentValues(eventsCols);

            int subscribersCols = 2;
            ContentValues subsCV = new ContentValues(subscribersCols);

            for (Story story : stories) {
                String message = story.getMessage();
                // Messages of 1024 * 1024 = 1,048,576 characters or more are logged and stored as
                // an empty string; one of 1,200,000 characters is written as "".
                if (message.length() >= 1024 * 1024) {
                    FieldErrorLogger.logFieldError("story", story.getId(), "message", "too large: " + message.length());
                    message = "";
                }

                // The message is written through its own URI, keyed by the story ID given in the
                // values.
                ContentProviderOperation op = ContentProviderOperation
                        .newUpdate(Story.Message.URI)
                        .withValue("_id", story.getId())
                        .withValue("message", message)
                        .build();
                operations.add(op);

                /** Files **/
                if (story.getFiles() != null && story.getFiles().size() > 0) {
                    fCV.put("story_id", story.getId());

                    // Maps each file's convertedId to that file's own ID, used below to give a
                    // file whose ID is another file's convertedId that other file's ID as its
                    // source.
                    Map<Integer, Integer> fileIdsMap = buildFileIdMap(story.getFiles());

                    Set<Integer> ids = fileIdsMap.keySet();

                    Set<String> found = new HashSet<>(story.getFiles().size());

                    // A file whose filename already appeared in this story is removed from the
                    // story's list, keeping the first; the update below selects by filename and
                    // story ID, so duplicates would target the same row.
                    Iterator<HubFile> it = story.getFiles().iterator();
                    HubFile hubFile;
                    while (it.hasNext()) {
                        hubFile = it.next();
                        if (found.contains(hubFile.getName())) {
                            FieldErrorLogger.logFieldError("story", story.getId(), "with multiple files with filename", hubFile.getName());
                            it.remove();
                        } else {
                            found.add(hubFile.getName());
                        }
                    }

                    for (HubFile file : story.getFiles()) {
                        file.setStoryId(story.getId());

                        // Example: file 10 with convertedId 11 gives the map {11: 10}, so file 11
                        // receives setSourceIdFile(10).
                        if (ids.contains(file.getId())) {
                            file.setSourceIdFile(fileIdsMap.get(file.getId()));
                        }
                        file.toContentValues(fCV);

                        // Files of a story whose channel is unknown are not written, matching the
                        // story row the first pass left out.
                        if (channelIds.contains(story.getChannelId())) {
                            operations.add(ContentProviderOperation.newUpdate(HubFile.D.URI)
                                    .withValues(fCV)
                                    .withSelection("filename=? AND story_id=?"
                                            , new String[]{file.getName(), String.valueOf(story.getId())})
                                    .build());
                        } else {
                            FieldErrorLogger.logFieldError("file", file.getId(), "story", story.getId());
                        }
                        // Cleared per file so that a value set for one file does not remain in fCV
                        // for the next one.
                        fCV.clear();
                    }

                    // Covers stories without a featured image, including those whose ID the first
                    // pass cleared; the preferred file's name plus ".jpg" is stored, so a chosen
                    // file "plan.pdf" gives "plan.pdf.jpg".
                    if (story.getFeaturedImgId() == null) {
                        /** featured img has not been set so use the img file in our list of file **/
                        HubFile featImage = HubFileOpener.pickPreferredFile(story.getFiles());
                        if (featImage != null) {
                            String name = featImage.getName() + ".jpg";
                            operations.add(ContentProviderOperation.newUpdate(Story.D.URI)
                                    .withValue("featured_img_from_own_files_filename", name)
                                    .withSelection("_id=?", QueryUtils.intArgs(story.getId()))
                                    .build());
                        }
                    }
                }



                /** Subscribers **/

                where = "c_story_id=?";
                // Subscriber rows of the story are deleted even when the new list is null or
                // empty, so an emptied list clears them; the delete goes to ops, which is applied
                // before the inserts.
                whereArgs = new String[]{String.valueOf(story.getId())};
                ops.add(ContentProviderOperation.newDelete(RTables.URI_STORY_SUBSCRIBERS)
                        .withSelection(where, whereArgs)
                        .build());

                List<Integer> subscribersId = story.getSubscribersId();
                if (subscribersId != null && subscribersId.size() > 0) {
                    subsCV.put("c_story_id", story.getId());
                    // Only stored users are inserted as subscribers; other IDs are logged as field
                    // errors.
                    for (int userId : subscribersId) {
                        if (userIds.contains(userId)) {
                            subsCV.put("c_user_id", userId);
                            ContentProviderOperation op2 = ContentProviderOperation.newInsert(RTables.URI_STORY_SUBSCRIBERS)
                                    .withValues(subsCV).build();
                            operations.add(op2);
                        } else {
                            FieldErrorLogger.logFieldError("story", story.getId(), "subscriberId", userId);
                        }
                    }
                }

                /** Comments **/
                if (story.getComments() != null && story.getComments().size() > 0) {
                    for (Comment comment : story.getComments()) {
                        // An author ID of 0 counts as no author and is not checked; any other
                        // unknown author is cleared and the comment is still written.
                        if (comment.getAuthorId() != 0 && !userIds.contains(comment.getAuthorId())) {
                            FieldErrorLogger.logFieldError("comment", comment.getId(), "authorId", comment.getAuthorId());
                            comment.clearAuthorId();
                        }

                        comment.setStoryId(story.getId());
                        comment.toContentValues(commentCV);

                        ContentProviderOperation op2 = ContentProviderOperation.newUpdate(Comment.D.URI)
                                .withValues(commentCV).build();
                        operations.add(op2);
                    }
                }

                /** Location **/
                if (story.getLocationConstraints() != null) {
                    // Locations and events receive the story's ID before conversion, so their rows
                    // refer to this story.
                    for (Geolocation geo : story.getLocationConstraints()) {
                        geo.setStoryId(story.getId());
                        geo.toContentValues(geoCV);

                        ContentProviderOperation op2 = ContentProviderOperation.newUpdate(Geolocation.D.URI)
                                .withValues(geoCV).build();
                        operations.add(op2);
                    }
                }

                /** Events **/
                if (story.getEvents() != null) {
                    for (HubEvent event : story.getEvents()) {
                        event.setStoryId(story.getId());
                        event.toContentValues(eventsCV);

                        ContentProviderOperation op2 = ContentProviderOperation.newUpdate(HubEvent.D.URI)
                                .withValues(eventsCV).build();
                        operations.add(op2);
                    }
                }
            }

            // Subscriber deletions must run before the batch holding the inserts, or the new
            // subscriber rows would be removed.
            cr.applyBatch("com.quanovo.thehub.provider", ops);
            results = cr.applyBatch("com.quanovo.thehub.provider", operations);
            logResults("STORY+", results);
        } catch (RemoteException e) {
            throw new SyncException(e);
        } catch (OperationApplicationException e) {
            throw new SyncException(e);
        }
    }

    /**
     * Writes tag rows and replaces each tag's story links; story IDs are read after syncStories,
     * so stories of this response can be linked.
     */
    private void syncTags(List<Tag> tags) throws SyncException {
        try {
            Set<Integer> storyIds = QueryUtils.queryIdSet(Story.D.URI, null, null, null, null);

            int tagCols = 2;
            ContentValues cv = new ContentValues(tagCols);

            int relationCols = 2;
            ContentValues relationCV = new ContentValues(relationCols);

            ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
            ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
            ArrayList<ContentProviderOperation> ops2 = Lists.newArrayList();
            for (Tag tag : tags) {
                tag.toContentValues(cv);
                ContentProviderOperation op = ContentProviderOperation.newUpdate(Tag.D.URI)
                        .withValues(cv).build();
                operations.add(op);

                ops.add(ContentProviderOperation.newDelete(RTables.URI_STORIES_TAGS)
                        .withSelection("c_tag_id=?", new String[]{String.valueOf(tag.getId())})
                        .build());

                relationCV.put("c_tag_id", tag.getId());
                // Null and unknown story IDs are logged, null ones with the value "null", and not
                // inserted; relationCV keeps c_tag_id for the tag while c_story_id changes per
                // link.
                for (Integer storyId : tag.getRelationships().stories) {
                    if (storyId != null) {
                            if (storyIds.contains(storyId)) {
                                relationCV.put("c_story_id", storyId);
                                ops2.add(ContentProviderOperation.newInsert(RTables.URI_STORIES_TAGS)
                                        .withValues(relationCV).build());
                            } else {
                                FieldErrorLogger.logFieldError("tag", tag.getId(), "storyId", storyId);
                            }
                    } else {
                        FieldErrorLogger.logFieldError("tag", tag.getId(), "storyId", "null");
                    }

                }
            }

            ContentResolver cr = App.getContext().getContentResolver();
            ContentProviderResult[] results = cr.applyBatch("com.quanovo.thehub.provider", operations);
            logBatchResults("TAG", tags, results);
            // Deletion of the old links runs before insertion of the new ones, so the new links
            // are the ones that remain.
            results = cr.applyBatch("com.quanovo.thehub.provider", ops);
            results = cr.applyBatch("com.quanovo.thehub.provider", ops2);
            logResults("STORY_TAG", results);
        } catch (OperationApplicationException e) {
            throw new SyncException(e);
        } catch (RemoteException e) {
            throw new SyncException(e);
        }
    }

    /**
     * Inserts an alias only when both its channel and its story are stored; existing alias rows
     * are not cleared here, so alias removals arrive only through applyDeletions.
     */
    private void syncAliases(List<Alias> aliases) throws SyncException {
        try {
            Set<Integer> channelIds = QueryUtils.queryIdSet(Channel.D.URI, null, null, null, null);
            Set<Integer> storyIds = QueryUtils.queryIdSet(Story.D.URI, null, null, null, null);

            int aliasCols = 3;
            ContentValues cv = new ContentValues(aliasCols);

            ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
            for (Alias alias : aliases) {
                if (channelIds.contains(alias.getChannelId()) && storyIds.contains(alias.getStoryId())) {
                    alias.toContentValues(cv);
                    ContentProviderOperation op = ContentProviderOperation.newInsert(Alias.D.URI)
                            .withValues(cv).build();
                    operations.add(op);
                } else {
                    // The field error uses ID 0 and records each ID with whether it was found, for
                    // example "channelId 3/true or storyId 8/false".
                    FieldErrorLogger.logFieldError("alias", 0, "channelId/storyId", "channelId " + alias.getChannelId() + "/" + channelIds.contains(alias.getChannelId()) + " or storyId " + alias.getStoryId() + "/" + storyIds.contains(alias.getStoryId()));
                }
            }
            ContentResolver cr = App.getContext().getContentResolver();
            ContentProviderResult[] results = cr.applyBatch("com.quanovo.thehub.provider", operations);
            logAliasResults(aliases, results);
        } catch (OperationApplicationException e) {
            throw new SyncException(e);
        } catch (RemoteException e) {
            throw new SyncException(e);
        }
    }

    /**
     * Follows the tag pattern: collection rows first, then a batch deleting each collection's
     * story links, then one inserting links only to stored stories, with unknown story IDs logged.
     */
    private void syncCollections(List<HubCollection> collections) throws SyncException {
        try {
            Set<Integer> storyIds = QueryUtils.queryIdSet(Story.D.URI, null, null, null, null);

            int collectionCols = 2;
            ContentValues cv = new ContentValues(collectionCols);

            int relationCols = 2;
            ContentValues relationCV = new ContentValues(relationCols);

            ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
            ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
            ArrayList<ContentProviderOperation> ops2 = Lists.newArrayList();
            for (HubCollection collection : collections) {
                collection.toContentValues(cv);
                ContentProviderOperation op = ContentProviderOperation.newUpdate(HubCollection.D.URI)
                        .withValues(cv).build();
                operations.add(op);

                ops.add(ContentProviderOperation.newDelete(RTables.URI_COLLECTIONS_STORIES)
                        .withSelection("c_collection_id=?", new String[]{String.valueOf(collection.getId())})
                        .build());

                relationCV.put("c_collection_id", collection.getId());
                for (Integer storyId : collection.getStoryIds()) {
                    if (storyIds.contains(storyId)) {
                        relationCV.put("c_story_id", storyId);
                        ops2.add(ContentProviderOperation.newInsert(RTables.URI_COLLECTIONS_STORIES)
                                .withValues(relationCV).build());
                    } else {
                        FieldErrorLogger.logFieldError("collection", collection.getId(), "storyId", storyId);
                    }
                }
            }

            ContentResolver cr = App.getContext().getContentResolver();
            ContentProviderResult[] results = cr.applyBatch("com.quanovo.thehub.provider", operations);
            logBatchResults("COLLECTION", collections, results);
            results = cr.applyBatch("com.quanovo.thehub.provider", ops);
            results = cr.applyBatch("com.quanovo.thehub.provider", ops2);
            logResults("COLLECTION_STORIES", results);
        } catch (OperationApplicationException e) {
            throw new SyncException(e);
        } catch (RemoteException e) {
            throw new SyncException(e);
        }
    }

    /**
     * Keys are convertedId and values the file's own ID; files without convertedId are skipped,
     * and when two share a convertedId the later file in the list wins. An empty list gives an
     * empty map.
     */
    private Map<Integer, Integer> buildFileIdMap(List<HubFile> files) {
        Map<Integer, Integer> map = new HashMap<>();
        for (HubFile file : files) {
            if (file.getConvertedId() != null) {
                map.put(file.getConvertedId(), file.getId());
            }
        }
        return map;
    }

    /**
     * Maps a deletion entity to its table URI; an entity outside these fifteen throws
     * IllegalArgumentException, which applyDeletions does not catch, so it ends the whole sync
     * through syncLatestPush.
     */
    private Uri entityUri(Entity e) {
        Uri u;
        if (Entity.Tab.equals(e)) {
            u = HubTab.D.URI;
        } else if (Entity.Link.equals(e)) {
            u = Link.D.URI;
        } else if (Entity.Channel.equals(e)) {
            u = Channel.D.URI;
        } else if (Entity.Story.equals(e)) {
            u = Story.D.URI;
        } else if (Entity.File.equals(e)) {
            u = HubFile.D.URI;
        } else if (Entity.Comment.equals(e)) {
            u = Comment.D.URI;
        } else if (Entity.Event.equals(e)) {
            u = HubEvent.D.URI;
        } else if (Entity.Geolocation.equals(e)) {
            u = Geolocation.D.URI;
        } else if (Entity.User.equals(e)) {
            u = User.D.URI;
        } else if (Entity.Group.equals(e)) {
            u = Groups.D.URI;
        } else if (Entity.Tag.equals(e)) {
            u = Tag.D.URI;
        } else if (Entity.Collection.equals(e)) {
            u = HubCollection.D.URI;
        } else if (Entity.UserPraise.equals(e)) {
            u = UserPraise.D.URI;
        } else if (Entity.FeaturedImg.equals(e)) {
            u = FeaturedImage.D.URI;
        } else if (Entity.Feed.equals(e)) {
            u = Feed.D.URI;
        } else {
            throw new IllegalArgumentException("Entity " + e + " not supported");
        }
        return u;
    }

    /**
     * Removes from the set each file whose filename still has a row in the file table, leaving
     * only files that no stored row names; an empty set returns before a query with no
     * placeholders would be built.
     */
    private void removeExistingFiles(Set<HubFile> files) {
        if (files.size() == 0) return;

        String[] whereArgs = new String[files.size()];
        Iterator<HubFile> it = files.iterator();
        int i = 0;
        while (it.hasNext()) {
            // Names are collected in iteration order to fill the placeholders of the filename
            // selection below.
            whereArgs[i] = it.next().getName();
            i++;
        }

        ContentResolver cr = App.getContext().getContentResolver();
        Cursor cursor = cr.query(HubFile.D.URI, QueryUtils.stringArgs("filename")
                , "filename" + QueryUtils.placeholders(files.size()), whereArgs, null);
        String filename;
        while (cursor.moveToNext()) {
            filename = cursor.getString(cursor.getColumnIndex("filename"));
            Iterator<HubFile> fit = files.iterator();
            HubFile f;
            // Each returned row removes at most one file with that name; the break right after
            // remove also stops using an iterator whose set has just changed.
            while (fit.hasNext()) {
                f = fit.next();
                if (f.getName().equals(filename)) {
                    files.remove(f);
                    break;
                }
            }
        }
        cursor.close();
    }

    private void logDeletionResults(String tag, List<Deletion> deletions, ContentProviderResult[] results) {}
    private void logAliasResults(List<Alias> aliases, ContentProviderResult[] results) {}
}
