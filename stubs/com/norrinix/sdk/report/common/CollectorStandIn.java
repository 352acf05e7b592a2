// Stand-in for the stats SDK's collector server: a local HTTP server on 127.0.0.1 that accepts
// "p=sdk&content=<url-encoded JSON>" posts and keeps the decoded records.
package com.norrinix.sdk.report.common;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CollectorStandIn {
    public final List<String> records = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public CollectorStandIn() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = read(exchange.getRequestBody());
            int code = 400;
            for (String pair : body.split("&")) {
                if (pair.startsWith("content=")) {
                    records.add(URLDecoder.decode(pair.substring(8), "UTF-8"));
                    code = 200;
                }
            }
            byte[] answer = (code == 200 ? "{\"errno\":0}" : "{\"errno\":1}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sdk";
    }

    public void stop() {
        server.stop(0);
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
