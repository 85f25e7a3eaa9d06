/*
 * Models a tab row from the tabs content provider. The cursor constructor reads a full row,
 * fromCursorSummary reads only id and name, and toContentValues writes fields back for storage.
 * The nested Serializer builds a JSON object for a tab, fetching its channels from HubDataAccess
 * at that moment, and maps JSON sort keys onto columns. When no featured image filename was
 * stored, it is derived from the image URL, and that derived value is what gets written out.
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
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HubTab extends TabOrLink {
	public static class D implements BaseColumns {
		/**
		 * Content URI of the tabs table; _ID from BaseColumns is the id column used below.
		 */
		public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/tabs");
	}

	public static class Serializer extends AbstractSerializer {
		/**
		 * Keys are the JSON property names the serializer emits; values are the columns to sort
		 * by, so "channels" sorts by virtual_channels_amount rather than by the list itself.
		 */
		private static final Map<String, String> JS_SORT_MAP = new HashMap<String, String>();
		static {
			JS_SORT_MAP.put("channels", "virtual_channels_amount");
			JS_SORT_MAP.put("id", HubTab.D._ID);
			JS_SORT_MAP.put("isPersonal", "is_personal");
			JS_SORT_MAP.put("name", "name");
		}

		@Override
		public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
			return serializeTab((HubTab)src, typeOfSrc, context);
		}

		public Serializer(List pFilters) {
			super(pFilters);
		}

		public JsonElement serializeTab(HubTab pTab, Type typeOfSrc, JsonSerializationContext context) {
			// generates JSON in format:
			// 
			// { "channels" : [...], "id":123456, "isPersonal":false, "name":"xxxxxxxx" }
	
			JsonObject result = new JsonObject();
			
			// Channels are queried by tab id on every serialization, so the output reflects
			// HubDataAccess at that moment.
			result.add("channels", serializeList(HubDataAccess.getInstance().getChannels(pTab.id, true, null), pTab, context));

			result.addProperty("id", pTab.id);
			result.addProperty("isPersonal", pTab.isPersonal);
			// Only the name is HTML-escaped; id and isPersonal are added unchanged.
			result.addProperty("name", DateTextFormatter.escapeHtml(pTab.name));

			return result;
		}

		public static String toSortColumn(String pIn) throws JSBridgeException {
			// Translates a JSON key such as "isPersonal" to its column "is_personal" through
			// JS_SORT_MAP; the lookup itself and any JSBridgeException come from
			// resolveSortAttribute.
			return resolveSortAttribute(pIn, "name", JS_SORT_MAP);
		}
	}

	private int id;
	private String name;
	private String featuredImgUrl;
	private boolean isPersonal;
	private String lastLayout;
	private String defaultLayout;
	private String featuredImgFilename;
	
	private HubTab() {
	}
	
	/**
	 * is_personal and last_layout are read here along with the other stored columns.
	 */
	public HubTab(Cursor cursor) {
		id = cursor.getInt(cursor.getColumnIndexOrThrow(D._ID));
		name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		featuredImgUrl = cursor.getString(cursor.getColumnIndexOrThrow("featured_img_url"));
		isPersonal = cursor.getInt(cursor.getColumnIndexOrThrow("is_personal")) != 0;
		lastLayout = cursor.getString(cursor.getColumnIndexOrThrow("last_layout"));
		defaultLayout = cursor.getString(cursor.getColumnIndexOrThrow("default_layout"));
		featuredImgFilename = cursor.getString(cursor.getColumnIndexOrThrow("featured_img_filename"));
	}
	
	public static HubTab fromCursorSummary(Cursor cursor) {
		// Only id and name are filled and every other field keeps its default (null or false), so
		// this tab is not equal to a full tab for the same row.
		HubTab result = new HubTab();
		
		result.id = cursor.getInt(cursor.getColumnIndexOrThrow(D._ID));
		result.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		
		return result;
	}
	
	public void toContentValues(ContentValues out) {
		out.put(D._ID, id);
		out.put("name", name);
		out.put("featured_img_url", featuredImgUrl);
		// is_personal is stored as an int flag; last_layout is not among the columns written here,
		// although the cursor constructor reads it.
		out.put("is_personal", QueryUtils.toInt(isPersonal));
		out.put("default_layout", defaultLayout);
		// Uses the getter rather than the field so a null stored filename is replaced by one taken
		// from featuredImgUrl.
		out.put("featured_img_filename", getFeaturedImgFilename());
	}

	@Override
	public String toString() {
		return name;
	}

	public void setLastLayout(String lastLayout) {
		this.lastLayout = lastLayout;
	}
	
	@Override
	public String getName() {
		return name;
	}

	public String getDefaultLayout() {
		return defaultLayout;
	}
	
	public String getLastLayout() {
		return lastLayout;
	}
	
	@Override
	public int getId() {
		return id;
	}
	
	public String getFeaturedImgFilename() {
		// Derives the filename from featuredImgUrl only when none is held, then caches it so later
		// calls and toContentValues reuse it.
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
		// 1237 are the values Boolean.hashCode gives true and false.
		result = prime * result + ((defaultLayout == null) ? 0 : defaultLayout.hashCode());
		result = prime * result
				+ ((featuredImgUrl == null) ? 0 : featuredImgUrl.hashCode());
		result = prime * result + id;
		result = prime * result + (isPersonal ? 1231 : 1237);
		result = prime * result
				+ ((lastLayout == null) ? 0 : lastLayout.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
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
		HubTab other = (HubTab) obj;
		if (defaultLayout == null) {
			if (other.defaultLayout != null)
				return false;
		} else if (!defaultLayout.equals(other.defaultLayout))
			return false;
		if (featuredImgUrl == null) {
			if (other.featuredImgUrl != null)
				return false;
		} else if (!featuredImgUrl.equals(other.featuredImgUrl))
			return false;
		if (id != other.id)
			return false;
		if (isPersonal != other.isPersonal)
			return false;
		if (lastLayout == null) {
			if (other.lastLayout != null)
				return false;
		} else if (!lastLayout.equals(other.lastLayout))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
