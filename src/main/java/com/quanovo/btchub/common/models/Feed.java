/*
 * Models a news feed row read from a cursor and written back as ContentValues, together with a
 * Serializer that turns a feed into JSON for the JS bridge. Serializing a feed runs a data-access
 * query for its posts and nests them through the shared list serializer, so each feed costs one
 * database read. The sort map translates the attribute names a script uses into query column
 * names.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.database.QueryOptions;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Feed  implements Identifiable{

	public static class D extends FeedUris {}
	public static class FeedUris implements BaseColumns {
		public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/feeds");
		public static final Uri URI_GET_FEEDS_COUNT_MORE_THAN_N =
				Uri.parse("content://com.quanovo.thehub.provider/get_feeds_count_more_than_n");
		public static final Uri URI_DELETE_OLD_FEEDS = Uri.parse("content://com.quanovo.thehub.provider/delete_old_feeds");
		public final static Uri URI_FEEDS_WITH_POSTS_COUNT =
				Uri.parse("content://com.quanovo.thehub.provider/feeds_with_posts_amount");
	}

	/**
	 * JSBridge feed to JSON serializer.
	 */
	public static class Serializer extends AbstractSerializer {
		// Allowed column names and corresponding query names.
		private static final Map<String, String> JS_SORT_MAP = new HashMap<String, String>();

		static {
			// "isCustom" and "posts" are the JSON names for is_personal and the post list, so they
			// map to is_personal and virtual_posts_amount.
			JS_SORT_MAP.put("id", FeedUris._ID);
			JS_SORT_MAP.put("lastUpdated", "last_updated");
			JS_SORT_MAP.put("isCustom", "is_personal");
			JS_SORT_MAP.put("posts", "virtual_posts_amount");
			JS_SORT_MAP.put("title", "title");
		}

		@Override
		public JsonElement serialize(Object object, Type arg1, JsonSerializationContext context) {
			// Any object that is not a Feed fails the cast with a ClassCastException.
			return this.serializeFeed((Feed)object, arg1, context);
		}

		public static String toSortColumn(String key) throws JSBridgeException {

			// Delegates to the base-class helper, passing "title" and this map.
			return resolveSortAttribute(key, "title", JS_SORT_MAP);

		}

		public Serializer(List<Integer> allowedAttributes) {
			super(allowedAttributes);
		}

		public JsonElement serializeFeed(Feed feed, Type type, JsonSerializationContext jsonSerializationContext) {

			final JsonObject jObject = new JsonObject();
			jObject.addProperty("id", feed.id);

			jObject.addProperty("isCustom", feed.isPersonal);

			// Posts are fetched again on every call, ordered on date_published, and passed to
			// serializeList with the feed as context.
			List<Post> posts = HubDataAccess.getInstance().getPosts(feed.id, new QueryOptions("date_published", false));

			jObject.add("posts", this.serializeList(posts, feed, jsonSerializationContext));

			// Only the title is HTML-escaped. id and isCustom are written as plain values, and
			// lastUpdated is not emitted although it can be sorted on.
			jObject.addProperty("title", DateTextFormatter.escapeHtml(feed.title));

			return jObject;
		}
	}
	
	/**
	 * Reads only the four table columns, so articles stays null after this constructor.
	 */
	public Feed(Cursor c) {
		this.id = c.getInt(c.getColumnIndexOrThrow(FeedUris._ID));
		this.title = c.getString(c.getColumnIndexOrThrow("title"));
		this.lastUpdated = c.getInt(c.getColumnIndexOrThrow("last_updated"));
		this.isPersonal = QueryUtils.toBoolean(c.getInt(c.getColumnIndexOrThrow("is_personal")));
	}

	public void toContentValues(ContentValues values) {
		values.put(FeedUris._ID, this.id);
		values.put("title", this.title);
		values.put("last_updated", this.lastUpdated);
		// isPersonal is put as a Boolean, and ContentValues and the provider decide how it is
		// stored.
		values.put("is_personal", this.isPersonal);
	}
	
	@Override
	public int getId() {
		return (this.id);
	}
	
	/**
	 * Returns the field itself, which the cursor constructor never sets.
	 */
	public ArrayList<Post> getArticles(){
		
		return this.articles;
	}
	
	private int id;
	private String title;
	private int lastUpdated;
	private boolean isPersonal;
	private ArrayList<Post> articles;

	@Override
	public String toString() {
		return "Feed [id=" + id + ", title=" + title + ", lastUpdated=" + lastUpdated + ", isPersonal=" + isPersonal
				+ ", articles=" + articles + "]";
	}

	@Override
	public int hashCode() {
		// Uses every field that equals compares, so equal feeds hash alike. 1231 and 1237 are the
		// values Boolean.hashCode gives for true and false.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((articles == null) ? 0 : articles.hashCode());
		result = prime * result + id;
		result = prime * result + (isPersonal ? 1231 : 1237);
		result = prime * result + lastUpdated;
		result = prime * result + ((title == null) ? 0 : title.hashCode());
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
		Feed other = (Feed) obj;
		// Because articles takes part in equality, two feeds with the same row data differ when
		// one holds a list and the other holds null.
		if (articles == null) {
			if (other.articles != null)
				return false;
		} else if (!articles.equals(other.articles))
			return false;
		if (id != other.id)
			return false;
		if (isPersonal != other.isPersonal)
			return false;
		if (lastUpdated != other.lastUpdated)
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}
}
