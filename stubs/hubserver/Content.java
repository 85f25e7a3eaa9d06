// Stand-in for the Hub server, which can't be had: the hub's content (tabs, links, channels, stories with their
// files, comments, events and locations, users, groups, tags, collections, feeds, image library, annotations,
// praises, the history of actions, kept forms, the outbox's messages and uploaded files), held in memory and seeded
// from seed.json.
package hubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each record is a JSON object in the form the app reads (the API's own), under its kind and id ("perm_id" for a
 * story). Keys that start with "_" are the server's own (an owner, who favoured, read or rated a story, who subscribed
 * to a channel) and are never sent; a string that starts with "/files/" names a file the server serves and is sent
 * as an absolute URL. Every change stamps the record's change time from the server's clock, and every deletion is
 * logged with its time, so the sync can answer with what changed since the app's since_time.
 */
public class Content {

    /** Record kinds; where the app knows a deletion type, the kind has its name. */
    public static final String TAB = "tab", LINK = "link", CHANNEL = "channel", STORY = "story", FILE = "file",
            COMMENT = "comment", EVENT = "event", GEOLOCATION = "geolocation", USER = "user", GROUP = "group",
            TAG = "tag", COLLECTION = "collection", FEED = "feed", ARTICLE = "article",
            PRAISE = "user-praise", IMAGE = "featured-img", IMAGE_CATEGORY = "image-category",
            ANNOTATION = "annotation", ACTION = "action", FORM = "form", MAIL = "mail";

    /** Seed lists and their kinds. */
    private static final String[][] SEED_LISTS = {{"users", USER}, {"groups", GROUP}, {"tabs", TAB}, {"links", LINK},
            {"channels", CHANNEL}, {"stories", STORY}, {"tags", TAG}, {"collections", COLLECTION}, {"feeds", FEED},
            {"praises", PRAISE}, {"annotations", ANNOTATION}, {"history", ACTION}};

    /** Lists the protocol sends inside a record, kept as records of their own: kind, list key, parent kind, parent key. */
    static final String[][] CHILDREN = {{FILE, "files", STORY, "story_id"}, {COMMENT, "comments", STORY, "story_id"},
            {EVENT, "events", STORY, "story_id"}, {GEOLOCATION, "location_constraints", STORY, "story_id"},
            {ARTICLE, "articles", FEED, "feed_id"}, {IMAGE, "images", IMAGE_CATEGORY, "category_id"}};

    private static class Deletion {
        final String kind;
        final int id;
        final long time;

        Deletion(String kind, int id, long time) {
            this.kind = kind;
            this.id = id;
            this.time = time;
        }
    }

    private final Map<String, TreeMap<Integer, JsonObject>> mRecords = new HashMap<String, TreeMap<Integer, JsonObject>>();
    private final Map<String, Long> mChanged = new HashMap<String, Long>();
    private final List<Deletion> mDeletions = new ArrayList<Deletion>();
    private final JsonObject mSeed;
    private final File mFilesDir;
    private final String mBaseUrl;
    private final long mSeededAt;
    private File mUploadsDir;
    private long mClock;

    Content(JsonObject seed, File filesDir, String baseUrl) {
        mSeed = seed;
        mFilesDir = filesDir;
        mBaseUrl = baseUrl;
        mSeededAt = now();
        for (String[] list : SEED_LISTS) {
            if (seed.has(list[0])) {
                for (JsonElement record : seed.getAsJsonArray(list[0])) {
                    load(list[1], record.getAsJsonObject().deepCopy());
                }
            }
        }
        JsonObject library = seed.getAsJsonObject("image_library");
        for (JsonElement category : library.getAsJsonArray("categories")) {
            load(IMAGE_CATEGORY, category.getAsJsonObject().deepCopy());
        }
        for (JsonElement element : library.getAsJsonArray("company")) {
            // the image library's company images have the category -100
            JsonObject image = element.getAsJsonObject().deepCopy();
            image.addProperty("category_id", -100);
            load(IMAGE, image);
        }
    }

    private void load(String kind, JsonObject record) {
        for (String[] child : CHILDREN) {
            if (child[2].equals(kind) && record.has(child[1])) {
                for (JsonElement element : record.remove(child[1]).getAsJsonArray()) {
                    element.getAsJsonObject().addProperty(child[3], id(record));
                    load(child[0], element.getAsJsonObject());
                }
            }
        }
        records(kind).put(id(record), record);
        mChanged.put(kind + "/" + id(record), mSeededAt);
    }

    /** The server's clock in milliseconds; it never gives a time twice, so a change falls after a server_time given before it. */
    public synchronized long now() {
        mClock = Math.max(mClock + 1, System.currentTimeMillis());
        return mClock;
    }

    /** When the seed was loaded, in milliseconds: the change time of what only the seed sets. */
    public long seededAt() {
        return mSeededAt;
    }

    /** A top-level value of seed.json as it was loaded, e.g. "configuration", "timezones". */
    public JsonElement seed(String key) {
        return mSeed.get(key);
    }

    /** The record of this kind and id, or null. Change it in place, then call touch. */
    public synchronized JsonObject get(String kind, int id) {
        return records(kind).get(id);
    }

    /** All records of a kind, in the order of their ids. */
    public synchronized List<JsonObject> all(String kind) {
        return new ArrayList<JsonObject>(records(kind).values());
    }

    /** The records of a kind whose key holds this id, e.g. children(FILE, "story_id", 100): the files of story 100. */
    public synchronized List<JsonObject> children(String kind, String key, int id) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject record : records(kind).values()) {
            if (record.has(key) && record.get(key).getAsInt() == id) {
                found.add(record);
            }
        }
        return found;
    }

    /** Adds the record, or replaces the one with its id, and stamps its change time; a record without an id gets a new one. */
    public synchronized JsonObject put(String kind, JsonObject record) {
        if (!record.has(idKey(kind))) {
            record.addProperty(idKey(kind), newId(kind));
        }
        records(kind).put(id(record), record);
        touch(kind, id(record));
        return record;
    }

    /** Stamps the change time of a record changed in place, and of the story or feed it belongs to. */
    public synchronized void touch(String kind, int id) {
        long time = now();
        mChanged.put(kind + "/" + id, time);
        touchParent(kind, get(kind, id), time);
    }

    /** Deletes the record and the records that belong to it (a story's files, comments…), and logs the deletion. */
    public synchronized void delete(String kind, int id) {
        JsonObject record = records(kind).remove(id);
        if (record == null) {
            return;
        }
        long time = now();
        mDeletions.add(new Deletion(kind, id, time));
        touchParent(kind, record, time);
        for (String[] child : CHILDREN) {
            if (child[2].equals(kind)) {
                for (JsonObject each : children(child[0], child[3], id)) {
                    records(child[0]).remove(id(each));
                }
            }
        }
    }

    /** An id that no record of this kind has. */
    public synchronized int newId(String kind) {
        TreeMap<Integer, JsonObject> records = records(kind);
        return records.isEmpty() ? 1 : records.lastKey() + 1;
    }

    /** The story whose current revision this is, or null. */
    public synchronized JsonObject storyByRevision(int revisionId) {
        for (JsonObject story : records(STORY).values()) {
            if (story.get("revision_id").getAsInt() == revisionId) {
                return story;
            }
        }
        return null;
    }

    /** Points the record's featured_img_url at the image library's image of this id; none when there is no such image. */
    public synchronized void setFeaturedImage(JsonObject record, int imageId) {
        JsonObject image = get(IMAGE, imageId);
        record.remove("featured_img_url");
        if (image != null) {
            record.addProperty("featured_img_url", "/files/featured/" + image.get("href").getAsString());
        }
    }

    /** Records an action of a user in the history that get-user-history answers, e.g. "story-added" with the story's id. */
    public synchronized void recordAction(int userId, String action, int objectId, String title) {
        JsonObject record = new JsonObject();
        record.addProperty("user_id", userId);
        record.addProperty("action", action);
        record.addProperty("action_id", objectId);
        record.addProperty("title", title);
        record.addProperty("time_recorded", System.currentTimeMillis() / 1000);
        put(ACTION, record);
    }

    /** The change time of a record, in milliseconds (0 when unknown). */
    public synchronized long changed(String kind, int id) {
        Long time = mChanged.get(kind + "/" + id);
        return time == null ? 0 : time;
    }

    /** Whether a record of any of these kinds changed, or was deleted, after the time. */
    public synchronized boolean changedSince(long since, String... kinds) {
        for (String kind : kinds) {
            for (int id : records(kind).keySet()) {
                if (changed(kind, id) > since) {
                    return true;
                }
            }
            if (!deletedSince(kind, since).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The ids of a kind deleted after the time. */
    public synchronized List<Integer> deletedSince(String kind, long since) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Deletion deletion : mDeletions) {
            if (deletion.kind.equals(kind) && deletion.time > since) {
                ids.add(deletion.id);
            }
        }
        return ids;
    }

    /** Whether a user may see the record: its "_owner" is that user or absent; a story's channel must be seen too. */
    public synchronized boolean visible(String kind, JsonObject record, int userId) {
        if (record.has("_owner") && record.get("_owner").getAsInt() != userId) {
            return false;
        }
        if (kind.equals(STORY)) {
            JsonObject channel = get(CHANNEL, record.get("channel_id").getAsInt());
            return channel != null && visible(CHANNEL, channel, userId);
        }
        return true;
    }

    /** Keeps an uploaded file; returns its path, "/files/uploads/N/name", which the server serves like the seed's files. */
    public synchronized String keepFile(String name, byte[] data) throws IOException {
        File dir = new File(uploadsDir(), String.valueOf(uploadsDir().list().length + 1));
        dir.mkdirs();
        Files.write(new File(dir, new File(name).getName()).toPath(), data);
        return "/files/uploads/" + dir.getName() + "/" + new File(name).getName();
    }

    /** Keeps an uploaded file at a "/files/…" path of its own (e.g. a new image of the image library), served before the seed's file there. */
    public synchronized void keepFileAt(String path, byte[] data) throws IOException {
        File file = new File(uploadsDir(), path.substring(1));
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), data);
    }

    /** The file or folder behind a "/files/…" path (uploads, then the folder beside seed.json), or null. */
    public File file(String path) {
        String name = path.substring("/files/".length());
        File upload = mUploadsDir == null ? null : new File(mUploadsDir, name.startsWith("uploads/") ? name.substring("uploads/".length()) : "files/" + name);
        File file = upload != null && upload.exists() ? upload : new File(mFilesDir, name);
        return name.contains("..") || !file.exists() ? null : file;
    }

    /** The absolute URL of a "/files/…" path on the server's own address. */
    public String url(String path) {
        return mBaseUrl + path;
    }

    /** A copy of a record as the app gets it: without the server's own "_" keys, and "/files/…" paths as absolute URLs. */
    public JsonElement wire(JsonElement value) {
        if (value.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                if (!entry.getKey().startsWith("_")) {
                    copy.add(entry.getKey(), wire(entry.getValue()));
                }
            }
            return copy;
        }
        if (value.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement element : value.getAsJsonArray()) {
                copy.add(wire(element));
            }
            return copy;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && value.getAsString().startsWith("/files/")) {
            return new JsonPrimitive(url(value.getAsString()));
        }
        return value.deepCopy();
    }

    /** The id of a record: "perm_id" of a story, else "id". */
    public static int id(JsonObject record) {
        return record.has("perm_id") ? record.get("perm_id").getAsInt() : record.get("id").getAsInt();
    }

    /** Whether the record's list of user ids (e.g. "_favourite_of", "subscribers") holds the user. */
    public static boolean has(JsonObject record, String key, int userId) {
        return record.has(key) && record.getAsJsonArray(key).contains(new JsonPrimitive(userId));
    }

    /** Adds the id to, or takes it from, the record's list of user (or story) ids. */
    public static void setMember(JsonObject record, String key, int id, boolean member) {
        if (!record.has(key)) {
            record.add(key, new JsonArray());
        }
        JsonArray ids = record.getAsJsonArray(key);
        for (int i = ids.size() - 1; i >= 0; i--) {
            if (ids.get(i).getAsInt() == id) {
                ids.remove(i);
            }
        }
        if (member) {
            ids.add(id);
        }
    }

    /** Whether the record has the flag and it is true. */
    public static boolean flag(JsonObject record, String flag) {
        return record.has(flag) && record.get(flag).getAsBoolean();
    }

    /** Where a story's file is: its "url", else the file of its name beside seed.json ("/files/NAME"). */
    public static String filePath(JsonObject file) {
        return file.has("url") ? file.get("url").getAsString() : "/files/" + file.get("filename").getAsString();
    }

    /** A since_time as the app sends it (seconds, as a decimal string of any length), in milliseconds. */
    public static long millis(String seconds) {
        if (seconds == null || seconds.isEmpty()) {
            return 0;
        }
        BigDecimal value = new BigDecimal(seconds).movePointRight(3).setScale(0, RoundingMode.HALF_UP);
        return value.min(BigDecimal.valueOf(Long.MAX_VALUE)).longValue();
    }

    private void touchParent(String kind, JsonObject record, long time) {
        for (String[] child : CHILDREN) {
            if (child[0].equals(kind) && record != null && record.has(child[3])) {
                mChanged.put(child[2] + "/" + record.get(child[3]).getAsInt(), time);
            }
        }
    }

    /** The folder of uploaded files, made at the first upload. */
    private File uploadsDir() throws IOException {
        if (mUploadsDir == null) {
            mUploadsDir = Files.createTempDirectory("hubserver").toFile();
        }
        return mUploadsDir;
    }

    private static String idKey(String kind) {
        return kind.equals(STORY) ? "perm_id" : "id";
    }

    private TreeMap<Integer, JsonObject> records(String kind) {
        TreeMap<Integer, JsonObject> records = mRecords.get(kind);
        if (records == null) {
            records = new TreeMap<Integer, JsonObject>();
            mRecords.put(kind, records);
        }
        return records;
    }
}
