/*
 * Models a timed event attached to a story, with start and end in seconds, a timezone id and a
 * title. Instances come from the no-argument constructor, from ContentValues, from a Cursor row or
 * from a Parcel; every path except the first goes through populateFromValues, and toContentValues
 * writes the same keys back. Parceling reuses that pair by writing the ContentValues as one
 * Parcelable. The nested Serializer turns an event and its story into JSON and maps sort field
 * names onto columns, and joinEventFields flattens a list of events into semicolon-separated
 * strings.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.TimezoneUtils;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class HubEvent implements Parcelable, Identifiable {

    /**
     * -1 in a newly built event; otherwise the value of the _ID column.
     */
    private int id;

    private int storyId;

    /**
     * Seconds, not milliseconds, as the no-argument constructor fills it.
     */
    private int start;

    private int end;

    /**
     * Timezone id string; the no-argument constructor takes it from
     * TimezoneUtils.getHubTimezoneId.
     */
    private String timezone;

    private String title;

    public static class EventContract extends D {}
    public static class D implements BaseColumns {

        public static final String STORY_ID = "story_id";
        public static final String START = "start";
        public static final String END = "end";
        public static final String TIMEZONE = "timezone";
        public static final String TITLE = "title";

        public static final Uri URI =  Uri.parse("content://com.quanovo.thehub.provider/events");

        //events_with_story VIEW's constants
        public static final Uri URI_VIEW_EVENTS_WITH_STORY =  Uri.parse("content://com.quanovo.thehub.provider/events_with_story");
    }

    /**
     * Sets id and storyId to -1 and start and end to the same current second, so the two are equal
     * until setStart or setEnd change them.
     */
    public HubEvent() {
        id = -1;
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // getTimeInMillis does not depend on the zone, so the UTC Calendar gives the same instant
        // as any other; dividing by 1000 drops the milliseconds before the int cast.
        start = (int) (now.getTimeInMillis() / 1000);
        end = (int) (now.getTimeInMillis() / 1000);
        timezone = TimezoneUtils.getHubTimezoneId();
        storyId = -1;
    }

    public HubEvent(ContentValues valuesFromDB) {
        populateFromValues(valuesFromDB);
    }

    /**
     * Copies the cursor's current row, so the cursor must already sit on a row. The copy lets this
     * constructor share populateFromValues with the ContentValues one.
     */
    public HubEvent(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        populateFromValues(values);
    }

    /**
     * Reads the keys toContentValues writes. getAsString yields null for a missing timezone or
     * title, while the int columns go through QueryUtils.getIntValue.
     */
    private void populateFromValues(ContentValues values) {
        this.timezone = values.getAsString(D.TIMEZONE);
        this.start = QueryUtils.getIntValue(values, D.START);
        this.end = QueryUtils.getIntValue(values, D.END);
        this.storyId = QueryUtils.getIntValue(values, D.STORY_ID);
        this.title = values.getAsString(D.TITLE);
        this.id = QueryUtils.getIntValue(values, D._ID);
    }

    /**
     * Includes _ID, so the Parcel round trip restores every field, the id included.
     */
    public void toContentValues(ContentValues values) {
        values.put(HubEvent.D._ID, this.id);
        values.put(HubEvent.D.STORY_ID, this.storyId);
        values.put(HubEvent.D.TIMEZONE, this.timezone);
        values.put(HubEvent.D.START, this.start);
        values.put(HubEvent.D.END, this.end);
        values.put(HubEvent.D.TITLE, this.title);
    }

    // helper function to join different fields
    public static String[] joinEventFields(List<HubEvent> events) {
        String startFields = "";
        String endFields = "";
        String titleFields = "";
        String timezones = "";
        // Example: events with starts 100 and 200 and titles Talk and null give starts "100;200"
        // and titles "Talk;", because a null title becomes empty text. Null or empty input returns
        // four nulls instead of empty strings.
        if (events != null && !events.isEmpty()) {
            for (HubEvent event : events) {
                startFields += event.start + ";";
                endFields += event.end + ";";
                titleFields += (event.title != null ? event.title : "") + ";";
                timezones += event.timezone + ";";
            }
            // The loop ran at least once, so each string ends in a semicolon, which these
            // substrings drop.
            startFields = startFields.substring(0, startFields.length() - 1);
            endFields = endFields.substring(0, endFields.length() - 1);
            titleFields = titleFields.substring(0, titleFields.length() - 1);
            timezones = timezones.substring(0, timezones.length() - 1);
        } else {
            return new String[] {null, null, null, null};
        }
        // Index order is start, end, title, timezone.
        return new String[]{startFields, endFields, titleFields, timezones};
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStoryId(int storyId) {
        this.storyId = storyId;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getId() {
        return id;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getTitle() {
        return title;
    }

    public int getStoryId() {
        return storyId;
    }

    @Override
    public String toString() {
        return "HubEvent [id=" + id + ", title=" + title + ", start=" + start + ", end=" + end
                + ", timezone=" + timezone + ", storyId=" + storyId +"]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + end;
        result = prime * result + id;
        result = prime * result + start;
        result = prime * result + storyId;
        result = prime * result + ((timezone == null) ? 0 : timezone.hashCode());
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        HubEvent other = (HubEvent) obj;
        if (end != other.end) return false;
        if (id != other.id) return false;
        if (start != other.start) return false;
        if (storyId != other.storyId) return false;
        if (timezone == null) {
            if (other.timezone != null) return false;
        }
        else if (!timezone.equals(other.timezone)) return false;
        if (title == null) {
            if (other.title != null) return false;
        }
        else if (!title.equals(other.title)) return false;
        return true;
    }

    /**
     * Builds a JSON view of an event and maps sort field names to columns; the includes list is
     * handed to AbstractSerializer.
     */
    public static class Serializer extends AbstractSerializer {

        /**
         * Keys are the property names serializeEvent emits; values are the matching column names.
         */
        private static final Map<String, String> JS_SORT_MAP = new HashMap<String, String>();
        static {
            JS_SORT_MAP.put("startDate", D.START);
            JS_SORT_MAP.put("endDate", D.END);
            JS_SORT_MAP.put("id", D._ID);

        }

        public Serializer(List<Integer> includes) {
            super(includes);
        }

        @Override
        public JsonElement serialize(Object object, Type type, JsonSerializationContext context) {
            HubEvent event = (HubEvent) object;
            return serializeEvent(event, type, context);
        }

        /**
         * Emits only startDate, endDate and id, leaving out title and timezone. The story is
         * fetched by storyId through HubDataAccess on every call and serialized with the event as
         * context.
         */
        public JsonElement serializeEvent(HubEvent event, Type type, JsonSerializationContext context) {
            JsonObject jsonEvent = new JsonObject();
            jsonEvent.addProperty("startDate", event.start);
            jsonEvent.addProperty("endDate", event.end);
            jsonEvent.addProperty("id", event.id);
            JsonElement jeStory = serializeElement(HubDataAccess.getInstance().getStory(event.storyId), event, context);
            jsonEvent.add("story", jeStory);
            return jsonEvent;
        }

        /**
         * Passes the field, the start column and JS_SORT_MAP to resolveSortAttribute, which does
         * the lookup and can throw JSBridgeException.
         */
        public static String toSortColumn(String field) throws JSBridgeException {
            return resolveSortAttribute(field, D.START, JS_SORT_MAP);
        }

    }

    // Restores an event from the ContentValues written by writeToParcel
    private HubEvent(Parcel parcel) {
        // Must mirror writeToParcel, which writes exactly one Parcelable. The null class loader is
        // passed as is to readParcelable.
        this((ContentValues)parcel.readParcelable(null));
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Packs every field through toContentValues, so a field added to the model must also go into
     * toContentValues and populateFromValues to survive parceling.
     */
    public void writeToParcel(Parcel dest, int flags) {
        ContentValues cv = new ContentValues();
        toContentValues(cv);
        dest.writeParcelable(cv, flags);
    }

    /**
     * createFromParcel goes through the private Parcel constructor, and so through
     * populateFromValues.
     */
    public static final Parcelable.Creator<HubEvent> CREATOR = new Parcelable.Creator<HubEvent>() {

        public HubEvent createFromParcel(Parcel parcel) {
            return new HubEvent(parcel);
        }

        public HubEvent[] newArray(int size) {
            return new HubEvent[size];
        }
    };
}
