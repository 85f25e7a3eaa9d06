// Stand-in for the Hub server, which can't be had: its answers to the app's channel, tab, feed, people, sharing,
// search and CRM calls, worked on the content it holds. Sending mail and the CRM are outside the Hub: a message is
// kept in an outbox and printed, and the CRM is a few records of seed.json.
package hubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import static hubserver.Content.*;

/**
 * Each change is stamped through Content, so the next sync (the user's own or another user's) shows it, and each
 * action is recorded for get-user-history. Error codes are those the app's ApiErrorHandler knows for the endpoint,
 * else 4.
 */
class Social {

    static final List<String> ENDPOINTS = Arrays.asList("add-channel", "delete-channel", "get-channel-subscribers",
            "subscribe-to-channel", "unsubscribe-from-channel", "add-tab", "new-feed", "feed-status-update",
            "add-user-praise", "subscribe-to-user", "unsubscribe-from-user", "server-share", "server-share-file",
            "search", "crm-company", "crm-contacts", "crm-opportunity");
    private static final List<String> STATUSES = Arrays.asList("unread", "read", "starred", "deleted");
    private static final String ADDRESS = "[^@\\s;,]+@[^@\\s;,]+\\.[^@\\s;,]+";

    private final Content mContent;
    private final Sync mSync;

    Social(Content content, Sync sync) {
        mContent = content;
        mSync = sync;
    }

    HubServer.Reply answer(String name, int userId, HubServer.Request request) throws IOException {
        switch (name) {
            case "add-channel":
                return addChannel(userId, request);
            case "delete-channel":
                return deleteChannel(userId, request.number("id"));
            case "get-channel-subscribers":
            case "subscribe-to-channel":
            case "unsubscribe-from-channel":
                return subscribers(name, userId, request.number("channel_id"));
            case "add-tab":
                return addTab(userId, request);
            case "new-feed":
                return newFeed(userId, request);
            case "feed-status-update":
                return feedStatus(userId, request);
            case "add-user-praise":
                return praise(userId, request);
            case "subscribe-to-user":
            case "unsubscribe-from-user":
                return follow(name.startsWith("subscribe"), userId, request.number("user_id"));
            case "server-share":
                return shareStory(userId, request);
            case "server-share-file":
                return shareFile(userId, request);
            case "search":
                return search(userId, words(request.get("search")));
            default:
                return crm(name, request);
        }
    }

    /** add-channel: a personal channel of the user in one of the user's personal tabs. */
    private HubServer.Reply addChannel(int userId, HubServer.Request request) {
        JsonObject tab = mContent.get(TAB, request.number("tab_id"));
        if (blank(request.get("name"))) {
            return HubServer.Reply.error(4, "add-channel", "The channel name is invalid");
        }
        if (tab == null || !mContent.visible(TAB, tab, userId)) {
            return HubServer.Reply.error(5, "add-channel", "The tab id is invalid");
        }
        if (!flag(tab, "is_personal")) {
            return HubServer.Reply.error(6, "add-channel", "A personal channel can't be added to a public tab");
        }
        JsonObject channel = new JsonObject();
        channel.addProperty("name", request.get("name"));
        channel.addProperty("description", request.get("description") == null ? "" : request.get("description"));
        channel.addProperty("channel_type", "personal");
        channel.add("tabs", array(id(tab)));
        for (String flag : new String[]{"is_personal", "is_readable", "is_writable"}) {
            channel.addProperty(flag, true);
        }
        channel.addProperty("_owner", userId);
        mContent.setFeaturedImage(channel, request.number("featured_img_id"));
        mContent.put(CHANNEL, channel);
        mContent.recordAction(userId, "channel-added", id(channel), request.get("name"));
        return created(channel);
    }

    /** delete-channel: a public channel the user may write to, or the user's own; its stories go with it. */
    private HubServer.Reply deleteChannel(int userId, int id) {
        JsonObject channel = mContent.get(CHANNEL, id);
        if (channel == null || !mContent.visible(CHANNEL, channel, userId)
                || !(channel.has("_owner") || "public".equals(channel.get("channel_type").getAsString()) && flag(channel, "is_writable"))) {
            return HubServer.Reply.error(7, "delete-channel", "Permission denied");
        }
        for (JsonObject story : mContent.children(STORY, "channel_id", id)) {
            mContent.delete(STORY, id(story));
        }
        mContent.delete(CHANNEL, id);
        mContent.recordAction(userId, "channel-deleted", id, channel.get("name").getAsString());
        return HubServer.Reply.json(new JsonObject());
    }

    /** get-channel-subscribers, subscribe-to-channel and unsubscribe-from-channel: the channel's "_subscribers". */
    private HubServer.Reply subscribers(String name, int userId, int id) {
        JsonObject channel = mContent.get(CHANNEL, id);
        if (channel == null || !mContent.visible(CHANNEL, channel, userId)) {
            return HubServer.Reply.error(4, name, "The channel does not exist");
        }
        if (name.equals("get-channel-subscribers")) {
            JsonArray users = new JsonArray();
            for (JsonElement subscriber : channel.has("_subscribers") ? channel.getAsJsonArray("_subscribers") : new JsonArray()) {
                JsonObject user = new JsonObject();
                user.add("id", subscriber);
                users.add(user);
            }
            JsonObject body = new JsonObject();
            body.add("users", users);
            return HubServer.Reply.json(body);
        }
        setMember(channel, "_subscribers", userId, name.startsWith("subscribe"));
        mContent.touch(CHANNEL, id);
        mContent.recordAction(userId, name.startsWith("subscribe") ? "channel-subscribed" : "channel-unsubscribed", id,
                channel.get("name").getAsString());
        return HubServer.Reply.json(new JsonObject());
    }

    /** add-tab: a personal tab ("regular"), shown with the user's own channel if my_channel is 1, or a web link ("web"). */
    private HubServer.Reply addTab(int userId, HubServer.Request request) {
        String name = request.get("name");
        String url = request.get("url") == null ? "" : request.get("url");
        if (blank(name)) {
            return HubServer.Reply.error(5, "add-tab", "The tab name is invalid");
        }
        List<JsonObject> named = mContent.all(TAB);
        named.addAll(mContent.all(LINK));
        for (JsonObject each : named) {
            if (each.get("name").getAsString().equalsIgnoreCase(name.trim()) && mContent.visible(TAB, each, userId)) {
                return HubServer.Reply.error(6, "add-tab", "A tab with this name already exists");
            }
        }
        if (!"regular".equals(request.get("type")) && !"web".equals(request.get("type"))) {
            return HubServer.Reply.error(7, "add-tab", "The tab type is invalid");
        }
        boolean web = "web".equals(request.get("type"));
        if (web && !url.matches("https?://[^/\\s]+.*")) {
            return HubServer.Reply.error(8, "add-tab", "The URL is invalid");
        }
        JsonObject tab = new JsonObject();
        // one id space for tabs and links: the main screen compares a tab's id with the shown tab's or link's
        tab.addProperty("id", Math.max(mContent.newId(TAB), mContent.newId(LINK)));
        tab.addProperty("name", name.trim());
        tab.addProperty("is_personal", true);
        tab.addProperty("_owner", userId);
        mContent.setFeaturedImage(tab, request.number("featured_img_id"));
        if (web) {
            tab.addProperty("url", url);
            tab.addProperty("is_sharing_enabled", false);
            mContent.put(LINK, tab);
        } else {
            tab.addProperty("default_layout", "");
            mContent.put(TAB, tab);
            JsonObject user = mContent.get(USER, userId);
            JsonObject mine = user.has("my_channel_id") ? mContent.get(CHANNEL, user.get("my_channel_id").getAsInt()) : null;
            if ("1".equals(request.get("my_channel")) && mine != null) {
                mine.getAsJsonArray("tabs").add(id(tab));
                mContent.touch(CHANNEL, id(mine));
            }
        }
        mContent.recordAction(userId, "tab-added", id(tab), name.trim());
        return created(tab);
    }

    /** new-feed: a personal feed whose articles are the items of the RSS document at the URL, on this machine. */
    private HubServer.Reply newFeed(int userId, HubServer.Request request) {
        if (blank(request.get("name")) || blank(request.get("url"))) {
            return HubServer.Reply.error(4, "new-feed", "Failed to add the feed");
        }
        String type;
        byte[] document;
        try {
            URL url = new URL(request.get("url").trim());
            if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
                return HubServer.Reply.error(5, "new-feed", "Could not reach the host");
            }
            // The server's own files are read from its folder: a request to itself would wait for its own answer.
            boolean own = url.toString().startsWith(mContent.url("/"));
            File file = own && url.getPath().startsWith("/files/") ? mContent.file(url.getPath()) : null;
            if (own && (file == null || file.isDirectory())) {
                throw new IOException("No document at " + url);
            }
            URLConnection connection = own ? null : url.openConnection();
            type = own ? URLConnection.guessContentTypeFromName(file.getName()) : connection.getContentType();
            try (InputStream in = own ? Files.newInputStream(file.toPath()) : connection.getInputStream()) {
                document = in.readAllBytes();
            }
        } catch (IOException | RuntimeException e) {
            return HubServer.Reply.error(5, "new-feed", "Could not reach the host");
        }
        if (type == null || !type.contains("xml")) {
            return HubServer.Reply.error(6, "new-feed", "The feed's content type is invalid");
        }
        List<JsonObject> articles = new ArrayList<JsonObject>();
        try {
            Element rss = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(document)).getDocumentElement();
            if (!rss.getTagName().equals("rss")) {
                throw new IOException("Not an RSS document");
            }
            NodeList items = rss.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                String published = text(item, "pubDate");
                JsonObject article = new JsonObject();
                article.addProperty("title", text(item, "title"));
                article.addProperty("url", text(item, "link"));
                article.addProperty("description", text(item, "description"));
                article.addProperty("date_published", published.isEmpty() ? System.currentTimeMillis() / 1000
                        : ZonedDateTime.parse(published, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond());
                article.addProperty("date_added", System.currentTimeMillis() / 1000);
                article.addProperty("status", "unread");
                articles.add(article);
            }
        } catch (Exception e) {
            return HubServer.Reply.error(7, "new-feed", "Could not load the XML content");
        }
        JsonObject feed = new JsonObject();
        feed.addProperty("title", request.get("name").trim());
        feed.addProperty("url", request.get("url").trim());
        feed.addProperty("last_updated", System.currentTimeMillis() / 1000);
        feed.addProperty("is_personal", true);
        feed.addProperty("_owner", userId);
        mContent.put(FEED, feed);
        for (JsonObject article : articles) {
            article.addProperty("feed_id", id(feed));
            mContent.put(ARTICLE, article);
        }
        return created(feed);
    }

    /** feed-status-update: an article read, starred, unread again or deleted. */
    private HubServer.Reply feedStatus(int userId, HubServer.Request request) {
        JsonObject article = mContent.get(ARTICLE, request.number("article_id"));
        JsonObject feed = article == null ? null : mContent.get(FEED, article.get("feed_id").getAsInt());
        if (feed == null || !mContent.visible(FEED, feed, userId) || !STATUSES.contains(request.get("status"))) {
            return HubServer.Reply.error(4, "feed-status-update", "The article or status is invalid");
        }
        article.addProperty("status", request.get("status"));
        mContent.touch(ARTICLE, id(article));
        return HubServer.Reply.json(new JsonObject());
    }

    /** add-user-praise: the praise, answered as {"praise": …} as the sync sends it. */
    private HubServer.Reply praise(int userId, HubServer.Request request) {
        JsonObject user = mContent.get(USER, request.number("user_id"));
        if (user == null || blank(request.get("message"))) {
            return HubServer.Reply.error(4, "add-user-praise", "The user or message is invalid");
        }
        JsonObject praise = new JsonObject();
        praise.addProperty("user_id", id(user));
        praise.addProperty("message", request.get("message"));
        praise.addProperty("praised_by", userId);
        praise.addProperty("time_recorded", System.currentTimeMillis() / 1000);
        mContent.put(PRAISE, praise);
        mContent.recordAction(userId, "user-praised", id(user), name(user));
        JsonObject body = new JsonObject();
        body.add("praise", mSync.praise(praise));
        return HubServer.Reply.json(body);
    }

    /** subscribe-to-user and unsubscribe-from-user: the user's "following". */
    private HubServer.Reply follow(boolean subscribe, int userId, int id) {
        JsonObject user = mContent.get(USER, id);
        if (user == null || id == userId) {
            return HubServer.Reply.error(4, subscribe ? "subscribe-to-user" : "unsubscribe-from-user", "The user is invalid");
        }
        setMember(mContent.get(USER, userId), "following", id, subscribe);
        mContent.touch(USER, userId);
        mContent.recordAction(userId, subscribe ? "user-subscribed" : "user-unsubscribed", id, name(user));
        return HubServer.Reply.json(new JsonObject());
    }

    /** server-share: a message with the story's link and its files (mandatory, and the optional ones chosen), and the CRM link. */
    private HubServer.Reply shareStory(int userId, HubServer.Request request) {
        JsonObject story = mContent.storyByRevision(request.number("revision_id"));
        if (story == null || !mContent.visible(STORY, story, userId)) {
            return HubServer.Reply.error(4, "server-share", "The story does not exist");
        }
        JsonArray to = addresses(request.get("emails"));
        List<String> crmCompanies = list(request.get("crm_company_ids"));
        if (to == null || to.size() == 0 && crmCompanies.isEmpty()) {
            return HubServer.Reply.error(5, "server-share", "An address is invalid or missing");
        }
        List<String> optional = list(request.get("optional_shares"));
        JsonArray files = new JsonArray();
        for (JsonObject file : mContent.children(FILE, "story_id", id(story))) {
            String share = file.has("share_type") ? file.get("share_type").getAsString() : "";
            if (!share.equals("blocked") && (!share.equals("optional") || optional.remove(file.get("filename").getAsString()))) {
                files.add(link(file));
            }
        }
        if (!optional.isEmpty()) {
            return HubServer.Reply.error(4, "server-share", "A file to share is not the story's");
        }
        JsonObject mail = mail(userId, to, request.get("subject") == null ? story.get("title").getAsString() : request.get("subject"));
        mail.addProperty("note", request.get("note") == null ? "" : request.get("note"));
        mail.addProperty("story", id(story));
        mail.add("files", files);
        // The app sends crm_task_type whenever the CRM link is on; a share is linked only with crm_task_related_to.
        String task = request.get("crm_task_type");
        String related = request.get("crm_task_related_to");
        List<String> contacts = list(request.get("crm_emails"));
        if (related != null || !contacts.isEmpty() || !crmCompanies.isEmpty()) {
            String type = "account".equals(task) ? "crm_company" : "opportunity".equals(task) ? "crm_opportunity" : "";
            if (related != null && !crm(type, "id", related)
                    || !contacts.stream().allMatch(email -> crm("crm_contact", "email", email))
                    || !crmCompanies.stream().allMatch(company -> crm("crm_company", "id", company))) {
                return HubServer.Reply.error(6, "server-share", "The CRM link is invalid");
            }
            JsonObject crm = new JsonObject();
            if (related != null) {
                crm.addProperty("type", task);
                crm.addProperty("related_to", related);
            }
            crm.add("contacts", array(contacts.toArray()));
            crm.add("companies", array(crmCompanies.toArray()));
            mail.add("crm", crm);
        }
        send(mail);
        mContent.recordAction(userId, "story-shared", id(story), story.get("title").getAsString());
        return HubServer.Reply.json(new JsonObject());
    }

    /** server-share-file: a message with one file of a story the user may see. */
    private HubServer.Reply shareFile(int userId, HubServer.Request request) {
        JsonObject file = mContent.get(FILE, request.number("file_id"));
        JsonObject story = file == null ? null : mContent.get(STORY, file.get("story_id").getAsInt());
        if (story == null || !mContent.visible(STORY, story, userId) || "blocked".equals(string(file, "share_type"))) {
            return HubServer.Reply.error(4, "server-share-file", "The file does not exist");
        }
        JsonArray to = addresses(request.get("to"));
        if (to == null || to.size() == 0) {
            return HubServer.Reply.error(5, "server-share-file", "An address is invalid or missing");
        }
        JsonObject mail = mail(userId, to, string(file, "description"));
        mail.add("files", array(link(file)));
        send(mail);
        mContent.recordAction(userId, "file-shared", id(file), file.get("filename").getAsString());
        return HubServer.Reply.json(new JsonObject());
    }

    /** search: the stories, files and people the user may see that hold every word; [] when nothing does. */
    private HubServer.Reply search(int userId, List<String> words) {
        JsonArray stories = new JsonArray();
        JsonArray files = new JsonArray();
        JsonArray users = new JsonArray();
        for (JsonObject story : mContent.all(STORY)) {
            if (mContent.visible(STORY, story, userId)) {
                if (matches(words, string(story, "title"), string(story, "message").replaceAll("<[^>]*>", " "))) {
                    stories.add(item("perm_id", id(story)));
                }
                for (JsonObject file : mContent.children(FILE, "story_id", id(story))) {
                    if (matches(words, string(file, "filename"), string(file, "description"))) {
                        files.add(item("id", id(file)));
                    }
                }
            }
        }
        for (JsonObject user : mContent.all(USER)) {
            if (matches(words, name(user), string(user, "email"))) {
                users.add(item("id", id(user)));
            }
        }
        if (stories.size() + files.size() + users.size() == 0) {
            return HubServer.Reply.json(new JsonArray());
        }
        JsonObject body = new JsonObject();
        body.add("stories", stories);
        body.add("files", files);
        body.add("users", users);
        return HubServer.Reply.json(body);
    }

    /** crm-company, crm-contacts (contacts, and companies as groups of contacts) and crm-opportunity: the seed's CRM records that match. */
    private HubServer.Reply crm(String name, HubServer.Request request) {
        List<String> types = name.equals("crm-company") ? Arrays.asList("crm_company")
                : name.equals("crm-contacts") ? Arrays.asList("crm_contact", "crm_company") : Arrays.asList("crm_opportunity");
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement element : mContent.seed("crm").getAsJsonArray()) {
            JsonObject record = element.getAsJsonObject();
            String source = request.get("crm_source");
            if (types.contains(string(record, "search_type")) && (source == null || source.equals(string(record, "crm_source")))
                    && matches(words(request.get("search")), string(record, "name"), string(record, "company_name"), string(record, "email"))) {
                found.add(record);
            }
        }
        if ("firstname".equals(request.get("sort_by"))) {
            found.sort((a, b) -> (string(a, "name") + string(a, "company_name")).compareToIgnoreCase(string(b, "name") + string(b, "company_name")));
        }
        JsonArray body = new JsonArray();
        for (JsonObject record : found.subList(0, Math.min(found.size(), request.get("limit") == null ? found.size() : request.number("limit")))) {
            body.add(record);
        }
        return HubServer.Reply.json(body);
    }

    /** Whether a CRM record of the type has this value under the key. */
    private boolean crm(String type, String key, String value) {
        for (JsonElement record : mContent.seed("crm").getAsJsonArray()) {
            if (type.equals(string(record.getAsJsonObject(), "search_type")) && string(record.getAsJsonObject(), key).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject mail(int userId, JsonArray to, String subject) {
        JsonObject mail = new JsonObject();
        mail.add("from", mContent.get(USER, userId).get("email"));
        mail.add("to", to);
        mail.addProperty("subject", subject);
        return mail;
    }

    /** Keeps the message in the outbox (records of the kind MAIL: from, to, subject, note, …) and prints it. */
    private void send(JsonObject mail) {
        mContent.put(MAIL, mail);
        System.out.println("Hub server outbox: " + mail);
    }

    /** The addresses of a list separated by ";" or ","; null when one is malformed. */
    private static JsonArray addresses(String list) {
        JsonArray addresses = new JsonArray();
        for (String address : list(list)) {
            if (!address.matches(ADDRESS)) {
                return null;
            }
            addresses.add(address);
        }
        return addresses;
    }

    /** The download URL of a story's file, as the sync gives it. */
    private String link(JsonObject file) {
        String path = filePath(file);
        return path.startsWith("/files/") ? mContent.url(path) : path;
    }

    private static HubServer.Reply created(JsonObject record) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id(record));
        return HubServer.Reply.json(body);
    }

    private static String text(Element item, String tag) {
        NodeList nodes = item.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static boolean matches(List<String> words, String... texts) {
        String text = String.join(" ", texts).toLowerCase(Locale.ROOT);
        return !words.isEmpty() && words.stream().allMatch(text::contains);
    }

    private static List<String> words(String text) {
        return text == null ? new ArrayList<String>() : list(text.toLowerCase(Locale.ROOT).replaceAll("\\s+", ";"));
    }

    /** The non-empty items of a list separated by ";" or ",", trimmed. */
    private static List<String> list(String text) {
        List<String> items = new ArrayList<String>();
        for (String item : text == null ? new String[0] : text.split("[;,]")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static JsonObject item(String key, int id) {
        JsonObject item = new JsonObject();
        item.addProperty(key, id);
        return item;
    }

    private static JsonArray array(Object... values) {
        JsonArray array = new JsonArray();
        for (Object value : values) {
            array.add(value instanceof Integer ? new JsonPrimitive((Integer) value) : new JsonPrimitive(value.toString()));
        }
        return array;
    }

    private static String name(JsonObject user) {
        return string(user, "first_name") + " " + string(user, "last_name");
    }

    private static String string(JsonObject record, String key) {
        return record.has(key) && !record.get(key).isJsonNull() ? record.get(key).getAsString() : "";
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
