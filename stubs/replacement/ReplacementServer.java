/*
 * Replacement for the servers the app reads, which cannot be had here: Facebook's pages
 * (facebook.com, www/m/mbasic.facebook.com, graph.facebook.com pictures and the CDN hosts they
 * redirect to) over HTTPS on 127.0.0.1:443, and the cross-promo server (www.crosspromo.example) over
 * HTTP on 127.0.0.1:80. Every page is made on each request from the data folder named by the
 * replacement.data property: friends.txt (the signed-in account's friends) and promos.txt. Hosts
 * listed in the replacement.down property (comma-separated) answer 503. The JVM reaches it through
 * -Djdk.net.hosts.file and a trust store holding the certificate of replacement.keystore.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReplacementServer implements HttpHandler {

    static final int PAGE_SIZE = 3;
    private static boolean started;

    /** Starts both servers once; a port already taken means they run in this JVM already. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("replacement.keystore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            for (HttpServer server : Arrays.asList(https, http)) {
                server.createContext("/", new ReplacementServer());
                server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                    Thread thread = new Thread(runnable, "replacement");
                    thread.setDaemon(true);
                    return thread;
                }));
                server.start();
            }
        } catch (BindException e) {
            System.out.println("replacement: ports 443 and 80 already served, using that");
        }
        started = true;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        int status = 200;
        String type = "text/html; charset=utf-8";
        String location = null;
        byte[] body;
        try {
            String down = System.getProperty("replacement.down", "");
            List<Friend> friends = friends();
            Friend friend = path.length() > 1 ? find(friends, path.substring(1).split("/")[0]) : null;
            if (Arrays.asList(down.split(",")).contains(host)) {
                status = 503;
                body = text("<html><body>Service unavailable</body></html>");
            } else if (host.equals("www.crosspromo.example") && path.startsWith("/cross/")) {
                type = "text/xml; charset=utf-8";
                body = text(promos(path.endsWith("fb.php") ? "fb" : "cross"));
            } else if (host.equals("graph.facebook.com") && friend == null) {
                status = 404;
                body = text("{\"error\":\"unknown id\"}");
            } else if (host.equals("graph.facebook.com")) {
                status = 302;
                location = friend.picture ? "https://scontent.xx.fbcdn.net/v/" + friend.id + ".png"
                        : "https://static.xx.fbcdn.net/rsrc.php/v3/silhouette.png";
                body = new byte[0];
            } else if (host.endsWith("fbcdn.net") && path.endsWith(".png")) {
                type = "image/png";
                body = picture(path);
            } else if (host.equals("facebook.com")) {
                body = text("<html><body>Facebook</body></html>");
            } else if (!signedIn(exchange)) {
                body = text("<html><head><title>Log in</title></head><body><form action=\"/login.php\">"
                        + "<input name=\"email\"><input name=\"pass\" type=\"password\"></form></body></html>");
            } else if (host.equals("mbasic.facebook.com") && path.equals("/me/friends")) {
                body = text(friendsPage(friends, query));
            } else if (path.startsWith("/find-friends/browser")) {
                body = text(findFriendsPage(friends));
            } else if (host.equals("mbasic.facebook.com") && friend != null && friend.active) {
                body = text("<html><head><title>" + friend.name + "</title></head><body>" + friend.name + "</body></html>");
            } else {
                status = 404;
                body = text("<html><body>Not found</body></html>");
            }
        } catch (Exception e) {
            status = 500;
            body = text("<html><body>" + e + "</body></html>");
        }
        System.out.println("replacement: " + exchange.getRequestMethod() + " " + host + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The mobile friends list: a friend count link, then PAGE_SIZE friends a page and a link to the next. */
    static String friendsPage(List<Friend> friends, String query) {
        int start = query != null && query.startsWith("startindex=") ? Integer.parseInt(query.substring(11)) : 0;
        StringBuilder page = new StringBuilder("<html><head><title>Friends</title></head><body>")
                .append("<div><a href=\"/findfriends/browser/?fref=fr_tab\" class=\"bcnt\">")
                .append(friends.size()).append(" Friends</a></div>")
                .append("<div><a href=\"/privacyx/selector/?fref=fr_tab\">Privacy</a></div><table>");
        for (Friend friend : friends.subList(Math.min(start, friends.size()), Math.min(start + PAGE_SIZE, friends.size()))) {
            if (!friend.active) {
                page.append("<tr><td><a class=\"gone\">").append(friend.name).append("</a></td></tr>");
            } else if (friend.id.matches("\\d+")) {
                page.append("<tr><td><a href=\"/profile.php?id=").append(friend.id).append("&fref=fr_tab\">")
                        .append(friend.name).append("</a></td></tr>");
            } else {
                page.append("<tr><td><a href=\"/").append(friend.id).append("?fref=fr_tab\">")
                        .append(friend.name).append("</a></td></tr>");
            }
        }
        page.append("</table>");
        if (start + PAGE_SIZE < friends.size()) {
            page.append("<div id=\"m_more_friends\"><a href=\"/me/friends?startindex=").append(start + PAGE_SIZE)
                    .append("\"><span>See more friends</span></a></div>");
        }
        return page.append("<div><a href=\"/language.php\">Language</a></div></body></html>").toString();
    }

    /**
     * The desktop find-friends page: the chat list of active friends (each online, then each
     * offline), and subscriptions to those after the first five.
     */
    static String findFriendsPage(List<Friend> friends) {
        StringBuilder online = new StringBuilder();
        StringBuilder offline = new StringBuilder();
        StringBuilder subscriptions = new StringBuilder();
        int active = 0;
        for (Friend friend : friends) {
            if (friend.active) {
                online.append('"').append(friend.id).append("-2\",");
                offline.append(",\"").append(friend.id).append("-0\"");
                if (++active > 5) {
                    subscriptions.append("[\"setSubscriptions\",[],[").append(friend.id).append(",false]],");
                }
            }
        }
        String list = online.length() == 0 ? "" : online + offline.substring(1);
        return "<html><head><title>Find friends</title></head><body><script>require([" + subscriptions
                + "[\"InitialChatFriendsList\",{groups:[],list:[" + list + "],shortProfiles:{}}]]);</script></body></html>";
    }

    static String promos(String kind) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><promos>");
        for (String line : lines("promos.txt")) {
            String[] field = line.split("\t", -1);
            if (!field[0].equals(kind)) {
                continue;
            }
            xml.append("<app>").append(element("package_name", field[1]));
            if (kind.equals("fb")) {
                xml.append(element("title", field[2])).append(element("description", field[3])).append(element("action", field[4]));
            } else {
                xml.append(element("url", field[2]));
            }
            xml.append("</app>");
            if (kind.equals("fb")) {
                break;
            }
        }
        return xml.append("</promos>").toString();
    }

    /** An element, or nothing when the value is empty (a broken entry). */
    private static String element(String name, String value) {
        return value.isEmpty() ? "" : "<" + name + ">" + value + "</" + name + ">";
    }

    /** A small square in a colour made from the file name. */
    private static byte[] picture(String path) throws IOException {
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        // Every picture here is a flat 50-by-50 square: grey for the silhouette, otherwise a hue
        // taken from the low eight bits of the path's hash, where Facebook's CDN serves the real
        // images.
        int rgb = path.contains("silhouette") ? Color.GRAY.getRGB() : Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 50; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static boolean signedIn(HttpExchange exchange) {
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : cookies.split(";")) {
                // Any cookie named c_user counts as a session here, whatever its value, while
                // Facebook does not sign a request in on that cookie alone.
                if (cookie.trim().startsWith("c_user=")) {
                    return true;
                }
            }
        }
        return false;
    }

    static class Friend {
        final String id;
        final String name;
        final boolean active;
        final boolean picture;

        Friend(String line) {
            String[] field = line.split("\t");
            id = field[0];
            name = field[1];
            active = field[2].equals("active");
            picture = field[3].equals("picture");
        }
    }

    static List<Friend> friends() throws IOException {
        List<Friend> friends = new ArrayList<>();
        for (String line : lines("friends.txt")) {
            friends.add(new Friend(line));
        }
        return friends;
    }

    private static Friend find(List<Friend> friends, String id) {
        for (Friend friend : friends) {
            if (friend.id.equals(id)) {
                return friend;
            }
        }
        return null;
    }

    private static List<String> lines(String file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("replacement.data"), file), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
