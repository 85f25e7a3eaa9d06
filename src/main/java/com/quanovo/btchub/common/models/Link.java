/*
 * Models a link row from the links content provider. The cursor constructor reads every stored
 * column, toContentValues writes them back, and the nested Serializer builds a link's JSON form
 * including its channels from HubDataAccess. As with tabs, the featured image filename is derived
 * from the image URL when not stored, and the boolean flags are kept as int columns converted
 * through QueryUtils.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Link extends TabOrLink {
	public static class D implements BaseColumns {
		/**
		 * Content URI of the links table; its _ID is the id column read and written below.
		 */
		public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/links");
	}

	public static class Serializer extends AbstractSerializer {
		/**
		 * Maps JSON property names to sort columns, with "channels" sorted by
		 * virtual_channels_amount; this serializer has no sort-column method of its own.
		 */
		private static final Map<String, String> JS_SORT_MAP = new HashMap<String, String>();
		static {
			JS_SORT_MAP.put("channels", "virtual_channels_amount");
			JS_SORT_MAP.put("id", Link.D._ID);
			JS_SORT_MAP.put("isPersonal", "is_personal");
			JS_SORT_MAP.put("name", "name");
		}

		@Override
		public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			
			// src must be a Link, or the cast throws ClassCastException.
			return serializeLink((Link)src, typeOfSrc, context);
		}

		public Serializer(List pFilters) {
			super(pFilters);
		}

		public JsonElement serializeLink(Link pSrc, Type typeOfSrc, JsonSerializationContext context) {
			// generates JSON in format:
			// 
			// { "channels" : [...], "id":123456, "name":"xxxxxxxx", "isPersonal":false }
	
			JsonObject result = new JsonObject();
			
			// Channels are fetched by link id on every call, so each serialized link means one
			// HubDataAccess query.
			result.add("channels", serializeList(HubDataAccess.getInstance().getChannels(pSrc.id, true, null), pSrc, context));

			result.addProperty("id", pSrc.id);
			// Only the name is HTML-escaped; the key order differs from the tab serializer, but
			// the property set is the same.
			result.addProperty("name", DateTextFormatter.escapeHtml(pSrc.name));
			result.addProperty("isPersonal", pSrc.isPersonal);

			return result;
		}
	}

	
	// properties
	private int id;
	private String name;
	private String featuredImgUrl;
	private String url;
	private boolean isSharingEnabled;
	private boolean isPersonal;
	
	/**
	 * Null until read from the cursor or derived in getFeaturedImgFilename.
	 */
	private String featuredImgFilename;

	private Link() {
	}

	/**
	 * is_personal is read as an int flag and converted to a boolean, like is_sharing_enabled.
	 */
	public Link(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndexOrThrow(Link.D._ID));
		name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		featuredImgUrl = cursor.getString(cursor.getColumnIndexOrThrow("featured_img_url"));
		url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
		isSharingEnabled = QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow("is_sharing_enabled")));
		isPersonal = QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow("is_personal")));
		featuredImgFilename = cursor.getString(cursor.getColumnIndexOrThrow("featured_img_filename"));
	}
	
	public void toContentValues(ContentValues out) {
		out.put(Link.D._ID, id);
		out.put("name", name);
		out.put("featured_img_url", featuredImgUrl);
		out.put("url", url);
		out.put("is_sharing_enabled", QueryUtils.toInt(isSharingEnabled));
		out.put("is_personal", QueryUtils.toInt(isPersonal));
		// Goes through the getter so a missing stored filename is replaced by the one derived from
		// featuredImgUrl before being written.
		out.put("featured_img_filename", getFeaturedImgFilename());
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
	
	public boolean isSharingEnabled() {
		return isSharingEnabled;
	}

	public String getFeaturedImgFilename() {
		// Derivation runs again on later calls only while it keeps yielding null; a non-null
		// result is cached in the field.
		if (featuredImgFilename == null) {
			featuredImgFilename = FileUtils.getNameFromPath(featuredImgUrl);
		}
		return featuredImgFilename;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Covers every field except featuredImgFilename, the same set equals compares; 1231 and
		// 1237 are Boolean.hashCode's values for true and false.
		result = prime * result
				+ ((featuredImgUrl == null) ? 0 : featuredImgUrl.hashCode());
		result = prime * result + id;
		result = prime * result + (isPersonal ? 1231 : 1237);
		result = prime * result + (isSharingEnabled ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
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
		Link other = (Link) obj;
		if (featuredImgUrl == null) {
			if (other.featuredImgUrl != null)
				return false;
		} else if (!featuredImgUrl.equals(other.featuredImgUrl))
			return false;
		if (id != other.id)
			return false;
		if (isPersonal != other.isPersonal)
			return false;
		if (isSharingEnabled != other.isSharingEnabled)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}
}
