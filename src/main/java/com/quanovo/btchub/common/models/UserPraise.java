/*
 * Models one praise record: the praised user's id, the praising user's id and name, a message and
 * a recorded time. It is read from a cursor row and written back as ContentValues under the same
 * column names. A praiser id of 0 and a null one are treated alike: both are stored as SQL NULL,
 * and getPraisedBy reports both as 0.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Represents a single praise given to a {@link User} in the Hub database.
 */
public class UserPraise implements Identifiable {

	public static class UserPraiseContract extends D {}
	public static class D implements BaseColumns {

		public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/user_praises");
	}

	private int id;
	private int userId;
	private String message;
	private Integer praisedBy;
	private String praisedByFirstName;
	private String praisedByLastName;
	private long timeRecorded;

	public UserPraise(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndexOrThrow(D._ID));
		userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
		// Read as a plain int and boxed, so this is never null right after construction; only
		// clearPraisedBy sets it to null.
		praisedBy = cursor.getInt(cursor.getColumnIndexOrThrow("praised_by"));
		praisedByFirstName = cursor.getString(cursor.getColumnIndexOrThrow("praised_by_first_name"));
		praisedByLastName = cursor.getString(cursor.getColumnIndexOrThrow("praised_by_last_name"));
		message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
		timeRecorded = cursor.getLong(cursor.getColumnIndexOrThrow("time_recorded"));
	}

	public void toContentValues(ContentValues v) {
		v.put("_id", id);
		v.put("user_id", userId);

		// Both null and 0 write SQL NULL, so a praisedBy of 0 read from the cursor goes back as
		// NULL rather than 0.
		if (praisedBy != null && praisedBy != 0) {
			v.put("praised_by", praisedBy);
		}
		else {
			// The Integer cast selects put(String, Integer); a bare null would match several put
			// overloads and not compile.
			v.put("praised_by", (Integer) null); // Force our NULL to insert.
		}

		v.put("praised_by_first_name", praisedByFirstName);
		v.put("praised_by_last_name", praisedByLastName);
		v.put("message", message);
		v.put("time_recorded", timeRecorded);
	}

	public void clearPraisedBy() {
		praisedBy = null;
	}

	@Override
	public int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public int getPraisedBy() {
		// Unboxes null as 0, matching the 0 that toContentValues turns into NULL.
		return praisedBy == null ? 0 : praisedBy;
	}

	public String getPraisedByName() {
		return praisedByFirstName + " " + praisedByLastName;
	}

	public String getMessage() {
		return message;
	}

	public long getTimeRecorded() {
		return timeRecorded;
	}

	@Override
	public String toString() {
		return "UserPraise [id=" + id + ", userId=" + userId + ", praisedBy=" + praisedBy + ", praisedByFirstName=" + praisedByFirstName + ", praisedByLastName=" + praisedByLastName + ", message=" + message + ", timeRecorded=" + timeRecorded + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + ((message == null) ? 0 : message.hashCode());
		result = prime * result + ((praisedBy == null) ? 0 : praisedBy.hashCode());
		result = prime * result + ((praisedByFirstName == null) ? 0 : praisedByFirstName.hashCode());
		result = prime * result + ((praisedByLastName == null) ? 0 : praisedByLastName.hashCode());
		// Folds the long into an int by XOR-ing its high and low halves, e.g. 2^32 + 5 gives 5 XOR
		// 1 = 4.
		result = prime * result + (int) (timeRecorded ^ (timeRecorded >>> 32));
		result = prime * result + userId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		UserPraise other = (UserPraise) obj;
		if (id != other.id) {
			return false;
		}
		if (message == null) {
			if (other.message != null) {
				return false;
			}
		}
		else if (!message.equals(other.message)) {
			return false;
		}
		if (praisedBy == null) {
			if (other.praisedBy != null) {
				return false;
			}
		}
		else if (!praisedBy.equals(other.praisedBy)) {
			return false;
		}
		if (praisedByFirstName == null) {
			if (other.praisedByFirstName != null) {
				return false;
			}
		}
		else if (!praisedByFirstName.equals(other.praisedByFirstName)) {
			return false;
		}
		if (praisedByLastName == null) {
			if (other.praisedByLastName != null) {
				return false;
			}
		}
		else if (!praisedByLastName.equals(other.praisedByLastName)) {
			return false;
		}
		if (timeRecorded != other.timeRecorded) {
			return false;
		}
		if (userId != other.userId) {
			return false;
		}
		return true;
	}
}
