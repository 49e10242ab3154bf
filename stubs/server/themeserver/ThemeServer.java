/*
 * Stand-in for the theme server, which can't be had here. It serves each theme URL (*.png) as a
 * small PNG of one solid colour that differs by theme, and counts the app's two counter posts
 * (update_plock_theme_count.php, updatesingle_plock_theme_count.php) per theme_id, printing each
 * count. A GET of a counter URL with ?theme_id=N answers that theme's count.
 * Run: java stubs/server/themeserver/ThemeServer.java [port], port 80 by default; the app's theme
 * hosts reach it through stubs/hosts.
 */
package themeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class ThemeServer implements HttpHandler {

    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ThemeServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("Theme server listening on 127.0.0.1:" + port);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        byte[] body;
        String type = "text/plain";
        if (endpoint.equals("update_plock_theme_count.php") || endpoint.equals("updatesingle_plock_theme_count.php")) {
            boolean post = exchange.getRequestMethod().equals("POST");
            String form = post ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : exchange.getRequestURI().getRawQuery();
            String themeId = field(form, "theme_id");
            if (themeId == null) {
                send(exchange, 400, "text/plain", "theme_id missing".getBytes(StandardCharsets.UTF_8));
                return;
            }
            AtomicInteger count = counts.computeIfAbsent(endpoint + " " + themeId, k -> new AtomicInteger());
            int value = post ? count.incrementAndGet() : count.get();
            if (post) {
                System.out.println(endpoint + " theme_id=" + themeId + " count=" + value);
            }
            body = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
        } else if (endpoint.endsWith(".png")) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            int colour = path.hashCode() & 0xFFFFFF;
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    image.setRGB(x, y, colour);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
            type = "image/png";
        } else {
            send(exchange, 404, type, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, type, body);
    }

    private static String field(String form, String name) throws IOException {
        if (form == null) {
            return null;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && URLDecoder.decode(kv[0], "UTF-8").equals(name)) {
                return URLDecoder.decode(kv[1], "UTF-8");
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
