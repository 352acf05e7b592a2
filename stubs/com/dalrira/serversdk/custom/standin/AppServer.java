// Stand-in for the vendor app-config server that AppConf/RestClient talk to (weather API, voice
// pack list) and for the voice-pack file host, on 127.0.0.1. The system property
// "serversdk.url" (read by AppConf) points the code at it.
package com.dalrira.serversdk.custom.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers from small data files found in the given folders:
 * "/files/NAME" serves the file NAME (Range requests give 206 with that slice);
 * "/api/list/?api=X" answers X.json; any other path answers LAST_SEGMENT.json (e.g.
 * "/r/weather/inland" gives inland.json). In the JSON, {base} becomes this server's URL, {date}
 * today (yyyy-MM-dd) and {name} the request parameter "name". A table file
 * ({"key": PARAM, "rows": {VALUE: answer}, "missing": answer}) answers the row that the request's
 * parameter PARAM names, or "missing" with a 404 where it names none. setFailing(true) makes every
 * answer a 500. Requests are recorded as "path?query", followed by " bytes=a-b" for a Range.
 */
public class AppServer {
    private static final Pattern FIELD = Pattern.compile("\\{(\\w+)\\}");

    private final HttpServer server;
    private final File[] dirs;
    private volatile boolean failing;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private AppServer(File... dirs) throws IOException {
        this.dirs = dirs;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AppServer start(File... dirs) throws IOException {
        return new AppServer(dirs);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(path + (query == null ? "" : "?" + query) + (range == null ? "" : " " + range));
        Map<String, String> params = params(query);
        try {
            if (failing) {
                send(exchange, 500, new byte[0]);
            } else if (path.startsWith("/files/")) {
                sendFile(exchange, find(path.substring("/files/".length())));
            } else {
                String name = path.startsWith("/api/list") ? params.get("api")
                        : path.substring(path.lastIndexOf('/') + 1);
                File data = find(name + ".json");
                if (data == null) {
                    send(exchange, 404, new byte[0]);
                    return;
                }
                String json = fill(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8), params);
                int code = 200;
                try {
                    JSONObject table = new JSONObject(json);
                    if (table.has("rows")) {
                        JSONObject row = table.getJSONObject("rows").optJSONObject(String.valueOf(params.get(table.getString("key"))));
                        if (row == null) {
                            code = 404;
                            row = table.getJSONObject("missing");
                        }
                        json = row.toString();
                    }
                } catch (JSONException e) {
                    // not a table: answered as it stands
                }
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                send(exchange, code, ascii(json).getBytes(StandardCharsets.US_ASCII));
            }
        } finally {
            exchange.close();
        }
    }

    private String fill(String text, Map<String, String> params) {
        Matcher m = FIELD.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            String value = "base".equals(key) ? baseUrl()
                    : "date".equals(key) ? new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                    : params.containsKey(key) ? params.get(key) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** JSON with every non-ASCII character as a \\u escape, so no charset can garble it. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) {
            sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    private File find(String name) {
        if (name == null || name.contains("/") || name.contains("..")) {
            return null;
        }
        for (File dir : dirs) {
            File f = new File(dir, name);
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            start = Long.parseLong(se[0]);
            if (!se[1].isEmpty()) {
                end = Math.min(end, Long.parseLong(se[1]));
            }
        }
        byte[] body = new byte[(int) Math.max(0, end - start + 1)];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(start);
            raf.readFully(body);
        }
        if (range != null) {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        send(exchange, range != null ? 206 : 200, body);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(eq < 0 ? pair : pair.substring(0, eq),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                // an undecodable value is left out
            }
        }
        return map;
    }
}
