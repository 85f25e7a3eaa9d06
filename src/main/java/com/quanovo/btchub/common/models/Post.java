/*
 * Models one feed post and moves it between a content-provider Cursor, ContentValues for writing
 * back, Android Spanned text for display, and a JSON object for the script bridge. A Post comes
 * either from the String constructor, which only sets a display date, or from a Cursor row.
 * parseHtml and updateCreatedAt then fill the derived html and createdAt fields on demand.
 * PostContract holds the column names and status strings that every path shares. Serializer turns
 * a Post into bridge JSON and maps bridge sort fields to columns.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.Html;
import android.text.Spanned;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Post implements Identifiable {
	
	@SuppressWarnings("unused")
	private static final String TAG = Post.class.getSimpleName();
	
	/**
	 * Stays -1 for a Post built from the String constructor, and toContentValues writes it
	 * unchanged.
	 */
	private int id;
	private int feedId;
	private String title;
	private String url;
	private String description;
    private long datePublished;
	private long dateAdded;
    private String thumbnail;
    
    private String status;
	
	// additional data
	private String createdAt;
	/**
	 * Derived display text. It is null until parseHtml runs, and it takes part in equals and
	 * hashCode.
	 */
	private Spanned html;
	
	/**
	 * Builds a placeholder holding only a display date. id is -1 and every other reference field,
	 * status included, stays null, so Serializer's status mapping throws for it until setStatus is
	 * called.
	 */
	public Post(String createdAt) {
		id = -1;
		this.createdAt = createdAt;
	}
	
	/**
	 * Reads one row at the cursor's current position. getColumnIndexOrThrow throws
	 * IllegalArgumentException if any of the eight columns is missing. The thumbnail column is not
	 * read, so thumbnail stays null.
	 */
	public Post(Cursor cursor) {	
		// content provider cursor
		int i = cursor.getColumnIndexOrThrow(PostContract._ID);
		id = cursor.getInt(i);
		i = cursor.getColumnIndexOrThrow(PostContract.COL_FEED_ID);
		feedId = cursor.getInt(i);
		i = cursor.getColumnIndexOrThrow(PostContract.COL_TITLE);
		title = cursor.getString(i);
		i = cursor.getColumnIndexOrThrow(PostContract.COL_URL);
		url = cursor.getString(i);
		i = cursor.getColumnIndexOrThrow(PostContract.COL_DESCRIPTION);
		description = cursor.getString(i);
		i = cursor.getColumnIndexOrThrow(PostContract.COL_DATE_PUBLISHED);
		datePublished = cursor.getLong(i);
		i = cursor.getColumnIndexOrThrow(PostContract.COL_DATE_ADDED);
		dateAdded = cursor.getLong(i);
        i = cursor.getColumnIndexOrThrow(PostContract.COL_POST_STATUS);
        status = cursor.getString(i);

        // A missing status, an empty one or the literal text null all count as unread, so a row
        // stored with status "null" reads back as "unread".
        if (status == null || status.equals("") || status.equals("null")) {
            status = PostContract.STATUS_UNREAD;
        }
	}
	
	/**
	 * Fills the caller's ContentValues with every stored column, thumbnail included. Only the
	 * title is transformed on the way out.
	 */
	public void toContentValues(ContentValues values) {
		values.put(PostContract._ID, id);
		values.put(PostContract.COL_FEED_ID, feedId);
		// The title goes through htmlToText so the stored column holds text rather than markup.
		// The description is kept as it is.
		values.put(PostContract.COL_TITLE, DateTextFormatter.htmlToText(title));
		values.put(PostContract.COL_DESCRIPTION, description);
		values.put(PostContract.COL_DATE_ADDED, dateAdded);
        values.put(PostContract.COL_THUMBNAIL, thumbnail);
        values.put(PostContract.COL_URL, url);
        values.put(PostContract.COL_DATE_PUBLISHED, datePublished);
        values.put(PostContract.COL_POST_STATUS, status);
	}
	
	/**
	 * Image getter that returns null for every source, so fromHtml loads no image from the post
	 * body.
	 */
	private static class FeedsNullImage implements Html.ImageGetter {
		@Override
		public Drawable getDrawable(String source) {
			return null;
		}
	}
	
	/**
	 * Strips markup from the description first and then parses what is left, with no custom tag
	 * handler. Call it before getHtml, which otherwise returns null. Because it changes html, it
	 * also changes the result of equals.
	 */
	public void parseHtml() {
		html = Html.fromHtml(DeviceUtils.stripMarkup(description), new FeedsNullImage(), null);
	}
	
	/**
	 * Recomputes createdAt from datePublished rather than dateAdded, replacing any value given to
	 * the String constructor.
	 */
	public void updateCreatedAt() {
		createdAt = DateTextFormatter.formatRelativeDay(datePublished);
	}

	/**
	 * Wraps the raw description in a minimal UTF-8 HTML page. The description is passed as a
	 * format argument, so percent signs inside it are not interpreted as format codes.
	 */
	public String toHtmlDocument() {
		return String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /><head><body>%s</body></html>",
						description);
	}

	public static class D extends PostContract {}
	/**
	 * _ID comes from BaseColumns. The private names are still readable by Post's own code, since
	 * nested members share access with the enclosing class.
	 */
	public static class PostContract implements BaseColumns {
		
		public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/posts");
		
		public static final String COL_FEED_ID = "feed_id";
		public static final String COL_TITLE = "title";
		private static final String COL_URL = "url";
		private static final String COL_DESCRIPTION = "description";
		private static final String COL_DATE_PUBLISHED = "date_published";
		public static final String COL_DATE_ADDED = "date_added";
        public static final String COL_THUMBNAIL = "thubmnail";
        private static final String COL_POST_STATUS = "status";

        /**
         * These four strings are the only values toStatusCode accepts.
         */
        public static final String STATUS_UNREAD = "unread";
        public static final String STATUS_READ = "read";
        private static final String STATUS_STARED = "starred";
        private static final String STATUS_DELETED = "deleted";
		
	}

	@Override
	public int getId() {
		return id;
	}

	public int getFeedId() {
		return feedId;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public long getDatePublished() {
		return datePublished;
	}

	public void setFeedId(int feedId) {
		this.feedId = feedId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Spanned getHtml() {
		return html;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	@Override
	public String toString() {
		return "Post [id=" + id + ", feedId=" + feedId + ", title=" + title
				+ ", url=" + url + ", description=" + description
				+ ", datePublished=" + datePublished + ", dateAdded="
				+ dateAdded + ", thumbnail=" + thumbnail + ", status=" + status
				+ ", html=" + html + ", createdAt=" + createdAt + "]";
	}

	/**
	 * Mixes all eleven fields with the multiply-by-31 pattern, counting null references as 0 and
	 * folding each long to an int by XOR of its two halves. It covers the same fields as equals,
	 * so equal posts hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((createdAt == null) ? 0 : createdAt.hashCode());
		result = prime * result + (int) (dateAdded ^ (dateAdded >>> 32));
		result = prime * result + (int) (datePublished ^ (datePublished >>> 32));
		result = prime * result
				+ ((description == null) ? 0 : description.hashCode());
		result = prime * result + feedId;
		result = prime * result + ((html == null) ? 0 : html.hashCode());
		result = prime * result + id;
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result
				+ ((thumbnail == null) ? 0 : thumbnail.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	/**
	 * Requires the exact same class and equality on all eleven fields. Two copies of one row
	 * therefore differ once only one of them has had parseHtml or updateCreatedAt called.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Post other = (Post) obj;
		if (createdAt == null) {
			if (other.createdAt != null)
				return false;
		} else if (!createdAt.equals(other.createdAt))
			return false;
		if (dateAdded != other.dateAdded)
			return false;
		if (datePublished != other.datePublished)
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (feedId != other.feedId)
			return false;
		if (html == null) {
			if (other.html != null)
				return false;
		} else if (!html.equals(other.html))
			return false;
		if (id != other.id)
			return false;
		if (status == null) {
			if (other.status != null)
				return false;
		} else if (!status.equals(other.status))
			return false;
		if (thumbnail == null) {
			if (other.thumbnail != null)
				return false;
		} else if (!thumbnail.equals(other.thumbnail))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	/**
	 * Gson serializer for the bridge; the mobileFields list is only handed to the parent.
	 */
	public static class Serializer extends AbstractSerializer {

		/**
		 * Maps bridge field names to column names. Keys are case-sensitive, and two pairs share a
		 * column: content and contentDecoded both go to description, and title and titleDecoded
		 * both go to title.
		 */
		private static final Map<String, String> JS_SORT_MAP = new HashMap<String, String>();

		static {
			JS_SORT_MAP.put("content", "description");
			JS_SORT_MAP.put("contentDecoded", "description");
			JS_SORT_MAP.put("createDate", "date_added");
			JS_SORT_MAP.put("id", "_id");
			JS_SORT_MAP.put("publishDate", "date_published");
			JS_SORT_MAP.put("status", "status");
			JS_SORT_MAP.put("title", "title");
			JS_SORT_MAP.put("titleDecoded", "title");
			JS_SORT_MAP.put("URL", "url");
		}

		public Serializer(final List<Integer> mobileFields) {
			super(mobileFields);
		}

		@Override
		public JsonElement serialize(final Object src, final Type typeOfSrc,
				final JsonSerializationContext context) {
			// Casts without checking, so a non-Post argument throws ClassCastException.
			return serializePost((Post) src, typeOfSrc, context);
		}

		/**
		 * Delegates to resolveSortAttribute with the map above and "title". In that map, for
		 * example, publishDate goes to date_published.
		 */
		public static String toSortColumn(final String jsornField)
				throws JSBridgeException {
			return resolveSortAttribute(jsornField, "title", JS_SORT_MAP);
		}

		/**
		 * Writes a fixed set of keys. content, title and URL are HTML-escaped, while
		 * contentDecoded, titleDecoded and imgLink are always JSON null. createDate comes from
		 * dateAdded, and feed is the Feed looked up by feedId and serialized through the parent.
		 */
		public JsonElement serializePost(final Post src, final Type typeOfSrc,
				final JsonSerializationContext context) {

			final JsonObject result = new JsonObject();
			result.addProperty("content",
					DateTextFormatter.escapeHtml(src.description));

			// decoded content is not provided
			result.addProperty("contentDecoded", (String) null);
			result.addProperty("createDate", src.dateAdded);
			result.add("feed", serializeElement(HubDataAccess.getInstance().getFeed(src.feedId), src, context));
			result.addProperty("id", src.id);
			// image link is not provided
			result.addProperty("imgLink", (String) null);
			result.addProperty("publishDate", src.datePublished);
			// Sends the numeric status code rather than the stored string.
			result.addProperty("status", toStatusCode(src.status));
			result.addProperty("title",
					DateTextFormatter.escapeHtml(src.title));
			// decoded title is not provided
			result.addProperty("titleDecoded", (String) null);
			result.addProperty("URL", DateTextFormatter.escapeHtml(src.url));
			return result;
		}

		/**
		 * Maps read to 1, unread to 2, deleted to 3 and starred to 4. Any other value, null
		 * included, throws IllegalArgumentException, which stops serialization of that post.
		 */
		private int toStatusCode(final String status) {
			final int result;
			if (PostContract.STATUS_READ.equals(status)) {
				result = 1;
			} else if (PostContract.STATUS_UNREAD.equals(status)) {
				result = 2;
			} else if (PostContract.STATUS_DELETED.equals(status)) {
				result = 3;
			} else if (PostContract.STATUS_STARED.equals(status)) {
				result = 4;
			} else {
				throw new IllegalArgumentException("status " + status
						+ " not supported.");
			}
			return result;
		}

	}

}
