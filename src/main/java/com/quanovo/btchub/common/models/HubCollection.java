/*
 * Models a named collection of story ids, with D giving its column name and content URI.
 * toContentValues stores only the id and the name, so the story id list, which Gson fills from the
 * JSON key perm_ids, is not part of that row.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HubCollection implements Identifiable {

    private int id;

    private String name;

    /**
     * Can be null when Gson finds no perm_ids; hashCode and equals treat null as a value of its
     * own.
     */
    @SerializedName("perm_ids")
    private List<Integer> storyIds;

    @Override
    public int getId() {
        return id;
    }

    public List<Integer> getStoryIds() {
        return storyIds;
    }

    public static class D implements BaseColumns {
        public static final String NAME = "name";
        public static final Uri URI =  Uri.parse("content://com.quanovo.thehub.provider/collections");
    }

    /**
     * Writes the model id into _ID, so the stored row keeps the same id as the model.
     */
    public void toContentValues(ContentValues values) {
        values.put(HubCollection.D._ID, this.id);
        values.put(HubCollection.D.NAME, this.name);
    }

    @Override
    public String toString() {
        return "HubCollection [id=" + id + ", name=" + name + ", storyIds="
                + storyIds + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((storyIds == null) ? 0 : storyIds.hashCode());
        return result;
    }

    /**
     * Equality covers id, name and the whole story list, which List.equals compares element by
     * element in order.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        HubCollection other = (HubCollection) obj;
        if (id != other.id) return false;
        if (name == null) {
            if (other.name != null) return false;
        }
        else if (!name.equals(other.name)) return false;
        if (storyIds == null) {
            if (other.storyIds != null) return false;
        }
        else if (!storyIds.equals(other.storyIds)) return false;
        return true;
    }

}
