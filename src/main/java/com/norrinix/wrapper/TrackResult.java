/*
 * Records the outcome of firing tracking URLs as a tree: each node has an optional connect flag,
 * host, status code, message and body, plus child results, all put together through Builder. Unset
 * fields are kept out of the map rather than stored as null, so isAnyConnected and toJson, which
 * both walk the children recursively, can tell an unset flag from false and leave absent fields
 * out of the JSON.
 */
package com.norrinix.wrapper;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从广告平台返回的展示、点击等的监控结果。
 */
public class TrackResult {

    private static final String KEY_CONNECT = "connect";
    private static final String KEY_HOST = "host";
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
    private static final String KEY_BODY = "body";
    private static final String KEY_CHILDREN = "children";

    /**
     * Holds only keys that were given non-null values, so a missing entry means never set.
     */
    private Map<String, Object> data;

    private List<TrackResult> children;

    /**
     * Takes the builder's map and list directly, so later calls on that builder also change this
     * result.
     */
    private TrackResult(Builder builder) {
        data = builder.data;
        children = builder.children;
    }

    /**
     * Tells a never-set flag apart from false, which lets toJson leave connect out entirely on
     * nodes such as parents that never set it.
     */
    private boolean hasConnect() {
        return data.get(KEY_CONNECT) != null;
    }

    private boolean isConnect() {
        Object value = data.get(KEY_CONNECT);
        return value != null && (Boolean) value;
    }

    /**
     * Recursive OR over the whole tree: a parent with no flag whose children are false and true
     * gives true.
     */
    public boolean isAnyConnected() {
        boolean connect = isConnect();
        for (TrackResult child : children) {
            connect |= child.isAnyConnected();
        }
        return connect;
    }

    public String toJsonString() {
        return toJson(this);
    }

    public String getHost() {
        return (String) data.get(KEY_HOST);
    }

    public String getCode() {
        return (String) data.get(KEY_CODE);
    }

    public String getMsg() {
        return (String) data.get(KEY_MSG);
    }

    public String getBody() {
        return (String) data.get(KEY_BODY);
    }

    public static String toJson(TrackResult result) {
        try {
            JSONObject json = new JSONObject();
            if (result.hasConnect()) {
                json.put(KEY_CONNECT, result.isConnect());
            }
            if (result.getHost() != null) {
                json.put(KEY_HOST, result.getHost());
            }
            if (result.getCode() != null) {
                json.put(KEY_CODE, result.getCode());
            }
            if (result.getMsg() != null) {
                json.put(KEY_MSG, result.getMsg());
            }
            if (result.getBody() != null) {
                json.put(KEY_BODY, result.getBody());
            }
            // Each child is added as its own JSON string, so children appear as an array of
            // strings rather than nested objects.
            if (!result.children.isEmpty()) {
                JSONArray array = new JSONArray();
                for (TrackResult child : result.children) {
                    array.add(toJson(child));
                }
                json.put(KEY_CHILDREN, array);
            }
            return json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any failure while building the JSON is printed and yields null.
        return null;
    }

    @Override
    public String toString() {
        return TrackResult.toJson(this);
    }

    public static class Builder {
        private Map<String, Object> data;
        private List<TrackResult> children;

        public Builder() {
            data = new HashMap<>();
            children = new ArrayList<>();
        }

        /**
         * The host is parsed from the URL; when none can be parsed it is null, and putValue leaves
         * the host unset.
         */
        public Builder(String url) {
            this();
            setHost(Uri.parse(url).getHost());
        }

        public Builder setConnect(boolean connect) {
            putValue(KEY_CONNECT, connect);
            return this;
        }

        public Builder setHost(String host) {
            putValue(KEY_HOST, host);
            return this;
        }

        public Builder setCode(String code) {
            putValue(KEY_CODE, code);
            return this;
        }

        public Builder setMsg(String msg) {
            putValue(KEY_MSG, msg);
            return this;
        }

        public Builder setBody(String body) {
            putValue(KEY_BODY, body);
            return this;
        }

        public Builder setHostFromUrl(String url) {
            setHost(Uri.parse(url).getHost());
            return this;
        }

        public Builder addChild(TrackResult child) {
            if (child != null) {
                this.children.add(child);
            }
            return this;
        }

        public TrackResult build() {
            return new TrackResult(this);
        }


        /**
         * Drops null values and empty keys, which keeps the data map free of null entries.
         */
        public void putValue(String key, Object value) {
            if (!TextUtils.isEmpty(key) && value != null) {
                data.put(key, value);
            }
        }
    }

}
