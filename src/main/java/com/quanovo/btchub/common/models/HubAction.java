/*
 * Models one entry of the actions history. An entry is built from a database row by the Cursor
 * constructor and written back with toContentValues, and its action id field is named for Gson's
 * JSON mapping. Server action strings become ActionType constants through the static actionsTable
 * lookup in getActionType. Each ActionType carries a super type, a flag and a string resource, and
 * getDescription formats that resource with a configurable custom name for tab, story and channel
 * actions. Whether the action's target still resolves is worked out lazily and cached per
 * instance, and defaultComparator orders actions by local day, user and time.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.people.ActionHelper;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * An entry of the actions history.
 */
public class HubAction implements Identifiable {

    public final static String TAG = HubAction.class.getSimpleName();

    // Maps the action strings sent by the server to their ActionType
    public static Hashtable<String, ActionType> actionsTable = new Hashtable<String, ActionType>();
    static {
        // Keys must match the server string exactly, case included. A string not listed here makes
        // getActionType log an error and return null, so a new ActionType is reachable from server
        // strings only once it has an entry in this table.
        actionsTable.put("logged-in", ActionType.SIGNED_IN);
        actionsTable.put("logged-out", ActionType.SIGNED_OUT);

        actionsTable.put("channel-added", ActionType.CHANNEL_ADDED);
        actionsTable.put("channel-deleted", ActionType.CHANNEL_DELETED);
        actionsTable.put("channel-edited", ActionType.CHANNEL_EDITED);
        actionsTable.put("channel-subscribed", ActionType.CHANNEL_SUBSCRIBED);
        actionsTable.put("channel-unsubscribed", ActionType.CHANNEL_UNSUBSCRIBED);
        
        actionsTable.put("tab-added", ActionType.TAB_ADDED);
        actionsTable.put("tab-deleted", ActionType.TAB_DELETED);
        actionsTable.put("tab-edited", ActionType.TAB_EDITED);

        actionsTable.put("story-added", ActionType.STORY_ADDED);
        actionsTable.put("story-closed", ActionType.STORY_CLOSED);
        actionsTable.put("story-copied", ActionType.STORY_COPIED);
        actionsTable.put("story-edited", ActionType.STORY_EDITED);
        actionsTable.put("story-deleted", ActionType.STORY_DELETED);
        actionsTable.put("story-flagged", ActionType.STORY_FLAGGED);
        actionsTable.put("story-shared", ActionType.STORY_SHARED);
        actionsTable.put("story-commented", ActionType.STORY_COMMENTED);
        actionsTable.put("story-rated", ActionType.STORY_RATED);
        actionsTable.put("story-subscribed", ActionType.STORY_SUBSCRIBED);
        actionsTable.put("story-unsubscribed", ActionType.STORY_UNSUBSCRIBED);

        actionsTable.put("file-closed", ActionType.FILE_CLOSED);
        actionsTable.put("file-opened", ActionType.FILE_OPENED);
        actionsTable.put("file-shared", ActionType.FILE_SHARED);
        
        actionsTable.put("annotation-added", ActionType.ANNOTATION_ADDED);
        actionsTable.put("annotation-deleted", ActionType.ANNOTATION_DELETED);

        actionsTable.put("user-subscribed", ActionType.USER_SUBSCRIBED);
        actionsTable.put("user-unsubscribed", ActionType.USER_UNSUBSCRIBED);
        actionsTable.put("user-praised", ActionType.USER_PRAISED);

        actionsTable.put("group-added", ActionType.GROUP_ADDED);
        actionsTable.put("group-edited", ActionType.GROUP_EDITED);
        actionsTable.put("group-deleted", ActionType.GROUP_DELETED);

        // Several strings reach constants that reuse another description, e.g.
        // social-sharing-file-accessed maps to SOCIAL_SHARING_FILE_ACCESSED, which shows the
        // file_opened text.
        actionsTable.put("social-sharing-file-accessed", ActionType.SOCIAL_SHARING_FILE_ACCESSED);
        actionsTable.put("story-add-favourite", ActionType.STORY_ADD_FAVOURITE);
        actionsTable.put("story-comment-deleted", ActionType.STORY_COMMENT_DELETED);
        actionsTable.put("story-commented-by-email", ActionType.STORY_COMMENTED_BY_EMAIL);
        actionsTable.put("story-moved", ActionType.STORY_MOVED);
        actionsTable.put("story-opened", ActionType.STORY_OPENED);
        actionsTable.put("story-remove-favourite", ActionType.STORY_REMOVE_FAVOURITE);
        actionsTable.put("story-unrated", ActionType.STORY_UNRATED);
        actionsTable.put("user-praise-deleted", ActionType.USER_PRAISE_DELETED);
        actionsTable.put("user-praise-edited", ActionType.USER_PRAISE_EDITED);
        
        actionsTable.put("scheduled-story-added", ActionType.SCHEDULED_STORY_ADDED);
        actionsTable.put("scheduled-story-published", ActionType.SCHEDULED_STORY_PUBLISHED);
    }

    /**
     * Gson uses the JSON key action_id for this field. The Cursor constructor and toContentValues
     * use the same literal column name, which has no constant in D.
     */
    @SerializedName("action_id")
    private int actionId;

    /**
     * Local row id, filled from the _ID column by the Cursor constructor; toContentValues does not
     * write it.
     */
    private int id;

    public String action;

    /**
     * Treated as seconds: defaultComparator multiplies it by 1000 to get milliseconds.
     */
    public int timeRecorded;

    public int userId;

    public String title;

    private Boolean isActive = null;

    /**
     * Null until isObjectAlive() first runs; after that it holds the cached result.
     */
    private Boolean isObjectAlive = null;
    /**
     * The Cursor constructor and toContentValues leave this alone; setUser attaches it.
     */
    private User user;

    /**
     * Subclass of D that adds nothing, so both names reach the same constants.
     */
    public static class HubActionUris extends D {}
    /**
     * Column names and content URIs for the actions table and its joined views; _ID comes from
     * BaseColumns.
     */
    public static class D implements BaseColumns {
        public static final String USER_ID = "user_id";
        public static final String TIME_RECORDED = "time_recorded";
        public static final String ACTION = "action";
        public static final String TITLE = "title";

        /**
         * Base table URI; the URIs below address views that join actions with users, with group
         * ids, or with follower and followed ids.
         */
        public static final Uri URI =  Uri.parse("content://com.quanovo.thehub.provider/actions_history");

        //actions_with_user VIEW's constants
        public static final Uri URI_VIEW_ACTIONS_WITH_USER =  Uri.parse("content://com.quanovo.thehub.provider/actions_with_user");

        // join with group ids
        public static final Uri URI_VIEW_ACTIONS_WITH_GROUP_IDS_AND_USER =  Uri.parse("content://com.quanovo.thehub.provider/actions_with_group_ids_and_user");

        public static final Uri URI_VIEW_ACTIONS_OF_FOLLOWER_IDS_WITH_USER =  Uri.parse("content://com.quanovo.thehub.provider/actions_of_follower_ids_with_user");
        public static final Uri URI_VIEW_ACTIONS_OF_FOLLOWED_IDS_WITH_USER =  Uri.parse("content://com.quanovo.thehub.provider/actions_of_followed_ids_with_user");
    }

    /**
     * Reads the cursor's current row. getColumnIndexOrThrow throws IllegalArgumentException for a
     * missing column, so the projection must include _ID, action_id, action, time_recorded,
     * user_id and title. The user and the two cached flags stay unset.
     */
    public HubAction(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        actionId = cursor.getInt(cursor.getColumnIndexOrThrow("action_id"));
        action = cursor.getString(cursor.getColumnIndexOrThrow(D.ACTION));
        timeRecorded = cursor.getInt(cursor.getColumnIndexOrThrow(D.TIME_RECORDED));
        userId = cursor.getInt(cursor.getColumnIndexOrThrow(D.USER_ID));
        title = cursor.getString(cursor.getColumnIndexOrThrow(D.TITLE));
    }

    public enum ActionSuperType {
        CHANNEL, STORY, USER, FILE, TAB, ANNOTATION, SIGN, GROUP
    }

    public enum ActionType {
        FILE_CLOSED(false, ActionSuperType.FILE, R.string.file_closed),
        FILE_OPENED(false, ActionSuperType.FILE, R.string.file_opened),
        STORY_CLOSED(false, ActionSuperType.STORY, R.string.entity_closed),
        STORY_DELETED(false, ActionSuperType.STORY, R.string.entity_deleted),
        STORY_FLAGGED(true, ActionSuperType.STORY, R.string.entity_flagged),
        STORY_COMMENTED(true, ActionSuperType.STORY, R.string.story_commented),
        STORY_RATED(true, ActionSuperType.STORY, R.string.entity_rated),
        SIGNED_IN(false, ActionSuperType.SIGN, R.string.signed_in),
        SIGNED_OUT(false, ActionSuperType.SIGN, R.string.signed_out),
        CHANNEL_ADDED(true, ActionSuperType.CHANNEL, R.string.entity_added),
        CHANNEL_DELETED(false, ActionSuperType.CHANNEL, R.string.entity_deleted),
        CHANNEL_EDITED(true, ActionSuperType.CHANNEL, R.string.entity_edited),
        CHANNEL_SUBSCRIBED(true, ActionSuperType.CHANNEL, R.string.entity_subscribed),
        CHANNEL_UNSUBSCRIBED(false, ActionSuperType.CHANNEL, R.string.entity_unsubscribed),
        TAB_ADDED(true, ActionSuperType.TAB, R.string.entity_added),
        TAB_DELETED(false, ActionSuperType.TAB, R.string.entity_deleted),
        STORY_ADDED(true, ActionSuperType.STORY, R.string.entity_added),
        STORY_COPIED(true, ActionSuperType.STORY, R.string.entity_copied),
        STORY_SUBSCRIBED(true, ActionSuperType.STORY, R.string.entity_subscribed),
        STORY_UNSUBSCRIBED(false, ActionSuperType.STORY, R.string.entity_unsubscribed),
        STORY_SHARED(false, ActionSuperType.STORY, R.string.entity_shared),
        ANNOTATION_ADDED(true, ActionSuperType.ANNOTATION, R.string.annotation_added),
        ANNOTATION_DELETED(false, ActionSuperType.ANNOTATION, R.string.annotation_deleted),
        USER_SUBSCRIBED(true, ActionSuperType.USER, R.string.user_subscribed),
        USER_UNSUBSCRIBED(false, ActionSuperType.USER, R.string.user_unsubscribed),
        USER_PRAISED(true, ActionSuperType.USER, R.string.user_praised),
        STORY_EDITED(true, ActionSuperType.STORY, R.string.entity_edited),
        GROUP_ADDED(true, ActionSuperType.GROUP, R.string.group_added),
        GROUP_EDITED(false, ActionSuperType.GROUP, R.string.group_edited),
        GROUP_DELETED(false, ActionSuperType.GROUP, R.string.group_deleted),
        FILE_SHARED(true, ActionSuperType.FILE, R.string.file_shared),

        TAB_EDITED(true, ActionSuperType.TAB, R.string.entity_edited),
        SOCIAL_SHARING_FILE_ACCESSED(true, ActionSuperType.FILE, R.string.file_opened),
        STORY_ADD_FAVOURITE(true, ActionSuperType.STORY, R.string.entity_favourited),
        STORY_COMMENT_DELETED(false, ActionSuperType.STORY, R.string.story_comment_deleted),
        STORY_COMMENTED_BY_EMAIL(true, ActionSuperType.STORY, R.string.story_commented_by_email),
        STORY_MOVED(true, ActionSuperType.STORY, R.string.entity_moved),
        STORY_OPENED(true, ActionSuperType.STORY, R.string.entity_opened),
        STORY_REMOVE_FAVOURITE(false, ActionSuperType.STORY, R.string.entity_unfavourited),
        STORY_UNRATED(false, ActionSuperType.STORY, R.string.entity_unrated),
        USER_PRAISE_DELETED(false, ActionSuperType.USER, R.string.user_praise_deleted),
        USER_PRAISE_EDITED(true, ActionSuperType.USER, R.string.user_praise_edited),

        SCHEDULED_STORY_ADDED(false, ActionSuperType.STORY, R.string.scheduled_entity_added),
        SCHEDULED_STORY_PUBLISHED(true, ActionSuperType.STORY, R.string.scheduled_entity_published);

        /**
         * Decides which custom name getDescription substitutes; TAB, STORY and CHANNEL are the
         * super types that have one.
         */
        public ActionSuperType actionSuperType;
        public boolean isActiveAction;
        /**
         * Several constants share a resource, e.g. entity_added for CHANNEL_ADDED, TAB_ADDED and
         * STORY_ADDED, so the substituted custom name is what tells their texts apart.
         */
        private int stringResId;

        /**
         * Arguments come in the order flag, super type, string resource, matching each constant
         * declaration above.
         */
        ActionType(boolean isActiveAction, ActionSuperType actionSuperType, int stringResId) {
            this.isActiveAction = isActiveAction;
            this.actionSuperType = actionSuperType;
            this.stringResId = stringResId;
        }

        public String getDescription() {

            // Fetched on every call rather than cached, so the current configured names are used
            // each time.
            ConfigurationBundlePreferenceContainer.CustomNames customNames = ConfigurationBundlePreferenceContainer.getInstance().getCustomNames();

            String replaceName = null;
            // USER, FILE, ANNOTATION, SIGN and GROUP have no case, so replaceName stays null for
            // them.
            switch(this.actionSuperType) {
                case TAB:
                    replaceName = customNames.getTab();
                    break;
                case STORY:
                    replaceName = customNames.getStory();
                    break;
                case CHANNEL:
                    replaceName = customNames.getChannel();
                    break;
            }

            // With a name, the resource is used as a format string, e.g. STORY_RATED with a custom
            // story name Post calls getString(entity_rated, "Post"). Without one, the plain string
            // is returned; this branch also covers a configured name that is null.
            if(replaceName != null) {
                return App.getContext().getString(stringResId, replaceName);
            }
            else {
                return App.getContext().getString(stringResId);
            }
        }

    }

    /**
     * Returns null, after logging, for a string absent from actionsTable, so callers must check
     * the result. A null argument throws NullPointerException, because Hashtable rejects null
     * keys.
     */
    public static ActionType getActionType(String actionText) {
        ActionType actionType = HubAction.actionsTable.get(actionText);		
        if (actionType == null) {
            Log.e(TAG, "No ActionType set for action "+ actionText);
        }
        return actionType;
    }

    /**
     * Writes five columns but not _ID, so the row id is left to the database. The user and the
     * cached flags are not stored either.
     */
    public void toContentValues(ContentValues cv) {
        cv.put("action_id", actionId);
        cv.put(D.ACTION, action);
        cv.put(D.TIME_RECORDED, timeRecorded);
        cv.put(D.USER_ID, userId);
        cv.put(D.TITLE, title);
    }

    public String toString() {
        return "HubAction [action=" + action + ", actionId=" + actionId + ", timeRecorded=" + timeRecorded + ", " +
                "userId=" + userId + ", title=" + title + ", isObjectAlive=" + isObjectAlive + ", isActive=" + isActive + "]";
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Prefers the server id and falls back to the local row id when actionId is 0, e.g. actionId 0
     * with id 17 gives 17, while actionId 42 gives 42 whatever id is.
     */
    public int getResolvedActionId() {
        return actionId == 0 ? getId() : actionId;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * ActionHelper.isActionResolvable runs on the first call only. Later calls return that cached
     * Boolean even if the target has changed since.
     */
    public boolean isObjectAlive() {
        if (isObjectAlive == null) {
            isObjectAlive = ActionHelper.isActionResolvable(this);
        }
        return isObjectAlive;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    // Orders by day, then by user within the same day, then by time recorded
    public static final Comparator<HubAction> defaultComparator = new Comparator<HubAction>() {
        @Override
        public int compare(HubAction o1, HubAction o2) {
            return compareByTime(o1, o2);
        }
        /**
         * Compares by day of the time recorded, then by user id, then by time recorded.
         */
        private int compareByTime(HubAction o1, HubAction o2) {

            // for date compare
            // O1 => f1
            // O2 => f2
            long f1 = o1.timeRecorded * 1000L;
            // Multiplying by 1000L makes the product a long; an int product would overflow for any
            // timeRecorded above 2,147,483 seconds.
            long f2 = o2.timeRecorded * 1000L;
            // Calendar.getInstance uses the device's default time zone, so day boundaries follow
            // local time. Two new Calendars are built for every comparison.
            Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis(f1);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(f2);

            // Default: descending order (most recent at top)
            int result = Integer.valueOf(cal2.get(Calendar.YEAR)).compareTo(Integer.valueOf(cal1.get(Calendar.YEAR)));
            // Year plus DAY_OF_YEAR identifies a local day; comparing o2 against o1 puts later
            // days first.
            if (result == 0) {
                result = Integer.valueOf(cal2.get(Calendar.DAY_OF_YEAR)).compareTo(Integer.valueOf(cal1.get(Calendar.DAY_OF_YEAR)));
            }

            // Same day, different users: the higher user id sorts first. E.g. A (user 3, t=500)
            // and B (user 5, t=400) on one day give B before A, even though A is newer.
            if ((result == 0) && (o2.userId != o1.userId)) {
                return Integer.valueOf(o2.userId).compareTo(Integer.valueOf(o1.userId));
            }
            // Reached for different days and for the same user on one day, so the day result only
            // decides whether users are compared. Newest first by time agrees with the day order,
            // since a later local day always has a later timestamp.
            return Integer.valueOf(o2.timeRecorded).compareTo(o1.timeRecorded);
        }
    };

    /**
     * Built from the same fields equals compares, so equal actions hash alike; id and user are
     * excluded from both.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((action == null) ? 0 : action.hashCode());
        result = prime * result + actionId;
        result = prime * result + ((isActive == null) ? 0 : isActive.hashCode());
        result = prime * result + ((isObjectAlive == null) ? 0 : isObjectAlive.hashCode());
        result = prime * result + timeRecorded;
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + userId;
        return result;
    }

    /**
     * Compares action, actionId, both cached flags, timeRecorded, title and userId; the local row
     * id and the attached user are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        HubAction other = (HubAction) obj;
        if (action == null) {
            if (other.action != null) return false;
        }
        else if (!action.equals(other.action)) return false;
        if (actionId != other.actionId) return false;
        if (isActive == null) {
            if (other.isActive != null) return false;
        }
        else if (!isActive.equals(other.isActive)) return false;
        if (isObjectAlive == null) {
            if (other.isObjectAlive != null) return false;
        }
        else if (!isObjectAlive.equals(other.isObjectAlive)) return false;
        if (timeRecorded != other.timeRecorded) return false;
        if (title == null) {
            if (other.title != null) return false;
        }
        else if (!title.equals(other.title)) return false;
        if (userId != other.userId) return false;
        return true;
    }


}
