// Stand-in for the Hub server, which can't be had: its answers to the app's sync (the check-in's updates, get-structure
// and the other sync endpoints) and the files those answers point at, computed from the content it holds.
package hubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static hubserver.Content.*;

/**
 * The answers take the form the app reads: lists it reads without a null check are always sent, booleans as
 * true/false and ints as ints; per-user state (favourite, read, rating, subscriptions) is worked out for the asking
 * user.
 */
class Sync {

    /** get-structure's lists and their kinds. */
    private static final String[][] STRUCTURE = {{"groups", GROUP}, {"users", USER}, {"tabs", TAB}, {"links", LINK},
            {"channels", CHANNEL}, {"stories", STORY}, {"tags", TAG}, {"collections", COLLECTION}};
    private static final String[] STRUCTURE_KINDS = {GROUP, USER, TAB, LINK, CHANNEL, STORY, FILE, COMMENT, EVENT,
            GEOLOCATION, TAG, COLLECTION};
    /** The deletion types get-structure reports; the app fails the whole structure on any other. */
    private static final String[] DELETION_TYPES = {TAB, LINK, CHANNEL, STORY, FILE, COMMENT, EVENT, GEOLOCATION, USER,
            GROUP, TAG, COLLECTION, PRAISE, IMAGE, FEED};
    /** A seeded user's sign-in keys, which are no part of the profile. */
    private static final String[] ACCOUNT_KEYS = {"password", "ldap_username", "force_password_change", "my_channel_id"};

    private static final Gson GSON = new Gson();

    private final Content mContent;

    Sync(Content content) {
        mContent = content;
    }

    /** The check-in's "updates": true for each sync endpoint that has something changed since the time. */
    JsonObject updates(long since) {
        boolean seeded = mContent.seededAt() > since;
        JsonObject updates = new JsonObject();
        updates.addProperty("get_structure", mContent.changedSince(since, STRUCTURE_KINDS) || deletions(since).size() > 0);
        updates.addProperty("get_annotations", mContent.changedSince(since, ANNOTATION));
        updates.addProperty("get_feeds", mContent.changedSince(since, FEED, ARTICLE));
        updates.addProperty("get_home_screen", seeded);
        updates.addProperty("get_browser_restrictions", seeded);
        updates.addProperty("get_btc_player", seeded);
        updates.addProperty("get_image_library", mContent.changedSince(since, IMAGE_CATEGORY, IMAGE));
        updates.addProperty("get_user_praises", mContent.changedSince(since, PRAISE));
        return updates;
    }

    /** get-structure: what the user may see that changed since since_time, and the deletions since then. */
    HubServer.Reply getStructure(int userId, HubServer.Request request) {
        long since = millis(request.get("since_time"));
        JsonObject body = new JsonObject();
        body.add("deletions", deletions(since));
        for (String[] list : STRUCTURE) {
            JsonArray items = new JsonArray();
            for (JsonObject record : mContent.all(list[1])) {
                if (mContent.changed(list[1], id(record)) > since && mContent.visible(list[1], record, userId)) {
                    items.add(shape(list[1], record, userId));
                }
            }
            body.add(list[0], items);
        }
        body.add("aliases", new JsonArray());
        return HubServer.Reply.json(body);
    }

    private JsonArray deletions(long since) {
        JsonArray deletions = new JsonArray();
        for (String type : DELETION_TYPES) {
            List<Integer> ids = mContent.deletedSince(type, since);
            if (!ids.isEmpty()) {
                JsonObject deletion = new JsonObject();
                deletion.addProperty("type", type);
                deletion.add("ids", GSON.toJsonTree(ids));
                deletions.add(deletion);
            }
        }
        return deletions;
    }

    /** A record of get-structure as the user gets it. */
    JsonObject shape(String kind, JsonObject record, int userId) {
        if (kind.equals(USER)) {
            return user(record);
        }
        if (kind.equals(STORY)) {
            return story(record, userId);
        }
        JsonObject shaped = wire(record);
        if (kind.equals(CHANNEL)) {
            shaped.addProperty("user_is_subscribed", has(record, "_subscribers", userId));
        }
        return shaped;
    }

    /** A user's profile: following and groups always present, the photo an absolute URL or "". */
    JsonObject user(JsonObject record) {
        JsonObject user = wire(record);
        for (String key : ACCOUNT_KEYS) {
            user.remove(key);
        }
        fill(user, "following", new JsonArray());
        fill(user, "groups", new JsonArray());
        fill(user, "profile_photo_url", "");
        fill(user, "score", "0");
        return user;
    }

    /** A story with its author, files, comments, events and locations, and the user's own state of it. */
    JsonObject story(JsonObject record, int userId) {
        int id = id(record);
        JsonObject story = wire(record);
        JsonObject ratings = record.has("_ratings") ? record.getAsJsonObject("_ratings") : new JsonObject();
        int total = 0;
        for (String user : ratings.keySet()) {
            total += ratings.get(user).getAsInt();
        }
        story.addProperty("rating_count", ratings.size());
        story.addProperty("average_rating", ratings.size() == 0 ? 0 : (float) total / ratings.size());
        story.addProperty("my_rating", ratings.has(String.valueOf(userId)) ? ratings.get(String.valueOf(userId)).getAsInt() : 0);
        story.addProperty("is_favourite", has(record, "_favourite_of", userId));
        story.addProperty("has_read", has(record, "_read_by", userId));
        story.addProperty("is_subscribed", has(record, "subscribers", userId));
        if (record.has("author")) {
            story.add("author", author(record.getAsJsonObject("author").get("id").getAsInt()));
        }
        fill(story, "message", "");
        fill(story, "subscribers", new JsonArray());
        JsonArray files = new JsonArray();
        for (JsonObject file : mContent.children(FILE, "story_id", id)) {
            files.add(file(file));
        }
        story.add("files", files);
        JsonArray comments = new JsonArray();
        for (JsonObject comment : mContent.children(COMMENT, "story_id", id)) {
            comments.add(comment(comment));
        }
        story.add("comments", comments);
        story.add("events", wire(mContent.children(EVENT, "story_id", id)));
        story.add("location_constraints", wire(mContent.children(GEOLOCATION, "story_id", id)));
        return story;
    }

    /** A story's file: its URL (by default the file of its name beside seed.json) and size. */
    JsonObject file(JsonObject record) {
        JsonObject file = wire(record);
        String path = filePath(record);
        File local = path.startsWith("/files/") ? mContent.file(path) : null;
        fill(file, "url", mContent.url(path));
        if (local != null) {
            fill(file, "size", local.length());
        }
        fill(file, "created_at", mContent.seededAt() / 1000);
        return file;
    }

    /** A comment with its author's names. */
    JsonObject comment(JsonObject record) {
        JsonObject comment = wire(record);
        fill(comment, "author_id", 0);
        JsonObject author = author(comment.get("author_id").getAsInt());
        comment.add("author_first_name", author.get("first_name"));
        comment.add("author_last_name", author.get("last_name"));
        fill(comment, "created_at", mContent.seededAt() / 1000);
        return comment;
    }

    private JsonObject author(int userId) {
        JsonObject user = mContent.get(USER, userId);
        JsonObject author = new JsonObject();
        author.addProperty("id", userId);
        author.addProperty("first_name", user == null ? "" : user.get("first_name").getAsString());
        author.addProperty("last_name", user == null ? "" : user.get("last_name").getAsString());
        author.addProperty("score", user != null && user.has("score") ? user.get("score").getAsInt() : 0);
        return author;
    }

    HubServer.Reply browserRestrictions() {
        return HubServer.Reply.json(mContent.seed("browser_restrictions"));
    }

    HubServer.Reply timezones() {
        return HubServer.Reply.json(mContent.seed("timezones"));
    }

    /** get-image-library: categories with their images and the company's images, each URL a base URL plus href. */
    HubServer.Reply imageLibrary() {
        JsonArray categories = new JsonArray();
        for (JsonObject record : mContent.all(IMAGE_CATEGORY)) {
            JsonObject category = wire(record);
            category.add("images", wire(mContent.children(IMAGE, "category_id", id(record))));
            categories.add(category);
        }
        JsonObject images = new JsonObject();
        images.addProperty("category_base_url", mContent.url("/files/featured/"));
        images.addProperty("company_base_url", mContent.url("/files/featured/"));
        images.add("categories", categories);
        images.add("company", wire(mContent.children(IMAGE, "category_id", -100)));
        JsonObject body = new JsonObject();
        body.add("images", images);
        return HubServer.Reply.json(body);
    }

    /** feeds: the feeds changed since since_time, each with all its articles. */
    HubServer.Reply feeds(int userId, HubServer.Request request) {
        long since = millis(request.get("since_time"));
        JsonArray feeds = new JsonArray();
        for (JsonObject record : mContent.all(FEED)) {
            if (mContent.changed(FEED, id(record)) > since && mContent.visible(FEED, record, userId)) {
                JsonObject feed = wire(record);
                feed.add("articles", wire(mContent.children(ARTICLE, "feed_id", id(record))));
                feeds.add(feed);
            }
        }
        return HubServer.Reply.json(feeds);
    }

    /** get-user-history: the last n actions recorded since "since", by user, and those of the people the user follows. */
    HubServer.Reply userHistory(int userId, HubServer.Request request) {
        long since = millis(request.get("since"));
        List<JsonObject> actions = mContent.all(ACTION);
        int n = request.get("n") == null ? actions.size() : Integer.parseInt(request.get("n"));
        JsonObject mine = new JsonObject();
        JsonArray subscribed = new JsonArray();
        JsonObject me = mContent.get(USER, userId);
        for (JsonObject record : actions.subList(Math.max(0, actions.size() - n), actions.size())) {
            if (mContent.changed(ACTION, id(record)) > since) {
                JsonObject action = wire(record);
                fill(action, "time_recorded", mContent.seededAt() / 1000);
                String user = action.get("user_id").getAsString();
                if (!mine.has(user)) {
                    mine.add(user, new JsonArray());
                }
                mine.getAsJsonArray(user).add(action);
                if (me != null && has(me, "following", record.get("user_id").getAsInt())) {
                    subscribed.add(action);
                }
            }
        }
        JsonObject body = new JsonObject();
        body.add("my_activity", mine);
        body.add("subscribed_activity", subscribed);
        return HubServer.Reply.json(body);
    }

    /** get-user-praises: the praises changed since since_time, with the names of who praised. */
    HubServer.Reply praises(HubServer.Request request) {
        long since = millis(request.get("since_time"));
        JsonArray praises = new JsonArray();
        for (JsonObject record : mContent.all(PRAISE)) {
            if (mContent.changed(PRAISE, id(record)) > since) {
                praises.add(praise(record));
            }
        }
        JsonObject body = new JsonObject();
        body.add("praises", praises);
        return HubServer.Reply.json(body);
    }

    /** A praise with the names of who praised. */
    JsonObject praise(JsonObject record) {
        JsonObject praise = wire(record);
        fill(praise, "praised_by", 0);
        JsonObject by = author(praise.get("praised_by").getAsInt());
        praise.add("praised_by_first_name", by.get("first_name"));
        praise.add("praised_by_last_name", by.get("last_name"));
        fill(praise, "time_recorded", mContent.seededAt() / 1000);
        return praise;
    }

    /** get-annotations: those changed since since_time that the user may see, and the ids deleted since then. */
    HubServer.Reply annotations(int userId, HubServer.Request request) {
        long since = millis(request.get("since_time"));
        JsonArray annotations = new JsonArray();
        for (JsonObject record : mContent.all(ANNOTATION)) {
            boolean mine = record.get("user_id").getAsInt() == userId;
            if (mContent.changed(ANNOTATION, id(record)) > since && (mine || !record.get("is_private").getAsBoolean())) {
                JsonObject annotation = wire(record);
                JsonObject user = author(record.get("user_id").getAsInt());
                annotation.add("firstname", user.get("first_name"));
                annotation.add("lastname", user.get("last_name"));
                fill(annotation, "created_at", mContent.seededAt() / 1000);
                annotations.add(annotation);
            }
        }
        for (int id : mContent.deletedSince(ANNOTATION, since)) {
            JsonObject deleted = new JsonObject();
            deleted.addProperty("id", id);
            deleted.addProperty("deleted_id", id);
            annotations.add(deleted);
        }
        return HubServer.Reply.json(annotations);
    }

    /** track-interactions: each action is recorded; closing a story or a file counts as a read. */
    HubServer.Reply trackInteractions(int userId, HubServer.Request request) {
        for (JsonElement element : JsonParser.parseString(request.get("actions")).getAsJsonArray()) {
            String action = element.getAsJsonObject().get("action").getAsString();
            int id = element.getAsJsonObject().get("id").getAsInt();
            String kind = action.startsWith("story-") ? STORY : action.startsWith("file-") ? FILE : null;
            // a story is tracked by its revision id
            JsonObject read = FILE.equals(kind) ? mContent.get(FILE, id) : STORY.equals(kind) ? mContent.storyByRevision(id) : null;
            if (read == null) {
                mContent.recordAction(userId, action, id, "");
                continue;
            }
            read.addProperty("read_count", (read.has("read_count") ? read.get("read_count").getAsInt() : 0) + 1);
            if (STORY.equals(kind)) {
                setMember(read, "_read_by", userId, true);
            }
            mContent.touch(kind, id(read));
            mContent.recordAction(userId, action, id(read), read.get(STORY.equals(kind) ? "title" : "filename").getAsString());
        }
        return HubServer.Reply.json(new JsonObject());
    }

    /** form-submission: the form's data and files are kept; the same data twice is "already transmitted" (4). */
    HubServer.Reply formSubmission(int userId, HubServer.Request request) throws IOException {
        String data = request.get("data");
        for (JsonObject form : mContent.all(FORM)) {
            if (form.get("data").getAsString().equals(data)) {
                return HubServer.Reply.error(4, "form-submission", "The form data was already transmitted");
            }
        }
        JsonObject form = new JsonObject();
        form.addProperty("user_id", userId);
        form.addProperty("data", data);
        JsonArray files = new JsonArray();
        for (HubServer.Part part : request.files.values()) {
            files.add(mContent.keepFile(part.filename, part.data));
        }
        form.add("files", files);
        mContent.put(FORM, form);
        return HubServer.Reply.json(new JsonObject());
    }

    /** get-file-thumbnail: a JPEG copy of an image file scaled to fit width x height; 10 for a file without one. */
    HubServer.Reply thumbnail(HubServer.Request request) throws IOException {
        JsonObject record = mContent.get(FILE, Integer.parseInt(request.get("id")));
        String path = record == null ? "" : filePath(record);
        File file = path.startsWith("/files/") ? mContent.file(path) : null;
        BufferedImage image = file == null || file.isDirectory() ? null : ImageIO.read(file);
        if (image == null) {
            return HubServer.Reply.error(10, "get-file-thumbnail", "The file has no thumbnail");
        }
        double scale = Math.min(Double.parseDouble(request.get("width")) / image.getWidth(),
                Double.parseDouble(request.get("height")) / image.getHeight());
        BufferedImage thumbnail = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
                Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = thumbnail.createGraphics();
        graphics.drawImage(image, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumbnail, "jpg", out);
        return HubServer.Reply.data("image/jpeg", out.toByteArray());
    }

    /** get-btc-player: the player folder beside seed.json, as a zip. */
    HubServer.Reply player() throws IOException {
        return HubServer.Reply.data("application/zip", zip(mContent.file("/files/player")));
    }

    /** GET /files/…: a file of the server; NAME.zip is the folder NAME zipped, when there is no such file. */
    HubServer.Reply file(String path) throws IOException {
        File file = mContent.file(path);
        File folder = file == null && path.endsWith(".zip") ? mContent.file(path.substring(0, path.length() - 4)) : null;
        if (file != null && file.isFile()) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            return HubServer.Reply.data(type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
        }
        if (folder != null && folder.isDirectory()) {
            return HubServer.Reply.data("application/zip", zip(folder));
        }
        return HubServer.Reply.text(404, "Not found");
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder.toPath())) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private JsonObject wire(JsonObject record) {
        return mContent.wire(record).getAsJsonObject();
    }

    private JsonArray wire(List<JsonObject> records) {
        JsonArray list = new JsonArray();
        for (JsonObject record : records) {
            list.add(wire(record));
        }
        return list;
    }

    private static void fill(JsonObject object, String key, Object value) {
        if (!object.has(key)) {
            object.add(key, GSON.toJsonTree(value));
        }
    }
}
