package com.norrinix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norrinix.ReaperTestHost;
import com.norrinix.loader.AdInfo;
import com.norrinix.loader.AdRequester;
import com.norrinix.loader.ReaperInit;
import com.norrinix.standin.ReaperNetworks;
import com.norrinix.standin.ReaperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Ad requests from the app's ReaperApi through the core and the wrappers to the networks. */
@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {
    /**
     * Each network also gets a position of its own, named after it.
     */
    private static final String[] NETWORKS = {"huzhong", "aiclk", "fancy", "huayi", "iflytek",
            "inmobi", "toutiao", "tanx"};

    private ReaperTestHost host;
    private ReaperNetworks networks;

    private static JSONObject position(String posId, String exposure, String... networks) {
        JSONArray senses = new JSONArray();
        for (int i = 0; i < networks.length; i++) {
            JSONObject sense = new JSONObject();
            sense.put("ads_name", networks[i]);
            sense.put("app_id", "app-" + networks[i]);
            sense.put("pos_id", "pos-" + networks[i] + "-" + posId);
            // Priority follows list order, so the first network listed gets 0.
            sense.put("priority", i);
            senses.add(sense);
        }
        JSONObject position = new JSONObject();
        position.put("pos_id", posId);
        position.put("adv_exposure", exposure);
        position.put("ad_type", "feed_adv");
        position.put("width", 640);
        position.put("height", 320);
        position.put("senses", senses);
        return position;
    }

    @Before
    public void setUp() throws Exception {
        host = ReaperTestHost.start();
        JSONArray positions = new JSONArray();
        for (String network : NETWORKS) {
            positions.add(position(network, "first", network));
        }
        positions.add(position("jx", "first", "jx"));
        // "loop" should alternate between the two in listing order.
        positions.add(position("looped", "loop", "tanx", "fancy"));
        // "weight:2:1" with tanx first gives tanx twice, then fancy once, in every three requests.
        positions.add(position("weighted", "weight:2:1", "tanx", "fancy"));
        // Same networks in the other order at 1:1; its rotation must not disturb that of
        // "weighted".
        positions.add(position("weighted2", "weight:1:1", "fancy", "tanx"));
        positions.add(position("raced", "first", "iflytek", "toutiao"));
        JSONObject config = new JSONObject();
        config.put("positions", positions);
        host.server.route("/api/reaper/config", hit -> ReaperServer.Answer.json(
                config.toJSONString()));
        // Created before initSdk so the networks answer from the first request on.
        networks = new ReaperNetworks(host.server);
        host.initSdk();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** What one request answered: the ads, or the failure message. */
    private static class Result {
        List<AdInfo> ads;
        String error;
    }

    private Result request(String posId, int count) throws Exception {
        final Result result = new Result();
        AdRequester requester = ReaperInit.getReaperApi().getAdRequester(posId,
                new AdRequester.AdRequestCallback() {
                    @Override
                    public void onSuccess(String id, List<AdInfo> adInfos) {
                        result.ads = adInfos;
                    }

                    @Override
                    public void onFailed(String id, String errorMessage) {
                        result.error = errorMessage;
                    }
                }, false);
        requester.requestAd(count);
        // Either callback ends the wait; a request that never answers fails the test after 5 s.
        ReaperTestHost.idleUntil("answer for " + posId,
                () -> result.ads != null || result.error != null, 5000);
        return result;
    }

    @Test
    public void eachNetworkAnswersWithTheAdItSent() throws Exception {
        for (String network : NETWORKS) {
            Result result = request(network, 1);
            // The error is the assertion message, so a failure shows its cause.
            assertNull(network + ": " + result.error, result.error);
            assertEquals(network, 1, result.ads.size());
            AdInfo ad = result.ads.get(0);
            // The one network that sends no position id gets its ad for the app id.
            assertEquals(network, "inmobi".equals(network) ? "Ad app-inmobi"
                    : "Ad pos-" + network + "-" + network, ad.getTitle());
            assertEquals(network, host.server.url() + "/img/" + network + ".png",
                    ad.getImgUrl());
            // The source records which network served the ad.
            assertEquals(network, network, ad.getAdInfo2().getSource());
        }
        // Tanx posts protobuf to its API host, not to the fixed IP in the wrapper.
        assertTrue(host.server.hits().stream().anyMatch(h -> "/api".equals(h.path)
                && "ope.tanx.com".equals(h.host)));
    }

    @Test
    public void failedEmptyOrEngineLessAnswersReachOnFailed() throws Exception {
        networks.setMode("tanx", "error");
        assertNotNull(request("tanx", 1).error);
        networks.setMode("aiclk", "empty");
        assertNotNull(request("aiclk", 1).error);
        networks.setMode("toutiao", "empty");
        assertNotNull(request("toutiao", 1).error);
        // The Torch engine is a dex file that cannot load here: the "jx" network has no ad, and
        // the reason is the error the wrapper reports.
        String torch = request("jx", 1).error;
        // The network name prefixes the error the wrapper reports.
        assertTrue(torch, torch.startsWith("jx: {") && torch.contains("\"akAdErrMsg\""));
        // An unknown position must still end in onFailed rather than no answer.
        assertNotNull(request("no-such-position", 1).error);
    }

    @Test
    public void unreadableAnswersReachOnFailed() throws Exception {
        // Every network answers with a body its parser cannot read; each position still hears.
        host.server.route("/", hit -> new ReaperServer.Answer(200, "text/html",
                "<html>busy</html>".getBytes("UTF-8")));
        for (String network : NETWORKS) {
            // A parse failure must still reach onFailed; silence would time out in request.
            assertNotNull(network, request(network, 1).error);
        }
    }

    @Test
    public void adsWithoutSizeImpressionsOrMainImageAreDelivered() throws Exception {
        // A text ad: no width, height or impression urls.
        JSONObject text = new JSONObject();
        text.put("mime", "txt");
        text.put("title", "Text ad");
        text.put("url", host.server.url() + "/landing/huzhong");
        JSONObject s2s = new JSONObject();
        s2s.put("ad", new JSONArray(Arrays.<Object>asList(text)));
        host.server.route("/s2s", hit -> ReaperServer.Answer.json(s2s.toJSONString()));
        // Missing width, height and impression urls must not drop the ad.
        assertEquals("Text ad", request("huzhong", 1).ads.get(0).getTitle());

        // A group-image ad: only image_list, no image.
        JSONObject image = new JSONObject();
        image.put("url", host.server.url() + "/img/toutiao.png");
        JSONObject creative = new JSONObject();
        creative.put("interaction_type", 2);
        creative.put("image_mode", 4);
        creative.put("image_list", new JSONArray(Arrays.<Object>asList(image)));
        creative.put("target_url", host.server.url() + "/landing/toutiao");
        creative.put("title", "Group ad");
        JSONObject ad = new JSONObject();
        ad.put("creative", creative);
        JSONObject body = new JSONObject();
        body.put("ads", new JSONArray(Arrays.<Object>asList(ad)));
        host.server.route("/api/ad/union/get_ads_json", hit -> ReaperServer.Answer.json(
                body.toJSONString()));
        // With only image_list given, the ad must still come through.
        assertEquals("Group ad", request("toutiao", 1).ads.get(0).getTitle());
    }

    private String sourceOf(String posId) throws Exception {
        Result result = request(posId, 1);
        assertNull(result.error);
        return result.ads.get(0).getAdInfo2().getSource();
    }

    @Test
    public void loopWeightAndFirstPickTheirNetworks() throws Exception {
        List<String> looped = new ArrayList<>();
        List<String> weighted = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            looped.add(sourceOf("looped"));
        }
        for (int i = 0; i < 3; i++) {
            weighted.add(sourceOf("weighted"));
        }
        // Loop alternates strictly in listing order.
        assertEquals("[tanx, fancy, tanx, fancy]", looped.toString());
        assertEquals("[tanx, tanx, fancy]", weighted.toString());

        // "first" asks both networks; two ads come back when two are asked for.
        Result raced = request("raced", 2);
        assertEquals(2, raced.ads.size());
        // One hit for each raced network shows both were asked.
        assertFalse(host.server.hits("/ad/request").isEmpty());
        assertFalse(host.server.hits("/api/ad/union/get_ads_json").isEmpty());
    }

    @Test
    public void weightedPositionsRotateEachOnItsOwn() throws Exception {
        List<String> sources = new ArrayList<>();
        for (String posId : new String[]{"weighted", "weighted", "weighted2", "weighted"}) {
            sources.add(posId + ":" + sourceOf(posId));
        }
        // The cycle of "weighted" runs on across the "weighted2" request: tanx, tanx, then fancy.
        assertEquals("[weighted:tanx, weighted:tanx, weighted2:fancy, weighted:fancy]",
                sources.toString());
    }
}
