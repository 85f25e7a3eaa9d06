/*
 * Models a story attachment as a java.io.File under the story files directory, with its metadata
 * held in fields loaded from database rows. Rows arrive as a Cursor or as ContentValues, and both
 * constructors go through populateFromValues. That method also accepts column names prefixed with
 * files_ from joined queries. toContentValues writes the same columns back under plain names, and
 * writeToParcel reuses it, so parceling round-trips through ContentValues and the ContentValues
 * constructor. The nested Serializer turns an instance into a JSON object for the JS bridge and
 * maps JS sort keys to column names.
 */
package com.quanovo.btchub.common.models.files;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.models.AbstractSerializer;
import com.quanovo.btchub.common.models.Identifiable;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.FileTypes;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Several File accessors (getName, length, getAbsolutePath) are overridden to answer from the
 * stored metadata or FileUtils instead of the path held by File itself.
 */
public class HubFile extends File implements Parcelable, Identifiable, Cloneable {
    private static final long serialVersionUID = -6058694015525622255L;

    /**
     * Keeps the given file's parent directory as the File path rather than the story files
     * directory. The size is read once from file.length() and cast to int. createdAt is stamped
     * with the current time, url starts empty and readCount starts at zero; priorityOrder,
     * downloaded and the other fields keep their defaults.
     */
    public HubFile(int id, int storyId, File file, String description) {
        super(file.getParent(), file.getName());
        this.id = id;
        this.filename = file.getName();
        this.description = description;
        this.storyId = storyId;
        this.size = (int) file.length();
        this.createdAt = System.currentTimeMillis();
        this.url = "";
        this.readCount = 0;
    }

    /**
     * The File path is built from the plain filename key under the story files directory, before
     * populateFromValues fills the fields from either plain or files_-prefixed keys.
     */
    public HubFile(ContentValues values) {
        super(FileUtils.getStoryFilesDir(), values.getAsString("filename"));
        populateFromValues(values);
    }

    /**
     * resolveFileName runs inside the super call because the File path must be fixed before the
     * constructor body. The body then copies the current row into ContentValues so the same
     * prefix-aware parsing as the ContentValues constructor applies.
     */
    public HubFile(Cursor cursor) {
        super(FileUtils.getStoryFilesDir(), resolveFileName(cursor));
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        populateFromValues(values);
    }

    @Override
    public Object clone(){
        Object clone;
        try{
            clone = super.clone();
        }catch(CloneNotSupportedException e){
            Crashlytics.getInstance().core.logException(e);
            clone = null;
        }

        return clone;
     }

    /**
     * Prefers the files_filename column that joined queries produce and falls back to filename.
     * getColumnIndexOrThrow raises IllegalArgumentException when the fallback column is also
     * absent.
     */
    private static String resolveFileName(Cursor cursor) {
        if (cursor.getColumnIndex("files_filename") != -1) {
            return cursor.getString(
                    cursor.getColumnIndexOrThrow("files_filename"));
        }
        return cursor.getString(cursor.getColumnIndexOrThrow("filename"));
    }

    /**
     * Leaves every metadata field at its default; fromCursor fills the ones it needs after
     * construction.
     */
    private HubFile(String path) {
        super(FileUtils.getStoryFilesDir(), path);
    }
    /**
     * A lighter loader than the Cursor constructor. It reads only unprefixed columns and sets id,
     * filename, size, url, downloaded and description. storyId, createdAt, priorityOrder and the
     * remaining fields stay at 0 or null.
     */
    public static HubFile fromCursor(Cursor cursor) {
        HubFile file = new HubFile(cursor.getString(cursor.getColumnIndexOrThrow("filename")));
        file.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        file.filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
        file.size = QueryUtils.getIntColumn(cursor, "size");
        file.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        file.downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("is_downloaded"));
        file.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        return file;
    }
    
    private void populateFromValues(ContentValues values) {
        // Joined queries prefix the file columns with "files_".
        String prefix = values.containsKey("files_filename") ? "files_" : "";

        // int fields go through QueryUtils.getIntValue. Integer fields use getAsInteger, which
        // yields null for a missing or null column, so size, readCount, sourceIdFile, convertedId
        // and convertSettings can end up null.
        id = QueryUtils.getIntValue(values, prefix + "_id");
        filename = values.getAsString(prefix + "filename");
        description = values.getAsString(prefix + "description");
        storyId = QueryUtils.getIntValue(values, prefix + "story_id");
        priorityOrder = QueryUtils.getIntValue(values, prefix + "priority_order");
        url = values.getAsString(prefix + "url");
        downloaded = QueryUtils.getIntValue(values, prefix + "is_downloaded");
        size = values.getAsInteger(prefix + "size");
        citrix = values.getAsString(prefix + "citrix");
        shareType = values.getAsString(prefix + "share_type");
        source = values.getAsString(prefix + "source");
        sourceId = values.getAsString(prefix + "source_id");
        sourceIdFile = values.getAsInteger(prefix + "source_id_file");
        sourceUrl = values.getAsString(prefix + "source_url");
        Long createdAtValue = values.getAsLong(prefix + "created_at");
        // createdAt is a primitive long, so a missing or null column becomes 0.
        createdAt = createdAtValue != null ? createdAtValue : 0L;
        convertedId = values.getAsInteger(prefix + "converted_id");
        convertSettings = values.getAsInteger(prefix + "convert_settings");
        thumbnailVersion = QueryUtils.getIntValue(values, prefix + "thumbnail_version");
        watermarkOverlay = QueryUtils.getIntValue(values, prefix + "watermark_overlay");
        readCount = values.getAsInteger(prefix + "read_count");
    }

    /**
     * Writes plain column names only, so values read with the files_ prefix are stored back
     * unprefixed. The method also changes this object: a null size becomes 0 and an empty sourceId
     * becomes null. The getSource, getSourceUrl and getConvertedId calls likewise turn empty
     * strings or a zero id into null in the fields before writing.
     */
    public void toContentValues(ContentValues values) {
        values.put("_id", id);
        values.put("story_id", storyId);
        values.put("filename", filename);
        values.put("description", description);
        values.put("priority_order", priorityOrder);
        if (size == null) {
            size = 0;
        }
        values.put("size", size);
        values.put("read_count", readCount);
        values.put("source", getSource());
        if (sourceId != null && sourceId.length() == 0) {
            sourceId = null;
        }
        values.put("source_id", sourceId);
        values.put("source_url", getSourceUrl());
        values.put("source_id_file", sourceIdFile);
        values.put("created_at", createdAt);
        values.put("converted_id", getConvertedId());
        values.put("convert_settings", convertSettings);
        values.put("url", url);
        values.put("citrix", citrix);
        values.put("thumbnail_version", thumbnailVersion);
        values.put("watermark_overlay", watermarkOverlay);
        values.put("share_type", shareType);
    }
	/**
	 * Adds nothing to FilesContract and inherits its URI constants and BaseColumns names.
	 */
	public static class D extends FilesContract {}
	/**
	 * BaseColumns supplies the _ID constant, which matches the _id key read and written above.
	 */
	public static class FilesContract implements BaseColumns {
		public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/files");
        public static final Uri URI_POPULAR_FILES = Uri.parse("content://com.quanovo.thehub.provider/popular_files");
	}

	private int id;
	private String filename;
	private String description;
	private int    storyId;
	private int    priorityOrder;
	private Integer size;          // can be null
	private String url;
	private Integer readCount;

	private String citrix;
	private String shareType;
	private String source;
    private String sourceId;
    private String sourceUrl;
    private Integer sourceIdFile;
	private long   createdAt;

    private Integer convertedId;
    private Integer convertSettings;

    private int thumbnailVersion;
    private int watermarkOverlay;

	// download status
	private int downloaded;
	
    private String lastViewed;

    /**
     * Sorts by readCount in ascending order, with a null count placed before any number and two
     * nulls treated as equal. Example: counts 5, null, 2 sort as null, 2, 5.
     */
    public static Comparator<HubFile> readCountComparator = new Comparator() {
        public int compare(Object lhs, Object rhs) {
            return compareReadCount((HubFile) lhs, (HubFile) rhs);
        }

        int compareReadCount(HubFile lhs, HubFile rhs) {
            if ((lhs.readCount == null) && (rhs.readCount != null))
                return -1;
            if ((lhs.readCount == null) && (rhs.readCount == null))
                return 0;
            if ((lhs.readCount != null) && (rhs.readCount == null))
                return 1;
            return lhs.readCount.compareTo(rhs.readCount);
        }
    };

	
    /**
     * A stored 0 means no converted id. The getter overwrites the field with null, so equals,
     * hashCode and toString see null after the first call.
     */
    public Integer getConvertedId() {
    	if ((convertedId != null) && (convertedId == 0)) {
    		convertedId = null;	
    	}
         return convertedId;
     }

    public Integer getConvertSettings() {
        return convertSettings;
    }

    public int getThumbnailVersion() {
        return thumbnailVersion;
    }

	public long getCreatedAt() {
		return createdAt;
	}

	public void setId(int id) {
		this.id = id;
	}

    @Override
    public int getId() {
        return id;
    }

	public void setStoryId(int storyId) {
		this.storyId = storyId;
	}

	public void setDownloaded(int downloaded) {
		this.downloaded = downloaded;
	}
	
	public void setSourceIdFile(int sourceIdFile) {
		this.sourceIdFile = sourceIdFile;
	}

	public void setWatermarkOverlay(int watermarkOverlay) {
		this.watermarkOverlay = watermarkOverlay;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}

    public void setDescription(String description) {
        this.description = description;
    }

    public void setConvertSettings(Integer convertSettings) {
		this.convertSettings = convertSettings;
	}

    /**
     * The URI is built by HubFileOpener from filename and description, not from the File path.
     */
    public Uri getUri() {
        return HubFileOpener.buildFileUri(filename, description);
    }

    public String getExtension() {
        // Returns an empty string for a null filename instead of passing null to FileTypes.
        if (filename == null) {
            return "";
        }
        return FileTypes.getFileExtension(filename);
    }
    
    public String getNameWithoutExtension() {
        int index = filename.lastIndexOf('.');
        // An index below 1 covers both no dot (-1) and a leading dot (0), so a name like .profile
        // is returned whole. Example: report.v2.pdf gives report.v2.
        if (index < 1) {
            return filename;
        }
        return filename.substring(0, index);
    }
        
    public boolean isImage() {
		String extension = getExtension();
		if (extension == null) {
			return false;
		}
		return FileTypes.imageCategory.containsExtension(extension);
	}

	public boolean isDownloaded() {
		// Only the value 1 counts as downloaded; the default 0 and any other value do not.
		return downloaded == 1;
	}
    
    public File getThumbnailFile() {
        // The thumbnail name is the full filename plus .jpg, so photo.png maps to photo.png.jpg in
        // the thumbnails directory.
        return new File(FileUtils.getThumbnailsDir(), filename + ".jpg");
    }
    
    public boolean hasThumbnail() {
        return getThumbnailFile().exists();
    }

    public boolean isEditedLocally() {
    	// Looks for an edited copy at the path FileUtils derives for this file; the File path of
    	// this object is not consulted.
    	return new File(FileUtils.getEditedStoryFilePath(this)).exists();
    }
    
    /** Does the file exist in the files directory */
    public boolean hasLocalFile() {
        // The location comes from FileUtils.getUploadedFile by name, not from this object's own
        // File path.
        File file = FileUtils.getUploadedFile(filename);
        return file.exists();
    }
    
    @Override
    public String getName() {
        // Returns the stored filename rather than the last segment of the File path.
        return filename;
    }
    
    public String getDescription() {
        return description;
    }
    
    public int getStoryId() {
        return storyId;
    }
    
    @Override
    public long length() {
        // Answers from the stored database size instead of querying the disk, so the value does
        // not depend on the local file existing.
        return size;
    }
    
    public String getUrl() {
        return url;
    }

	public String getShareType() {
        return shareType;
    }

    public String getSource() {
    	// An empty source is normalized to null in the field itself, matching what toContentValues
    	// writes.
    	if ((source != null) && (source.length() == 0)) {
    		source = null;	
    	}
        return source;
    }
    
    public int getWatermarkOverlay() {
        return watermarkOverlay;
    }

	public Integer getSourceIdFile() {
        return sourceIdFile;
    }

    public String getSourceUrl() {
    	// Same empty-to-null normalization as getSource, applied to sourceUrl.
    	if ((sourceUrl != null) && (sourceUrl.length() == 0)) {
    		sourceUrl = null;	
    	}
        return sourceUrl;
    }
    
    public int getDownloaded() {
        return downloaded;
    }

    @Override
    public String toString() {
        return "HubFile{" + "id=" + id + ", filename='" + filename
                + '\'' + ", description='" + description + '\'' + ", storyId="
                + storyId + ", priorityOrder=" + priorityOrder + ", size="
                + size + ", url='" + url + '\'' + ", readCount=" + readCount
                + ", citrix='" + citrix + '\'' + ", shareType='" + shareType
                + '\'' + ", source='" + source + '\'' + ", sourceId='"
                + sourceId + '\'' + ", sourceUrl='" + sourceUrl + '\''
                + ", sourceIdFile=" + sourceIdFile + ", createdAt=" + createdAt
                + ", convertedId=" + convertedId + ", convertSettings="
                + convertSettings + ", thumbnailVersion=" + thumbnailVersion
                + ", watermarkOverlay=" + watermarkOverlay + ", downloaded="
                + downloaded + ", lastViewed='" + lastViewed + '\'' + '}';
    }

    @Override
    public boolean equals(Object o) {
        // Requires the same runtime class, an equal File path (super.equals) and the same storyId,
        // then defers every other field to equalsFields.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        HubFile file = (HubFile) o;

        return storyId == file.storyId && equalsFields(o);
    }

    /**
     * Compares every field except storyId, after the same class and File path checks. Two records
     * that differ only in storyId therefore pass this test but fail equals.
     */
    public boolean equalsFields(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        HubFile file = (HubFile) o;

        return id == file.id && priorityOrder == file.priorityOrder
                && createdAt == file.createdAt
                && thumbnailVersion == file.thumbnailVersion
                && watermarkOverlay == file.watermarkOverlay
                && downloaded == file.downloaded
                && (filename != null ? filename.equals(file.filename)
                        : file.filename == null)
                && (description != null ? description.equals(file.description)
                        : file.description == null)
                && (size != null ? size.equals(file.size) : file.size == null)
                && (url != null ? url.equals(file.url) : file.url == null)
                && (readCount != null ? readCount.equals(file.readCount)
                        : file.readCount == null)
                && (citrix != null ? citrix.equals(file.citrix)
                        : file.citrix == null)
                && (shareType != null ? shareType.equals(file.shareType)
                        : file.shareType == null)
                && (source != null ? source.equals(file.source)
                        : file.source == null)
                && (sourceId != null ? sourceId.equals(file.sourceId)
                        : file.sourceId == null)
                && (sourceUrl != null ? sourceUrl.equals(file.sourceUrl)
                        : file.sourceUrl == null)
                && (sourceIdFile != null
                        ? sourceIdFile.equals(file.sourceIdFile)
                        : file.sourceIdFile == null)
                && (convertedId != null ? convertedId.equals(file.convertedId)
                        : file.convertedId == null)
                && (convertSettings != null
                        ? convertSettings.equals(file.convertSettings)
                        : file.convertSettings == null)
                && (lastViewed != null ? lastViewed.equals(file.lastViewed)
                        : file.lastViewed == null);
    }

    @Override
    public int hashCode() {
        // Starts from File's path hash and folds in every field, storyId included, with multiplier
        // 31. createdAt's high and low 32-bit halves are XORed into one int. This stays consistent
        // with equals because any field hashed here is also compared there.
        int result = super.hashCode();
        result = 31 * result + id;
        result = 31 * result + (filename != null ? filename.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + storyId;
        result = 31 * result + priorityOrder;
        result = 31 * result + (size != null ? size.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (readCount != null ? readCount.hashCode() : 0);
        result = 31 * result + (citrix != null ? citrix.hashCode() : 0);
        result = 31 * result + (shareType != null ? shareType.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (sourceId != null ? sourceId.hashCode() : 0);
        result = 31 * result + (sourceUrl != null ? sourceUrl.hashCode() : 0);
        result = 31 * result + (sourceIdFile != null ? sourceIdFile.hashCode() : 0);
        result = 31 * result + (int) (createdAt ^ (createdAt >>> 32));
        result = 31 * result + (convertedId != null ? convertedId.hashCode() : 0);
        result = 31 * result + (convertSettings != null ? convertSettings.hashCode() : 0);
        result = 31 * result + thumbnailVersion;
        result = 31 * result + watermarkOverlay;
        result = 31 * result + downloaded;
        result = 31 * result + (lastViewed != null ? lastViewed.hashCode() : 0);
        return result;
    }

    // Local file path.
    @Override
    public String getAbsolutePath() {
        // The on-disk location comes from FileUtils, not from the path given to the File
        // constructor.
        return FileUtils.getStoryFilePath(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels the object as ContentValues built by toContentValues, so that method's null and
        // empty-string normalizations are applied to this instance as a side effect.
        ContentValues values = new ContentValues();
        toContentValues(values);
        dest.writeParcelable(values, flags);
    }

    public static final Parcelable.Creator<HubFile> CREATOR = new Parcelable.Creator<HubFile>() {
        @Override
        public HubFile createFromParcel(Parcel in) {
            return new HubFile(in);
        }

        @Override
        public HubFile[] newArray(int size) {
            return new HubFile[size];
        }
    };

    private HubFile(Parcel in) {
        // Reads back the single ContentValues written by writeToParcel and hands it to the
        // ContentValues constructor.
        this((ContentValues) in.readParcelable(null));
    }

    public static class Serializer extends AbstractSerializer {
        /**
         * The map is static but only filled in the constructor. toSortColumn sees no entries until a
         * Serializer has been built. Building more Serializers re-puts the same pairs.
         */
        private static final Map<String, String> JS_SORT_MAP =
                new HashMap<String, String>();

        /**
         * Each construction puts the same JS-key to column pairs again; filterFields is passed on
         * to AbstractSerializer.
         */
        public Serializer(List filterFields) {
            super(filterFields);
            JS_SORT_MAP.put("priorityOrder", "priority_order");
            JS_SORT_MAP.put("citrixLink", "citrix");
            JS_SORT_MAP.put("createDate", "created_at");
            JS_SORT_MAP.put("description", "description");
            JS_SORT_MAP.put("id", "_id");
            JS_SORT_MAP.put("isDownloaded", "is_downloaded");
            JS_SORT_MAP.put("name", "filename");
            JS_SORT_MAP.put("sharingType", "share_type");
            JS_SORT_MAP.put("size", "size");
        }

        public static String toSortColumn(String key) throws JSBridgeException {
            // Resolves a JS sort key through resolveSortAttribute with the shared map, passing
            // description as the default argument.
            return resolveSortAttribute(key, "description", JS_SORT_MAP);
        }

        @Override
        public JsonElement serialize(Object src, Type typeOfSrc,
                JsonSerializationContext context) {
            return serializeFile((HubFile) src, typeOfSrc, context);
        }

        /**
         * Text values go through DateTextFormatter.escapeHtml before being added. The name omits
         * the extension, which is sent as its own property, and isDownloaded uses the same
         * equals-1 rule as isDownloaded(). editedLocally checks the file system. The story is
         * looked up in HubDataAccess by storyId on every call and serialized with
         * serializeElement.
         */
        public JsonElement serializeFile(HubFile file, Type typeOfSrc,
                JsonSerializationContext context) {
            JsonObject object = new JsonObject();

            object.addProperty("citrixLink",
                    DateTextFormatter.escapeHtml(file.citrix));
            object.addProperty("createDate", file.createdAt);
            object.addProperty("description",
                    DateTextFormatter.escapeHtml(file.description));
            object.addProperty("editedLocally", file.isEditedLocally());
            object.addProperty("extension",
                    DateTextFormatter.escapeHtml(file.getExtension()));
            object.addProperty("id", file.id);
            object.addProperty("isDownloaded", file.downloaded == 1);
            object.addProperty("name",
                    DateTextFormatter.escapeHtml(file.getNameWithoutExtension()));
            object.addProperty("sharingType",
                    DateTextFormatter.escapeHtml(file.shareType));
            object.addProperty("size", file.size);
            object.add("story", serializeElement(
                    HubDataAccess.getInstance().getStory(file.storyId), file,
                    context));

            return object;
        }
    }

}
