// Stand-in for the Hub server, which can't be had: the actions on stories (add-story and its revisions, get-story,
// comments, delete, rating, copy and move, favourites, subscriptions), featured images and annotations, done on the
// content it holds, so that the next sync of each user shows them.
package hubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static hubserver.Content.*;

/**
 * A story is addressed by its perm_id or by its current revision_id, as the app sends them; each action is recorded
 * in the history that get-user-history answers.
 * Failures carry the codes the app knows (add-comment 1, delete-story 5, get-story 7, add-featured-image 4/5) or
 * 4 (not found, not valid) and 5 (not allowed).
 */
class StoryActions {

    static final List<String> ENDPOINTS = Arrays.asList("add-story", "get-story", "add-comment", "delete-comment",
            "delete-story", "rate-story", "copy-story", "move-story", "add-story-favourite", "remove-story-favourite",
            "subscribe-to-story", "unsubscribe-to-story", "add-featured-image", "add-annotation", "delete-annotation",
            "toggle-annotation-privacy");

    private final Content mContent;
    private final Sync mSync;

    StoryActions(Content content, Sync sync) {
        mContent = content;
        mSync = sync;
    }

    HubServer.Reply answer(String name, Accounts.User user, HubServer.Request request) throws IOException {
        switch (name) {
            case "add-story":
                return addStory(user.id, request);
            case "add-featured-image":
                return addFeaturedImage(request.files.get("featured_image"));
            case "add-annotation":
                return addAnnotation(user.id, request);
            case "delete-annotation":
                return deleteAnnotation(user.id, request.number("id"));
            case "toggle-annotation-privacy":
                return toggleAnnotationPrivacy(user.id, request);
            case "delete-comment":
                return deleteComment(user.id, request.number("id"));
            default:
                break;
        }
        JsonObject story = name.equals("delete-story") ? mContent.storyByRevision(request.number("id"))
                : request.get("revision_id") != null ? mContent.storyByRevision(request.number("revision_id"))
                : mContent.get(STORY, request.number("perm_id"));
        if (story == null || !mContent.visible(STORY, story, user.id)) {
            return HubServer.Reply.error(4, name, "The story does not exist");
        }
        switch (name) {
            case "get-story":
                return getStory(user, story, request.get("password"));
            case "add-comment":
                return addComment(user.id, story, request);
            case "delete-story":
                return deleteStory(user.id, story);
            case "rate-story":
                return rateStory(user.id, story, request.get("rating"));
            case "copy-story":
            case "move-story":
                return copyOrMove(user.id, story, request.number("channel"), name.equals("move-story"));
            default:
                // favourites and subscriptions: the user joins or leaves the story's list
                boolean add = name.startsWith("add") || name.startsWith("subscribe");
                String key = name.contains("favourite") ? "_favourite_of" : "subscribers";
                setMember(story, key, user.id, add);
                mContent.touch(STORY, id(story));
                String action = name.contains("favourite") ? (add ? "story-add-favourite" : "story-remove-favourite")
                        : add ? "story-subscribed" : "story-unsubscribed";
                return done(user.id, action, story);
        }
    }

    /**
     * add-story: a new story in channel_id, or a new revision of the story whose revision_id is given (its files not
     * in existing_files and not uploaded again are dropped). File parts files[j] are kept and served; a part that
     * can't be kept is listed in failed_uploads.
     */
    private HubServer.Reply addStory(int userId, HubServer.Request request) throws IOException {
        JsonObject channel = mContent.get(CHANNEL, request.number("channel_id"));
        String title = request.get("title");
        if (channel == null || !mContent.visible(CHANNEL, channel, userId) || title == null || title.trim().isEmpty()) {
            return HubServer.Reply.error(4, "add-story", "A title and a channel are needed");
        }
        if (!flag(channel, "is_writable")) {
            return HubServer.Reply.error(5, "add-story", "You may not add to this channel");
        }
        boolean revision = request.get("revision_id") != null;
        JsonObject story = revision ? mContent.storyByRevision(request.number("revision_id")) : new JsonObject();
        if (story == null || revision && !mContent.visible(STORY, story, userId)) {
            return HubServer.Reply.error(4, "add-story", "The story does not exist");
        }
        long now = System.currentTimeMillis() / 1000;
        if (!revision) {
            JsonObject author = new JsonObject();
            author.addProperty("id", userId);
            story.add("author", author);
            story.addProperty("created_at", now);
        }
        story.addProperty("revision_id", newRevisionId());
        story.addProperty("updated_at", now);
        story.addProperty("channel_id", channel.get("id").getAsInt());
        story.addProperty("title", title);
        story.addProperty("message", request.get("message") == null ? "" : request.get("message"));
        story.addProperty("type", "1".equals(request.get("quick_file")) ? "quick_file"
                : "1".equals(request.get("quicklink")) ? "quick_link" : "regular");
        story.addProperty("quicklink", request.get("quicklink_url"));
        story.addProperty("quicklink_fallback", request.get("quicklink_fallback"));
        story.addProperty("is_protected", "1".equals(request.get("protected")));
        story.addProperty("is_highlighted", "1".equals(request.get("highlight")));
        story.addProperty("are_notifications_enabled", "1".equals(request.get("notify")));
        story.addProperty("is_annotatable", "1".equals(request.get("annotating")));
        String[][] numbers = {{"sharing", "sharing_mask"}, {"expires_at", "expires_at"}, {"publish_at", "publish_at"},
                {"citrix", "citrix"}, {"priority_order", "priority_order"}, {"featured_img_id", "featured_img_id"}};
        for (String[] number : numbers) {
            story.remove(number[1]);
            if (request.get(number[0]) != null) {
                story.addProperty(number[1], request.number(number[0]));
            }
        }
        mContent.setFeaturedImage(story, request.number("featured_img_id"));
        int id = id(mContent.put(STORY, story));

        JsonArray failed = storeFiles(id, request);
        List<JsonObject> files = mContent.children(FILE, "story_id", id);
        story.remove("quick_file");
        if (story.get("type").getAsString().equals("quick_file") && !files.isEmpty()) {
            story.addProperty("quick_file", id(files.get(0)));
        }
        List<JsonObject> events = new ArrayList<JsonObject>();
        String[] starts = split(request.get("eventstart")), ends = split(request.get("eventend"));
        String[] titles = split(request.get("eventtitle")), zones = split(request.get("eventtimezone"));
        for (int i = 0; i < starts.length; i++) {
            JsonObject event = new JsonObject();
            event.addProperty("start", Long.parseLong(starts[i]));
            event.addProperty("end", i < ends.length ? Long.parseLong(ends[i]) : Long.parseLong(starts[i]));
            event.addProperty("title", i < titles.length ? titles[i] : "");
            event.addProperty("timezone", i < zones.length ? zones[i] : "");
            events.add(event);
        }
        replaceChildren(EVENT, id, events);
        List<JsonObject> locations = new ArrayList<JsonObject>();
        if ("1".equals(request.get("location_constraints")) && request.get("loc_constraints_data") != null) {
            for (JsonElement element : JsonParser.parseString(request.get("loc_constraints_data")).getAsJsonArray()) {
                JsonObject location = new JsonObject();
                for (String key : new String[]{"address", "lat", "lng", "rad"}) {
                    location.add(key, element.getAsJsonObject().get(key));
                }
                locations.add(location);
            }
        }
        replaceChildren(GEOLOCATION, id, locations);
        setTags(id, request.get("tags") == null ? new String[0] : request.get("tags").split(";"));
        mContent.touch(STORY, id);
        mContent.recordAction(userId, revision ? "story-edited" : "story-added", id, title);
        JsonObject body = new JsonObject();
        body.add("failed_uploads", failed);
        return HubServer.Reply.json(body);
    }

    /** The story's files: existing_files keep their record (their details updated), files[j] are new or replace one of the same name. */
    private JsonArray storeFiles(int storyId, HubServer.Request request) {
        List<String> kept = new ArrayList<String>();
        if (request.get("existing_files") != null) {
            for (JsonElement element : JsonParser.parseString(request.get("existing_files")).getAsJsonArray()) {
                JsonObject sent = element.getAsJsonObject();
                JsonObject file = file(storyId, sent.get("name").getAsString());
                if (file != null) {
                    file.add("description", sent.get("description"));
                    file.add("share_type", sent.get("share_status"));
                    file.add("source", sent.get("source"));
                    file.add("watermark_overlay", sent.get("watermark_overlay"));
                    file.add("convert_settings", sent.get("convert_settings"));
                    mContent.touch(FILE, id(file));
                    kept.add(file.get("filename").getAsString());
                }
            }
        }
        JsonArray failed = new JsonArray();
        for (int j = 0; request.get("filecount") != null && j < request.number("filecount"); j++) {
            HubServer.Part part = request.files.get("files[" + j + "]");
            if (part == null) {
                continue;
            }
            JsonObject file = file(storyId, part.filename);
            file = file == null ? new JsonObject() : file;
            try {
                file.addProperty("url", mContent.keepFile(part.filename, part.data));
            } catch (IOException e) {
                JsonObject name = new JsonObject();
                name.addProperty("filename", part.filename);
                failed.add(name);
                continue;
            }
            file.addProperty("story_id", storyId);
            file.addProperty("filename", part.filename);
            if (!file.has("description")) {
                file.addProperty("description", part.filename.replaceFirst("\\.[^.]*$", ""));
            }
            file.addProperty("size", part.data.length);
            file.addProperty("created_at", System.currentTimeMillis() / 1000);
            file.addProperty("share_type", request.get("server_share_files[" + j + "]"));
            for (String key : new String[]{"watermark_overlay", "convert_settings"}) {
                file.remove(key);
                if (request.get(key + "[" + j + "]") != null) {
                    file.addProperty(key, request.number(key + "[" + j + "]"));
                }
            }
            mContent.put(FILE, file);
            kept.add(part.filename);
        }
        for (JsonObject file : mContent.children(FILE, "story_id", storyId)) {
            if (!kept.contains(file.get("filename").getAsString())) {
                mContent.delete(FILE, id(file));
            }
        }
        return failed;
    }

    /** Gives the story these events or locations: the ids it has are kept in order, the rest deleted or added. */
    private void replaceChildren(String kind, int storyId, List<JsonObject> records) {
        List<JsonObject> old = mContent.children(kind, "story_id", storyId);
        for (int i = 0; i < Math.max(old.size(), records.size()); i++) {
            if (i >= records.size()) {
                mContent.delete(kind, id(old.get(i)));
                continue;
            }
            JsonObject record = records.get(i);
            record.addProperty("story_id", storyId);
            if (i < old.size()) {
                record.addProperty("id", id(old.get(i)));
            }
            mContent.put(kind, record);
        }
    }

    /** The story is in the tags of these names (new ones are made) and in no other. */
    private void setTags(int storyId, String[] names) {
        List<String> wanted = new ArrayList<String>(Arrays.asList(names));
        wanted.remove("");
        for (JsonObject tag : mContent.all(TAG)) {
            boolean in = wanted.remove(tag.get("name").getAsString());
            if (in != has(tag.getAsJsonObject("relationships"), "stories", storyId)) {
                setMember(tag.getAsJsonObject("relationships"), "stories", storyId, in);
                mContent.touch(TAG, id(tag));
            }
        }
        for (String name : wanted) {
            JsonObject tag = new JsonObject();
            tag.addProperty("name", name);
            tag.add("relationships", new JsonObject());
            setMember(tag.getAsJsonObject("relationships"), "stories", storyId, true);
            mContent.put(TAG, tag);
        }
    }

    /** get-story: the story as get-structure sends it; a protected one only with the user's own password (7 otherwise). */
    private HubServer.Reply getStory(Accounts.User user, JsonObject story, String password) {
        if (flag(story, "is_protected") && (user.password == null || !user.password.equals(password))) {
            return HubServer.Reply.error(7, "get-story", "The password is wrong");
        }
        return HubServer.Reply.json(mSync.story(story, user.id));
    }

    /** add-comment: a comment, or a reply to the comment reply_to; answers the comment as the sync sends it. */
    private HubServer.Reply addComment(int userId, JsonObject story, HubServer.Request request) {
        String text = request.get("comment");
        if (text == null || text.trim().isEmpty()) {
            return HubServer.Reply.error(1, "add-comment", "The message is not valid");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("story_id", id(story));
        comment.addProperty("comment", text);
        comment.addProperty("author_id", userId);
        comment.addProperty("parent_id", request.get("reply_to") == null ? 0 : request.number("reply_to"));
        comment.addProperty("created_at", System.currentTimeMillis() / 1000);
        mContent.put(COMMENT, comment);
        mContent.recordAction(userId, "story-commented", id(story), story.get("title").getAsString());
        return HubServer.Reply.json(mSync.comment(comment));
    }

    /** delete-comment: only the comment's author may delete it. */
    private HubServer.Reply deleteComment(int userId, int id) {
        JsonObject comment = mContent.get(COMMENT, id);
        if (comment == null) {
            return HubServer.Reply.error(4, "delete-comment", "The comment does not exist");
        }
        if (comment.get("author_id").getAsInt() != userId) {
            return HubServer.Reply.error(5, "delete-comment", "Only its author may delete a comment");
        }
        mContent.delete(COMMENT, id);
        return done(userId, "story-comment-deleted", mContent.get(STORY, comment.get("story_id").getAsInt()));
    }

    /** delete-story: only the story's author may delete it (5 otherwise); it leaves its tags. */
    private HubServer.Reply deleteStory(int userId, JsonObject story) {
        if (!story.has("author") || story.getAsJsonObject("author").get("id").getAsInt() != userId) {
            return HubServer.Reply.error(5, "delete-story", "Only its author may delete a story");
        }
        setTags(id(story), new String[0]);
        mContent.delete(STORY, id(story));
        return done(userId, "story-deleted", story);
    }

    /** rate-story: "5" likes the story, "0" takes the user's rating back. */
    private HubServer.Reply rateStory(int userId, JsonObject story, String rating) {
        if (!story.has("_ratings")) {
            story.add("_ratings", new JsonObject());
        }
        boolean like = rating != null && Integer.parseInt(rating) > 0;
        if (like) {
            story.getAsJsonObject("_ratings").addProperty(String.valueOf(userId), Integer.parseInt(rating));
        } else {
            story.getAsJsonObject("_ratings").remove(String.valueOf(userId));
        }
        mContent.touch(STORY, id(story));
        return done(userId, like ? "story-rated" : "story-unrated", story);
    }

    /** copy-story, move-story: into another channel the user may write to; a copy is the user's new story with copies of the files, events, locations and tags. */
    private HubServer.Reply copyOrMove(int userId, JsonObject story, int channelId, boolean move) {
        JsonObject channel = mContent.get(CHANNEL, channelId);
        if (channel == null || !mContent.visible(CHANNEL, channel, userId)) {
            return HubServer.Reply.error(4, move ? "move-story" : "copy-story", "The channel does not exist");
        }
        if (!flag(channel, "is_writable")) {
            return HubServer.Reply.error(5, move ? "move-story" : "copy-story", "You may not add to this channel");
        }
        if (move) {
            story.addProperty("channel_id", channelId);
            mContent.touch(STORY, id(story));
            return done(userId, "story-moved", story);
        }
        JsonObject copy = new JsonObject();
        for (String key : story.keySet()) {
            if (!key.startsWith("_") && !key.equals("perm_id") && !key.equals("subscribers")) {
                copy.add(key, story.get(key).deepCopy());
            }
        }
        JsonObject author = new JsonObject();
        author.addProperty("id", userId);
        copy.add("author", author);
        copy.addProperty("channel_id", channelId);
        copy.addProperty("revision_id", newRevisionId());
        copy.addProperty("created_at", System.currentTimeMillis() / 1000);
        int copyId = id(mContent.put(STORY, copy));
        for (String kind : new String[]{FILE, EVENT, GEOLOCATION}) {
            for (JsonObject child : mContent.children(kind, "story_id", id(story))) {
                JsonObject record = child.deepCopy();
                record.remove("id");
                record.addProperty("story_id", copyId);
                mContent.put(kind, record);
                if (copy.has("quick_file") && copy.get("quick_file").getAsInt() == id(child)) {
                    copy.addProperty("quick_file", id(record));
                }
            }
        }
        for (JsonObject tag : mContent.all(TAG)) {
            if (has(tag.getAsJsonObject("relationships"), "stories", id(story))) {
                setMember(tag.getAsJsonObject("relationships"), "stories", copyId, true);
                mContent.touch(TAG, id(tag));
            }
        }
        return done(userId, "story-copied", copy);
    }

    /** add-featured-image: the image becomes one of the company's images in the image library. */
    private HubServer.Reply addFeaturedImage(HubServer.Part part) throws IOException {
        if (part == null || part.data.length == 0) {
            return HubServer.Reply.error(4, "add-featured-image", "No attachment found");
        }
        if (ImageIO.read(new ByteArrayInputStream(part.data)) == null) {
            return HubServer.Reply.error(5, "add-featured-image", "The file is not an image");
        }
        JsonObject image = new JsonObject();
        image.addProperty("id", mContent.newId(IMAGE));
        image.addProperty("href", image.get("id").getAsInt() + "-" + part.filename);
        image.addProperty("immutable", false);
        image.addProperty("category_id", -100);
        mContent.keepFileAt("/files/featured/" + image.get("href").getAsString(), part.data);
        return HubServer.Reply.json(mContent.wire(mContent.put(IMAGE, image)));
    }

    /** add-annotation: the user's annotation of a story's file; answers its id. */
    private HubServer.Reply addAnnotation(int userId, HubServer.Request request) {
        JsonObject story = mContent.get(STORY, request.number("story_perm_id"));
        JsonObject file = story == null ? null : file(id(story), request.get("filename"));
        if (file == null || request.get("data") == null) {
            return HubServer.Reply.error(4, "add-annotation", "The file does not exist");
        }
        JsonObject annotation = new JsonObject();
        annotation.addProperty("user_id", userId);
        annotation.addProperty("file_id", id(file));
        annotation.addProperty("filename", file.get("filename").getAsString());
        annotation.addProperty("story_perm_id", id(story));
        annotation.addProperty("is_private", "1".equals(request.get("is_private")));
        annotation.addProperty("created_at", System.currentTimeMillis() / 1000);
        annotation.addProperty("data", request.get("data"));
        mContent.put(ANNOTATION, annotation);
        mContent.recordAction(userId, "annotation-added", id(file), file.get("filename").getAsString());
        JsonObject body = new JsonObject();
        body.addProperty("id", id(annotation));
        return HubServer.Reply.json(body);
    }

    /** delete-annotation: only the user's own. */
    private HubServer.Reply deleteAnnotation(int userId, int id) {
        JsonObject annotation = mContent.get(ANNOTATION, id);
        if (annotation == null || annotation.get("user_id").getAsInt() != userId) {
            return HubServer.Reply.error(4, "delete-annotation", "The annotation does not exist");
        }
        mContent.delete(ANNOTATION, id);
        mContent.recordAction(userId, "annotation-deleted", annotation.get("file_id").getAsInt(), annotation.get("filename").getAsString());
        return HubServer.Reply.json(new JsonObject());
    }

    /** toggle-annotation-privacy: sets is_private on the user's annotations of the story's file. */
    private HubServer.Reply toggleAnnotationPrivacy(int userId, HubServer.Request request) {
        for (JsonObject annotation : mContent.children(ANNOTATION, "story_perm_id", request.number("story_perm_id"))) {
            if (annotation.get("user_id").getAsInt() == userId && annotation.get("filename").getAsString().equals(request.get("filename"))) {
                annotation.addProperty("is_private", "1".equals(request.get("is_private")));
                mContent.touch(ANNOTATION, id(annotation));
            }
        }
        return HubServer.Reply.json(new JsonObject());
    }

    private HubServer.Reply done(int userId, String action, JsonObject story) {
        mContent.recordAction(userId, action, id(story), story.get("title").getAsString());
        return HubServer.Reply.json(new JsonObject());
    }

    private int newRevisionId() {
        int last = 0;
        for (JsonObject story : mContent.all(STORY)) {
            last = Math.max(last, story.get("revision_id").getAsInt());
        }
        return last + 1;
    }

    /** The story's file of this name, or null. */
    private JsonObject file(int storyId, String filename) {
        for (JsonObject file : mContent.children(FILE, "story_id", storyId)) {
            if (file.get("filename").getAsString().equals(filename)) {
                return file;
            }
        }
        return null;
    }

    /** The values of a field the app joins with ";", none when it is absent. */
    private static String[] split(String joined) {
        return joined == null || joined.isEmpty() ? new String[0] : joined.split(";", -1);
    }
}
