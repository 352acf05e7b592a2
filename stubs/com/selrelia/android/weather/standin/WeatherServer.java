package com.selrelia.android.weather.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the old weather SDK's server (the "1010" weather api) on 127.0.0.1. It reads the
 * query from "p" (Base64 of gzip), answers the cities of "&city=" from a small table with gzipped
 * JSON, and keeps the last query it read.
 */
public class WeatherServer {
    private static final Map<String, String> CITIES = new HashMap<>();

    static {
        CITIES.put("101010100", "北京-北京");
        CITIES.put("101020100", "上海-上海");
    }

    private final HttpServer mServer;
    private volatile String mLastQuery;

    private WeatherServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            String raw = exchange.getRequestURI().getRawQuery();
            String p = raw.substring(raw.indexOf("p=") + 2);
            mLastQuery = gunzip(Base64.getDecoder().decode(URLDecoder.decode(p, "UTF-8")));
            StringBuilder data = new StringBuilder();
            for (String code : param(mLastQuery, "city").split(",")) {
                String name = CITIES.get(code);
                if (name == null) {
                    continue;
                }
                if (data.length() > 0) {
                    data.append(',');
                }
                data.append("{\"cityCode\":\"").append(code).append("\",\"cityName\":\"").append(name)
                        .append("\",\"actual\":{\"wea\":\"1\",\"tmp\":\"21\",\"hum\":\"40\"},")
                        .append("\"forecast\":[{\"date\":\"2024-05-01\",\"high\":\"25\",\"low\":\"14\",\"wea\":\"0\"}]}");
            }
            String json = "{\"rtnCode\":0,\"rtnMsg\":\"ok\",\"serverDate\":" + System.currentTimeMillis()
                    + ",\"data\":[" + data + "]}";
            byte[] body = gzip(json.getBytes("UTF-8"));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        });
        mServer.start();
    }

    public static WeatherServer start() throws IOException {
        return new WeatherServer();
    }

    /** The base url the SDK appends its encoded query to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/1010/2.0/?p=";
    }

    public String lastQuery() {
        return mLastQuery;
    }

    public static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    public void stop() {
        mServer.stop(0);
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static String gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
