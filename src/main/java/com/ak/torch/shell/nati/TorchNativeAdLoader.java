/*
 * Native ad loader that forwards its requests through the bridge. The loadAds overloads turn zero
 * or more TorchAdSpace values into a list with TorchUtils.buildAdSpaceJsonList. That list is sent
 * under one id, or under another id together with a total request count for banner and feeds. The
 * setters forward extras, keywords, recommendation tag ids and recommended apps under their own
 * ids, and destroy sends a separate call.
 */
package com.ak.torch.shell.nati;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ak.torch.common.bridge.BridgeObject;
import com.ak.torch.common.bridge.BridgeObjectProxy;
import com.ak.torch.shell.base.TorchAdSpace;
import com.ak.torch.shell.base.TorchUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * 原生广告加载器
 */
public class TorchNativeAdLoader extends BridgeObjectProxy{

    public static int REFRESH_FIRST = 0;
    public static int REFRESH_UP = 1;
    public static int REFRESH_DOWN = 2;

    public TorchNativeAdLoader(BridgeObject bridgeObject) {
        super(bridgeObject);
    }

    public TorchNativeAdLoader() {

    }

    /**
     * 拉取广告(无标签）
     */
    public void loadAds() {
        // An empty array is passed rather than null, so buildAdSpaceJsonList always receives an
        // array, even when there are no ad spaces.
        loadAds(new TorchAdSpace[]{});
    }

    /**
     * 拉取广告
     * @param adSpaces
     */
    public void loadAds(TorchAdSpace...adSpaces) {
        invoke(73001,TorchUtils.buildAdSpaceJsonList(adSpaces));
    }

    /**
     * 同时获取feeds和banner
     * @param requestNum banner feeds的数量之和
     */
    public void loadAds(int requestNum) {
        // This delegates to the varargs form with an empty array and keeps requestNum unchanged.
        loadAds(requestNum, new TorchAdSpace[]{});
    }

    /**
     * 同时获取feeds和banner
     * @param adSpaces 广告位
     * @param requestNum banner feeds的数量之和
     */
    public void loadAds(int requestNum,TorchAdSpace...adSpaces) {
        // The count comes before the space list, which keeps this on an id different from the
        // plain loadAds.
        invoke(73007, requestNum,TorchUtils.buildAdSpaceJsonList(adSpaces));
    }

    public void setExtras(HashMap<String, String> extras) {
        invoke(73004, extras);
    }

    /**
     * 设置关键字
     * @param keyWords
     */
    public void setKeyWords(HashSet<String> keyWords) {
        invoke(73003, keyWords);
    }

    public void destroy() {
        invoke(73002);
    }

    /**
     * 设置动态刷新标签
     * @param recomTagIds
     */
    public void setRecomTagIds(HashSet<String> recomTagIds) {
        invoke(73005, recomTagIds);
    }

    /**
     * 构建推荐app
     *
     * @param pkgs     包名
     * @param tagids   标签
     */
    public void setRecomApp(@NonNull String pkgs, @Nullable String tagids) {
        // tagids may be null, as its annotation allows, and is passed through as is; pkgs is
        // expected to be non-null.
        invoke(73006, pkgs, tagids);
    }
}
