/*
 * Holds the settings of one ad slot, set through chained setters that each return this, and turns
 * them into one JSONObject with getAdSpaceJSON. List settings (sizes, info types, keywords, A/B
 * test ids) are JSONArrays created on first use. Each call appends to them rather than replacing
 * them, and a list never set stays null.
 */
package com.ak.torch.shell.base;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * des:广告位
 */
public class TorchAdSpace {

    /**
     * Sent as "adnum" when setAdNum is never called.
     */
    private int adNum = -1;

    private String adSpaceId;

    private JSONArray adSizes;

    private JSONArray adInfoTypes;

    private String pageChannel;

    private JSONArray keyWords;

    private JSONArray abTestIds;

    /**
     * The values are 1, 2 (from 1 << 1), 3 and 4, so they are separate codes for addAdInfoType
     * rather than combinable bit flags, since 3 equals 1 | 2.
     */
    public static int INFO_SINGLE_IMG = 1;
    public static int INFO_LINKAGE_IMG = 1 << 1;
    public static int INFO_MULTI_IMG = 3;
    public static int INFO_VIDEO = 4;

    /**
     * 获取广告信息
     */
    public JSONObject getAdSpaceJSON() {
        JSONObject adSpaceObj = new JSONObject();
        // JSONObject.put with a null value leaves the key out, so unset fields such as channel or
        // keywords do not appear in the result.
        try {
            adSpaceObj.put("adspaceid", adSpaceId);
            adSpaceObj.put("adnum", adNum);
            adSpaceObj.put("sizes", adSizes);
            adSpaceObj.put("adinfo_type", adInfoTypes);
            adSpaceObj.put("ab_test_ids", abTestIds);
            adSpaceObj.put("keywords", keyWords);
            adSpaceObj.put("channel", pageChannel);
        } catch (JSONException e) {

        }
        return adSpaceObj;
    }

    public TorchAdSpace(String adSpaceId) {
        this.adSpaceId = adSpaceId;
    }

    /**
     * 设置广告展示数量
     */
    public TorchAdSpace setAdNum(int adNum) {
        this.adNum = adNum;
        return this;
    }

    public TorchAdSpace setABTest(int... ids) {
        // A null varargs array is ignored, but setABTest() with no arguments still creates an
        // empty array, which is sent as [].
        if (ids != null) {
            if (abTestIds == null) {
                abTestIds = new JSONArray();
            }
            for (int id : ids) {
                abTestIds.put(id);
            }
        }
        return this;
    }

    public TorchAdSpace setKeyWords(String... keyWords) {
        if (keyWords != null) {
            if (this.keyWords == null) {
                this.keyWords = new JSONArray();
            }
            for (String word : keyWords) {
                this.keyWords.put(word);
            }
        }
        return this;
    }

    public TorchAdSpace setPageChannel(String pageChannel) {
        this.pageChannel = pageChannel;
        return this;
    }

    /**
     * 添加广告大小
     */
    public TorchAdSpace addAdSize(int width, int height) {
        if (adSizes == null) {
            adSizes = new JSONArray();
        }
        // Each call appends one {"w":width,"h":height} entry, so calling addAdSize(640, 100) twice
        // yields two identical entries.
        JSONObject adSize = new JSONObject();
        try {
            adSize.put("w", width);
            adSize.put("h", height);
            adSizes.put(adSize);
        } catch (JSONException e) {

        }
        return this;
    }

    public TorchAdSpace addAdInfoType(int... types) {
        if (types != null) {
            if (adInfoTypes == null) {
                adInfoTypes = new JSONArray();
            }

            for (int type : types) {
                adInfoTypes.put(type);
            }
        }

        return this;
    }
}
