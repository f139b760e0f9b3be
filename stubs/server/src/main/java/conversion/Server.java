// Stand-in for the conversion server that the app's ConversionClient talks to: a small working replacement
// built on served libraries. This file is the HTTP side: routing, the download store (results expire after
// five minutes) and the JSON answers. Start it with the port as the only argument; it listens on 127.0.0.1.
package conversion;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import org.json.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    record Stored(String name, byte[] data) {}

    static final Map<String, Stored> downloads = new ConcurrentHashMap<>();
    static final ScheduledExecutorService cleaner = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", Server::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Conversion server listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod(), job = path.substring(5);
            if (job.startsWith("download/")) {
                String id = job.substring(9);
                Stored d = method.equals("DELETE") ? downloads.remove(id) : downloads.get(id);
                if (method.equals("DELETE")) ex.sendResponseHeaders(204, -1);
                else if (d == null || !method.equals("GET")) json(ex, 404, "error", "This download is unknown or has expired.");
                else send(ex, 200, d.data());
                return;
            }
            if (!method.equals("POST") || !Set.of("convert", "tool", "translate").contains(job)) {
                json(ex, 404, "error", "Not found: " + method + " " + path);
                return;
            }
            try {
                Map<String, String> q = new HashMap<>();
                for (String pair : Objects.requireNonNullElse(ex.getRequestURI().getRawQuery(), "").split("&"))
                    if (pair.indexOf('=') > 0) q.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), UTF_8),
                            URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8));
                String name = need(q, "name").replaceAll(".*[/\\\\]", "");
                byte[] data = ex.getRequestBody().readAllBytes();
                if (data.length == 0) throw Documents.bad("The uploaded file is empty.");
                Documents.Out out = switch (job) {
                    case "convert" -> Documents.convert(name, data, need(q, "target").toLowerCase(Locale.ROOT));
                    case "tool" -> Tools.run(name, data, need(q, "tool"), new JSONObject(q.getOrDefault("settings", "{}")));
                    default -> Documents.translate(name, data, q.get("source"), q.get("target"),
                            need(q, "output").toLowerCase(Locale.ROOT), "true".equalsIgnoreCase(q.get("ocr")));
                };
                String result = (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name) + "." + out.ext();
                String id = UUID.randomUUID().toString();
                downloads.put(id, new Stored(result, out.data()));
                cleaner.schedule(() -> downloads.remove(id), 5, TimeUnit.MINUTES);
                json(ex, 200, "id", id, "name", result);
            } catch (JSONException e) {
                json(ex, 400, "error", "The settings are not a valid JSON object.");
            } catch (IllegalArgumentException e) {
                json(ex, 400, "error", Objects.requireNonNullElse(e.getMessage(), "The file could not be read."));
            } catch (Throwable e) {
                e.printStackTrace();
                json(ex, 500, "error", "Conversion failed: " + Objects.requireNonNullElse(e.getMessage(), e.toString()));
            }
        }
    }

    static String need(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.isBlank()) throw Documents.bad("Missing parameter: " + key);
        return v;
    }

    static void json(HttpExchange ex, int status, String... keysAndValues) throws IOException {
        JSONObject body = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) body.put(keysAndValues[i], keysAndValues[i + 1]);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, body.toString().getBytes(UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
