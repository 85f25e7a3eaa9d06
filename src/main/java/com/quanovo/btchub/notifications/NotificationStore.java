/*
 * Process-wide singleton that reads and writes push notification rows through the content provider
 * at PushNotification.NotificationColumns.URI. Loads return rows newest first. Inserts drop the id
 * so the provider assigns one, then trim the table to the newest 100 rows. The mark methods set
 * the shown or clicked flags in bulk or for one story. resetInstance drops the cached instance, so
 * the next getInstance builds a fresh one with the current App context.
 */
package com.quanovo.btchub.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quanovo.btchub.App;
import com.quanovo.btchub.common.utils.QueryUtils;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteException;

public class NotificationStore {

	private static final String TAG = NotificationStore.class.getSimpleName();

	private final Context mContext;
	private static NotificationStore instance;

	/**
	 * Holds the application context from App rather than any caller's context.
	 */
	private NotificationStore() {
		mContext = App.getContext();
	}

	/**
	 * Synchronized so that two threads calling at the same moment cannot both create an instance.
	 */
	public static synchronized NotificationStore getInstance() {
		if (instance == null) {
			instance = new NotificationStore();
		}
		return instance;
	}

	public ArrayList<PushNotification> loadNotifications(int maxNotificationsToLoad, int shownState) {
		ArrayList<PushNotification> result = new ArrayList<PushNotification>();
		Cursor c = null;
		String selection = null;
		String[] args = null;
		// A shownState of -1 means no filter, while any other value, such as 0 or 1, keeps only
		// rows whose shown column equals it.
		if (shownState != -1) {
			selection = PushNotification.NotificationColumns.SHOWN + "=?";
			args = QueryUtils.intArgs(shownState);
		}
		try {
			// The limit is appended to the sort order string, so a maxNotificationsToLoad of 20
			// gives "timestamp DESC LIMIT 20".
			c = mContext.getContentResolver().query(PushNotification.NotificationColumns.URI, null, selection, args, "timestamp DESC LIMIT " + maxNotificationsToLoad);
			if (c != null) {
				while (c.moveToNext()) {
					result.add(new PushNotification(c));
				}
			}
		} finally {
			// Closed in finally so the cursor is released even if building a PushNotification from
			// a row throws.
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	public void insertNotification(PushNotification pn) {

		ContentValues values = new ContentValues(12);

		pn.toContentValues(values);
		// Removing _ID lets the provider assign the id instead of writing the object's own id,
		// which is 0 for notifications built with the field constructor.
		values.remove(PushNotification.NotificationColumns._ID);
		try {
			mContext.getContentResolver().insert(PushNotification.NotificationColumns.URI, values);

			// Truncate notifications bank to save storage space
			mContext.getContentResolver().delete(PushNotification.NotificationColumns.URI, PushNotification.NotificationColumns._ID + " NOT IN ( " + "SELECT " + PushNotification.NotificationColumns._ID
					+ " FROM push_notifications ORDER BY timestamp DESC LIMIT 100 )", null);

		} catch (SQLiteException e) {
			// Only sqlcipher's SQLiteException is caught here, and it is printed, so the caller is
			// not told that the insert or the trim failed.
			e.printStackTrace();
		}
	}

	public int markAllShown() {
		ContentValues cv = new ContentValues();
		cv.put(PushNotification.NotificationColumns.SHOWN, 1);
		// A null selection updates every row, and the return value is the number of rows changed.
		return mContext.getContentResolver().update(PushNotification.NotificationColumns.URI, cv, null, null);

	}
	

	public int markAllClicked() {
		ContentValues cv = new ContentValues();
		cv.put(PushNotification.NotificationColumns.CLICKED, 1);
		return mContext.getContentResolver().update(PushNotification.NotificationColumns.URI, cv, null, null);
	}

	/**
	 * Set the clicked flag of all the push notifications to a given story to the provided clicked state.
	 */
	public int setStoryClicked(int storyId, boolean clicked) {
		ContentValues cv = new ContentValues(1);
		cv.put(PushNotification.NotificationColumns.CLICKED, clicked ? 1 : 0);
		// Returns the number of rows with this story id whose clicked flag was written.
		return mContext.getContentResolver().update(PushNotification.NotificationColumns.URI, cv, PushNotification.NotificationColumns.STORY_ID + "=?", QueryUtils.intArgs(storyId));

	}

	public static void resetInstance() {
		instance = null;
	}
}
