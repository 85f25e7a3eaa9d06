// Stand-in for the Hub server, which can't be had: a small working server for the app's API, held in memory.
package hubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers POST (or GET) {base}/api/{version}/{name} with form, query or multipart parameters. Every API answer is
 * status 200 with Content-Type exactly "application/json"; a failure carries the header BTC-Error: code and the
 * body {"error":{"scope":…,"message":…}}, as the app's ResponseParser reads them. GET /files/… serves the files the
 * answers point at, from the folder "files" beside the seed file.
 */
public class HubServer {

    private final HttpServer mServer;
    private final Accounts mAccounts;
    private final Content mContent;
    private final Sync mSync;
    private final StoryActions mStoryActions;
    private final Social mSocial;

    public static HubServer start(int port, String seedPath) throws IOException {
        return new HubServer(port, seedPath);
    }

    private HubServer(int port, String seedPath) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        JsonObject seed;
        Path seedFile = Paths.get(seedPath).toAbsolutePath();
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        mContent = new Content(seed, seedFile.resolveSibling("files").toFile(), getBaseUrl());
        mSync = new Sync(mContent);
        mAccounts = new Accounts(seed, mContent, mSync);
        mStoryActions = new StoryActions(mContent, mSync);
        mSocial = new Social(mContent, mSync);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The value for the app's server URL setting: scheme, host and port, no "/api", no trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The hub's content, for a test that changes or deletes something on the server's side. */
    public Content content() {
        return mContent;
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        HubServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/hubserver/seed.json");
        System.out.println(server.getBaseUrl());
    }

    static class Request {
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, Part> files = new HashMap<String, Part>();
        String cookie;

        String get(String key) {
            return params.get(key);
        }

        /** The parameter as an int: -1 when it is absent or no whole number. */
        int number(String key) {
            String value = params.get(key);
            return value == null || !value.trim().matches("-?\\d+") ? -1 : Integer.parseInt(value.trim());
        }
    }

    /** A file part of a multipart request. */
    static class Part {
        String filename;
        byte[] data;
    }

    static class Reply {
        int status = 200;
        String type = "application/json";
        String body = "{}";
        byte[] data;
        final Map<String, String> headers = new HashMap<String, String>();

        static Reply json(JsonElement json) {
            Reply reply = new Reply();
            reply.body = json.toString();
            return reply;
        }

        static Reply error(int code, String scope, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("scope", scope);
            error.addProperty("message", message);
            JsonObject body = new JsonObject();
            body.add("error", error);
            Reply reply = json(body);
            reply.headers.put("BTC-Error", String.valueOf(code));
            return reply;
        }

        static Reply data(String type, byte[] data) {
            Reply reply = new Reply();
            reply.type = type;
            reply.data = data;
            return reply;
        }

        static Reply html(String html) {
            Reply reply = new Reply();
            reply.type = "text/html; charset=UTF-8";
            reply.body = html;
            return reply;
        }

        static Reply text(int status, String text) {
            Reply reply = new Reply();
            reply.status = status;
            reply.type = "text/plain";
            reply.body = text;
            return reply;
        }

        static Reply redirect(String location) {
            Reply reply = text(302, "");
            reply.headers.put("Location", location);
            return reply;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = parse(exchange);
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/");
            if (path.startsWith("/files/")) {
                reply = mSync.file(path);
            } else if (path.equals(Accounts.SAML_LOGIN_PATH)) {
                reply = mAccounts.samlLogin(request, getBaseUrl());
            } else if (parts.length == 4 && parts[1].equals("api")) {
                reply = dispatch(parts[3], request, exchange.getRequestMethod());
            } else {
                reply = Reply.text(404, "Not found");
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply = Reply.text(500, String.valueOf(e));
        }
        byte[] body = reply.data != null ? reply.data : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private Reply dispatch(String name, Request request, String method) throws IOException {
        if (name.equals("auth")) {
            return mAccounts.auth(request, method);
        }
        if (name.equals("forgot-password")) {
            return mAccounts.forgotPassword(request);
        }
        Accounts.Session session = mAccounts.session(request.get("access_token"));
        if (session == null) {
            return Reply.error(101, "auth", "Access token is invalid or expired");
        }
        if (session.user.forcePasswordChange && !name.equals("change-password") && !name.equals("logout")) {
            return Reply.error(5, "auth", "The password must be changed");
        }
        if (StoryActions.ENDPOINTS.contains(name)) {
            return mStoryActions.answer(name, session.user, request);
        }
        if (Social.ENDPOINTS.contains(name)) {
            return mSocial.answer(name, session.user.id, request);
        }
        switch (name) {
            case "change-password":
                return mAccounts.changePassword(session.user, request);
            case "logout":
                return mAccounts.logout(session);
            case "get-user-settings":
                return mAccounts.getUserSettings(session.user);
            case "save-user-settings":
                return mAccounts.saveUserSettings(session.user, request);
            case "get-structure":
                return mSync.getStructure(session.user.id, request);
            case "get-browser-restrictions":
                return mSync.browserRestrictions();
            case "get-image-library":
                return mSync.imageLibrary();
            case "feeds":
                return mSync.feeds(session.user.id, request);
            case "timezones":
                return mSync.timezones();
            case "get-user-history":
                return mSync.userHistory(session.user.id, request);
            case "get-user-praises":
                return mSync.praises(request);
            case "get-btc-player":
                return mSync.player();
            case "get-file-thumbnail":
                return mSync.thumbnail(request);
            case "track-interactions":
                return mSync.trackInteractions(session.user.id, request);
            case "get-annotations":
                return mSync.annotations(session.user.id, request);
            case "form-submission":
                return mSync.formSubmission(session.user.id, request);
            default:
                return Reply.error(9001, name, "Requested API not available");
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.cookie = exchange.getRequestHeaders().getFirst("Cookie");
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""), request);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.ISO_8859_1), request.params);
        }
        return request;
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            byte[] data = text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            if (filename != null && name != null) {
                Part part = new Part();
                part.filename = filename;
                part.data = data;
                request.files.put(name, part);
            } else if (name != null) {
                request.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int valueStart = at + key.length() + 4;
        return headers.substring(valueStart, headers.indexOf('"', valueStart));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
