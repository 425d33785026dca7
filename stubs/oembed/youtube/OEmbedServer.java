// Stand-in for the YouTube oEmbed server, which no machine here reaches. It answers
// GET /oembed?url=...watch?v=ID for the videos in videos.tsv beside it (id, title, author) with
// JSON holding title, author_name and thumbnail_url, serves that thumbnail (thumbnail.png) itself,
// and answers 404 for an id it does not know. It listens with HTTPS on port 443 of this machine;
// the JVM's hosts file (stubs/oembed/hosts) sends www.youtube.com there and its trust store holds
// the certificate that android/prepare.sh makes.
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OEmbedServer {
    private static final String DIR = "stubs/oembed/youtube/";
    private static final Pattern VIDEO_ID = Pattern.compile("watch\\?v=([^&]+)");
    private static HttpsServer server;

    /** Starts the server once for this JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        Map<String, String[]> videos = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(DIR + "videos.tsv"), StandardCharsets.UTF_8)) {
            String[] cells = line.split("\t");
            if (cells.length == 3) videos.put(cells[0], cells);
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/oembed", exchange -> {
            Matcher id = VIDEO_ID.matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
            String[] video = id.find() ? videos.get(id.group(1)) : null;
            if (video == null) {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Only these three fields are sent and the thumbnail points back at this server, while
            // YouTube's real answer also carries fields such as type and html and points
            // thumbnails at i.ytimg.com.
            String json = "{\"title\":" + quote(video[1]) + ",\"author_name\":" + quote(video[2])
                    + ",\"thumbnail_url\":\"https://www.youtube.com/vi/" + video[0] + "/hqdefault.png\"}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        // Every path under /vi/ gets the same picture, whatever the id.
        server.createContext("/vi/", exchange ->
                send(exchange, 200, "image/png", Files.readAllBytes(Paths.get(DIR + "thumbnail.png"))));
        server.start();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
