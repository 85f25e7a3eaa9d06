/*
 * Holds one annotation record, whose drawn content lives in data as Base64 of a binary plist. The
 * Cursor constructor and toContentValues map the record to and from database columns, and the
 * SerializedName fields map the JSON keys firstname, lastname and story_perm_id.
 * getAnnotationPages decodes data once into a cache sorted by page number, which addAnnotation and
 * removeAnnotation edit. toContentValues encodes that cache back into data only when needUpdate is
 * set, so page edits reach storage only if the flag was set first.
 */
package com.quanovo.btchub.annotations.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.quanovo.btchub.common.utils.QueryUtils;
import com.crashlytics.android.Crashlytics;
import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class HubAnnotation {

    private static final String TAG = HubAnnotation.class.getSimpleName();

    public static class Columns implements BaseColumns {
        /**
         * Content provider address for annotation rows; Columns._ID comes from BaseColumns.
         */
        public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/annotations");
    }

    private int id;

    private int userId;
    @SerializedName("firstname")
    private String firstName;
    @SerializedName("lastname")
    private String lastName;

    private boolean isPrivate;

    /**
     * Boxed so that "no file" can be stored as NULL; toContentValues turns 0 into null.
     */
    private Integer fileId;

    private String filename;

    @SerializedName("story_perm_id")
    private int storyId;

    private int createdAt;

    private Integer deletedId;

    /**
     * Base64, without line wrapping, of a binary plist shaped {"p": {"<page number>": page
     * dictionary}}; see getAnnotationPages for the page layout.
     */
    private String data;

    // Needs to be posted to the server
    private boolean needUpdate;

    // Needs to be deleted from the server
    private boolean needDelete;

    /**
     * Cached annotation pages, decoded from the data on first access.
     */
    private SortedMap<Integer, Page2> mAnnotationPages;

    /**
     * Builds an empty record with every field at its default, for callers to fill in through the
     * setters.
     */
    public static HubAnnotation create() {
        return new HubAnnotation();
    }

    private HubAnnotation() {
    }

    /**
     * Reads every stored column but leaves the page cache null until getAnnotationPages is called.
     * getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, and the
     * creation time comes from the column "create_at".
     */
    public HubAnnotation(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndexOrThrow(Columns._ID));
        this.storyId = cursor.getInt(cursor.getColumnIndexOrThrow("story_id"));
        this.filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
        this.userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
        this.firstName = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
        this.lastName = cursor.getString(cursor.getColumnIndexOrThrow("last_name"));
        this.fileId = cursor.getInt(cursor.getColumnIndexOrThrow("file_id"));
        // is_private, need_update and need_delete are read as integers and turned into booleans
        // through QueryUtils.
        this.isPrivate = QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow("is_private")));
        this.data = cursor.getString(cursor.getColumnIndexOrThrow("data"));
        this.createdAt = cursor.getInt(cursor.getColumnIndexOrThrow("create_at"));
        this.needUpdate = QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(
                "need_update")));
        this.needDelete = QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(
                "need_delete")));
    }

    public void toContentValues(ContentValues values) {
        // Cleared first, so one ContentValues can be reused across records without stale keys.
        values.clear();
        values.put(Columns._ID, this.id);
        values.put("story_id", this.storyId);
        values.put("filename", this.filename);
        values.put("user_id", this.userId);
        values.put("first_name", this.firstName);
        values.put("last_name", this.lastName);

        // A file id of 0 is written as NULL, and the field itself is changed to null as a side
        // effect.
        if (this.fileId != null && this.fileId == 0) {
            this.fileId = null;
        }

        values.put("file_id", this.fileId);
        values.put("is_private", this.isPrivate);

        // Only records marked for update re-encode their cached pages into data; for the others,
        // the stored data string is written back as it is, even if their pages were edited.
        if (isNeedUpdate()) {
            // getAnnotationPages decodes the existing data first if nothing is cached, so an
            // untouched record encodes its own pages back.
            setData(encodePages());
        }

        values.put("data", this.data);
        values.put("create_at", this.createdAt);

        values.put("need_delete", this.needDelete);
        values.put("need_update", this.needUpdate);
    }

    /**
     * Page numbers become string keys under "p", each holding that page's own plist; a write
     * failure yields "", which later decodes to no pages.
     */
    private String encodePages() {
        NSDictionary root = new NSDictionary();
        NSDictionary pages = new NSDictionary();
        Map<Integer, Page2> map = getAnnotationPages();
        for (Integer num : map.keySet()) {
            pages.put(String.valueOf(num), map.get(num).toPlist());
        }
        root.put("p", pages);

        String result;
        try {
            // NO_WRAP keeps the string on one line and matches the flag used when decoding in
            // getAnnotationPages.
            result = Base64.encodeToString(BinaryPropertyListWriter.writeToArray(root), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "fail to write to binary property list");
            result = "";
        }
        return result;
    }

    public String getFullName() {
        // A null name shows as "null", because Java string concatenation writes null that way.
        return getFirstName() + " " + getLastName();
    }

    /**
     * Decodes the annotation pages from the data, once, and caches them.
     *
     * @return annotation pages keyed by page number
     */
    public Map<Integer, Page2> getAnnotationPages() {
        if (mAnnotationPages != null) {
            return mAnnotationPages;
        }
        // The cache is set before parsing, so a parse failure still leaves it in place and later
        // calls return the partial result without retrying.
        mAnnotationPages = new TreeMap<Integer, Page2>(); // stays empty if there is no data
        if (TextUtils.isEmpty(getData())) {
            return mAnnotationPages;
        }
        try {
            NSDictionary root = (NSDictionary) BinaryPropertyListParser.parse(Base64.decode(getData(), Base64.NO_WRAP));
            NSDictionary pageDicts = (NSDictionary) root.get("p"); // pages => each page is a dictionary of annot type to array of annotations
            // Each page key must be a decimal page number, and each page maps an annotation type
            // key to an array of annotations of that type.
            for (String key : pageDicts.allKeys()) {
                Page2 page = new Page2(Integer.parseInt(key));
                NSDictionary pageDict = (NSDictionary) pageDicts.get(key);
                for (String annotKey : pageDict.allKeys()) {
                    if ("eD".equals(annotKey)) continue; // "eD" entries are skipped

                    // Errors are caught per type key, so one bad array drops only that type while
                    // the page keeps the others; keys not listed here are ignored.
                    try {
                        NSArray annots = (NSArray) pageDict.get(annotKey); // each value is an array of annotations of one type
                        if ("r".equals(annotKey)) {
                            for (int i = 0; i < annots.count(); ++i) {
                                page.annotations.add(RectAnnotation.fromPlist(annots.objectAtIndex(i)));
                            }
                        } else if ("cL".equals(annotKey)) {
                            for (int i = 0; i < annots.count(); ++i) {
                                page.annotations.add(LineAnnotation.fromPlist(annots.objectAtIndex(i)));
                            }
                        } else if ("tL".equals(annotKey)) {
                            for (int i = 0; i < annots.count(); ++i) {
                                page.annotations.add(HADrawableTextLine.fromDictionary(annots.objectAtIndex(i)));
                            }
                        } else if ("tN".equals(annotKey)) {
                            for (int i = 0; i < annots.count(); ++i) {
                                page.annotations.add(TextAnnotation.fromPlist(annots.objectAtIndex(i)));
                            }
                        } else if ("aR".equals(annotKey)) {
                            for (int i = 0; i < annots.count(); ++i) {
                                page.annotations.add(ArrowAnnotation.fromPlist(annots.objectAtIndex(i)));
                            }
                        }
                    } catch (Exception e1) {
                        Crashlytics.logException(e1);
                        e1.printStackTrace();
                        Log.e(TAG, "getAnnotationsPages: " + e1.getLocalizedMessage());
                        e1.printStackTrace();
                    }
                }
                // The page is stored even when no annotations were read from it.
                mAnnotationPages.put(page.pageNumber, page);
            }
        } catch (Exception e) {
            // A failure outside a type array, such as bad Base64 or a missing "p", ends parsing
            // with only the pages added so far.
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.e(TAG, "bad base64, annotId:" + getId() + " data:" + getData());
        }
        return mAnnotationPages;
    }

    public void addAnnotation(Annotation a, int page) {
        // Pages are created on demand, so adding to a page number that is not yet present starts a
        // new page.
        Page2 pageAnnotations = getAnnotationPages().get(page);
        if (pageAnnotations == null) {
            pageAnnotations = new Page2(page);
            getAnnotationPages().put(page, pageAnnotations);
        }
        pageAnnotations.addAnnotation(a);
    }

    public void removeAnnotation(Annotation a, int page) {
        // The page must already exist here; a page left empty is removed so that it is not
        // encoded.
        Page2 pageAnnotations = getAnnotationPages().get(page);
        pageAnnotations.removeAnnotation(a);
        if (pageAnnotations.annotationCount() == 0) {
            getAnnotationPages().remove(page);
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStoryId(int storyId) {
        this.storyId = storyId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setFileId(Integer fileId) {
        this.fileId = fileId;
    }

    /**
     * Replacing data does not reset a page cache that has already been decoded, so
     * getAnnotationPages keeps returning the earlier pages.
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * Setting this is what makes toContentValues write edited pages back into data.
     */
    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public int getId() {
        return id;
    }

    public int getStoryId() {
        return storyId;
    }

    public String getFilename() {
        return filename;
    }

    public int getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public String getLastName() {
        return lastName;
    }

    public Integer getFileId() {
        return fileId;
    }

    public Integer getDeletedId() {
        return deletedId;
    }

    public String getData() {
        return data;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public boolean isNeedDelete() {
        return needDelete;
    }

    @Override
    public String toString() {
        return "HubAnnotation [id=" + id
                + ", userId=" + userId
                + ", firstName=" + firstName
                + ", lastName=" + lastName
                + ", isPrivate=" + isPrivate
                + ", fileId=" + fileId
                + ", filename=" + filename
                + ", storyId=" + storyId
                + ", createdAt=" + createdAt
                + ", deletedId=" + deletedId
                + ", data=" + data
                + ", needUpdate=" + needUpdate
                + ", needDelete=" + needDelete
                + ", mAnnotationPages=" + mAnnotationPages
                + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + createdAt;
        result = prime * result + ((data == null) ? 0 : data.hashCode());
        result = prime * result + ((deletedId == null) ? 0 : deletedId.hashCode());
        result = prime * result + ((fileId == null) ? 0 : fileId.hashCode());
        result = prime * result + ((filename == null) ? 0 : filename.hashCode());
        result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
        result = prime * result + id;
        result = prime * result + (isPrivate ? 1231 : 1237);
        result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
        result = prime * result
                + ((mAnnotationPages == null) ? 0 : mAnnotationPages.hashCode());
        result = prime * result + (needDelete ? 1231 : 1237);
        result = prime * result + (needUpdate ? 1231 : 1237);
        result = prime * result + storyId;
        result = prime * result + userId;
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
        HubAnnotation other = (HubAnnotation) obj;
        if (createdAt != other.createdAt)
            return false;
        if (data == null) {
            if (other.data != null)
                return false;
        } else if (!data.equals(other.data))
            return false;
        if (deletedId == null) {
            if (other.deletedId != null)
                return false;
        } else if (!deletedId.equals(other.deletedId))
            return false;
        if (fileId == null) {
            if (other.fileId != null)
                return false;
        } else if (!fileId.equals(other.fileId))
            return false;
        if (filename == null) {
            if (other.filename != null)
                return false;
        } else if (!filename.equals(other.filename))
            return false;
        if (firstName == null) {
            if (other.firstName != null)
                return false;
        } else if (!firstName.equals(other.firstName))
            return false;
        if (id != other.id)
            return false;
        if (isPrivate != other.isPrivate)
            return false;
        if (lastName == null) {
            if (other.lastName != null)
                return false;
        } else if (!lastName.equals(other.lastName))
            return false;
        if (mAnnotationPages == null) {
            if (other.mAnnotationPages != null)
                return false;
        } else if (!mAnnotationPages.equals(other.mAnnotationPages))
            return false;
        if (needDelete != other.needDelete)
            return false;
        if (needUpdate != other.needUpdate)
            return false;
        if (storyId != other.storyId)
            return false;
        if (userId != other.userId)
            return false;
        return true;
    }
}
