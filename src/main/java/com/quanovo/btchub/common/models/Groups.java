/*
 * Models a group with an id and title, read from a cursor row and written back as ContentValues,
 * together with a JS-bridge Serializer that emits the group and its member users. Serializing a
 * group queries its users through the data-access singleton on every call and nests them with the
 * shared list serializer. The sort map translates script attribute names into query column names.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Groups  implements Identifiable {
	
	public static class D extends GroupsUris {}
	public static class GroupsUris implements BaseColumns {
		public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/groups");
	}

	public static class Serializer extends  AbstractSerializer {
		// Allowed column names and corresponding query names.
		private static final Map<String, String> JS_SORT_MAP = new HashMap<String, String>();

		static {
			// id and users map to other column names, while title maps to itself.
			JS_SORT_MAP.put("id", GroupsUris._ID);
			JS_SORT_MAP.put("title", "title");
			JS_SORT_MAP.put("users", "virtual_users_amount");
		}

		public Serializer(List<Integer> allowedAttributes) {
			super(allowedAttributes);
		}

		@Override
		public JsonElement serialize(Object object, Type arg1, JsonSerializationContext context) {
			return this.serializeGroups((Groups)object, arg1, context);
		}


		public static String toSortColumn(String key) throws JSBridgeException {

			// Delegates to the base-class helper, passing "title" and this map.
			return resolveSortAttribute(key, "title", JS_SORT_MAP);

		}


		public JsonElement serializeGroups(Groups groups, Type type, JsonSerializationContext jsonSerializationContext) {

			final JsonObject jObject = new JsonObject();
			jObject.addProperty("id", groups.id);
			// The title is HTML-escaped before output, and the id is written as it is.
			jObject.addProperty("title", DateTextFormatter.escapeHtml(groups.title));

			// Runs one users query per group, so serializing n groups runs n queries.
			List<User> users = HubDataAccess.getInstance().getUsersInGroup(groups.id);
			jObject.add("users", this.serializeList(users, groups, jsonSerializationContext));
			return jObject;
		}
	}

	public Groups(Cursor c) {
		this.id = c.getInt(c.getColumnIndexOrThrow(GroupsUris._ID));
		this.title = c.getString(c.getColumnIndexOrThrow("title"));
	}
	
	public void toContentValues(ContentValues values) {
	
		values.put(GroupsUris._ID, this.id);
		values.put("title", this.title);
	}

	@Override
	public int getId() {
		return this.id;
		
	}
	
	public String getTitle(){
		
		return this.title;
	}
	
	private int id;
	private String title;

	@Override
	public String toString() {
		return "Groups [id=" + id + ", title=" + title + "]";
	}

	/**
	 * Equality and the hash below both use only id and title.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Groups other = (Groups) obj;
		if (id != other.id)
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

}
