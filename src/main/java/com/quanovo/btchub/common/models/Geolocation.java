/*
 * Models a location tied to a story, with address, latitude, longitude and radius. It is read from
 * a cursor row and written back as ContentValues through the same six columns. Its id and story id
 * can be changed after construction, and equals and hashCode cover all six fields.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class Geolocation implements Identifiable {

	public static class D extends GeolocationUris {}
	public static class GeolocationUris implements BaseColumns {
		public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/geolocations");
	}
	
	public Geolocation(Cursor c) {
		this.id = c.getInt(c.getColumnIndexOrThrow(GeolocationUris._ID));
		this.address = c.getString(c.getColumnIndexOrThrow("address"));
		this.lat = c.getDouble(c.getColumnIndexOrThrow("lat"));
		this.lng = c.getDouble(c.getColumnIndexOrThrow("lng"));
		this.rad = c.getDouble(c.getColumnIndexOrThrow("rad"));
		this.storyId = c.getInt(c.getColumnIndexOrThrow("story_id"));
	}

	public void toContentValues(ContentValues values) {
		values.put(GeolocationUris._ID, this.id);
		values.put("story_id", this.storyId);
		values.put("address", this.address);
		values.put("lat", this.lat);
		values.put("lng", this.lng);
		values.put("rad", this.rad);
	}

	/**
	 * id and storyId feed hashCode, so changing them while the object is in a hash-based
	 * collection makes it unreachable there.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	public void setStoryId(int storyId) {
		this.storyId = storyId;
	}

	@Override
	public int getId() {
		return (this.id);
	}

	private int id;
	private String address;
	private double lat;
	private double lng;
	private double rad;

	private int storyId;

	@Override
	public String toString() {
		return "Geolocation [id=" + id + ", address=" + address + ", lat=" + lat + ", lng=" + lng + ", rad=" + rad + ", storyId=" + storyId + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result + id;
		// Each double's 64 bits are folded into an int by XOR of the high and low halves, the same
		// folding Double.hashCode uses.
		long temp;
		temp = Double.doubleToLongBits(lat);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(lng);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(rad);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + storyId;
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
		Geolocation other = (Geolocation) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (id != other.id)
			return false;
		// Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, which matches
		// hashCode.
		if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat))
			return false;
		if (Double.doubleToLongBits(lng) != Double.doubleToLongBits(other.lng))
			return false;
		if (Double.doubleToLongBits(rad) != Double.doubleToLongBits(other.rad))
			return false;
		if (storyId != other.storyId)
			return false;
		return true;
	}
}
