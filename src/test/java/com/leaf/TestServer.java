package com.leaf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on 127.0.0.1 for the tests: serves registered bodies, honours "Range:
 * bytes=a-b" with a 206, answers 404 for anything else, and records each request as "path range".
 * With chunkDelayMillis set it sends 1 KB chunks with that pause between them; with ignoreRange it
 * answers every request with the whole body and a 200; with noLength it sends no Content-Length.
 */
public class TestServer implements Closeable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile long chunkDelayMillis;
    public volatile boolean ignoreRange;
    public volatile boolean noLength;

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves body at path with that Content-Type; returns its URL. */
    public String put(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(path + " " + range);
        byte[] body = bodies.get(path);
        try {
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            int from = 0;
            int to = body.length - 1;
            int status = 200;
            if (!ignoreRange && range != null && range.startsWith("bytes=")) {
                String[] parts = range.substring(6).split("-", -1);
                from = Integer.parseInt(parts[0]);
                if (!parts[1].isEmpty()) {
                    to = Math.min(to, Integer.parseInt(parts[1]));
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            exchange.sendResponseHeaders(status, noLength ? 0 : to - from + 1);
            OutputStream out = exchange.getResponseBody();
            for (int i = from; i <= to; i += 1024) {
                out.write(body, i, Math.min(1024, to + 1 - i));
                out.flush();
                if (chunkDelayMillis > 0) {
                    Thread.sleep(chunkDelayMillis);
                }
            }
        } catch (InterruptedException | IOException e) {
            // the client went away (a paused download): nothing more to send
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
