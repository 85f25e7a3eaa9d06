// Stand-in for Google Drive's server, which can't be had: the folder named by the system property
// "com.google.api.services.drive.root" (default <tmp>/googledrive) serves as the drive through the Drive v2 REST
// calls that GoogleDriveAccessAdapter makes with the served client: files.list with a q of the form
// "<id>" in parents, files.get, and the download of a file's content (its downloadUrl, ?alt=media). Ids are paths
// relative to the folder; "root" is the folder itself. The served client talks to Google's fixed host, so route()
// hands its https requests for that host to this server over plain HTTP on 127.0.0.1 and leaves every other URL
// to the JDK's own handlers.
package googledrive;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriveServer {
    private static final String HOST = "www.googleapis.com";
    private static final String FILES = "/drive/v2/files";
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern IN_PARENTS = Pattern.compile("\"(.*)\" in parents");

    private DriveServer() {
    }

    /**
     * Starts the server and routes Google's host to it, once per JVM: a URL stream handler factory can be set only
     * once, and classes of this name may be loaded more than once, so a system property records the route.
     */
    public static synchronized void route() throws IOException {
        if (System.getProperty("googledrive.port") != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(FILES, DriveServer::handle);
        server.start();
        final int port = server.getAddress().getPort();
        // Made before the factory is set, so it keeps the JDK's https handler, which URLs made against it inherit.
        final URL jdk = new URL("https://" + HOST + "/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return HOST.equals(url.getHost()) ? new URL("http", "127.0.0.1", port, url.getFile()).openConnection()
                        : new URL(jdk, url.toExternalForm()).openConnection();
            }

            @Override
            protected int getDefaultPort() {
                return 443;
            }
        });
        System.setProperty("googledrive.port", String.valueOf(port));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<String, String>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String path = exchange.getRequestURI().getPath();
            String id = path.length() > FILES.length() + 1 ? path.substring(FILES.length() + 1) : null;
            File file = id == null ? null : resolve(id);
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                reply(exchange, 401, error("Login Required"));
            } else if (id == null) {
                Matcher parent = IN_PARENTS.matcher(query.containsKey("q") ? query.get("q") : "");
                File folder = parent.matches() ? resolve(parent.group(1)) : null;
                if (folder == null || !folder.isDirectory()) {
                    reply(exchange, parent.matches() ? 404 : 400, error("Invalid query"));
                    return;
                }
                int max = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 100;
                String prefix = "root".equals(parent.group(1)) ? "" : parent.group(1) + "/";
                JsonArray items = new JsonArray();
                File[] children = folder.listFiles();
                for (int i = 0; children != null && i < children.length && items.size() < max; i++) {
                    items.add(describe(children[i], prefix + children[i].getName()));
                }
                JsonObject list = new JsonObject();
                list.addProperty("kind", "drive#fileList");
                list.add("items", items);
                reply(exchange, 200, list);
            } else if (file == null) {
                reply(exchange, 404, error("File not found: " + id));
            } else if ("media".equals(query.get("alt")) && file.isFile()) {
                byte[] content = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, content.length);
                exchange.getResponseBody().write(content);
            } else {
                reply(exchange, 200, describe(file, id));
            }
        } catch (Exception e) {
            reply(exchange, 500, error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** The file of the id, or null when there is none. */
    private static File resolve(String id) {
        File root = new File(System.getProperty("com.google.api.services.drive.root",
                new File(System.getProperty("java.io.tmpdir"), "googledrive").getPath()));
        File file = "root".equals(id) ? root : new File(root, id);
        return id.contains("..") || !file.exists() ? null : file;
    }

    /** A Drive v2 file resource, as the served client parses it. */
    private static JsonObject describe(File file, String id) throws Exception {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        String type = URLConnection.guessContentTypeFromName(file.getName());
        JsonObject item = new JsonObject();
        item.addProperty("kind", "drive#file");
        item.addProperty("id", id);
        item.addProperty("title", file.getName());
        item.addProperty("mimeType", file.isDirectory() ? FOLDER : type != null ? type : "application/octet-stream");
        item.addProperty("modifiedDate", rfc3339.format(new Date(file.lastModified())));
        if (file.isFile()) {
            item.addProperty("fileSize", String.valueOf(file.length()));
            item.addProperty("downloadUrl", new URI("https", HOST, FILES + "/" + id, "alt=media", null).toASCIIString());
        }
        return item;
    }

    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        JsonObject error = new JsonObject();
        error.add("error", body);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }
}
