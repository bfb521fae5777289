package com.norvero.go.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the app's notification server (its backend can't be had here), on 127.0.0.1.
 *  POST /notifications with the key and one {kind, title, body, path} stores it under the next id;
 *  GET /notifications?since=N answers the stored items with id above N; a wrong key gets 401.
 *  By hand: java stubs/com/norvero/go/stubs/NotifyServer.java PORT KEY */
public final class NotifyServer {
    private final HttpServer http;
    private final String key;
    private final List<String> items = new ArrayList<>();   // item i has id i + 1
    /** The query of each GET, newest last. */
    public final List<String> queries = new ArrayList<>();

    public NotifyServer(int port, String key) throws IOException {
        this.key = key;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/notifications", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String answer;
        int code = 200;
        if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            answer = "{\"error\":\"unauthorized\"}";
        } else if ("POST".equals(ex.getRequestMethod())) {
            String item = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!item.startsWith("{")) {
                code = 400;
                answer = "{\"error\":\"object expected\"}";
            } else {
                String rest = item.substring(1).trim();
                items.add("{\"id\":" + (items.size() + 1) + (rest.startsWith("}") ? "" : ",") + rest);
                answer = "{\"id\":" + items.size() + "}";
            }
        } else {
            String query = ex.getRequestURI().getRawQuery();
            queries.add(query);
            long since = 0;
            for (String part : query == null ? new String[0] : query.split("&"))
                if (part.startsWith("since=")) since = Long.parseLong(part.substring(6));
            List<String> out = new ArrayList<>();
            for (int i = (int) Math.min(since, items.size()); i < items.size(); i++) out.add(items.get(i));
            answer = "[" + String.join(",", out) + "]";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    public static void main(String[] args) throws IOException {
        NotifyServer server = new NotifyServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("notification server on http://127.0.0.1:" + server.port());
    }
}
