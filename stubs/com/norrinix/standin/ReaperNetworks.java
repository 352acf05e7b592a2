package com.norrinix.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norrinix.common.utils.DigestUtils;
import com.norrinix.wrapper.tanx.TanxSsp;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ad networks behind the eight HTTP wrappers: answers each network's ad request
 * (told apart by the X-Reaper-Host header) in that network's format, with one ad made from the
 * request: its position id (the first "pos-..." id the request carries, else its "app-..." id) in
 * the title, tracking
 * urls on this server under /track/NETWORK/. Set a network to "empty" or "error" to answer
 * without an ad or with HTTP 500.
 */
public class ReaperNetworks implements ReaperServer.Handler {
    private static final Pattern POS = Pattern.compile("pos-[A-Za-z0-9-]+");
    private static final Pattern APP = Pattern.compile("app-[A-Za-z0-9-]+");

    /** A 1x1 image for every ad. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final ReaperServer server;
    private final java.util.Map<String, String> modes = new java.util.concurrent.ConcurrentHashMap<>();

    public ReaperNetworks(ReaperServer server) {
        this.server = server;
        server.route("/", this);
    }

    /** "ad" (default), "empty" or "error". */
    public void setMode(String network, String mode) {
        modes.put(network, mode);
    }

    private String track(String network, String event) {
        return server.url() + "/track/" + network + "/" + event;
    }

    private JSONArray urls(String network, String event) {
        JSONArray array = new JSONArray();
        array.add(track(network, event));
        return array;
    }

    private String image(String network) {
        return server.url() + "/img/" + network + ".png";
    }

    @Override
    public ReaperServer.Answer answer(ReaperServer.Hit hit) throws Exception {
        String network = network(hit.host);
        if (network == null) {
            if (hit.path.startsWith("/img/")) {
                return new ReaperServer.Answer(200, "image/png", PNG);
            }
            return hit.path.startsWith("/track/") ? ReaperServer.Answer.status(200)
                    : ReaperServer.Answer.status(404);
        }
        String mode = modes.containsKey(network) ? modes.get(network) : "ad";
        if ("error".equals(mode)) {
            return ReaperServer.Answer.status(500);
        }
        boolean empty = "empty".equals(mode);
        String request = new String(hit.body, StandardCharsets.ISO_8859_1) + " "
                + (hit.query == null ? "" : java.net.URLDecoder.decode(hit.query, "UTF-8"));
        if ("huayi".equals(network)) {
            request = DigestUtils.decrypt(new String(hit.body, StandardCharsets.UTF_8),
                    DigestUtils.DEFAULT_CIPHER, DigestUtils.CIPHER_KEYS.get(DigestUtils.DEFAULT_CIPHER),
                    DigestUtils.CIPHER_IVS.get(DigestUtils.DEFAULT_CIPHER));
        }
        String text = request == null ? "" : request;
        Matcher matcher = POS.matcher(text);
        Matcher app = APP.matcher(text);
        String pos = matcher.find() ? matcher.group() : app.find() ? app.group() : "unknown";
        String title = "Ad " + pos;
        switch (network) {
            case "huzhong":
            case "fancy":
                return ReaperServer.Answer.json(s2s(network, title, empty));
            case "aiclk":
                return ReaperServer.Answer.json(aiclk(title, empty));
            case "huayi":
                return new ReaperServer.Answer(200, "text/plain", DigestUtils.encrypt(
                        huayi(title, empty), DigestUtils.DEFAULT_CIPHER,
                        DigestUtils.CIPHER_KEYS.get(DigestUtils.DEFAULT_CIPHER),
                        DigestUtils.CIPHER_IVS.get(DigestUtils.DEFAULT_CIPHER))
                        .getBytes(StandardCharsets.UTF_8));
            case "iflytek":
                return ReaperServer.Answer.json(iflytek(title, empty));
            case "inmobi":
                return ReaperServer.Answer.json(inmobi(title, empty));
            case "toutiao":
                return ReaperServer.Answer.json(toutiao(title, empty));
            default:
                return new ReaperServer.Answer(200, "application/octet-stream",
                        tanx(TanxSsp.Request.parseFrom(hit.body), empty));
        }
    }

    private static String network(String host) {
        if (host == null) {
            return null;
        }
        switch (host) {
            case "x.fastapi.net":
            case "sx.g.fastapi.net":
                return "huzhong";
            case "g.fancyapi.com":
            case "g.test.amnetapi.com":
                return "fancy";
            case "api.aiclk.com":
            case "testapi.aiclk.com":
                return "aiclk";
            case "adapi.example":
                return "huayi";
            case "ws.voiceads.cn":
                return "iflytek";
            case "c2s.w.inmobi.cn":
                return "inmobi";
            case "is.snssdk.com":
                return "toutiao";
            case "ope.tanx.com":
                return "tanx";
            default:
                return null;
        }
    }

    /** The s2s format two networks share: {"ad":[{...}], "version", "pt", "reqid"}. */
    private String s2s(String network, String title, boolean empty) {
        JSONObject ad = new JSONObject();
        ad.put("sid", "sid-1");
        ad.put("aid", "aid-1");
        ad.put("mime", "img");
        ad.put("src", image(network));
        ad.put("width", 640);
        ad.put("height", 320);
        ad.put("title", title);
        ad.put("desc", "From " + network);
        ad.put("url", server.url() + "/landing/" + network);
        ad.put("action", 1);
        JSONObject imp = new JSONObject();
        imp.put("0", urls(network, "imp"));
        ad.put("imp", imp);
        ad.put("clk", urls(network, "clk"));
        JSONObject body = new JSONObject();
        body.put("ad", empty ? new JSONArray() : new JSONArray(Arrays.<Object>asList(ad)));
        body.put("version", "1");
        body.put("pt", 1);
        body.put("reqid", "req-1");
        return body.toJSONString();
    }

    private String aiclk(String title, boolean empty) {
        JSONObject snippet = new JSONObject();
        snippet.put("url", image("aiclk"));
        snippet.put("c_url", server.url() + "/landing/aiclk");
        snippet.put("width", 640);
        snippet.put("height", 320);
        snippet.put("title", title);
        snippet.put("desc", "From aiclk");
        snippet.put("imp", urls("aiclk", "imp"));
        snippet.put("clk", urls("aiclk", "clk"));
        JSONObject material = new JSONObject();
        material.put("type", 2);
        material.put("interaction_type", 1);
        material.put("image_snippet", snippet);
        JSONObject ads = new JSONObject();
        ads.put("material_type", 1);
        ads.put("native_material", material);
        if (empty) {
            ads = new JSONObject();
            ads.put("material_type", 0);
            ads.put("html_snippet", "");
        }
        JSONObject body = new JSONObject();
        body.put("ads", ads);
        return body.toJSONString();
    }

    private String huayi(String title, boolean empty) {
        JSONObject img = new JSONObject();
        img.put("url", image("huayi"));
        img.put("width", 640);
        img.put("height", 320);
        img.put("type", 1);
        JSONObject nativ = new JSONObject();
        JSONObject titleJson = new JSONObject();
        titleJson.put("text", title);
        nativ.put("title", titleJson);
        nativ.put("desc", "From huayi");
        nativ.put("imgList", new JSONArray(Arrays.<Object>asList(img)));
        JSONObject adm = new JSONObject();
        adm.put("style", 1);
        adm.put("nativ", nativ);
        JSONObject interaction = new JSONObject();
        interaction.put("url", server.url() + "/landing/huayi");
        JSONObject creative = new JSONObject();
        creative.put("interaction_type", "1");
        creative.put("interaction_object", interaction);
        creative.put("adm", adm);
        JSONObject ad = new JSONObject();
        ad.put("creative", new JSONArray(Arrays.<Object>asList(creative)));
        JSONObject body = new JSONObject();
        body.put("ads", empty ? new JSONArray() : new JSONArray(Arrays.<Object>asList(ad)));
        body.put("error_code", empty ? "102" : "0");
        return body.toJSONString();
    }

    private String iflytek(String title, boolean empty) {
        JSONObject ad = new JSONObject();
        ad.put("type", 1);
        ad.put("title", title);
        ad.put("sub_title", "From iflytek");
        ad.put("image", image("iflytek"));
        ad.put("w", 640);
        ad.put("h", 320);
        ad.put("adtype", "redirect");
        ad.put("landing_url", server.url() + "/landing/iflytek");
        ad.put("impr_url", urls("iflytek", "imp"));
        ad.put("click_url", urls("iflytek", "clk"));
        JSONObject body = new JSONObject();
        body.put("rc", empty ? 70204 : 70200);
        if (!empty) {
            body.put("batch_ma", new JSONArray(Arrays.<Object>asList(ad)));
        }
        return body.toJSONString();
    }

    private String inmobi(String title, boolean empty) {
        JSONObject shot = new JSONObject();
        shot.put("url", image("inmobi"));
        shot.put("width", 640);
        shot.put("height", 320);
        JSONObject content = new JSONObject();
        content.put("title", title);
        content.put("description", "From inmobi");
        content.put("screenshots", shot);
        JSONObject click = new JSONObject();
        click.put("urls", urls("inmobi", "clk"));
        JSONObject show = new JSONObject();
        show.put("urls", urls("inmobi", "imp"));
        JSONObject tracking = new JSONObject();
        tracking.put("8", click);
        tracking.put("18", show);
        JSONObject ad = new JSONObject();
        ad.put("openExternal", false);
        ad.put("isApp", false);
        ad.put("pubContent", content);
        ad.put("landingPage", server.url() + "/landing/inmobi");
        ad.put("eventTracking", tracking);
        JSONObject body = new JSONObject();
        body.put("ads", empty ? new JSONArray() : new JSONArray(Arrays.<Object>asList(ad)));
        body.put("requestId", "req-1");
        return body.toJSONString();
    }

    private String toutiao(String title, boolean empty) {
        JSONObject image = new JSONObject();
        image.put("url", image("toutiao"));
        image.put("width", 640);
        image.put("height", 320);
        JSONObject creative = new JSONObject();
        creative.put("creative_type", 2);
        creative.put("interaction_type", 2);
        creative.put("image", image);
        creative.put("target_url", server.url() + "/landing/toutiao");
        creative.put("title", title);
        creative.put("description", "From toutiao");
        creative.put("show_url", urls("toutiao", "imp"));
        creative.put("click_url", urls("toutiao", "clk"));
        JSONObject ad = new JSONObject();
        ad.put("ad_id", "ad-1");
        ad.put("creative", creative);
        JSONObject body = new JSONObject();
        body.put("request_id", "req-1");
        body.put("status_code", empty ? 20001 : 20000);
        if (!empty) {
            body.put("ads", new JSONArray(Arrays.<Object>asList(ad)));
        }
        return body.toJSONString();
    }

    private byte[] tanx(TanxSsp.Request request, boolean empty) {
        TanxSsp.Response.Builder response = TanxSsp.Response.newBuilder()
                .setId(request.getId()).setStatus(0);
        if (!empty && request.getImpCount() > 0) {
            TanxSsp.Request.Impression imp = request.getImp(0);
            TanxSsp.Response.Seat.Ad.NativeAd nativeAd = TanxSsp.Response.Seat.Ad.NativeAd
                    .newBuilder()
                    .addAttr(attr("title", "Ad " + imp.getPid()))
                    .addAttr(attr("description", "From tanx " + imp.getWidth() + "x"
                            + imp.getHeight()))
                    .addAttr(attr("img_url", image("tanx")))
                    .build();
            TanxSsp.Response.Seat.Ad ad = TanxSsp.Response.Seat.Ad.newBuilder()
                    .setId("ad-1")
                    .setClickThroughUrl(server.url() + "/landing/tanx")
                    .addImpressionTrackingUrl(track("tanx", "imp"))
                    .addClickTrackingUrl(track("tanx", "clk"))
                    .setNativeAd(nativeAd)
                    .build();
            response.addSeat(TanxSsp.Response.Seat.newBuilder().setId("seat-1").addAd(ad));
        }
        return response.build().toByteArray();
    }

    private static TanxSsp.Response.Seat.Ad.NativeAd.Attr attr(String name, String value) {
        return TanxSsp.Response.Seat.Ad.NativeAd.Attr.newBuilder().setName(name).setValue(value)
                .build();
    }
}
