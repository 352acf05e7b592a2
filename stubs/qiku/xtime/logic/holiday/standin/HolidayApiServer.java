// Stand-in for the holiday API server that HolidayClient posts to (a local server on 127.0.0.1).
package qiku.xtime.logic.holiday.standin;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the holiday API that HolidayClient posts to. Listens on 127.0.0.1 and answers a form
 * post (statistic, year, updatetime) with every year of its data file from the requested one on, in
 * the shape HolidayPreferences.parseHolidayJson reads. Data file: {"time":"...","data":[{"year":Y,
 * "holiday":[{"month":M,"rest":"1,2","work":"3"}]}]}. Point the app at it with the system property
 * xtime.holiday.url. A missing data file answers 500.
 */
public class HolidayApiServer {
    private final HttpServer server;

    public HolidayApiServer(final File dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int year = 0;
            for (String pair : readAll(exchange.getRequestBody()).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].equals("year")) {
                    year = Integer.parseInt(URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            int status = 200;
            byte[] body;
            try {
                JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
                JSONArray years = new JSONArray();
                JSONArray all = data.getJSONArray("data");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getInt("year") >= year) years.put(all.getJSONObject(i));
                }
                JSONObject list = new JSONObject().put("time", data.getString("time")).put("data", years);
                body = new JSONObject().put("result", true).put("list", list).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 500;
                body = new byte[0];
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The URL to set as xtime.holiday.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/list/";
    }

    public void stop() {
        server.stop(0);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
