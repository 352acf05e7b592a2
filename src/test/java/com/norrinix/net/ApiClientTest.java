package com.norrinix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private ConfigServerStandIn server;
    private String[] savedUrls;

    @Before
    public void setUp() throws Exception {
        server = new ConfigServerStandIn();
        // DOMESTIC_URLS is a static field that the tests overwrite. It is saved here and put back
        // in tearDown so later tests in the same process see the original list.
        savedUrls = ServerConfig.DOMESTIC_URLS;
    }

    @After
    public void tearDown() {
        ServerConfig.DOMESTIC_URLS = savedUrls;
        server.stop();
    }

    /**
     * Port 0 gets a free port, which is closed before returning, so nothing listens at the URL
     * while the test runs.
     */
    private static String deadUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @Test
    public void signedRequestFailsOverToSecondHost() throws Exception {
        ServerConfig.DOMESTIC_URLS = new String[]{deadUrl(), server.url()};
        ApiClient client = new ApiClient("{\"resourceUrl\":\"api/config\"}");
        client.setUserAgent("ReaperTest/1.0");
        Map<String, String> params = new HashMap<>();
        params.put("pos", "p 1");

        // The first host is down: no answer, and the client moves to the next host.
        assertNull(client.send("reaper", "2.3.0", "getConfig", "100", params));

        // The same client now goes to server.url(), because it moved past the dead host after the
        // first call.
        JSONObject answer = client.send("reaper", "2.3.0", "getConfig", "101", params);
        assertNotNull("the stand-in accepted the signature", answer);
        assertEquals("/api/config", answer.getString("path"));
        JSONObject sent = answer.getJSONObject("params");
        assertEquals("p 1", sent.getString("pos"));
        assertEquals("getConfig", sent.getString("api"));
        assertEquals("2.0.6", sent.getString("_v"));
        // Index 0 is the only request that reached the server, so this checks the agent was sent
        // on the signed call.
        assertEquals("ReaperTest/1.0", server.userAgents.get(0));
    }

    @Test
    public void bodyIsSignedWithTheQuery() throws Exception {
        // Here the host comes from baseUrl in the JSON, not from DOMESTIC_URLS.
        ApiClient client = new ApiClient("{\"baseUrl\":\"" + server.url() + "\",\"resourceUrl\":\"api/report\"}");
        JSONObject answer = client.send("reaper", "2.3.0", "report", "102",
                new JSONObject().put("count", 3));
        // A JSONObject is sent as the body. A non-null answer means the server accepted a
        // signature that covers it, and the server echoes the body back under "body".
        assertNotNull(answer);
        assertEquals(3, answer.getJSONObject("body").getInt("count"));
    }
}
