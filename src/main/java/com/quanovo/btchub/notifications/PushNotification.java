/*
 * Model of one stored push notification, converted to and from rows of the push_notifications
 * provider table whose URI and column names live in the nested NotificationColumns. The cursor
 * constructor reads every column by name, and toContentValues writes every field back;
 * NotificationStore pairs the two for loading and inserting. getStringType maps the type string to
 * a localized label that uses the configured custom story name. toString builds the list title
 * from a per-type format string, filled with the user name and a title.
 */
package com.quanovo.btchub.notifications;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.crashlytics.android.Crashlytics;

public class PushNotification {

	private int id;
	private int storyId;
	private String storyTitle;
	private int userId;
	private String userName;
	private int fileId;
	private String fileName;
	private String message;
	private String type;
	private long timestamp;
	private boolean shown;
	private boolean clicked;

	/**
	 * Expects the cursor to be positioned on a row with every NotificationColumns column present;
	 * shown and clicked are stored as integers and converted with QueryUtils.toBoolean.
	 */
	public PushNotification(Cursor c) {
		this.id = c.getInt(c.getColumnIndex(NotificationColumns._ID));
		this.storyId = c.getInt(c.getColumnIndex(NotificationColumns.STORY_ID));
		this.storyTitle = c.getString(c.getColumnIndex(NotificationColumns.STORY_TITLE));
		this.userId = c.getInt(c.getColumnIndex(NotificationColumns.USER_ID));
		this.userName = c.getString(c.getColumnIndex(NotificationColumns.USER_NAME));
		this.fileId = c.getInt(c.getColumnIndex(NotificationColumns.FILE_ID));
		this.fileName = c.getString(c.getColumnIndex(NotificationColumns.FILE_NAME));
		this.message = c.getString(c.getColumnIndex(NotificationColumns.MESSAGE));
		this.type = c.getString(c.getColumnIndex(NotificationColumns.TYPE));
		this.timestamp = c.getLong(c.getColumnIndex(NotificationColumns.TIMESTAMP));
		this.shown = QueryUtils.toBoolean(c.getInt(c.getColumnIndex(NotificationColumns.SHOWN)));
		this.clicked = QueryUtils.toBoolean(c.getInt(c.getColumnIndex(NotificationColumns.CLICKED)));
	}

	/**
	 * Leaves id at 0 and shown and clicked false, and stores the timestamp unchanged in the same
	 * field the cursor constructor fills.
	 */
	public PushNotification(int storyId, String storyTitle, int userId, String userName, int fileId, String fileName, String type, String message, long timestampInSeconds) {
		this.storyId = storyId;
		this.storyTitle = storyTitle;
		this.userId = userId;
		this.userName = userName;
		this.fileId = fileId;
		this.fileName = fileName;
		this.type = type;
		this.message = message;
		this.timestamp = timestampInSeconds;
	}

	/**
	 * Fills a ContentValues supplied by the caller with all twelve columns, _ID included, so an
	 * inserting caller must remove _ID itself, as NotificationStore does.
	 */
	public void toContentValues(ContentValues values) {
		values.put(NotificationColumns._ID, id);
		values.put(NotificationColumns.STORY_ID, storyId);
		values.put(NotificationColumns.STORY_TITLE, storyTitle);
		values.put(NotificationColumns.USER_ID, userId);
		values.put(NotificationColumns.USER_NAME, userName);
		values.put(NotificationColumns.FILE_ID, fileId);
		values.put(NotificationColumns.FILE_NAME, fileName);
		values.put(NotificationColumns.MESSAGE, message);
		values.put(NotificationColumns.TYPE, type);
		values.put(NotificationColumns.TIMESTAMP, timestamp);
		values.put(NotificationColumns.SHOWN, shown);
		values.put(NotificationColumns.CLICKED, clicked);
	}

	public String getStringType() {
		String type = null;
		// With no custom names configured, every type yields null, which makes isTypeHandled
		// false.
		ConfigurationBundlePreferenceContainer.CustomNames custom = ConfigurationBundlePreferenceContainer.getInstance().getCustomNames();
		if (custom != null) {
			// Matching ignores case, and the story-related labels take the custom story name as
			// their format argument.
			if (this.type.equalsIgnoreCase("story-created")) {
				type = App.getContext().getString(R.string.entity_created, custom.getStory());
			} else if (this.type.equalsIgnoreCase("story-updated")) {
				type = App.getContext().getString(R.string.entity_updated, custom.getStory());
			} else if (this.type.equalsIgnoreCase("story-promoted")) {
				type = App.getContext().getString(R.string.entity_promoted, custom.getStory());
			} else if (this.type.equalsIgnoreCase("story-commented")) {
				type = App.getContext().getString(R.string.story_commented);
			} else if (this.type.equalsIgnoreCase("story-subscribed")) {
				type = App.getContext().getString(R.string.entity_subscribed, custom.getStory());
			} else if (this.type.equalsIgnoreCase("annotation-added")) {
				type = App.getContext().getString(R.string.annotation_added);
			} else if (this.type.equalsIgnoreCase("shared-file-opened")) {
				type = App.getContext().getString(R.string.file_shared);
			} else {
				// Unknown types are reported to Crashlytics and leave the result null.
				Crashlytics.logException(new IllegalArgumentException("Type of notification not handled: " + this.type));
			}
		}
		return type;
	}

	public boolean isTypeHandled() {
		// True only for the seven types listed in getStringType, and only when custom names are
		// available.
		return getStringType() != null;
	}

	/**
	 * Formatted toString
	 */
	@Override
	public String toString() {

		try {
			String title = null;
			// For a shared file, the title prefers fileName and falls back to storyTitle when
			// fileName is null.
			if (type.equalsIgnoreCase("shared-file-opened")) {
				title = fileName != null ? fileName : storyTitle;
			} else if (type.equalsIgnoreCase("story-promoted")) {
				// story-promoted returns the raw message, because getStringResId has no format for
				// that type and would throw.
				return message;
			} else {
				title = storyTitle;
			}
			// The format string receives userName first and the chosen title second.
			return String.format(App.getContext().getString(getStringResId(type)), userName, title);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			return "";
		}
	}

	public int getStoryId() {
		return storyId;
	}

	public int getUserId() {
		return userId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isClicked() {
		return clicked;
	}

	/*
	 * Localized strings from xml giving context
	 */
	private int getStringResId(String type) throws Exception {
		// Throws a checked Exception for any type without a format string, story-promoted
		// included, so every caller must handle it, as toString does.
		int stringId;
		if (type.equalsIgnoreCase("story-created")) {
			stringId = R.string.notif_story_created;
		} else if (type.equalsIgnoreCase("story-updated")) {
			stringId = R.string.notif_story_updated;
		} else if (type.equalsIgnoreCase("story-commented")) {
			stringId = R.string.notif_story_commented;
		} else if (type.equalsIgnoreCase("story-subscribed")) {
			stringId = R.string.notif_story_subscribed;
		} else if (type.equalsIgnoreCase("annotation-added")) {
			stringId = R.string.notif_annotation_added;
		} else if (type.equalsIgnoreCase("shared-file-opened")) {
			stringId = R.string.notif_shared_file_opened;
		} else {

			throw new Exception("Type of notification not handled.");

		}

		return stringId;
	}

	// //////////////////////////////////////////////////////////////////
	// MISC
	// //////////////////////////////////////////////////////////////////
	@Override
	public int hashCode() {
		// Hashes clicked, message, storyId, storyTitle, timestamp, type, id, userId and userName;
		// fileId and fileName take part only in equals, so objects that are equal still hash the
		// same.
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (clicked ? 1231 : 1237);
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + storyId;
		result = prime * result + ((storyTitle == null) ? 0 : storyTitle.hashCode());
		// Folds the 64-bit timestamp into 32 bits by XORing its high and low halves.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + id;
		result = prime * result + userId;
		result = prime * result + ((userName == null) ? 0 : userName.hashCode());
		return result;
	}

	/**
	 * Compares every field except shown, so two notifications that differ only in the shown flag
	 * are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PushNotification other = (PushNotification) obj;
		if (clicked != other.clicked)
			return false;
		if (message == null) {
			if (other.message != null)
				return false;
		} else if (!message.equals(other.message))
			return false;
		if (storyId != other.storyId)
			return false;
		if (storyTitle == null) {
			if (other.storyTitle != null)
				return false;
		} else if (!storyTitle.equals(other.storyTitle))
			return false;
		if (fileId != other.fileId)
			return false;
		if (fileName == null) {
			if (other.fileName != null)
				return false;
		} else if (!fileName.equals(other.fileName))
			return false;
		if (timestamp != other.timestamp)
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (id != other.id)
			return false;
		if (userId != other.userId)
			return false;
		if (userName == null) {
			if (other.userName != null)
				return false;
		} else if (!userName.equals(other.userName))
			return false;
		return true;
	}

	// ==============================================================
	// DB
	// ==============================================================
	public static class NotificationColumns implements BaseColumns {
		/**
		 * Provider URI for the push_notifications table, the same table name that
		 * NotificationStore uses in its truncation subquery; _ID comes from BaseColumns.
		 */
		public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/" + "push_notifications");
		public static final String STORY_ID = "story_id";
		public static final String STORY_TITLE = "story_title";
		public static final String USER_ID = "user_id";
		public static final String USER_NAME = "username";
		public static final String FILE_ID = "file_id";
		public static final String FILE_NAME = "filename";
		public static final String MESSAGE = "message";
		public static final String TYPE = "type";
		public static final String TIMESTAMP = "timestamp";
		public static final String SHOWN = "shown";
		public static final String CLICKED = "clicked";
	}
}
