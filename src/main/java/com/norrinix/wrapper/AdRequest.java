package com.norrinix.wrapper;

import com.norrinix.ad.AdInfo2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One ad request to one network: the SDK's position, the network's ids for it, how many ads of
 * what type and size.
 */
public class AdRequest {
    /** Ad types: feed (native) and app-open (splash) ads. */
    public static final String TYPE_FEED = "feed_adv";
    public static final String TYPE_SPLASH = "openapp_adv";

    /**
     * Two separate random ids, fixed per instance. Only requestId reaches the response builder.
     */
    private final String requestId = UUID.randomUUID().toString();
    private final String uuid = UUID.randomUUID().toString();
    private String localPosId;
    private String adPositionId;
    private String appId;
    private String appPackageName;
    /**
     * Until the setters are called, a request is for one feed ad of size 0 x 0.
     */
    private String adType = TYPE_FEED;
    private int adCount = 1;
    private int width;
    private int height;
    /**
     * The getters return these collections themselves, so callers add keywords and categories to
     * them directly.
     */
    private List<String> keyWords = new ArrayList<>();
    private HashSet<String> categories = new HashSet<>();
    /**
     * Null keys and values are allowed. getParam returns null both for a missing key and for a key
     * stored with null.
     */
    private final Map<String, Object> extras = new HashMap<>();

    public AdRequest(String localPosId, String adPositionId, String appId) {
        this.localPosId = localPosId;
        this.adPositionId = adPositionId;
        this.appId = appId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUuid() {
        return uuid;
    }

    /** The SDK's own position id. */
    public String getLocalPosId() {
        return localPosId;
    }

    /** The network's position id. */
    public String getAdPositionId() {
        return adPositionId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public int getAdCount() {
        return adCount;
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getAdWidth() {
        return width;
    }

    public int getAdHeight() {
        return height;
    }

    public List<String> getKeyWords() {
        return keyWords;
    }

    public HashSet<String> getCategories() {
        return categories;
    }

    /** Network-specific values of the position's config. */
    public Map<String, Object> getExtras() {
        return extras;
    }

    public Object getParam(String key) {
        return extras.get(key);
    }

    public void putParam(String key, Object value) {
        extras.put(key, value);
    }

    /** A new ad of the named network for this request, sized as requested. */
    public AdInfo2 createAdInfo(String source) {
        // Each call makes a new ad; only the source and the requested size are set on it.
        AdInfo2 adInfo = new AdInfo2();
        adInfo.setSource(source);
        adInfo.setAdSize(width, height);
        return adInfo;
    }

    /** A response builder with this request's ids and the named network filled in. */
    public AdResponse.AdResponseBuilder createResponseBuilder(String source) {
        AdResponse.AdResponseBuilder builder = new AdResponse.AdResponseBuilder();
        // The SDK's own position id is filled in, not the network's. The uuid and appId are left
        // unset.
        builder.setAdSourceName(source).setRequestId(requestId).setPosId(localPosId)
                .setAdType(adType);
        return builder;
    }

}
