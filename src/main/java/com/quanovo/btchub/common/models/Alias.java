/*
 * A model linking a story (JSON "perm_id") to a channel with a sequence number. It writes these
 * values into ContentValues columns and exposes the aliases content URI.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

public class Alias {

    private int channelId;
    private int sequence;

    @SerializedName("perm_id")
    private int storyId;

    /**
     * Writes into the caller's ContentValues and overwrites any existing values under these three
     * keys.
     */
    public void toContentValues(ContentValues values) {
        values.put("story_id", storyId);
        values.put("channel_id", channelId);
        values.put("sequence", sequence);
    }

    public int getStoryId() {
        return storyId;
    }
    public int getChannelId() {
        return channelId;
    }

    @Override
    public String toString() {
        // A compact label; for example, story 12 in channel 3 gives "s12/c3".
        return "s" + storyId + "/c" + channelId;
    }

    public static class D extends AliasColumns {}
    /**
     * BaseColumns adds the standard _ID and _COUNT column names next to the URI.
     */
    public static class AliasColumns implements BaseColumns {
        public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/aliases");
    }
}
