package com.norrinix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the servers the ad SDK talks to (its config, recommend and statistics server, the
 * app store's detail API, the ad networks and their tracking and file hosts), on 127.0.0.1.
 * Requests reach it through AdOkHttpClient's setting "reaper.server", which keeps the network's
 * own host in the header X-Reaper-Host. Every request is recorded. Routes answer by path; tests
 * put the bodies they need with {@link #route}.
 */
public class ReaperServer {

    /** One recorded request. */
    public static class Hit {
        public final String method;
        public final String path;
        public final String query;
        public final String host;
        public final byte[] body;

        Hit(String method, String path, String query, String host, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.host = host;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Builds the answer to a request. */
    public interface Handler {
        Answer answer(Hit hit) throws Exception;
    }

    public static class Answer {
        final int code;
        final String contentType;
        final byte[] body;
        /** Bytes per chunk and pause between chunks, to make slow downloads. */
        int chunk;
        long chunkDelayMs;

        public Answer(int code, String contentType, byte[] body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body;
        }

        public static Answer json(String json) {
            return new Answer(200, "application/json; charset=utf-8",
                    json.getBytes(StandardCharsets.UTF_8));
        }

        public static Answer status(int code) {
            return new Answer(code, "text/plain", new byte[0]);
        }

        public Answer slowly(int chunk, long delayMs) {
            this.chunk = chunk;
            this.chunkDelayMs = delayMs;
            return this;
        }
    }

    private final HttpServer server;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final List<Hit> hits = Collections.synchronizedList(new ArrayList<Hit>());

    public ReaperServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers requests whose path starts with prefix. */
    public ReaperServer route(String prefix, Handler handler) {
        routes.put(prefix, handler);
        return this;
    }

    public List<Hit> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    public List<Hit> hits(String pathPrefix) {
        List<Hit> result = new ArrayList<>();
        for (Hit hit : hits()) {
            if (hit.path.startsWith(pathPrefix)) {
                result.add(hit);
            }
        }
        return result;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Hit hit = new Hit(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders().getFirst("X-Reaper-Host"),
                readAll(exchange.getRequestBody()));
        hits.add(hit);
        Handler handler = null;
        int best = -1;
        for (Map.Entry<String, Handler> entry : routes.entrySet()) {
            if (hit.path.startsWith(entry.getKey()) && entry.getKey().length() > best) {
                handler = entry.getValue();
                best = entry.getKey().length();
            }
        }
        Answer answer;
        try {
            answer = handler == null ? Answer.status(404) : handler.answer(hit);
        } catch (Exception e) {
            answer = Answer.status(500);
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && answer.code == 200 && range.matches("bytes=\\d+-\\d*")) {
            answer = slice(answer, range, exchange);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            exchange.sendResponseHeaders(answer.code, answer.body.length == 0 ? -1
                    : answer.body.length);
            if (answer.body.length > 0) {
                OutputStream out = exchange.getResponseBody();
                int step = answer.chunk > 0 ? answer.chunk : answer.body.length;
                for (int i = 0; i < answer.body.length; i += step) {
                    out.write(answer.body, i, Math.min(step, answer.body.length - i));
                    out.flush();
                    if (answer.chunkDelayMs > 0) {
                        Thread.sleep(answer.chunkDelayMs);
                    }
                }
            }
        } catch (Exception ignored) {
            // the client went away, e.g. a paused download
        } finally {
            exchange.close();
        }
    }

    /** A file host answers a byte range with 206 and Content-Range. */
    private static Answer slice(Answer whole, String range, HttpExchange exchange) {
        String[] ends = range.substring("bytes=".length()).split("-", -1);
        int total = whole.body.length;
        int from = Integer.parseInt(ends[0]);
        int to = ends[1].isEmpty() ? total - 1 : Math.min(Integer.parseInt(ends[1]), total - 1);
        byte[] part = java.util.Arrays.copyOfRange(whole.body, from, to + 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        Answer answer = new Answer(206, whole.contentType, part);
        answer.chunk = whole.chunk;
        answer.chunkDelayMs = whole.chunkDelayMs;
        return answer;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
