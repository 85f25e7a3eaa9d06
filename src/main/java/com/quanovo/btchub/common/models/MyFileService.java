/*
 * Holds one row of the myfile_services content provider table. All five fields are set once from a
 * cursor in the constructor and never changed, and equality and hashing cover each of them.
 */
package com.quanovo.btchub.common.models;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public class MyFileService {
	/**
	 * Adds nothing to D, so Contract.URI and Contract._ID are the same constants as D's.
	 */
	public static class Contract extends D {}
	public static class D implements BaseColumns {
		public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/myfile_services");
	}

	/**
	 * Every column is looked up with getColumnIndexOrThrow, so a cursor lacking any of them fails
	 * here with IllegalArgumentException.
	 */
	public MyFileService(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndexOrThrow(D._ID));
		key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
		secret = cursor.getString(cursor.getColumnIndexOrThrow("secret"));
		serviceType = cursor.getInt(cursor.getColumnIndexOrThrow("service_type"));
		name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
	}

	/**
	 * Declared final and assigned only in the constructor; only id and serviceType have getters.
	 */
	private final int id;
	private final String key;
	private final String secret;
	private final int serviceType;
	private final String name;
	
	public int getId() {
		return id;
	}
	
	public int getServiceType() {
		return serviceType;
	}
	
	@Override
	public String toString() {
		return "MyFilesService [id=" + id + ", key=" + key + ", secret=" + secret + ", serviceType=" + serviceType + ", name="
				+ name + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// id, key, name, secret and serviceType all feed the hash, matching the fields equals
		// compares.
		result = prime * result + id;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((secret == null) ? 0 : secret.hashCode());
		result = prime * result + serviceType;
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
		MyFileService other = (MyFileService) obj;
		if (id != other.id)
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (secret == null) {
			if (other.secret != null)
				return false;
		} else if (!secret.equals(other.secret))
			return false;
		if (serviceType != other.serviceType)
			return false;
		return true;
	}
}
