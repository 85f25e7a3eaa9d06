/*
 * Holds one story record and moves it between three forms: a content-provider row, a Java object
 * and a JSON object for the JS bridge. The Cursor constructor and toContentValues map fields to
 * and from named columns, and the author is kept flat in the author_* columns. The related lists
 * (files, comments, events, tags, subscriber ids, location constraints) stay null until a load
 * method queries the provider or an add method creates them, and the Serializer runs those load
 * methods itself. Several getters and toContentValues rewrite fields as a side effect: a featured
 * image or author id of 0 becomes null, and a quick file id that matches no loaded file is
 * dropped. So calling order matters for what is persisted, and it affects equals and hashCode.
 * Static comparators order lists of stories, and a bit mask of five flags records sharing options.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.quanovo.btchub.App;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Cloneable is used by copyForId, which relies on Object.clone making a shallow field-by-field
 * copy. Because of that, copyForId has to replace the shared Author and list references by hand.
 */
public class Story implements Identifiable, Cloneable {
    /**
     * Gson reads and writes this field under the JSON name perm_id. Negative values mark stories
     * that exist only locally (see isLocal), and the field is also the _id column of the row.
     */
    @SerializedName("perm_id")
    private int id;
    /**
     * Written to the revision_id column. The Serializer exposes it to JavaScript as "id", and the
     * JS sort key "id" maps back to this column.
     */
    private int revisionId;
    private double contentScore;
    private int channelId;
    private String title;
    private String message;
    private int createdAt;
    private int updatedAt;
    private int expiresAt;
    private int publishAt;
    /**
     * A bit field that uses only the values 1, 2, 4, 8 and 16, each set or cleared by its own
     * setSharingBitN method and read by hasSharingBitN.
     */
    private int sharingMask;
    /**
     * Starts as true only for a Story made by the no-argument constructor. The Cursor and defaults
     * constructors overwrite it from the row or from the configuration.
     */
    private boolean isAnnotatable = true;
    private boolean isHighlighted;
    private int priorityOrder;
    private int ratingCount;
    private float averageRating;
    private boolean areNotificationsEnabled;
    private Integer readCount = 0;
    /**
     * A value of 0 counts as no featured image: getFeaturedImgId and toContentValues both change 0
     * to null before using it.
     */
    private Integer featuredImgId;
    private String featuredImgFromOwnFilesFilename;
    private String featuredImgUrl;
    private String socialSharingUrl;
    /**
     * Kept as an int even though the defaults constructor fills it from a boolean through
     * QueryUtils.toInt. It is compared as a plain int in isSameContentAs.
     */
    private int citrix = 0;

    /**
     * Stores the wire name of a Type (for example "note"), not the enum itself. getType converts
     * it back and throws for any string it does not recognise.
     */
    @SerializedName("type") private String typeName = Type.REGULAR.name;
    private boolean isFavourite;
    private boolean hasRead;
    /**
     * Boxed. The Serializer reports the story as liked only when this value is greater than 0, and
     * ratingComparator sorts on it.
     */
    private Integer myRating = 0;
    private boolean isSubscribed;
    private boolean isProtected;

    private String quicklink;
    private String quicklinkFallback;
    /**
     * Id of one entry in files. clearMissingQuickFile sets it to null once files are loaded and
     * none of them has this id.
     */
    private Integer quickFile;
    private boolean truncated;
    private int noteColour;
    private String lastViewed;

    /**
     * Created with the story, so author is never null. Its fields are stored flat in the
     * author_* columns of the story row.
     */
    private Author author = new Author();

    /**
     * These lists are null until a load method fills them or an add method creates them. A load
     * method always replaces the list with a new one, which may be empty, so null means not loaded
     * or cleared rather than none.
     */
    private List<HubFile> files;
    @SerializedName("subscribers") private List<Integer> subscribersId;
    private List<HubEvent> events;
    private List<Comment> comments;
    private List<Geolocation> locationConstraints;
    private List<Tag> tags;

    /**
     * copyForId sets this to the id of the story the copy was made from. The Cursor constructor
     * and toContentValues move it through the original_of_draft_id column.
     */
    private Integer originalOfDraftId;
    /**
     * Set only by the Cursor constructor. It holds either a FeaturedImage built from joined
     * columns or a file in the thumbnails directory named by featuredImgFromOwnFilesFilename.
     */
    private File featuredImageFile;
    /**
     * Filled lazily by getFeaturedImgFilename from the last path segment of featuredImgUrl when it
     * is not read from the row.
     */
    private String featuredImgFilename;

    private boolean isDraftReadyToUpload;
    private boolean isSyncing;

    public Story() {
        super();
    }

    /**
     * Reads one row by column name. Each getColumnIndexOrThrow throws IllegalArgumentException
     * when its column is missing, so the cursor's projection must include every one of those
     * columns. The lookups that use plain getColumnIndex (content_score, author names,
     * draft_ready_to_upload, citrix, publish_at) skip that check. The cursor must already be
     * positioned on the row; this constructor does not move it.
     */
    public Story(final Cursor dataCursor) {
        super();

        this.id = dataCursor.getInt(dataCursor.getColumnIndexOrThrow(D._ID));
        this.revisionId = dataCursor.getInt(dataCursor.getColumnIndexOrThrow("revision_id"));
        this.typeName = dataCursor.getString(dataCursor.getColumnIndexOrThrow("type"));
        this.isProtected = QueryUtils.toBoolean(dataCursor.getInt(dataCursor.getColumnIndexOrThrow("is_protected")));

        this.contentScore = dataCursor.getDouble(dataCursor.getColumnIndex("content_score"));

        this.channelId = dataCursor.getInt(dataCursor.getColumnIndexOrThrow("channel_id"));
        this.title = dataCursor.getString(dataCursor.getColumnIndexOrThrow("title"));
        this.createdAt = dataCursor.getInt(dataCursor.getColumnIndexOrThrow("created_at"));
        this.updatedAt = dataCursor.getInt(dataCursor.getColumnIndexOrThrow("updated_at"));
        this.expiresAt = dataCursor.getInt(dataCursor.getColumnIndexOrThrow("expires_at"));
        this.sharingMask = dataCursor.getInt(dataCursor.getColumnIndexOrThrow("sharing_mask"));

        this.isAnnotatable = QueryUtils.toBoolean(dataCursor.getInt(dataCursor.getColumnIndexOrThrow("is_annotatable")));
        this.isHighlighted = QueryUtils.toBoolean(dataCursor.getInt(dataCursor.getColumnIndexOrThrow("is_highlighted")));

        this.priorityOrder = dataCursor.getInt(dataCursor.getColumnIndexOrThrow("priority_order"));

        this.areNotificationsEnabled = QueryUtils.toBoolean(dataCursor.getInt(dataCursor.getColumnIndexOrThrow("are_notifications_enabled")));

        this.averageRating = dataCursor.getFloat(dataCursor.getColumnIndexOrThrow("average_rating"));
        this.ratingCount = dataCursor.getInt(dataCursor.getColumnIndexOrThrow("rating_count"));
        this.featuredImgId = QueryUtils.getIntColumn(dataCursor, "featured_img_id");
        this.featuredImgUrl = dataCursor.getString(dataCursor.getColumnIndexOrThrow("featured_img_url"));
        this.featuredImgFromOwnFilesFilename = dataCursor.getString(dataCursor.getColumnIndexOrThrow("featured_img_from_own_files_filename"));
        this.socialSharingUrl = dataCursor.getString(dataCursor.getColumnIndexOrThrow("social_sharing_url"));

        this.quicklink = dataCursor.getString(dataCursor.getColumnIndexOrThrow("quicklink"));
        this.quicklinkFallback = dataCursor.getString(dataCursor.getColumnIndexOrThrow("quicklink_fallback"));
        this.quickFile = QueryUtils.getIntColumn(dataCursor, "quick_file");
        this.truncated = QueryUtils.toBoolean(dataCursor.getInt(dataCursor.getColumnIndexOrThrow("truncated")));
        this.noteColour = dataCursor.getInt(dataCursor.getColumnIndexOrThrow("note_colour"));
        this.hasRead = QueryUtils.toBoolean(dataCursor.getInt(dataCursor.getColumnIndexOrThrow("has_read")));
        this.myRating = QueryUtils.getIntColumn(dataCursor, "my_rating");
        this.isFavourite = QueryUtils.toBoolean(dataCursor.getInt(dataCursor.getColumnIndexOrThrow("is_favourite")));
        this.isSubscribed = QueryUtils.toBoolean(dataCursor.getInt(dataCursor.getColumnIndexOrThrow("is_subscribed")));
        this.message = QueryUtils.getStringColumn(dataCursor, "message");

        // The author object always exists from field initialisation, so its columns can be
        // assigned without a null check.
        this.author.id = QueryUtils.getIntColumn(dataCursor, "author_id");
        this.author.firstName = dataCursor.getString(dataCursor.getColumnIndex("author_first_name"));
        this.author.lastName = dataCursor.getString(dataCursor.getColumnIndex("author_last_name"));
        this.author.score = dataCursor.getInt(dataCursor.getColumnIndexOrThrow("author_score"));

        this.originalOfDraftId = QueryUtils.getIntColumn(dataCursor, "original_of_draft_id");

        this.isDraftReadyToUpload = QueryUtils.toBoolean(dataCursor.getInt(dataCursor.getColumnIndex("draft_ready_to_upload")));
        
        this.isSyncing = QueryUtils.toBoolean(dataCursor.getInt(dataCursor.getColumnIndexOrThrow("is_syncing")));
        this.citrix = dataCursor.getInt(dataCursor.getColumnIndex("citrix"));
        this.publishAt = dataCursor.getInt(dataCursor.getColumnIndex("publish_at"));
        this.readCount = QueryUtils.getIntColumn(dataCursor, "read_count");
        this.featuredImgFilename = dataCursor.getString(dataCursor.getColumnIndexOrThrow("featured_img_filename"));

        this.featuredImgFromOwnFilesFilename = dataCursor.getString(dataCursor.getColumnIndexOrThrow("featured_img_from_own_files_filename"));

        // A FeaturedImage is built only when the projection includes
        // featured_images_is_downloaded, as in a joined view, and featured_img_id is not NULL.
        // Because the result is assigned to a File field, FeaturedImage must be a File subtype.
        if (dataCursor.getColumnIndex("featured_images_is_downloaded") != -1 && !dataCursor.isNull(dataCursor.getColumnIndex("featured_img_id"))) {
            this.featuredImageFile = new FeaturedImage(dataCursor);
        }

        // Fallback when no downloaded featured image row applied: the own-files filename is
        // resolved inside FileUtils.getThumbnailsDir(). The file may or may not exist on disk.
        if (this.featuredImageFile == null && this.featuredImgFromOwnFilesFilename != null) {
            this.featuredImageFile = new File(FileUtils.getThumbnailsDir(), this.featuredImgFromOwnFilesFilename);
        }
    }

    /**
     * Makes a copy under a new id that points back at srcStory through originalOfDraftId. Scalars
     * come from a shallow clone. The author is rebuilt so that edits to the copy do not change the
     * source. files, subscribersId, events, comments and locationConstraints are set to null so
     * that the copy shares none of them. If clone throws, the exception is logged to Crashlytics
     * and null is returned.
     */
    public static Story copyForId(int id, Story srcStory) {
        Story story = null;

        try {
            story = (Story) srcStory.clone();

            story.id = id;
            story.originalOfDraftId = srcStory.id;

            // Author is a non-static inner class, so it must be created through a specific Story
            // instance. Using story.new binds the new author to the copy rather than to srcStory.
            story.author = story.new Author();
            story.author.id = srcStory.author.id;
            story.author.score = srcStory.author.score;
            story.author.firstName = srcStory.author.firstName;
            story.author.lastName = srcStory.author.lastName;

            story.files = null;
            story.subscribersId = null;
            story.events = null;
            story.comments = null;
            story.locationConstraints = null;

        } catch (CloneNotSupportedException e) {
            Crashlytics.logException(e);
        }

        return story;
    }

    /**
     * Creates a new story under the given id, with annotation, protection, citrix, notification,
     * highlight and sharing settings taken from the configured story defaults. Every other field
     * keeps its initial value, so typeName is "regular" and the lists are null.
     */
    public Story(int id, ConfigurationBundlePreferenceContainer.Defaults.Story storyDefaults) {
        this();

        this.id = id;

        this.isAnnotatable = storyDefaults.isAnnotations();
        this.isProtected = storyDefaults.isProtected();
        this.citrix = QueryUtils.toInt(storyDefaults.isCitrix());
        this.areNotificationsEnabled = storyDefaults.isNotifications();
        this.isHighlighted = storyDefaults.isHighlight();
        this.sharingMask = storyDefaults.getSharingMask();
    }

    /**
     * Fills dataRow with one column per persisted field, using the same names the Cursor
     * constructor reads. This is not a pure read: it may set featuredImgId, featuredImgUrl,
     * socialSharingUrl and quickFile to null on this object, and it may fill featuredImgFilename.
     * After this call, equals and hashCode can differ from their earlier results.
     */
    public void toContentValues(final ContentValues dataRow) {
        dataRow.put(D._ID, this.id);
        dataRow.put("revision_id", this.revisionId);

        dataRow.put("content_score", this.contentScore);

        dataRow.put("channel_id", this.channelId);
        dataRow.put("title", this.title);
        dataRow.put("created_at", this.createdAt);
        dataRow.put("updated_at", this.updatedAt);
        dataRow.put("expires_at", this.expiresAt);
        dataRow.put("sharing_mask", this.sharingMask);

        dataRow.put("is_annotatable", this.isAnnotatable);
        dataRow.put("is_highlighted", this.isHighlighted);

        dataRow.put("priority_order", this.priorityOrder);

        dataRow.put("average_rating", this.averageRating);
        dataRow.put("are_notifications_enabled", this.areNotificationsEnabled);
        dataRow.put("read_count", this.readCount);

        // An id of 0 is stored as SQL NULL so that the column never holds 0 as a real image id.
        // The field itself is changed too.
        if (this.featuredImgId != null && this.featuredImgId == 0) {
            this.featuredImgId = null;
        }
        dataRow.put("featured_img_id", this.featuredImgId);

        // Empty strings become NULL so that "" and null are stored the same way. The same rule is
        // applied to socialSharingUrl below.
        if (this.featuredImgUrl != null && this.featuredImgUrl.length() == 0) {
            this.featuredImgUrl = null;
        }
        dataRow.put("featured_img_url", this.featuredImgUrl);

        dataRow.put("featured_img_from_own_files_filename", this.featuredImgFromOwnFilesFilename);

        if (this.socialSharingUrl != null && this.socialSharingUrl.length() == 0) {
            this.socialSharingUrl = null;
        }
        dataRow.put("social_sharing_url", this.socialSharingUrl);

        dataRow.put("type", this.typeName);
        dataRow.put("is_protected", this.isProtected);
        dataRow.put("is_favourite", this.isFavourite);
        dataRow.put("has_read", this.hasRead);
        dataRow.put("my_rating", this.myRating);
        dataRow.put("rating_count", this.ratingCount);

        dataRow.put("quicklink", this.quicklink);
        dataRow.put("quicklink_fallback", this.quicklinkFallback);

        // Must run before the put so that a quick file missing from the loaded files is written as
        // NULL. When files is null (not loaded), the stored id is written unchanged.
        clearMissingQuickFile();
        dataRow.put("quick_file", this.quickFile);

        dataRow.put("truncated", this.truncated);
        dataRow.put("note_colour", this.noteColour);

        dataRow.put("is_subscribed", this.isSubscribed);

        dataRow.put("author_id", this.author.id);
        dataRow.put("author_first_name", this.author.firstName);
        dataRow.put("author_last_name", this.author.lastName);
        dataRow.put("author_score", this.author.score);

        dataRow.put("original_of_draft_id", this.originalOfDraftId);

        dataRow.put("draft_ready_to_upload", this.isDraftReadyToUpload);

        dataRow.put("is_syncing", this.isSyncing);

        dataRow.put("citrix", this.citrix);

        dataRow.put("publish_at", this.publishAt);

        // Goes through the getter rather than the field, so a filename missing from the row is
        // derived from featuredImgUrl and cached before it is stored.
        dataRow.put("featured_img_filename", this.getFeaturedImgFilename());
    }

    /**
     * Checks quickFile against the loaded files. For example, quickFile 7 with file ids [3, 5]
     * becomes null, while with ids [3, 7] it is kept. A quickFile of 0 skips the loop, so it
     * becomes null whenever files is loaded. Nothing changes when quickFile or files is null.
     */
    private void clearMissingQuickFile() {
        if (this.quickFile != null && this.files != null) {
            boolean isFound = false;
            if (this.quickFile != 0) {
                for (HubFile file : this.files) {
                    if (file.getId() == this.quickFile) {
                        isFound = true;
                        break;
                    }
                }
            }

            if (!isFound) {
                this.quickFile = null;
            }
        }
    }

    /**
     * Plain string concatenation, so a null part prints as "null". For example, first name "Ann"
     * with a null last name gives "Ann null".
     */
    public String getAuthorFullName() {
        return this.author.firstName + " " + this.author.lastName;
    }

    /**
     * Author columns held as one object with public fields. Value equality over all four fields
     * lets Story.equals and hashCode compare authors by content.
     */
    private class Author {
        public Integer id;
        public String firstName;
        public String lastName;
        public int score;

        /**
         * Combines the same four fields that equals compares, in the usual 31-multiplier pattern,
         * so equal authors hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.firstName == null) ? 0 : this.firstName.hashCode());
            result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
            result = prime * result + ((this.lastName == null) ? 0 : this.lastName.hashCode());
            result = prime * result + this.score;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            // Compares exact runtime classes, not instanceof, so only two Author objects can be
            // equal.
            if (getClass() != obj.getClass()) {
                return false;
            }

            Author other = (Author) obj;
            if (this.firstName == null) {
                if (other.firstName != null) {
                    return false;
                }
            } else if (!this.firstName.equals(other.firstName)) {
                return false;
            }

            if (this.id == null) {
                if (other.id != null) {
                    return false;
                }
            } else if (!this.id.equals(other.id)) {
                return false;
            }

            if (this.lastName == null) {
                if (other.lastName != null) {
                    return false;
                }
            } else if (!this.lastName.equals(other.lastName)) {
                return false;
            }

            if (this.score != other.score) {
                return false;
            }

            return true;
        }
    }

    /**
     * Stores the enum's wire name, which is what toContentValues writes and getType parses back.
     */
    public void setType(Type type) {
        this.typeName = type.name;
    }

    public void setAnnotatable(boolean isAnnotatable) {
        this.isAnnotatable = isAnnotatable;
    }
    public void setCitrix(int citrix) { this.citrix = citrix; }

    public void setExpiresAt(int expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setPublishAt(int publishAt) {
        this.publishAt = publishAt;
    }

    /**
     * Passing 0 here is later read as no featured image by getFeaturedImgId and toContentValues.
     */
    public void setFeaturedImgId(int featuredImgId) { this.featuredImgId = featuredImgId; }

    public void setHasRead(boolean hasRead) {
        this.hasRead = hasRead;
    }

    public void setHighlighted(boolean isHighlighted) {
        this.isHighlighted = isHighlighted;
    }

    public void setNotificationsEnabled(boolean areNotificationsEnabled) {
        this.areNotificationsEnabled = areNotificationsEnabled;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setQuicklink(String quicklink) {
        // An empty string is stored as null, so isSameContentAs treats "" and null quick links as
        // the same.
        this.quicklink = quicklink != null && quicklink.length() == 0 ? null : quicklink;
    }

    public void setQuicklinkFallback(String quicklinkFallback) {
        this.quicklinkFallback = quicklinkFallback != null && quicklinkFallback.length() == 0 ? null : quicklinkFallback;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public void clearAuthorId() {
        this.author.id = null;
    }

    public void clearFeaturedImgId() {
        this.featuredImgId = null;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    /**
     * Changes the existing Author in place rather than replacing it. A copy from copyForId has its
     * own Author, so the source story is not affected.
     */
    public void setAuthor(int id, String firstName, String lastName, int score) {
        this.author.id = id;
        this.author.firstName = firstName;
        this.author.lastName = lastName;
        this.author.score = score;
    }

    /**
     * Creates the list on first use. When files was already loaded, the new file is added after
     * the loaded entries.
     */
    public void addFile(HubFile file) {
        if (this.files == null) {
            this.files = new ArrayList<>();
        }
        this.files.add(file);
    }

    /**
     * Setting files to null also makes clearMissingQuickFile leave quickFile alone until files are
     * loaded again.
     */
    public void clearFiles() {
        this.files = null;
    }

    public void addEvent(HubEvent event) {
        if (this.events == null) {
            this.events = new ArrayList<>();
        }
        this.events.add(event);
    }

    public void clearEvents() {
        this.events = null;
    }

    public void addTag(Tag tag) {
        if (this.tags == null) {
            this.tags = new ArrayList<>();
        }
        this.tags.add(tag);
    }

    public void clearTags() {
        this.tags = null;
    }

    @Override
    public int getId() {
        return this.id;
    }

    /**
     * Changes an author id of 0 to null on the object itself before returning it. A
     * toContentValues call after this one therefore writes author_id as NULL.
     */
    public Integer getAuthorId() {
        if (this.author.id != null && this.author.id == 0) {
            this.author.id = null;
        }
        return this.author.id;
    }

    public String getAuthorFirstName() {
        return this.author.firstName;
    }

    public String getAuthorLastName() {
        return this.author.lastName;
    }

    public int getRevisionId() {
        return this.revisionId;
    }

    public double getContentScore() {
        return this.contentScore;
    }

    public int getChannelId() {
        return this.channelId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getMessage() { return this.message; }

    public int getExpiresAt() {
        return this.expiresAt;
    }

    public int getPublishAt() {
        return this.publishAt;
    }

    public boolean isAnnotatable() {
        return this.isAnnotatable;
    }

    public boolean isHighlighted() {
        return this.isHighlighted;
    }

    public int getPriorityOrder() {
        return this.priorityOrder;
    }

    public boolean areNotificationsEnabled() {
        return this.areNotificationsEnabled;
    }

    /**
     * Same rule as toContentValues: 0 becomes null, and the field keeps the null afterwards.
     */
    public Integer getFeaturedImgId() {
        if (this.featuredImgId != null && this.featuredImgId == 0) {
            this.featuredImgId = null;
        }
        return this.featuredImgId;
    }

    public String getSocialSharingUrl() {
        return this.socialSharingUrl;
    }

    /**
     * Returns null when typeName is null. Throws IllegalArgumentException for any other unknown
     * name.
     */
    public Type getType() {
        return Type.fromName(this.typeName);
    }

    public boolean isFavourite() {
        return this.isFavourite;
    }

    public boolean hasRead() {
        return this.hasRead;
    }

    public int getMyRating() {
        return this.myRating;
    }

    public boolean isSubscribed() {
        return this.isSubscribed;
    }

    public String getQuicklink() {
        return this.quicklink;
    }

    public String getQuicklinkFallback() {
        return this.quicklinkFallback;
    }

    /**
     * Checks the id against the loaded files before returning, so the result can be null even when
     * a quick file id was set earlier.
     */
    public Integer getQuickFile() {
        clearMissingQuickFile();
        return this.quickFile;
    }

    public Integer getOriginalOfDraftId() {
        return this.originalOfDraftId;
    }

    public File getFeaturedImageFile() { return this.featuredImageFile; }

    public boolean isSyncing() {
        return this.isSyncing;
    }

    public int getCitrix() { return this.citrix; }

    public boolean isProtected() {
        return this.isProtected;
    }

    /**
     * Local-only stories use negative ids, so 0 and positive ids count as non-local.
     */
    public boolean isLocal() { return this.id < 0; }

    /**
     * Queries the geolocation rows whose story_id equals this story's id. The list is replaced on
     * every call, even when no rows match, and the cursor is closed after reading. The load
     * methods below follow the same pattern for files, comments, events and tags.
     */
    public void loadLocationConstraints(Context context) {
        Cursor c = context.getContentResolver().query(Geolocation.D.URI, null, "story_id=?", QueryUtils.intArgs(this.id), null);
        this.locationConstraints = new ArrayList<>(c.getCount());
        while (c.moveToNext()) {
            this.locationConstraints.add(new Geolocation(c));
        }
        c.close();
    }

    public void loadFiles(Context context) {
        Cursor c = context.getContentResolver().query(HubFile.D.URI, null, "story_id=?", QueryUtils.intArgs(this.id), null);
        this.files = new ArrayList<>(c.getCount());
        while (c.moveToNext()) {
            this.files.add(new HubFile(c));
        }
        c.close();
    }

    public void loadComments(Context context) {
        Cursor c = context.getContentResolver().query(Comment.D.URI, null, "story_id=?", QueryUtils.intArgs(this.id), null);
        this.comments = new ArrayList<>(c.getCount());
        while (c.moveToNext()) {
            this.comments.add(new Comment(c));
        }
        c.close();
    }

    public void loadEvents(Context context) {
        Cursor c = context.getContentResolver().query(HubEvent.D.URI, null, "story_id=?", QueryUtils.intArgs(this.id), null);
        this.events = new ArrayList<>(c.getCount());
        while (c.moveToNext()) {
            this.events.add(new HubEvent(c));
        }
        c.close();
    }

    /**
     * Unlike the other load methods, this gets ids only: the c_user_id values from
     * RTables.URI_STORY_SUBSCRIBERS rows whose c_story_id equals this id.
     */
    public void loadSubscribers(Context context) {
        this.subscribersId = QueryUtils.queryIdList(RTables.URI_STORY_SUBSCRIBERS, "c_user_id", "c_story_id=?", QueryUtils.intArgs(this.id), null);
    }

    public void loadTags(Context context) {
        // The projection renames tags__id and tags_name to _id and name, so each joined row
        // exposes the column names the Tag cursor constructor is given.
        Cursor c = context.getContentResolver().query(Tag.D.URI_VIEW_TAGS_WITH_STORIES, new String[]{"tags__id AS _id", "tags_name AS name"}, "c_story_id=?", QueryUtils.intArgs(this.id), null);
        this.tags = new ArrayList<>(c.getCount());
        while (c.moveToNext()) {
            this.tags.add(new Tag(c));
        }
        c.close();
    }

    public List<Geolocation> getLocationConstraints() {
        return locationConstraints;
    }

    public List<HubFile> getFiles() {
        return files;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public List<HubEvent> getEvents() {
        return events;
    }

    public List<Integer> getSubscribersId() {
        return subscribersId;
    }

    public List<Tag> getTags() {
        return tags;
    }

    /**
     * When both stories have priority 0, the newer one comes first: createdAt 200 sorts before 100
     * because rhs is compared to lhs. In every other case comparePriority decides.
     */
    public static final Comparator<Story> dateComparator = new Comparator<Story>() {
        @Override
        public int compare(final Story lhs, final Story rhs) {
            if (lhs.priorityOrder == 0 && rhs.priorityOrder == 0) {
                return Integer.valueOf(rhs.createdAt).compareTo(lhs.createdAt);
            } else {
                return comparePriority(lhs, rhs);
            }
        }
    };

    /**
     * Ascending by the user's own rating. The boxed values are compared directly.
     */
    public static final Comparator<Story> ratingComparator = new Comparator<Story>() {
        @Override
        public int compare(final Story lhs, final Story rhs) {
            return lhs.myRating.compareTo(rhs.myRating);
        }
    };

    /**
     * Case-insensitive by title, lowercased with the device's default locale.
     */
    public static final Comparator<Story> titleComparator = new Comparator<Story>() {
        @Override
        public int compare(final Story lhs, final Story rhs) {
            return lhs.title.toLowerCase(Locale.getDefault()).compareTo(rhs.title.toLowerCase(Locale.getDefault()));
        }
    };

    public static final Comparator<Story> unreadComparator = new Comparator<Story>() {
        @Override
        public int compare(final Story lhs, final Story rhs) {
            return lhs.lastViewed.compareTo(rhs.lastViewed);
        }
    };

    /**
     * Ascending by content score, compared as Double values.
     */
    public static final Comparator<Story> contentScoreComparator = new Comparator<Story>() {
        @Override
        public int compare(final Story lhs, final Story rhs) {
            return Double.valueOf(lhs.contentScore).compareTo(rhs.contentScore);
        }
    };

    public static final Comparator<Story> firstnameComparator = new Comparator<Story>() {
        @Override
        public int compare(final Story lhs, final Story rhs) {
            return lhs.author.firstName.compareTo(rhs.author.firstName);
        }
    };

    public static final Comparator<Story> lastnameComparator = new Comparator<Story>() {
        @Override
        public int compare(final Story lhs, final Story rhs) {
            return lhs.author.lastName.compareTo(rhs.author.lastName);
        }
    };

    /**
     * Same priority rule as dateComparator, but unprioritised stories are ordered by id, highest
     * first. For example, ids 12 and 40 sort as 40 then 12.
     */
    public static final Comparator<Story> defaultComparator = new Comparator<Story>() {
        @Override
        public int compare(final Story lhs, final Story rhs) {
            if (lhs.priorityOrder == 0 && rhs.priorityOrder == 0) {
                return Integer.valueOf(rhs.id).compareTo(lhs.id);
            } else {
                return comparePriority(lhs, rhs);
            }
        }
    };

    /**
     * Stories with a non-zero priority come before those with 0. Two non-zero priorities sort
     * ascending, so priorities 3, 0 and 1 end up ordered 1, 3, 0. If both are 0 the result is 0,
     * but both callers handle that case before calling this.
     */
    private static int comparePriority(final Story lhs, final Story rhs) {
        if (lhs.priorityOrder != 0 && rhs.priorityOrder == 0) {
            return -1;
        } else if (lhs.priorityOrder == 0 && rhs.priorityOrder != 0) {
            return 1;
        } else {
            return Integer.valueOf(lhs.priorityOrder).compareTo(rhs.priorityOrder);
        }
    }

    /**
     * Content URI for story messages, kept apart from the story table URIs in D.
     */
    public static class Message {
        public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/story_message");
    }

    /**
     * An empty subclass, so Story.Columns and Story.D expose the same constants.
     */
    public static class Columns extends D {}
    /**
     * Implementing BaseColumns supplies _ID, which the Cursor constructor and toContentValues use
     * as the id column. The other URIs address the story table, read-only joined views, and bulk
     * operations on protected stories.
     */
    public static class D implements BaseColumns {
        public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/stories");

        public static final Uri URI_VIEW_STORIES_WITH_DESCRIPTION = Uri.parse("content://com.quanovo.thehub.provider/stories_with_description");
        public static final Uri URI_VIEW_STORIES_WITH_DESCRIPTION_AND_CHANNEL = Uri.parse("content://com.quanovo.thehub.provider/stories_with_description_and_channel");
        public static final Uri URI_VIEW_STORY_SUBSCRIBER_IDS_WITH_USER = Uri.parse("content://com.quanovo.thehub.provider/story_subscriber_ids_with_user");
        public static final Uri URI_VIEW_STORY_WITH_ALIAS_AND_FEATURED_IMG = Uri.parse("content://com.quanovo.thehub.provider/story_with_alias_and_featured_img");
        public static final Uri URI_VIEW_STORY_WITH_DESCRIPTION_AND_FEATURED_IMG = Uri.parse("content://com.quanovo.thehub.provider/story_with_description_and_featured_img");
        public static final Uri URI_VIEW_STORY_WITH_DESCRIPTION_AND_CHANNEL_AND_FEATURED_IMG = Uri.parse("content://com.quanovo.thehub.provider/story_with_description_and_channel_and_featured_img");

        public static final Uri URI_DELETE_FILES_FROM_PROTECTED_STORIES = Uri.parse("content://com.quanovo.thehub.provider/delete_files_from_protected_stories");
        public static final Uri URI_DELETE_PROTECTED_COMMENTS = Uri.parse("content://com.quanovo.thehub.provider/delete_protected_comments");
        public static final Uri URI_UPDATE_PROTECTED_STORY_DESCRIPTIONS = Uri.parse("content://com.quanovo.thehub.provider/update_story_descriptions");
    }

    /**
     * Each constant carries the string stored in the type column and sent over JSON, which is
     * separate from the enum constant's own name().
     */
    public enum Type {
        REGULAR("regular"),
        NOTE("note"),
        QUICK_FILE("quick_file"),
        QUICK_LINK("quick_link");

        private final String name;

        private Type(final String name) {
            this.name = name;
        }

        /**
         * Matches the exact lowercase wire names. A null name gives null and any other string
         * throws, so rows with an unexpected type make getType fail.
         */
        static Type fromName(final String name) {
            if (name == null) {
                return null;
            } else if (REGULAR.name.equals(name)) {
                return REGULAR;
            } else if (NOTE.name.equals(name)) {
                return NOTE;
            } else if (QUICK_FILE.name.equals(name)) {
                return QUICK_FILE;
            } else if (QUICK_LINK.name.equals(name)) {
                return QUICK_LINK;
            } else {
                throw new IllegalArgumentException("Type " + name + " unkonwn.");
            }
        }
    }

    /**
     * Each of the five setters sets or clears exactly one bit of sharingMask, through
     * setSharingBits.
     */
    public void setSharingBit1(final boolean flag) {
        this.setSharingBits(flag, 1);
    }

    public void setSharingBit2(final boolean flag) {
        this.setSharingBits(flag, 2);
    }

    public void setSharingBit4(final boolean flag) {
        this.setSharingBits(flag, 4);
    }

    public void setSharingBit8(final boolean flag) {
        this.setSharingBits(flag, 8);
    }

    public void setSharingBit16(final boolean flag) {
        this.setSharingBits(flag, 16);
    }

    /**
     * For example, a mask of 5 (1+4) with bit 2 set becomes 7. Clearing bit 4 from 7 with &= ~4
     * gives 3. Other bits are never touched.
     */
    private void setSharingBits(final boolean flag, final int mask) {
        if (flag) {
            this.sharingMask |= mask;
        } else {
            this.sharingMask &= ~mask;
        }
    }

    public int getSharingMask() {
        return this.sharingMask;
    }

    public boolean hasSharingBit1() {
        return (this.sharingMask & 1) != 0;
    }

    public boolean hasSharingBit2() {
        return (this.sharingMask & 2) != 0;
    }

    public boolean hasSharingBit4() {
        return (this.sharingMask & 4) != 0;
    }

    public boolean hasSharingBit8() {
        return (this.sharingMask & 8) != 0;
    }

    public boolean hasSharingBit16() {
        return (this.sharingMask & 16) != 0;
    }

    /**
     * Static forms of the bit tests, for a mask value that does not belong to a Story instance.
     */
    public static boolean isBit1Set(int sharingType) {
        return (sharingType & 1) != 0;
    }

    public static boolean isBit2Set(int sharingType) {
        return (sharingType & 2) != 0;
    }

    public static boolean isBit4Set(int sharingType) {
        return (sharingType & 4) != 0;
    }

    public static boolean isBit8Set(int sharingType) {
        return (sharingType & 8) != 0;
    }

    public static boolean isBit16Set(int sharingType) {
        return (sharingType & 16) != 0;
    }

    /**
     * Once set, the cached name is kept even if featuredImgUrl changes later. The name is derived
     * again only while the field is still null.
     */
    public String getFeaturedImgFilename() {
        if (this.featuredImgFilename == null) {
            this.featuredImgFilename = FileUtils.getNameFromPath(this.featuredImgUrl);
        }
        return this.featuredImgFilename;
    }

    /**
     * Gson serializer that builds the JSON object for the JS bridge. Its keys match the
     * JS_SORT_MAP keys.
     */
    public static class Serializer extends AbstractSerializer {

        /**
         * Turns a JS attribute name into a column name by passing it, "title" and JS_SORT_MAP to
         * resolveSortAttribute. That call may throw JSBridgeException.
         */
        public static String toSortColumn(String sortColumn) throws JSBridgeException {
            return resolveSortAttribute(sortColumn, "title", JS_SORT_MAP);
        }

        /**
         * Maps JS attribute names to sort columns. Several keys share a column (isNote and type,
         * isNotify and areNotificationsEnabled, flatMessage and message). Keys for lists map to
         * virtual_*_amount columns. Lookups are case-sensitive, so a key must match its entry
         * exactly.
         */
        private static final Map<String, String> JS_SORT_MAP = new HashMap<>();
        static {
            JS_SORT_MAP.put("type", "type");
            JS_SORT_MAP.put("priorityOrder", "priority_order");
            JS_SORT_MAP.put("areNotificationsEnabled", "are_notifications_enabled");
            JS_SORT_MAP.put("averageRating", "average_rating");
            JS_SORT_MAP.put("authorFirstName", "author_first_name");
            JS_SORT_MAP.put("authorLastName", "author_last_name");
            JS_SORT_MAP.put("comments", "virtual_comments_amount");
            JS_SORT_MAP.put("createDate", "created_at");
            JS_SORT_MAP.put("cupdateDate", "updated_at");
            JS_SORT_MAP.put("enableAnnotation", "is_annotatable");
            JS_SORT_MAP.put("events", "virtual_events_amount");
            JS_SORT_MAP.put("expiryDate", "expires_at");
            JS_SORT_MAP.put("files", "virtual_files_amount");
            JS_SORT_MAP.put("flatMessage", "message");
            JS_SORT_MAP.put("id", "revision_id");
            JS_SORT_MAP.put("isFavorited", "is_favourite");
            JS_SORT_MAP.put("isHighlighted", "is_highlighted");
            JS_SORT_MAP.put("isLiked", "my_rating");
            JS_SORT_MAP.put("isNote", "type");
            JS_SORT_MAP.put("isNotify", "are_notifications_enabled");
            JS_SORT_MAP.put("isProtected", "is_protected");
            JS_SORT_MAP.put("isSubscribed", "is_subscribed");
            JS_SORT_MAP.put("isUnread", "has_read");
            JS_SORT_MAP.put("likesCount", "rating_count");
            JS_SORT_MAP.put("message", "message");
            JS_SORT_MAP.put("openingsCount", "read_count");
            JS_SORT_MAP.put("permId", "_id");
            JS_SORT_MAP.put("quickFileId", "quick_file");
            JS_SORT_MAP.put("quickLink", "quicklink");
            JS_SORT_MAP.put("quickLinkFallback", "quicklink_fallback");
            JS_SORT_MAP.put("score", "content_score");
            JS_SORT_MAP.put("sharingType", "sharing_mask");
            JS_SORT_MAP.put("socialURL", "social_sharing_url");
            JS_SORT_MAP.put("subscribers", "virtual_subscribers_amount");
            JS_SORT_MAP.put("title", "title");
            JS_SORT_MAP.put("userId", "author_id");
            JS_SORT_MAP.put("featuredId", "featured_img_id");
            JS_SORT_MAP.put("featuredUrl", "featured_img_url");
        }

        public Serializer(List<Integer> fileList) {
            super(fileList);
        }

        @Override
        public JsonElement serialize(Object o, java.lang.reflect.Type type, JsonSerializationContext context) {
            return serializeStory((Story) o, type, context);
        }

        /**
         * Queries the database on every call. It loads comments, events, files, subscribers and
         * tags into the story through App.getContext(), replacing those lists on the passed Story.
         * Files are loaded into the story, but the JSON "files" array comes from
         * HubDataAccess.getFiles instead. The channel is also fetched through HubDataAccess.
         */
        public JsonElement serializeStory(Story story, java.lang.reflect.Type type, JsonSerializationContext context) {
            JsonObject object = new JsonObject();

            // Free-text fields are HTML-escaped with DateTextFormatter.escapeHtml. The title alone
            // is escaped with DeviceUtils.escapeForJs.
            object.addProperty("authorFirstName", DateTextFormatter.escapeHtml(story.author.firstName));
            object.addProperty("authorLastName", DateTextFormatter.escapeHtml(story.author.lastName));
            object.add("channel", serializeElement(HubDataAccess.getInstance().getChannelForStory(story.id), story, context));
            story.loadComments(App.getContext());
            object.add("comments", serializeList(story.comments, story, context));
            object.addProperty("createDate", story.createdAt);
            object.addProperty("enableAnnotation", story.isAnnotatable);
            story.loadEvents(App.getContext());
            object.add("events", serializeList(story.events, story, context));
            object.addProperty("expiryDate", story.expiresAt);
            story.loadFiles(App.getContext());
            object.add("files", serializeList(HubDataAccess.getInstance().getFiles(story.id, -1, null), story, context));
            // These two keys are always present, with JSON null values.
            object.addProperty("flatMessage", (String) null);
            object.addProperty("id", story.revisionId);
            object.addProperty("isDownloaded", (Boolean) null);
            object.addProperty("isFavorited", story.isFavourite);
            object.addProperty("isHighlighted", story.isHighlighted);
            // The boolean is derived from the rating: any myRating above 0 counts as liked, so a
            // rating of 3 gives true and 0 gives false.
            object.addProperty("isLiked", story.myRating > 0);
            object.addProperty("isNote", Type.NOTE.equals(story.getType()));
            object.addProperty("isNotify", story.areNotificationsEnabled);
            object.addProperty("isProtected", story.isProtected());
            object.addProperty("isSubscribed", story.isSubscribed);
            // The JSON field is the negation of hasRead, so a read story gives isUnread false.
            object.addProperty("isUnread", story.hasRead ? false : true);
            object.addProperty("likesCount", story.ratingCount);
            object.addProperty("message", DateTextFormatter.escapeHtml(story.message));
            object.addProperty("openingsCount", story.readCount);
            object.addProperty("permId", story.id);
            // A null quick file is sent as 0 rather than omitted. The field is read directly,
            // without the clearMissingQuickFile check that getQuickFile applies.
            object.addProperty("quickFileId", story.quickFile != null ? story.quickFile : 0);
            object.addProperty("quickLink", DateTextFormatter.escapeHtml(story.quicklink));
            object.addProperty("quickLinkFallback", DateTextFormatter.escapeHtml(story.quicklinkFallback));
            object.addProperty("score", story.contentScore);
            object.addProperty("sharingType", story.sharingMask);
            object.addProperty("socialURL", DateTextFormatter.escapeHtml(story.socialSharingUrl));
            story.loadSubscribers(App.getContext());
            // When isBaseId(story) holds, the subscriber ids are expanded into full User rows with
            // a single _id query and serialized as user objects. Otherwise only the ids are sent.
            if (isBaseId(story)) {
                Cursor c = App.getContext().getContentResolver().query(User.D.URI, null, D._ID + QueryUtils.placeholders(story.subscribersId.size()), QueryUtils.idArgs(story.subscribersId), null);
                List<User> subscribers = new ArrayList<>(c.getCount());
                while (c.moveToNext()) {
                    subscribers.add(new User(c));
                }
                c.close();
                object.add("subscribers", serializeList(subscribers, story, context));
            } else {
                object.add("subscribers", serializeIds(story.subscribersId, story, context));
            }
            story.loadTags(App.getContext());
            object.add("tags", serializeList(story.tags, story, context));
            object.addProperty("title", DeviceUtils.escapeForJs(story.title));
            object.addProperty("userId", story.author.id);

            return object;
        }
    }
    
    /**
     * Prints every field, including any loaded lists and the author object.
     */
    @Override
    public String toString() {
        return "Story ["
                + "id=" + this.id 
                + ", revisionId=" + this.revisionId
                + ", contentScore=" + this.contentScore 
                + ", channelId=" + this.channelId
                + ", title=" + this.title 
                + ", message=" + this.message
                + ", createdAt=" + this.createdAt 
                + ", updatedAt=" + this.updatedAt 
                + ", expiresAt=" + this.expiresAt
                + ", sharingMask=" + this.sharingMask 
                + ", isAnnotatable=" + this.isAnnotatable
                + ", isHighlighted=" + this.isHighlighted 
                + ", priorityOrder=" + this.priorityOrder
                + ", ratingCount=" + this.ratingCount 
                + ", averageRating=" + this.averageRating
                + ", areNotificationsEnabled=" + this.areNotificationsEnabled 
                + ", readCount=" + this.readCount
                + ", featuredImgId=" + this.featuredImgId
                + ", featuredImgFromOwnFilesFilename=" + this.featuredImgFromOwnFilesFilename 
                + ", featuredImgUrl=" + this.featuredImgUrl
                + ", socialSharingUrl=" + this.socialSharingUrl
                + ", typeName=" + this.typeName 
                + ", isFavourite=" + this.isFavourite
                + ", hasRead=" + this.hasRead 
                + ", myRating=" + this.myRating
                + ", isSubscribed=" + this.isSubscribed 
                + ", isProtected=" + this.isProtected
                + ", quicklink=" + this.quicklink 
                + ", quicklinkFallback=" + this.quicklinkFallback
                + ", quickFile=" + this.quickFile 
                + ", truncated=" + this.truncated
                + ", noteColour=" + this.noteColour
                + ", lastViewed=" + this.lastViewed 
                + ", originalOfDraftId=" + this.originalOfDraftId 
                + ", featuredImageFile=" + this.featuredImageFile
                + ", featuredImgFilename=" + this.featuredImgFilename
                + ", isSyncing=" + this.isSyncing
                + ", citrix=" + this.citrix
                + ", author=" + this.author
                + ", files=" + this.files
                + ", subscribersId=" + this.subscribersId
                + ", events=" + this.events
                + ", comments=" + this.comments
                + ", locationConstraints=" + this.locationConstraints
                + ", tags=" + this.tags + ']';
    }

    /**
     * Covers every field, including the lazily filled featuredImgFilename and all loaded lists.
     * Calling a load method, an add method, or a normalizing getter such as getFeaturedImgId
     * therefore changes the hash. A Story placed in a hash-based collection must not change in
     * those ways while it is there.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (this.areNotificationsEnabled ? 1231 : 1237);
        result = prime * result + ((this.author == null) ? 0 : this.author.hashCode());
        result = prime * result + Float.floatToIntBits(this.averageRating);
        result = prime * result + this.channelId;
        result = prime * result + this.citrix;
        result = prime * result + ((this.comments == null) ? 0 : this.comments.hashCode());
        long temp;
        temp = Double.doubleToLongBits(this.contentScore);
        // Folds the 64-bit pattern into an int by XOR-ing its two halves, as Double.hashCode does.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + this.createdAt;
        result = prime * result + ((this.events == null) ? 0 : this.events.hashCode());
        result = prime * result + this.expiresAt;
        result = prime * result + this.publishAt;
        result = prime * result + ((this.featuredImageFile == null) ? 0 : this.featuredImageFile.hashCode());
        result = prime * result + ((this.featuredImgFilename == null) ? 0 : this.featuredImgFilename.hashCode());
        result = prime * result + ((this.featuredImgFromOwnFilesFilename == null) ? 0 : this.featuredImgFromOwnFilesFilename.hashCode());
        result = prime * result + ((this.featuredImgId == null) ? 0 : this.featuredImgId.hashCode());
        result = prime * result + ((this.featuredImgUrl == null) ? 0 : this.featuredImgUrl.hashCode());
        result = prime * result + ((this.files == null) ? 0 : this.files.hashCode());
        result = prime * result + (this.hasRead ? 1231 : 1237);
        result = prime * result + this.id;
        result = prime * result + (this.isAnnotatable ? 1231 : 1237);
        result = prime * result + (this.isFavourite ? 1231 : 1237);
        result = prime * result + (this.isHighlighted ? 1231 : 1237);
        result = prime * result + (this.isProtected ? 1231 : 1237);
        result = prime * result + (this.isSubscribed ? 1231 : 1237);
        result = prime * result + (this.isSyncing ? 1231 : 1237);
        result = prime * result + ((this.lastViewed == null) ? 0 : this.lastViewed.hashCode());
        result = prime * result + ((this.locationConstraints == null) ? 0 : this.locationConstraints.hashCode());
        result = prime * result + ((this.message == null) ? 0 : this.message.hashCode());
        result = prime * result + ((this.myRating == null) ? 0 : this.myRating.hashCode());
        result = prime * result + this.noteColour;
        result = prime * result + ((this.originalOfDraftId == null) ? 0 : this.originalOfDraftId.hashCode());
        result = prime * result + this.priorityOrder;
        result = prime * result + ((this.quickFile == null) ? 0 : this.quickFile.hashCode());
        result = prime * result + ((this.quicklink == null) ? 0 : this.quicklink.hashCode());
        result = prime * result + ((this.quicklinkFallback == null) ? 0 : this.quicklinkFallback.hashCode());
        result = prime * result + this.ratingCount;
        result = prime * result + ((this.readCount == null) ? 0 : this.readCount.hashCode());
        result = prime * result + this.revisionId;
        result = prime * result + this.sharingMask;
        result = prime * result + ((this.socialSharingUrl == null) ? 0 : this.socialSharingUrl.hashCode());
        result = prime * result + ((this.subscribersId == null) ? 0 : this.subscribersId.hashCode());
        result = prime * result + ((this.tags == null) ? 0 : this.tags.hashCode());
        result = prime * result + ((this.title == null) ? 0 : this.title.hashCode());
        result = prime * result + (this.truncated ? 1231 : 1237);
        result = prime * result + ((this.typeName == null) ? 0 : this.typeName.hashCode());
        result = prime * result + this.updatedAt;
        return result;
    }

    /**
     * Compares every field that hashCode uses, so two objects built from the same row can differ
     * when only one of them has its lists loaded or a derived filename cached.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Story other = (Story) obj;
        if (this.areNotificationsEnabled != other.areNotificationsEnabled) {
            return false;
        }
        if (this.author == null) {
            if (other.author != null) {
                return false;
            }
        } else if (!this.author.equals(other.author)) {
            return false;
        }
        // Compares bit patterns, so NaN equals NaN while 0.0f and -0.0f count as different.
        // contentScore below follows the same rule with doubles.
        if (Float.floatToIntBits(this.averageRating) != Float.floatToIntBits(other.averageRating)) {
            return false;
        }
        if (this.channelId != other.channelId) {
            return false;
        }
        if (this.citrix != other.citrix) {
            return false;
        }
        if (this.comments == null) {
            if (other.comments != null) {
                return false;
            }
        } else if (!this.comments.equals(other.comments)) {
            return false;
        }
        if (Double.doubleToLongBits(this.contentScore) != Double.doubleToLongBits(other.contentScore)) {
            return false;
        }
        if (this.createdAt != other.createdAt) {
            return false;
        }
        if (this.events == null) {
            if (other.events != null) {
                return false;
            }
        } else if (!this.events.equals(other.events)) {
            return false;
        }
        if (this.expiresAt != other.expiresAt) {
            return false;
        }
        if (this.publishAt != other.publishAt) {
            return false;
        }
        if (this.featuredImageFile == null) {
            if (other.featuredImageFile != null) {
                return false;
            }
        } else if (!this.featuredImageFile.equals(other.featuredImageFile)) {
            return false;
        }
        if (this.featuredImgFilename == null) {
            if (other.featuredImgFilename != null) {
                return false;
            }
        } else if (!this.featuredImgFilename.equals(other.featuredImgFilename)) {
            return false;
        }
        if (this.featuredImgFromOwnFilesFilename == null) {
            if (other.featuredImgFromOwnFilesFilename != null) {
                return false;
            }
        } else if (!this.featuredImgFromOwnFilesFilename.equals(other.featuredImgFromOwnFilesFilename)) {
            return false;
        }
        if (this.featuredImgId == null) {
            if (other.featuredImgId != null) {
                return false;
            }
        } else if (!this.featuredImgId.equals(other.featuredImgId)) {
            return false;
        }
        if (this.featuredImgUrl == null) {
            if (other.featuredImgUrl != null) {
                return false;
            }
        } else if (!this.featuredImgUrl.equals(other.featuredImgUrl)) {
            return false;
        }
        if (this.files == null) {
            if (other.files != null) {
                return false;
            }
        } else if (!this.files.equals(other.files)) {
            return false;
        }
        if (this.hasRead != other.hasRead) {
            return false;
        }
        if (this.id != other.id) {
            return false;
        }
        if (this.isAnnotatable != other.isAnnotatable) {
            return false;
        }
        if (this.isFavourite != other.isFavourite) {
            return false;
        }
        if (this.isHighlighted != other.isHighlighted) {
            return false;
        }
        if (this.isProtected != other.isProtected) {
            return false;
        }
        if (this.isSubscribed != other.isSubscribed) {
            return false;
        }
        if (this.isSyncing != other.isSyncing) {
            return false;
        }
        if (this.lastViewed == null) {
            if (other.lastViewed != null) {
                return false;
            }
        } else if (!this.lastViewed.equals(other.lastViewed)) {
            return false;
        }
        if (this.locationConstraints == null) {
            if (other.locationConstraints != null) {
                return false;
            }
        } else if (!this.locationConstraints.equals(other.locationConstraints)) {
            return false;
        }
        if (this.message == null) {
            if (other.message != null) {
                return false;
            }
        } else if (!this.message.equals(other.message)) {
            return false;
        }
        if (this.myRating == null) {
            if (other.myRating != null) {
                return false;
            }
        } else if (!this.myRating.equals(other.myRating)) {
            return false;
        }
        if (this.noteColour != other.noteColour) {
            return false;
        }
        if (this.originalOfDraftId == null) {
            if (other.originalOfDraftId != null) {
                return false;
            }
        } else if (!this.originalOfDraftId.equals(other.originalOfDraftId)) {
            return false;
        }
        if (this.priorityOrder != other.priorityOrder) {
            return false;
        }
        if (this.quickFile == null) {
            if (other.quickFile != null) {
                return false;
            }
        } else if (!this.quickFile.equals(other.quickFile)) {
            return false;
        }
        if (this.quicklink == null) {
            if (other.quicklink != null) {
                return false;
            }
        } else if (!this.quicklink.equals(other.quicklink)) {
            return false;
        }
        if (this.quicklinkFallback == null) {
            if (other.quicklinkFallback != null) {
                return false;
            }
        } else if (!this.quicklinkFallback.equals(other.quicklinkFallback)) {
            return false;
        }
        if (this.ratingCount != other.ratingCount) {
            return false;
        }
        if (this.readCount == null) {
            if (other.readCount != null) {
                return false;
            }
        } else if (!this.readCount.equals(other.readCount)) {
            return false;
        }
        if (this.revisionId != other.revisionId) {
            return false;
        }
        if (this.sharingMask != other.sharingMask) {
            return false;
        }
        if (this.socialSharingUrl == null) {
            if (other.socialSharingUrl != null) {
                return false;
            }
        } else if (!this.socialSharingUrl.equals(other.socialSharingUrl)) {
            return false;
        }
        if (this.subscribersId == null) {
            if (other.subscribersId != null) {
                return false;
            }
        } else if (!this.subscribersId.equals(other.subscribersId)) {
            return false;
        }
        if (this.tags == null) {
            if (other.tags != null) {
                return false;
            }
        } else if (!this.tags.equals(other.tags)) {
            return false;
        }
        if (this.title == null) {
            if (other.title != null) {
                return false;
            }
        } else if (!this.title.equals(other.title)) {
            return false;
        }
        if (this.truncated != other.truncated) {
            return false;
        }
        if (this.typeName == null) {
            if (other.typeName != null) {
                return false;
            }
        } else if (!this.typeName.equals(other.typeName)) {
            return false;
        }
        if (this.updatedAt != other.updatedAt) {
            return false;
        }
        return true;
    }

    /**
     * Compares only type, protection, sharing mask, highlight, notification and annotation flags,
     * expiry and publish times, quick link and fallback, channel, message, title, featured image
     * and citrix. Ids, revision, counters, read and favourite state, author and lists are ignored.
     * Both sides go through getFeaturedImgId, so a featured image id of 0 on one story and null on
     * the other compare as equal, and both fields end up null.
     */
    public boolean isSameContentAs(Story srcStory) {
        return     (this.typeName == null ? srcStory.typeName == null : this.typeName.equals(srcStory.typeName))
                && this.isProtected == srcStory.isProtected
                && this.sharingMask == srcStory.sharingMask
                && this.isHighlighted == srcStory.isHighlighted
                && this.areNotificationsEnabled == srcStory.areNotificationsEnabled
                && this.isAnnotatable == srcStory.isAnnotatable
                && this.expiresAt == srcStory.expiresAt
                && this.publishAt == srcStory.publishAt
                && (this.quicklink == null ? srcStory.quicklink == null : this.quicklink.equals(srcStory.quicklink))
                && (this.quicklinkFallback == null ? srcStory.quicklinkFallback == null : this.quicklinkFallback.equals(srcStory.quicklinkFallback))
                && this.channelId == srcStory.channelId
                && (this.message == null ? srcStory.message == null : this.message.equals(srcStory.message))
                && (this.title == null ? srcStory.title == null : this.title.equals(srcStory.title))
                && (this.getFeaturedImgId() == null ? srcStory.getFeaturedImgId() == null : this.getFeaturedImgId().equals(srcStory.getFeaturedImgId()))
                && this.citrix == srcStory.citrix;
    }
}
