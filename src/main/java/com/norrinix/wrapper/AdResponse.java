package com.norrinix.wrapper;

import com.norrinix.ad.AdInfo2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A network's answer to one AdRequest: its ads, or why there are none. Built with
 * AdResponseBuilder.
 */
public class AdResponse {
    /**
     * Stays false until setSucceed(true), even when ads were added.
     */
    private boolean succeed;
    private String errMsg;
    private String responseBody;
    private String adSource;
    private String requestId;
    private String uuid;
    private String posId;
    private String appId;
    private String adType;
    private final List<AdInfo2> adInfos = new ArrayList<>();

    public boolean isSucceed() {
        return succeed;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getAdSource() {
        return adSource;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getPosId() {
        return posId;
    }

    public List<AdInfo2> getAdInfos() {
        // A read-only view of the live list: ads added through the builder after build still show
        // through it.
        return Collections.unmodifiableList(adInfos);
    }

    public static class AdResponseBuilder {
        /**
         * build() returns this same instance every time, not a copy, so setters called after build
         * still change the response.
         */
        private final AdResponse response = new AdResponse();

        public AdResponseBuilder addAdInfo(AdInfo2 adInfo) {
            // Null ads are dropped, so the list never holds null.
            if (adInfo != null) {
                response.adInfos.add(adInfo);
            }
            return this;
        }

        /**
         * Counts only the ads added; it says nothing of the succeed flag.
         */
        public boolean isEmpty() {
            return response.adInfos.isEmpty();
        }

        public AdResponseBuilder setSucceed(boolean succeed) {
            response.succeed = succeed;
            return this;
        }

        public AdResponseBuilder setErrMsg(String errMsg) {
            response.errMsg = errMsg;
            return this;
        }

        public AdResponseBuilder setResponseBody(String body) {
            response.responseBody = body;
            return this;
        }

        public AdResponseBuilder setAdSourceName(String source) {
            response.adSource = source;
            return this;
        }

        public AdResponseBuilder setRequestId(String requestId) {
            response.requestId = requestId;
            return this;
        }

        public AdResponseBuilder setUuid(String uuid) {
            response.uuid = uuid;
            return this;
        }

        public AdResponseBuilder setPosId(String posId) {
            response.posId = posId;
            return this;
        }

        public AdResponseBuilder setAppId(String appId) {
            response.appId = appId;
            return this;
        }

        public AdResponseBuilder setAdType(String adType) {
            response.adType = adType;
            return this;
        }

        public AdResponse build() {
            return response;
        }

    }

}
