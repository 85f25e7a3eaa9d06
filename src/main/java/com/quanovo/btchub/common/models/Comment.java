/*
 * Models one comment on a story. The Cursor constructor reads a row, toContentValues writes it
 * back for the provider, and the nested Serializer builds the JS bridge JSON, loading the parent
 * story through HubDataAccess for each comment. authorId is nullable, and parentId is stored as
 * NULL when it is 0 or missing.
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

public class Comment implements Identifiable {

    private int id;
    private int storyId;
    private String comment;
    private String authorFirstName;
    private String authorLastName;
    private int createdAt;
    /**
     * Holds 0 rather than null after the Cursor constructor, because that constructor reads it
     * with getInt; toContentValues turns 0 back into NULL.
     */
    private Integer parentId;
    /**
     * Null when the author_id column is NULL or after clearAuthorId; toContentValues then writes
     * NULL.
     */
    private Integer authorId;

    /**
     * Each column is looked up by name with getColumnIndexOrThrow, so a projection missing one
     * throws IllegalArgumentException. Only author_id is checked with isNull.
     */
    public Comment(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndexOrThrow(Columns._ID));
        this.storyId = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.STORY_ID));
        this.comment = cursor.getString(cursor.getColumnIndexOrThrow(Columns.COMMENT));
        this.authorFirstName = cursor.getString(cursor.getColumnIndexOrThrow(Columns.AUTHOR_FIRST_NAME));
        this.authorLastName = cursor.getString(cursor.getColumnIndexOrThrow(Columns.AUTHOR_LAST_NAME));
        this.authorId = cursor.isNull(cursor.getColumnIndexOrThrow(Columns.AUTHOR_ID)) ? null : cursor.getInt(cursor.getColumnIndexOrThrow(Columns.AUTHOR_ID));
        this.createdAt = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.CREATED_AT));
        this.parentId = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.PARENT_ID));
    }

    @Override
    public int getId() {
        return this.id;
    }

    public void setStoryId(int storyId) {
        this.storyId = storyId;
    }

    public void clearAuthorId() {
        this.authorId = null;
    }

    public int getStoryId() {
        return this.storyId;
    }

    public String getComment() {
        return this.comment;
    }

    public String getAuthorFirstName() {
        return this.authorFirstName;
    }

    public String getAuthorLastName() {
        return this.authorLastName;
    }

    /**
     * Unboxes authorId, so call it only when the id is set; a null authorId throws
     * NullPointerException.
     */
    public int getAuthorId() {
        return this.authorId;
    }

    /**
     * Example: a parentId of 0 or null writes NULL to parent_id, and a parentId of 42 writes 42.
     * The (Integer) cast picks the put(String, Integer) overload, because a bare null would match
     * several put overloads and not compile.
     */
    public void toContentValues(ContentValues values) {
        values.put(Columns._ID, this.id);
        values.put(Columns.STORY_ID, this.storyId);
        values.put(Columns.AUTHOR_ID, this.authorId);
        values.put(Columns.CREATED_AT, this.createdAt);
        if (this.parentId == null || this.parentId == 0) {
            values.put(Columns.PARENT_ID, (Integer) null);
        } else {
            values.put(Columns.PARENT_ID, this.parentId);
        }

        values.put(Columns.COMMENT, this.comment);

        values.put(Columns.AUTHOR_FIRST_NAME, this.authorFirstName);
        values.put(Columns.AUTHOR_LAST_NAME, this.authorLastName);
    }

    @Override
    public String toString() {
        return "Comment [id=" + id + ", storyId=" + storyId + ", comment=" + comment + ", authorFirstName=" + authorFirstName + ", authorLastName="
                + authorLastName + ", createdAt=" + createdAt + ", parentId=" + parentId + ", authorId=" + authorId + "]";
    }

    /**
     * Covers all eight fields, the same set equals compares, so two comments read from the same
     * row are equal and hash alike.
     */
    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        result = prime * result + ((authorFirstName == null) ? 0 : authorFirstName.hashCode());
        result = prime * result + ((authorId == null) ? 0 : authorId.hashCode());
        result = prime * result + ((authorLastName == null) ? 0 : authorLastName.hashCode());
        result = prime * result + ((comment == null) ? 0 : comment.hashCode());
        result = prime * result + createdAt;
        result = prime * result + id;
        result = prime * result + ((parentId == null) ? 0 : parentId.hashCode());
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
        Comment other = (Comment) obj;
        if (authorFirstName == null) {
            if (other.authorFirstName != null)
                return false;
        } else if (!authorFirstName.equals(other.authorFirstName))
            return false;
        if (authorId == null) {
            if (other.authorId != null)
                return false;
        } else if (!authorId.equals(other.authorId))
            return false;
        if (authorLastName == null) {
            if (other.authorLastName != null)
                return false;
        } else if (!authorLastName.equals(other.authorLastName))
            return false;
        if (comment == null) {
            if (other.comment != null)
                return false;
        } else if (!comment.equals(other.comment))
            return false;
        if (createdAt != other.createdAt)
            return false;
        if (id != other.id)
            return false;
        if (parentId == null) {
            if (other.parentId != null)
                return false;
        } else if (!parentId.equals(other.parentId))
            return false;
        if (storyId != other.storyId)
            return false;
        return true;
    }

    public static class D extends Columns {}
    /**
     * Column names for the comment table plus _ID from BaseColumns, and the provider URIs for the
     * table and for the comments_with_user path.
     */
    public static class Columns implements BaseColumns {

        public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/comments");
        public static final Uri URI_VIEW_COMMENT_WITH_USER = Uri.parse("content://com.quanovo.thehub.provider/comments_with_user");
        public static final String STORY_ID = "story_id";
        public static final String COMMENT = "comment";
        public static final String AUTHOR_ID = "author_id";
        public static final String AUTHOR_FIRST_NAME = "author_first_name";
        public static final String AUTHOR_LAST_NAME = "author_last_name";
        public static final String CREATED_AT = "created_at";
        public static final String PARENT_ID = "parent_id";
    }

    public static class Serializer extends AbstractSerializer {

        /**
         * Maps JS attribute names to columns. posterName sorts by last name only, although its
         * JSON value joins the first and last names.
         */
        private static final Map<String, String> JS_SORT_MAP;

        static {
            JS_SORT_MAP = new HashMap<String, String>();
            JS_SORT_MAP.put("createDate", Comment.Columns.CREATED_AT);
            JS_SORT_MAP.put("parentID", Comment.Columns.PARENT_ID);
            JS_SORT_MAP.put("id", Comment.Columns._ID);
            JS_SORT_MAP.put("message", Comment.Columns.COMMENT);
            JS_SORT_MAP.put("posterName", Comment.Columns.AUTHOR_LAST_NAME);
            JS_SORT_MAP.put("userId", Comment.Columns.AUTHOR_ID);
        }

        /**
         * Delegates to resolveSortAttribute with created_at as the default column.
         */
        public static String toSortColumn(String sortCol) throws JSBridgeException {
            return resolveSortAttribute(sortCol, Comment.Columns.CREATED_AT, JS_SORT_MAP);
        }

        public Serializer(List<Integer> relations) {
            super(relations);
        }

        @Override
        public JsonElement serialize(Object o, Type theType, JsonSerializationContext context) {
            // Casts without a check, so a non-Comment argument throws ClassCastException.
            return serializeComment((Comment) o, theType, context);
        }

        /**
         * Writes createDate, id, message, posterName, story and userId; the text values pass
         * through escapeHtml.
         */
        public JsonElement serializeComment(Comment src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject data = new JsonObject();

            data.addProperty("createDate", src.createdAt);
            data.addProperty("id", src.id);
            data.addProperty("message", DateTextFormatter.escapeHtml(src.comment));
            // Joins the first and last names with one space before escaping: first "A" and last
            // "B" give "A B". A null part becomes the text "null" through string concatenation.
            data.addProperty("posterName", DateTextFormatter.escapeHtml(src.authorFirstName + ' ' + src.authorLastName));

            // Runs one getStory query per comment, so serializing N comments runs N queries; the
            // story is serialized with this comment as its parent.
            Story story = HubDataAccess.getInstance().getStory(src.storyId);
            data.add("story", serializeElement(story, src, context));

            // addProperty turns a null authorId into JSON null.
            data.addProperty("userId", src.authorId);

            return data;
        }
    }
}
