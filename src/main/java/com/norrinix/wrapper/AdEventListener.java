package com.norrinix.wrapper;

import com.norrinix.ad.AdInfo2;

/**
 * Callbacks for the ad lifecycle. onAdProgress passes the current video playback position.
 */
public interface AdEventListener {
    /**
     * 广告曝光
     */
    void onAdShow(AdInfo2 adInfo);

    /**
     * 视频进度曝光
     *
     * @param currentPosition 当前视频播放进度
     */
    void onAdProgress(AdInfo2 adInfo, int currentPosition);

    /**
     * 广告点击
     */
    void onAdClick(AdInfo2 adInfo);

    /**
     * 广告关闭
     */
    void onAdClose(AdInfo2 adInfo);

    /**
     * 视频播放完成
     */
    void onAdComplete(AdInfo2 adInfo);

    /**
     * 广告跳过
     */
    void onAdSkip(AdInfo2 adInfo);

    /**
     * Reports a failed ad with an error code and a message.
     */
    void onAdFailed(String errCode, String errMsg);

    /**
     * Reports an exception thrown while handling the ad, with the cause.
     */
    void onAdException(String errMsg, Throwable t);

    /**
     * An app download of the ad started.
     */
    void onDownloadStarted(AdInfo2 adInfo);

    /**
     * @param progress 0..100
     */
    void onDownloadProgress(AdInfo2 adInfo, int progress);

    /**
     * The app of the ad with this uuid is saved at path.
     */
    void onDownloadCompleted(String uuid, String path);

    void onDownloadFailed(String uuid, Throwable t);
}
