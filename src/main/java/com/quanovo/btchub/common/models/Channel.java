/*
 * Models a channel row and moves it between four forms: a database Cursor read by the constructor,
 * ContentValues written for inserts and updates, an Android Parcel, and JSON for the JS bridge
 * through the nested Serializer. Columns holds the column names and the content provider URIs
 * these forms rely on. The six boolean flag columns are written from optionsMask when it is set,
 * and from the boolean fields otherwise. Serializing also loads the channel's tabs and stories
 * through HubDataAccess, so it needs the database to be reachable.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.database.QueryOptions;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.SortUtils;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Channel implements Parcelable, Identifiable {

    /**
     * -1 means no mask, so toContentValues writes the six flag columns from the boolean fields;
     * any other value supplies them bit by bit through maskedFlag.
     */
    private int optionsMask = -1;
    private int id;
    private String name;
    private String description;
    private String channelType;
    private String featuredImgUrl;

    private boolean isReadable;
    private boolean isWritable;
    private boolean isHidden;
    private boolean userIsSubscribed;
    private boolean isPersonal;

    private String defaultOrder;
    private String sortOrder;

    /**
     * Filled only from the JSON key "tabs"; the Cursor and Parcel constructors leave it null.
     */
    @SerializedName("tabs")
    private Integer[] tabIds;

    private int storiesSortingType;
    private boolean hasFileEncryptionEnabled;
    private String featuredImgFilename;

    /**
     * Leaves every field at its default, so createEmpty gives a channel with null strings, false
     * flags, id 0 and optionsMask -1.
     */
    private Channel() {
    }

    public static Channel createEmpty() {
        return new Channel();
    }

    /**
     * Each column is looked up by name with getColumnIndexOrThrow, so a projection lacking any of
     * these columns throws IllegalArgumentException. defaultOrder, sortOrder, tabIds and
     * optionsMask are not read and keep null or -1.
     */
    public Channel(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndexOrThrow(Columns._ID));
        this.name = cursor.getString(cursor.getColumnIndexOrThrow(Columns.NAME));
        this.description = cursor.getString(cursor.getColumnIndexOrThrow(Columns.DESCRIPTION));

        this.channelType = cursor.getString(cursor.getColumnIndexOrThrow(Columns.CHANNEL_TYPE));
        this.featuredImgUrl = cursor.getString(cursor.getColumnIndexOrThrow(Columns.FEATURED_IMG_URL));
        this.isReadable = QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(Columns.IS_READABLE)));
        this.isWritable = QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(Columns.IS_WRITABLE)));
        this.isPersonal = QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(Columns.IS_PERSONAL)));
        this.isHidden = QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(Columns.IS_HIDDEN)));
        this.storiesSortingType = cursor.getInt(cursor.getColumnIndexOrThrow(Columns.STORIES_SORTING_TYPE));
        this.userIsSubscribed = QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(Columns.USER_IS_SUBSCRIBED)));
        this.hasFileEncryptionEnabled = QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(Columns.HAS_FILE_ENCRYPTION_ENABLED)));
        this.featuredImgFilename = cursor.getString(cursor.getColumnIndexOrThrow(Columns.FEATURED_IMG_FILENAME));
    }

    /**
     * Fills the caller's ContentValues but does not write STORIES_SORTING_TYPE;
     * toContentValuesWithSorting adds that column.
     */
    public void toContentValues(ContentValues values) {
        values.put(Columns._ID, id);
        values.put(Columns.NAME, name);
        values.put(Columns.DESCRIPTION, description);
        values.put(Columns.DEFAULT_SORT_ORDER, defaultOrder);

        values.put(Columns.CHANNEL_TYPE, channelType);
        // Going through the getters stores an empty URL as null, and derives the filename from the
        // URL when none was set.
        values.put(Columns.FEATURED_IMG_URL, getFeaturedImgUrl());
        values.put(Columns.FEATURED_IMG_FILENAME, getFeaturedImgFilename());
        // Example: optionsMask 9 (bits 1 and 8) writes true for user_is_subscribed and is_writable
        // and false for the other four, each converted by QueryUtils.toInt.
        if (optionsMask != -1) {
            values.put(Columns.USER_IS_SUBSCRIBED, maskedFlag(1));
            values.put(Columns.IS_PERSONAL, maskedFlag(2));
            values.put(Columns.IS_HIDDEN, maskedFlag(4));
            values.put(Columns.IS_WRITABLE, maskedFlag(8));
            values.put(Columns.IS_READABLE, maskedFlag(16));
            values.put(Columns.HAS_FILE_ENCRYPTION_ENABLED, maskedFlag(32));
        }
        else {
            values.put(Columns.USER_IS_SUBSCRIBED, QueryUtils.toInt(userIsSubscribed));
            values.put(Columns.IS_PERSONAL, QueryUtils.toInt(isPersonal));
            values.put(Columns.IS_HIDDEN, QueryUtils.toInt(isHidden));
            values.put(Columns.IS_WRITABLE, QueryUtils.toInt(isWritable));
            values.put(Columns.IS_READABLE, QueryUtils.toInt(isReadable));
            values.put(Columns.HAS_FILE_ENCRYPTION_ENABLED, QueryUtils.toInt(hasFileEncryptionEnabled));
        }
    }

    /**
     * Calls toContentValues first, then adds the sort index SortUtils derives from sortOrder. The
     * Cursor constructor does not read sortOrder, so on a channel built from a Cursor it is null
     * here.
     */
    public void toContentValuesWithSorting(ContentValues values) {
        toContentValues(values);
        values.put(Columns.STORIES_SORTING_TYPE, SortUtils.getSortIndex(sortOrder));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Channel(Parcel) constructor read for read; add or move a
     * field in both places. Booleans travel as bytes 1 or 0. featuredImgFilename, tabIds and
     * optionsMask are not written, so the copy gets null, null and -1, and getFeaturedImgFilename
     * derives the filename again.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(defaultOrder);
        dest.writeString(channelType);
        dest.writeByte((byte) (isReadable ? 1 : 0));
        dest.writeByte((byte) (isWritable ? 1 : 0));
        dest.writeByte((byte) (isHidden ? 1 : 0));
        dest.writeByte((byte) (userIsSubscribed ? 1 : 0));
        dest.writeByte((byte) (isPersonal ? 1 : 0));
        dest.writeString(sortOrder);
        dest.writeInt(this.storiesSortingType);
        dest.writeString(this.featuredImgUrl);
        dest.writeByte((byte) (hasFileEncryptionEnabled ? 1 : 0));
    }

    /**
     * Reads in the exact order writeToParcel writes; any byte other than 0 reads as true.
     */
    protected Channel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        defaultOrder = in.readString();
        channelType = in.readString();
        isReadable = in.readByte() != 0;
        isWritable = in.readByte() != 0;
        isHidden = in.readByte() != 0;
        userIsSubscribed = in.readByte() != 0;
        isPersonal = in.readByte() != 0;
        sortOrder = in.readString();
        storiesSortingType = in.readInt();
        featuredImgUrl = in.readString();
        hasFileEncryptionEnabled = in.readByte() != 0;
    }

    /**
     * Android uses this to rebuild channels from a Parcel; newArray only allocates, leaving every
     * slot null.
     */
    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    /**
     * Returns the int form of true when any bit of mask is set in optionsMask. With optionsMask 20
     * (16 + 4), maskedFlag(16) and maskedFlag(4) give true and maskedFlag(1) gives false.
     */
    private int maskedFlag(int mask) {
        return QueryUtils.toInt((optionsMask & mask) != 0);
    }

    public void setUserIsSubscribed(boolean userIsSubscribed) {
        this.userIsSubscribed = userIsSubscribed;
    }

    @Override
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isWritable() {
        return isWritable;
    }

    public boolean isSubscribed() {
        return userIsSubscribed;
    }

    public boolean isPersonal() {
        return isPersonal;
    }

    /**
     * Compares case-insensitively with the key of PUBLIC, "public". A null channelType, as on a
     * channel from createEmpty, throws NullPointerException.
     */
    public boolean isPublic() {
        return channelType.equalsIgnoreCase(ChannelType.PUBLIC.getKey());
    }

    public int getStoriesSortingType() {
        return storiesSortingType;
    }

    /**
     * Rewrites an empty URL to null in the field itself, so later reads, equals and hashCode see
     * null, and null is the only no-image value callers need to check.
     */
    public String getFeaturedImgUrl() {
        if (this.featuredImgUrl != null) {
            if (this.featuredImgUrl.length() == 0) {
                this.featuredImgUrl = null;
            }
        }

        return this.featuredImgUrl;
    }

    /**
     * Derives the name from the URL once and caches it; if the derived value is null, it is
     * derived again on the next call.
     */
    public String getFeaturedImgFilename() {
        if (this.featuredImgFilename == null) {
            this.featuredImgFilename = FileUtils.getNameFromPath(getFeaturedImgUrl());
        }

        return this.featuredImgFilename;
    }

    public Integer[] getTabIds() {
        return tabIds;
    }

    @Override
    public String toString() {
        return "Channel [id=" + id + ", name=" + name + ", description=" + description + ", defaultOrder=" + defaultOrder + ", channelType=" + channelType
                + ", isReadable=" + isReadable + ", isWritable=" + isWritable + ", isHidden=" + isHidden + ", userIsSubscribed=" + userIsSubscribed
                + ", isPersonal=" + isPersonal + ", sortOrder=" + sortOrder + ", tabIds=" + Arrays.toString(tabIds) + ", storiesSortingType=" + storiesSortingType
                + ", featuredImgUrl=" + featuredImgUrl + ", hasFileEncryptionEnabled=" + hasFileEncryptionEnabled + ", optionsMask=" + optionsMask + "]";
    }

    /**
     * Uses the same fields as equals, including optionsMask and tabIds by content, and leaves out
     * featuredImgFilename. 1231 and 1237 are the values Boolean.hashCode gives for true and false.
     */
    @Override
    public int hashCode() {

        final int prime = 31;
        int result = 1;
        result = prime * result + ((channelType == null) ? 0 : channelType.hashCode());
        result = prime * result + ((defaultOrder == null) ? 0 : defaultOrder.hashCode());
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((featuredImgUrl == null) ? 0 : featuredImgUrl.hashCode());
        result = prime * result + (hasFileEncryptionEnabled ? 1231 : 1237);
        result = prime * result + id;
        result = prime * result + (isHidden ? 1231 : 1237);
        result = prime * result + (isPersonal ? 1231 : 1237);
        result = prime * result + (isReadable ? 1231 : 1237);
        result = prime * result + (isWritable ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + optionsMask;
        result = prime * result + ((sortOrder == null) ? 0 : sortOrder.hashCode());
        result = prime * result + storiesSortingType;
        result = prime * result + Arrays.hashCode(tabIds);
        result = prime * result + (userIsSubscribed ? 1231 : 1237);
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
        Channel other = (Channel) obj;
        if (channelType == null) {
            if (other.channelType != null)
                return false;
        } else if (!channelType.equals(other.channelType))
            return false;
        if (defaultOrder == null) {
            if (other.defaultOrder != null)
                return false;
        } else if (!defaultOrder.equals(other.defaultOrder))
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (featuredImgUrl == null) {
            if (other.featuredImgUrl != null)
                return false;
        } else if (!featuredImgUrl.equals(other.featuredImgUrl))
            return false;
        if (hasFileEncryptionEnabled != other.hasFileEncryptionEnabled)
            return false;
        if (id != other.id)
            return false;
        if (isHidden != other.isHidden)
            return false;
        if (isPersonal != other.isPersonal)
            return false;
        if (isReadable != other.isReadable)
            return false;
        if (isWritable != other.isWritable)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (optionsMask != other.optionsMask)
            return false;
        if (sortOrder == null) {
            if (other.sortOrder != null)
                return false;
        } else if (!sortOrder.equals(other.sortOrder))
            return false;
        if (storiesSortingType != other.storiesSortingType)
            return false;
        // Arrays.equals compares elements in order, and two null arrays count as equal.
        if (!Arrays.equals(tabIds, other.tabIds))
            return false;
        if (userIsSubscribed != other.userIsSubscribed)
            return false;
        return true;
    }

    /**
     * Orders by name with String.compareTo, which is case-sensitive ("Zeta" sorts before "alpha"),
     * and throws NullPointerException if either name is null.
     */
    public static Comparator<Channel> titleComparator = new Comparator<Channel>() {
        @Override
        public int compare(Channel lhs, Channel rhs) {
            return lhs.name.compareTo(rhs.name);
        }
    };

    public static class D extends Columns {}
    /**
     * Column names for the channel table plus _ID from BaseColumns, and the provider URIs channels
     * are read or written through; the Cursor constructor and toContentValues depend on these
     * names matching the schema.
     */
    public static class Columns implements BaseColumns {
        public static final String CHANNEL_TYPE = "channel_type";

        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String DEFAULT_SORT_ORDER = "default_order";
        public static final String STORIES_SORTING_TYPE = "sorting_type";
        public static final String FEATURED_IMG_URL = "featured_img_url";
        public static final String FEATURED_IMG_FILENAME = "featured_img_filename";

        public static final String IS_HIDDEN = "is_hidden";
        public static final String IS_PERSONAL = "is_personal";
        public static final String IS_READABLE = "is_readable";
        public static final String IS_WRITABLE = "is_writable";
        public static final String USER_IS_SUBSCRIBED = "user_is_subscribed";
        public static final String HAS_FILE_ENCRYPTION_ENABLED = "has_file_encryption_enabled";
        public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/channels");

        public static final Uri URI_VIEW_CHANNELS_WITH_TAB_IDS = Uri.parse("content://com.quanovo.thehub.provider/channels_with_tab_ids");
        public static final Uri URI_SUBSCRIBE_ONLY_CHANNELS = Uri.parse("content://com.quanovo.thehub.provider/subscribe_only_channels");
    }

    /**
     * Maps channel types to their stored string keys; isPublic, through PUBLIC, is the only use
     * shown.
     */
    private enum ChannelType {
        PUBLIC("public"), MY_CHANNEL("my-channel"), PERSONAL("personal");

        private String key;

        ChannelType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Turns a Channel into the JSON object the JS bridge sees, and maps JS sort attribute names to
     * column names; the relations list is handed to AbstractSerializer.
     */
    public static class Serializer extends AbstractSerializer {

        /**
         * Keys are the JSON attribute names that serializeChannel writes. "projects" and "stories"
         * map to virtual_tabs_amount and virtual_stories_amount, which are not declared in
         * Columns.
         */
        private static final Map<String, String> JS_SORT_MAP;

        static {
            JS_SORT_MAP = new HashMap<String, String>();
            JS_SORT_MAP.put("description", Channel.Columns.DESCRIPTION);
            JS_SORT_MAP.put("id", Channel.Columns._ID);
            JS_SORT_MAP.put("isHidden", Channel.Columns.IS_HIDDEN);
            JS_SORT_MAP.put("isReadable", Channel.Columns.IS_READABLE);
            JS_SORT_MAP.put("isSubscribed", Channel.Columns.USER_IS_SUBSCRIBED);
            JS_SORT_MAP.put("isWritable", Channel.Columns.IS_WRITABLE);
            JS_SORT_MAP.put("name", Channel.Columns.NAME);
            JS_SORT_MAP.put("projects", "virtual_tabs_amount");
            JS_SORT_MAP.put("stories", "virtual_stories_amount");
        }

        /**
         * Delegates to resolveSortAttribute with Columns.NAME as the default column.
         */
        public static String toSortColumn(String sortCol) throws JSBridgeException {
            return resolveSortAttribute(sortCol, Channel.Columns.NAME, JS_SORT_MAP);
        }

        public Serializer(List<Integer> relations) {
            super(relations);
        }

        @Override
        public JsonElement serialize(Object o, Type theType, JsonSerializationContext context) {
            return serializeChannel((Channel) o, theType, context);
        }

        /**
         * Builds the object in a fixed shape: scalar fields first, then "projects" from the
         * channel's tabs and "stories" from its stories, each serialized with this channel as the
         * parent. Every call runs two HubDataAccess queries, so serializing N channels runs 2N.
         */
        public JsonElement serializeChannel(Channel src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject channel = new JsonObject();
            // description and name pass through escapeHtml so they can be shown as HTML. JSON
            // names differ from the fields; for example, userIsSubscribed is written as
            // isSubscribed.
            channel.addProperty("description", DateTextFormatter.escapeHtml(src.description));
            channel.addProperty("id", src.id);
            channel.addProperty("isHidden", src.isHidden);
            channel.addProperty("isReadable", src.isReadable);
            channel.addProperty("isSubscribed", src.userIsSubscribed);
            channel.addProperty("isWritable", src.isWritable);
            channel.addProperty("name", DateTextFormatter.escapeHtml(src.name));

            List<HubTab> tabs = HubDataAccess.getInstance().getTabsForChannel(src.id, (QueryOptions) null);
            channel.add("projects", serializeList(tabs, src, context));

            List<Story> stories;
            if (isBaseId(src)) {
                stories = HubDataAccess.getInstance().getStoriesForChannel(src.id, null);
            } else {
                stories = HubDataAccess.getInstance().getStoriesForChannel(src.id, null);
            }
            channel.add("stories", serializeList(stories, src, context));

            return channel;
        }
    }
}
