/*
 * Models a tag with an id and a name, built from a ContentValues map or from the current cursor
 * row and written back as ContentValues under the _id and name columns. The parcel form reuses
 * that same ContentValues round trip, so only id and name survive it. The nested Serializer turns
 * a tag into a JSON object. It looks up the tag's story ids through the tags_with_stories view,
 * then embeds either full Story objects or just their ids, chosen by isBaseId.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.quanovo.btchub.App;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tag implements Parcelable, Identifiable {

	public static class TagContract extends D {}
	/**
	 * Holds the content URIs for tag rows and for the tags-with-stories view; TagContract only
	 * extends it, so both names reach the same constants.
	 */
	public static class D implements BaseColumns {

		public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/tags");
		public static final Uri URI_VIEW_TAGS_WITH_STORIES = Uri.parse("content://com.quanovo.thehub.provider/tags_with_stories");

	}	
	
	public class Relationships {
		public List<Integer> stories;
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((stories == null) ? 0 : stories.hashCode());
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
			Relationships other = (Relationships) obj;
			// Compares the enclosing Tag instances as well, so two Relationships are equal only
			// when both their story lists and their owning tags are equal.
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (stories == null) {
				if (other.stories != null)
					return false;
			} else if (!stories.equals(other.stories))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return stories.toString();
		}

		private Tag getOuterType() {
			return Tag.this;
		}
	}
	
	private int id;
	private String name;

	@SuppressWarnings("unused")
	private Relationships relationships;
	
	public Tag(int id, String name) {
		this.name = name;
		this.id = id;
	}
	
	public Tag(ContentValues v) {
		readValues(v);
	}

	public Tag(Cursor c) {
		ContentValues v = new ContentValues();
		// Copies every column of the cursor's current row, so the cursor must already be
		// positioned on a row; readValues then picks out only name and _id.
		DatabaseUtils.cursorRowToContentValues(c, v);
		readValues(v);
	}
	
	private void readValues(ContentValues v) {
		name = v.getAsString("name");
		id = QueryUtils.getIntValue(v, BaseColumns._ID);
	}

	public void toContentValues(ContentValues v) {
		v.put("_id", id);
		v.put("name", name);
	}
	
	@Override
	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Relationships getRelationships() {
		return relationships;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "Tag [id=" + id + ", name=" + name + ", relationships="
				+ relationships + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Worked example: id 3 with a null name and null relationships gives 31*1+3 = 34, then
		// 31*34+0 = 1054, then 31*1054+0 = 32674.
		result = prime * result + id;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime
				* result
				+ ((relationships == null) ? 0 : relationships.hashCode());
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
		Tag other = (Tag) obj;
		if (id != other.id)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (relationships == null) {
			if (other.relationships != null)
				return false;
		} else if (!relationships.equals(other.relationships))
			return false;
		return true;
	}

	/*
	 * API serialization 
	 */

	public static class Serializer extends AbstractSerializer {

		private static final Map<String, String> JS_SORT_MAP;
		
		static {
			JS_SORT_MAP = new HashMap<String, String>();
			JS_SORT_MAP.put("id", "_id");
			JS_SORT_MAP.put("name", "name");
		}		
		
		public Serializer(List<Integer> serializationDepths) {
			super(serializationDepths);
		}

		@Override
		public JsonElement serialize(Object obj, Type type, JsonSerializationContext context) {
			Tag tag = (Tag) obj;
			return serializeTag(tag, type, context); 
		}
		
		public JsonElement serializeTag(Tag tag, Type type, JsonSerializationContext context) {
			JsonObject tagJs = new JsonObject();
			tagJs.addProperty("id", tag.id);
			tagJs.addProperty("name", tag.name);
			
			// Fetches the ids of stories linked to this tag from the tags_with_stories view,
			// matching c_tag_id against the tag's id and reading the stories__id column.
			List<Integer> storyIds = QueryUtils.queryIdList(D.URI_VIEW_TAGS_WITH_STORIES, "stories__id",
					"c_tag_id = ?", QueryUtils.intArgs(tag.id), null);
			
			// isBaseId comes from AbstractSerializer; when true, the full Story rows for those ids
			// are loaded and serialized, otherwise only the id list is emitted, under the same
			// stories key either way.
			if (isBaseId(tag)) {
				ContentResolver crs = App.getContext().getContentResolver();
				Cursor stories = crs.query(Story.D.URI, null, 
						BaseColumns._ID + QueryUtils.placeholders(storyIds.size()), QueryUtils.idArgs(storyIds), null);
				List<Story> storyList = new ArrayList<Story>(stories.getCount());
				while (stories.moveToNext()) {
					storyList.add(new Story(stories));
				}
				// Closed only after the loop, because each new Story reads from the cursor's
				// current row.
				stories.close();
				
				tagJs.add("stories", serializeList(storyList, tag, context));
			}
			else {
				tagJs.add("stories", serializeIds(storyIds, tag, context));
			}
			return tagJs;
		}
		
	}

	/*
	 * Parcelable 
	 */

	public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
		public Tag createFromParcel(Parcel source) {
			return new Tag(source);
		}

		public Tag[] newArray(int size) {
			return new Tag[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Only id and name go into the parcel; relationships is left out, so the copy rebuilt from
		// the parcel has it null.
		ContentValues values = new ContentValues();
		toContentValues(values); // get our values from the object
		dest.writeParcelable(values, flags); // write them out
	}

	private Tag(Parcel parcel) {
		this((ContentValues) parcel.readParcelable(null)); // read back into a new instance
	}
}
