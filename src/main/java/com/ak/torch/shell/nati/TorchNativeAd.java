/*
 * Typed wrapper over a bridged native ad object. Every method after the constructor forwards its
 * arguments to invoke under a fixed numeric id. Getters cast the result after passing it through
 * check with a fallback: an empty JSONObject, "-1", -1, "" or false. The methods fall into four
 * groups: content and metadata queries; show, close and click reports that return nothing;
 * companion-component calls; and video reports, whose state form takes the VIDEO_* codes. No
 * fields are declared here.
 */
package com.ak.torch.shell.nati;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import com.ak.torch.common.base.ActionCallBack;
import com.ak.torch.common.bridge.BridgeObject;
import com.ak.torch.common.bridge.BridgeObjectProxy;
import com.lucan.ajtools.annotations.AJDelete;
import com.lucan.ajtools.tag.Indate;

import org.json.JSONObject;

@AJDelete
public class TorchNativeAd extends BridgeObjectProxy{

    public TorchNativeAd(BridgeObject bridgeObject) {
        super(bridgeObject);
    }

    /**
     * 广告内容
     */
    public JSONObject getContent() {
        return (JSONObject)check(invoke(73201),new JSONObject());
    }

    /**
     * 可点击action id
     */
    public String getKey() {
        return (String)check(invoke(73209),"-1");
    }

    /**
     * 渲染成功后，曝光
     * @param adContainer
     */
    public void onAdShowed(View adContainer) {
        // This single-argument form always reports isOwnRender as false, so it shares its call id
        // with the two-argument overload below.
        invoke(73203,adContainer,false);
    }

    /**
     * 曝光上报（包括自渲染模式下
     * @param adContainer
     */
    @AJDelete(indate = Indate.OUTER)
    public void onAdShowed(View adContainer,boolean isOwnRender) {
        invoke(73203,adContainer,isOwnRender);
    }

    /**
     * 关闭广告
     */
    public void onAdClosed() {
        invoke(73204);
    }

    /**
     * 关闭广告带坐标和关闭类型参数
     */
    public void onAdClosed(int closeType, String coor) {
        // This uses a different id from the no-argument onAdClosed, so the two are separate calls,
        // not one call with default values.
        invoke(73219, closeType, coor);
    }

    /**
     * 行为类型
     */
    public int getActionType() {
        // The result is cast to Integer and then unboxed; the -1 fallback is autoboxed to Integer,
        // so the cast holds if check returns it.
        return (Integer)check(invoke(73205),-1);
    }

    /**
     * app状态
     */
    public int getAPPStatus() {
        return (Integer)check(invoke(73206),-1);
    }

    /**
     * 广告位id
     */
    public String getAdSpaceId() {
        return (String)check(invoke(73213),"");
    }

    /**
     * 获得apk的基本信息
     */
    public JSONObject getAPPInfo() {
        return (JSONObject)check(invoke(73214),new JSONObject());
    }

    /**
     * 点击广告
     */
    public void onAdClick(Activity activity, View view, Point mDownPoint, Point mUpPoint) {
        invoke(73217, activity, view, mDownPoint, mUpPoint);
    }

    public void onAdClick(Activity activity, View view, int mActionType, ActionCallBack callBack, Point mDownPoint, Point mUpPoint) {
        // This variant also carries the action type and a callback, under its own id separate from
        // the four-argument click.
        invoke(73218, activity, view, mActionType, callBack, mDownPoint, mUpPoint);
    }

    /**
     * 是否含有伴屏
     */
    @AJDelete(indate = Indate.OUTER)
    public boolean hasComponent() {
        return (Boolean)check(invoke(80001),false);
    }

    /**
     * 获取伴屏Js
     */
    @AJDelete(indate = Indate.OUTER)
    public String getComponentName() {
        return (String)check(invoke(80002),"");
    }

    /**
     * 伴屏的点击判断
     */
    @AJDelete(indate = Indate.OUTER)
    public void onComClick(Point point) {
        // Only the point comes from the caller; the second and third arguments are fixed at 0 and
        // null.
        invoke(80003,point,0,null);
    }

    /**
     * 有视频？
     */
    public boolean hasVideo() {
        return (Boolean)check(invoke(75001),false);
    }
    /**
     * 视频进度改变
     */
    public void onVideoChanged(int progress, int totalDuration) {
        // This progress overload takes two ints; the state overload below is told apart by its
        // leading View parameter and its own id.
        invoke(75002, progress, totalDuration);
    }


    /**
     * These codes are the values for the what argument of the three-argument onVideoChanged.
     */
    public static final int VIDEO_START = 81;
    public static final int VIDEO_PAUSE = 82;
    public static final int VIDEO_CONTINUE = 83;
    public static final int VIDEO_EXIT = 84;
    public static final int VIDEO_COMPLETE = 85;
    /**
     * 视频状态改变
     */
    public void onVideoChanged(View videoContainer,int what, int totalDuration) {
        invoke(75004, videoContainer,what, totalDuration);
    }

    /**
     * 更新视频进度
     * @param progress 进度
     */
    public void updateVideoProgress(int progress) {
        // Only the progress is sent here, with no total duration, unlike the two-int
        // onVideoChanged.
        invoke(75003, progress);
    }

    @AJDelete(indate = Indate.OUTER)
    public boolean openDeepLink() {
        return (Boolean)check(invoke(73220),false);
    }

    @AJDelete(indate = Indate.OUTER)
    public boolean openInstalledApk() {
        return (Boolean)check(invoke(73221),false);
    }

    @AJDelete(indate = Indate.OUTER)
    public boolean isPreCache() {
        return (boolean)check(invoke(73223),false);
    }
}
