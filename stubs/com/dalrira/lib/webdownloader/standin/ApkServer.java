package com.dalrira.lib.webdownloader.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the web server an apk download link points at: serves the given bytes for any
 * path on 127.0.0.1, or 404 for paths containing "missing".
 */
public class ApkServer {
    private final HttpServer mServer;

    private ApkServer(final byte[] body) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            boolean missing = exchange.getRequestURI().getPath().contains("missing");
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            if (!missing) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        mServer.start();
    }

    public static ApkServer start(byte[] body) throws IOException {
        return new ApkServer(body);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
    }
}
