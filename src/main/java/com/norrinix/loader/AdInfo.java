package com.norrinix.loader;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.norrinix.ad.AdInfo2;
import com.norrinix.core.ReaperCore;

import java.io.File;

/**
 * An ad as the app sees it: what to show, and the calls to make when it is shown or clicked.
 */
public class AdInfo {
    /**
     * Used when the network gives no source mark; an empty mark counts as none.
     */
    private static final String DEFAULT_AD_FLAG = "广告";

    private final AdInfo2 ad;
    private File imgFile;

    public AdInfo(AdInfo2 ad) {
        this.ad = ad;
    }

    /** The SDK's own record of this ad. */
    public AdInfo2 getAdInfo2() {
        return ad;
    }

    public String getUuid() {
        return ad.getUuid();
    }

    /** The "ad" mark shown on the ad, with the network's source mark when it gave one. */
    public String getAdFlag() {
        String mark = ad.getAdSourceMark();
        return TextUtils.isEmpty(mark) ? DEFAULT_AD_FLAG : mark;
    }

    /** The image already fetched to the material cache, or null. */
    public File getImgFile() {
        return imgFile;
    }

    /**
     * Package-private, so only code in the loader package records the cached file.
     */
    void setImgFile(File imgFile) {
        this.imgFile = imgFile;
    }

    /**
     * The first of these that is present: the single image URL, the first entry of the URL list,
     * then the first material whose type is not 1. Null when none of them gives one.
     */
    public String getImgUrl() {
        if (!TextUtils.isEmpty(ad.getImageUrl())) {
            return ad.getImageUrl();
        }
        if (ad.getImageUrls() != null && !ad.getImageUrls().isEmpty()) {
            return ad.getImageUrls().get(0);
        }
        for (AdInfo2.AdMaterial material : ad.getMaterials()) {
            if (material.type != 1) {
                return material.url;
            }
        }
        return null;
    }

    public String getVideoUrl() {
        return ad.getVideoUrl();
    }

    public int getVideoDuration() {
        return ad.getVideoDuration();
    }

    public String getTitle() {
        return ad.getTitle();
    }

    public String getDesc() {
        return ad.getDesc();
    }

    public String getAppPackageName() {
        return ad.getAppPackageName();
    }

    public String getAppName() {
        return ad.getAppName();
    }

    public String getAppIconUrl() {
        return ad.getIconUrl();
    }

    public int getAppVersionCode() {
        return ad.getAppVersionCode();
    }

    public long getAppSize() {
        return ad.getAppSize();
    }

    public void onAdShow(View view) {
        ReaperCore.getInstance().onAdShow(ad, view);
    }

    public void onAdClicked(Activity activity, View view, int downX, int downY, int upX, int upY) {
        // The touch points are stored on the ad before the core is told of the click, so the core
        // reads them from the ad itself.
        ad.setTouch(downX, downY, upX, upY);
        ReaperCore.getInstance().onAdClicked(ad, activity, view, false);
    }

    /** A click on the ad's download component rather than on the ad itself. */
    public void onComponentClicked(Activity activity, View view, int downX, int downY, int upX,
                                   int upY) {
        ad.setTouch(downX, downY, upX, upY);
        // The flag on the ad and the true passed to the core both mark this as a component click;
        // onAdClicked passes false.
        ad.setComponentClicked(true);
        ReaperCore.getInstance().onAdClicked(ad, activity, view, true);
    }

    @NonNull
    @Override
    public String toString() {
        return "loader.AdInfo{" + ad + "}";
    }
}
