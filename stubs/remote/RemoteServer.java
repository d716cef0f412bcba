package remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the remote management server, which can't be had: a small HTTP server (JDK only)
 * answering the app's RemoteClient. register-device gives a known device key a new UID (400 for an
 * unknown key, 402 past the key's device limit); get-routes sends the route file and the key's
 * settings lines with a Route-Modified header (401 for an unknown UID, 410 when the app already
 * has that stamp); location and ticket-stats record what was posted (401 for an unknown UID).
 *
 * Start: java stubs/remote/RemoteServer.java PORT ROUTE_FILE KEY:LIMIT[:SETTINGS_FILE] ...
 */
public class RemoteServer {
    private final File routeFile;
    private final Map<String, Integer> limits = new HashMap<>();
    private final Map<String, File> settings = new HashMap<>();
    private final Map<String, String> keyOfUid = new ConcurrentHashMap<>();
    /** Every location and ticket-stats request a known device posted, in order. */
    public final List<Map<String, String>> posted = new ArrayList<>();
    private final HttpServer server;

    public RemoteServer(int port, File routeFile, String... keys) throws IOException {
        this.routeFile = routeFile;
        for (String key : keys) {
            String[] parts = key.split(":");
            limits.put(parts[0], Integer.parseInt(parts[1]));
            if (parts.length > 2)
                settings.put(parts[0], new File(parts[2]));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/server", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0)
                params.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
        }
        String uid = params.getOrDefault("uid", "");
        String function = params.getOrDefault("fun", "");
        if (function.equals("register-device")) {
            String key = params.getOrDefault("key", "");
            if (!limits.containsKey(key)) {
                reply(exchange, 400, "Unknown key");
                return;
            }
            synchronized (this) {
                if (keyOfUid.values().stream().filter(key::equals).count() >= limits.get(key)) {
                    reply(exchange, 402, "Device limit reached");
                    return;
                }
                String newUid = UUID.randomUUID().toString();
                keyOfUid.put(newUid, key);
                reply(exchange, 200, newUid);
            }
            return;
        }
        String key = keyOfUid.get(uid);
        if (key == null) {
            reply(exchange, 401, "Unknown device");
            return;
        }
        if (function.equals("get-routes")) {
            String modified = Long.toString(routeFile.lastModified());
            if (modified.equals(params.get("mod"))) {
                reply(exchange, 410, "Not modified");
                return;
            }
            String text = new String(Files.readAllBytes(routeFile.toPath()), StandardCharsets.UTF_8).trim() + "\n";
            if (settings.containsKey(key))
                text += new String(Files.readAllBytes(settings.get(key).toPath()), StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Route-Modified", modified);
            reply(exchange, 200, text);
        } else if (function.equals("location") || function.equals("ticket-stats")) {
            synchronized (posted) {
                posted.add(params);
            }
            reply(exchange, 200, "OK");
        } else {
            reply(exchange, 400, "Unknown function");
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] keys = new String[args.length - 2];
        System.arraycopy(args, 2, keys, 0, keys.length);
        RemoteServer server = new RemoteServer(Integer.parseInt(args[0]), new File(args[1]), keys);
        System.out.println("Remote management stand-in on http://127.0.0.1:" + server.port() + "/server");
    }
}
