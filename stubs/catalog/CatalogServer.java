/*
 * STAND-IN for the IPTV provider's catalog and subscription server, which can't be had here: a
 * small HTTP server on this machine that serves, as JSON, the categories, the channels of a
 * category and the movie details of its sample data file stubs/catalog.tsv, and the placeholder
 * image stubs/poster.png that every item points at. Activation always refuses: it stands in for
 * the subscription server. Start from the repository's root: java stubs/catalog/CatalogServer.java [port]
 */
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogServer {
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final String baseUrl;
    private final List<String[]> categories = new ArrayList<>();
    private final List<String[]> items = new ArrayList<>();

    private CatalogServer(int port) throws IOException {
        baseUrl = "http://localhost:" + port + "/";
        for (String line : Files.readAllLines(Paths.get("stubs/catalog.tsv"), StandardCharsets.UTF_8)) {
            String[] row = line.split("\t", -1);
            if (row[0].equals("category")) {
                categories.add(row);
            } else if (row[0].equals("item")) {
                items.add(row);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CatalogServer start(int port) throws IOException {
        return new CatalogServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Catalog stub serving on port " + (args.length > 0 ? args[0] : DEFAULT_PORT));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }

        switch (exchange.getRequestURI().getPath()) {
            case "/categories":
                List<String> list = new ArrayList<>();
                for (String[] category : categories) {
                    list.add("{\"id\":" + category[1] + ",\"mode\":" + category[2] + ",\"name\":" + quote(category[3])
                            + ",\"image\":" + quote(baseUrl + "poster.png") + "}");
                }
                send(exchange, 200, "[" + String.join(",", list) + "]");
                break;
            case "/channels":
                // category -1 asks for the channels of every category.
                String categoryId = query.getOrDefault("category", "-1");
                List<String> channels = new ArrayList<>();
                for (String[] item : items) {
                    if (categoryId.equals("-1") || item[2].equals(categoryId)) {
                        channels.add("{\"id\":" + item[1] + ",\"category\":" + item[2] + ",\"name\":" + quote(item[3])
                                + ",\"url\":" + quote(baseUrl + item[4]) + ",\"image\":" + quote(baseUrl + "poster.png") + "}");
                    }
                }
                send(exchange, 200, "[" + String.join(",", channels) + "]");
                break;
            case "/movie":
                for (String[] item : items) {
                    if (item.length > 5 && item[1].equals(query.get("id")) && item[2].equals(query.get("category"))) {
                        send(exchange, 200, "{\"id\":" + item[1] + ",\"title\":" + quote(item[3]) + ",\"url\":" + quote(baseUrl + item[4])
                                + ",\"poster\":" + quote(baseUrl + "poster.png") + ",\"release_date\":" + quote(item[5])
                                + ",\"rating\":" + item[6] + ",\"trailer\":" + quote(item[7]) + ",\"genres\":" + quote(item[8])
                                + ",\"cast\":" + quote(item[9]) + ",\"overview\":" + quote(item[10]) + "}");
                        return;
                    }
                }
                send(exchange, 404, "{\"error\":\"Movie not found\"}");
                break;
            case "/activate":
                send(exchange, 403, "{\"error\":\"Activation refused by the stand-in server\"}");
                break;
            case "/poster.png":
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, 200, Files.readAllBytes(Paths.get("stubs/poster.png")));
                break;
            default:
                send(exchange, 404, "{\"error\":\"Not found\"}");
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
