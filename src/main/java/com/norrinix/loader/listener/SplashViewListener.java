package com.norrinix.loader.listener;

/**
 * 开屏广告事件监听类
 */
public interface SplashViewListener {

    /**
     * 广告曝光回调
     */
    void onSplashAdShow();

    /**
     * 广告点击回调
     */
    void onSplashAdClick();

    /**
     * 广告消失回调
     *
     * 广告被关闭、视频播放完成、点击跳过等。
     */
    void onSplashAdDismiss();

    /**
     * 广告加载失败
     *
     * @param failReason
     */
    void onSplashAdFailed(String failReason);
}
