// Stand-in for the SDK's config server (ServerConfig hosts): a local HTTP server on 127.0.0.1 that
// checks the HmacSHA1 "sign" RestClient appends (over the query before "&sign=", plus any body) and
// answers signed requests with their parameters; unsigned or wrongly signed ones get 403.
package com.norrinix.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class ConfigServerStandIn {
    private static final String KEY = "HMAC_KEY_PLACEHOLDER";
    public final List<String> userAgents = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ConfigServerStandIn() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = read(exchange.getRequestBody());
        userAgents.add(String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent")));
        int code = 403;
        JSONObject answer = new JSONObject();
        try {
            int at = query == null ? -1 : query.lastIndexOf("&sign=");
            if (at >= 0 && query.substring(at + 6).equals(sign(query.substring(0, at) + body))) {
                JSONObject params = new JSONObject();
                for (String pair : query.substring(0, at).split("&")) {
                    int eq = pair.indexOf('=');
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                answer.put("errno", 0).put("path", exchange.getRequestURI().getPath())
                        .put("params", params);
                if (!body.isEmpty()) {
                    answer.put("body", new JSONObject(body));
                }
                code = 200;
            } else {
                answer.put("errno", 403);
            }
        } catch (Exception e) {
            code = 500;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(KEY.getBytes(), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes())) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
