/*
 * Reads and writes HubAnnotation rows through the app's content provider for the annotation
 * screens and sync code. A lazily created singleton holds the application context and one optional
 * listener tied to the file on screen; setPrivate and syncAnnotations send it a fresh list when
 * they change that file. Local edits are tracked with need_update and need_delete flags, which
 * getPendingAnnotations collects and markSynced clears when it stores the server's id.
 */
package com.quanovo.btchub.annotations.models;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.quanovo.btchub.App;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.utils.FieldErrorLogger;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class HubAnnotationStore {

    public final static String TAG = HubAnnotationStore.class.getSimpleName();

    public interface AnnotationListener {
        public void onAnnotationsChanged(List<HubAnnotation> annotations);
    }

    private static HubAnnotationStore instance;

    private final Context mContext;

    /**
     * Only changes that affect this file trigger a listener callback.
     */
    private int currentFileId;
    private AnnotationListener listener;

    private HubAnnotationStore() {
        mContext = App.getContext();
    }

    /**
     * Synchronized so concurrent first calls create a single instance; after clearInstance the
     * next call builds a new one.
     */
    public synchronized static HubAnnotationStore getInstance() {
        if (instance == null) {
            instance = new HubAnnotationStore();
        }
        return instance;
    }

    public void setListener(AnnotationListener listener, int currentFileId) {
        this.listener = listener;
        this.currentFileId = currentFileId;
    }

    public void clearListener() {
        listener = null;
    }

    public List<HubAnnotation> getAnnotationsForFile(int fileId) {
        List<HubAnnotation> list = new ArrayList<>();
        // Skips rows flagged for deletion and orders by first name, then moves the logged-in
        // user's row to the front.
        Cursor cursor = mContext.getContentResolver().query(HubAnnotation.Columns.URI, null, "file_id=? AND need_delete!=?", new String[]{String.valueOf(fileId), "1"}, "first_name ASC");

        while (cursor.moveToNext()) {
            list.add(new HubAnnotation(cursor));
        }

        cursor.close();

        moveCurrentUserFirst(list);

        return list;
    }

    public List<HubAnnotation> getPendingAnnotations() {
        List<HubAnnotation> list = new LinkedList<>();
        // Deletions sort before updates, then by descending _id.
        Cursor cursor = mContext.getContentResolver().query(HubAnnotation.Columns.URI, null, "need_delete=? OR need_update=?", new String[]{"1", "1"}, "need_delete DESC, need_update DESC, _id DESC");
        while(cursor.moveToNext()) {
            list.add(new HubAnnotation(cursor));
        }
        cursor.close();
        return list;
    }

    public HubAnnotation getAnnotation(int userId, int fileId) {
        // Only rows not flagged for deletion; with several matches the first by first name is
        // returned, and null when none.
        Cursor cursor = mContext.getContentResolver().query(HubAnnotation.Columns.URI, null, "file_id=? AND user_id=? AND need_delete=?", new String[]{String.valueOf(fileId), String.valueOf(userId), "0"}, "first_name ASC");
        HubAnnotation annotation = null;
        if (cursor.moveToFirst()) {
            annotation = new HubAnnotation(cursor);
        }
        cursor.close();
        return annotation;
    }

    /**
     * Marks stored annotations as deleted.
     */
    public void markDeleted(int userId, int fileId) {
        // Rows stay in the table but drop out of getAnnotationsForFile and getAnnotation, and
        // getPendingAnnotations returns them.
        ContentValues cv = new ContentValues();
        cv.put("need_delete", 1);
        mContext.getContentResolver().update(HubAnnotation.Columns.URI, cv, "file_id=? AND user_id=?", new String[]{String.valueOf(fileId), String.valueOf(userId)});
    }

    private void moveCurrentUserFirst(List<HubAnnotation> annotations) {
        int index = -1;
        int userId = UserPreferences.getUserId();
        for (HubAnnotation annotation : annotations) {
            // Records the position of a row owned by the logged-in user; -1 means none matched and
            // the list is left as it is.
            index = annotation.getUserId() == userId ? annotations.indexOf(annotation) : index;
        }
        if (index != -1) {
            HubAnnotation annotation = annotations.remove(index);
            annotations.add(0, annotation);
        }
    }

    public void save(HubAnnotation annotation) {
        // A row with id 0 first takes an id from QueryUtils.queryMinId before its values are
        // built.
        if (annotation.getId() == 0) {
            annotation.setId(QueryUtils.queryMinId(HubAnnotation.Columns.URI, null));
        }
        ContentValues cv = new ContentValues(12);
        annotation.toContentValues(cv);
        mContext.getContentResolver().update(HubAnnotation.Columns.URI, cv, null, null);
    }

    public void markSynced(int serverId, int fileId, int userId) {
        ContentValues cv = new ContentValues();
        cv.put("_id", serverId);
        cv.put("need_update", 0);
        // Only rows still flagged for update take the server id and have the flag cleared.
        mContext.getContentResolver().update(HubAnnotation.Columns.URI, cv, "file_id=? AND user_id=? AND need_update=?", new String[]{String.valueOf(fileId), String.valueOf(userId), "1"});
    }

    public void setPrivate(int fileId, int userId, int isPrivate) {
        ContentValues cv = new ContentValues();
        cv.put("is_private", isPrivate);
        // Setting need_update makes getPendingAnnotations return the row; the listener hears of it
        // only when it shows this file.
        cv.put("need_update", 1);
        mContext.getContentResolver().update(HubAnnotation.Columns.URI, cv, "file_id=? AND user_id=?", new String[]{String.valueOf(fileId), String.valueOf(userId)});


        if (listener != null && currentFileId == fileId) {
            listener.onAnnotationsChanged(getAnnotationsForFile(fileId));
        }
    }

    public void syncAnnotations(List<HubAnnotation> annotations) {
        // Null or empty input returns before any query is made.
        if (annotations == null || annotations.size() < 1) {
            return;
        }

        // Known user and story ids are read once and decide below whether each server row may be
        // stored.
        Set<Integer> userIds = QueryUtils.queryIdSet(User.UserContract.URI, null, null, null, null);
        Set<Integer> storyIds = QueryUtils.queryIdSet(Story.Columns.URI, null, null, null, null);
        ContentValues cv = new ContentValues(12);
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        String filename;
        boolean refresh = false;

        for (HubAnnotation annotation : annotations) {
            // A nonzero deleted id removes the matching local row, and nothing else is done for
            // that entry.
            if (annotation.getDeletedId() != null && annotation.getDeletedId() != 0) {
                operations.add(ContentProviderOperation
                        .newDelete(HubAnnotation.Columns.URI)
                        .withSelection("_id=?", new String[]{annotation.getDeletedId().toString()})
                        .build());
                continue;
            }

            filename = annotation.getFilename();
            // The server row is matched to a local file by filename, and its file id is replaced
            // with that file's local _id.
            Cursor cursor = mContext.getContentResolver().query(HubFile.FilesContract.URI, QueryUtils.ID_PROJECTION, "filename=?", QueryUtils.stringArgs(filename), null);
            if (cursor.moveToNext()) {
                annotation.setFileId(cursor.getInt(cursor.getColumnIndex("_id")));
                // A refresh is requested whenever a row belongs to the file on screen, even if its
                // update is skipped below.
                if (annotation.getFileId() != null && annotation.getFileId() == currentFileId) {
                    refresh = true;
                }
                // Rows naming an unknown user or story are logged as field errors rather than
                // written.
                if (userIds.contains(annotation.getUserId()) && storyIds.contains(annotation.getStoryId())) {
                    annotation.toContentValues(cv);
                    operations.add(ContentProviderOperation
                            .newUpdate(HubAnnotation.Columns.URI)
                            .withValues(cv)
                            .withSelection("_id=?", new String [] {String.valueOf(annotation.getId())})
                            .build());
                }
                else {
                    FieldErrorLogger.logFieldError("annotation", annotation.getId(), "userId/storyId", "user id " + annotation.getUserId() + "/" + userIds.contains(annotation.getUserId()) + " or story id " + annotation.getStoryId() + "/" + storyIds.contains(annotation.getStoryId()));
                }
            }
            else {
                // An unmatched filename is reported to Crashlytics and logged, and that row is
                // skipped.
                IllegalArgumentException exception = new IllegalArgumentException("filename of annotation id " + annotation.getId() + " not found. Ignore annotation.");
                Crashlytics.logException(exception);
                Log.e(TAG, exception.getMessage());
            }
            cursor.close();
        }
        try {
            // All operations go in one batch; a failure is logged and not rethrown, and the
            // listener can still be notified afterwards.
            App.getContext().getContentResolver().applyBatch("com.quanovo.thehub.provider", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        if (refresh && listener != null) {
            listener.onAnnotationsChanged(getAnnotationsForFile(currentFileId));
        }
    }

    public void deleteById(int id) {
        mContext.getContentResolver().delete(HubAnnotation.Columns.URI, "_id=?", new String[] {String.valueOf(id)});
    }

    public int deleteUnsaved(int userId, int fileId) {
        // Deletes only the row whose _id is still 0 and returns how many rows were removed.
        return mContext.getContentResolver().delete(HubAnnotation.Columns.URI, "user_id=? AND file_id=? AND _id=?", new String[] {String.valueOf(userId), String.valueOf(fileId), "0"});
    }

    public static void clearInstance() {
        instance = null;
    }

}
