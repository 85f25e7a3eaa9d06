/*
 * Holds one row of the timezones content provider table (id, tz and description), read from a
 * cursor and written back with toContentValues, with value equality over all three fields.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class HubTimezone implements Identifiable {
	/**
	 * Adds no members; it exposes the same URI and _ID as D under another name.
	 */
	public static class HubTimezoneUris extends D {}
	public static class D implements BaseColumns {
		public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/timezones");
	}
	
	private int id;
	private String tz;
	private String description;

	public HubTimezone(Cursor c) {
		id = c.getInt(c.getColumnIndexOrThrow(D._ID));
		tz = c.getString(c.getColumnIndexOrThrow("tz"));
		description = c.getString(c.getColumnIndexOrThrow("description"));
	}
	
	/**
	 * Writes only tz and description; the id is not included, and setId is the only way to change
	 * it after construction.
	 */
	public void toContentValues(ContentValues out) {
		out.put("tz", tz);
		out.put("description", description);
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

	public String getTz() {
		return tz;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "HubTimezone [id=" + id + ", tz=" + tz + ", description=" + description + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((tz == null) ? 0 : tz.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		// id is mixed in last, from the same three fields that equals compares.
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		HubTimezone other = (HubTimezone) obj;
		if (tz == null) {
			if (other.tz != null)
				return false;
		} else if (!tz.equals(other.tz))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (id != other.id)
			return false;
		return true;
	}
}
