package com.norrinix.ad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import com.norrinix.cache.downloader.ApkInstaller;
import com.norrinix.config.ReaperDownloadInfo;
import com.norrinix.config.db.ReaperConfigDB;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's ad: what a network delivered (texts, images, video, the action it leads to, the app it
 * offers) and what happens to it here (show and click state, events reported back to the
 * network, download retries and the install of the offered app).
 */
public class AdInfo2 {

    /** Receives the events of this ad; the SDK core forwards them to the ad's network. */
    public interface EventSink {
        void onEvent(int event, AdInfo2 adInfo);
    }

    /** Download retries left after a failure. */
    private static final int DEFAULT_RETRIES = 2;

    /**
     * While no sink is set, reportEvent drops events without any trace.
     */
    private EventSink eventSink;
    /**
     * This map is returned as is by getEventParams, so what callers put in it stays on the ad.
     */
    private final Map<String, Object> eventParams = new HashMap<>();
    private boolean clicked;
    /**
     * Starts false, so getShowInfo returns true until markReported is called. Nothing here resets
     * it.
     */
    private boolean reported;
    private boolean componentClicked;
    private boolean renderComponent;
    private String componentName;
    /**
     * Install follows a finished download unless this is turned off.
     */
    private boolean autoInstall = true;
    private boolean autoOpen;
    private boolean installSilence;
    private boolean openSilence;
    private int downloadProgress;
    /**
     * Starts at DEFAULT_RETRIES. This class never decrements it; callers store the new count
     * through setRetryData.
     */
    private int retryData = DEFAULT_RETRIES;
    private String cacheExpireSeconds;
    private File installFile;

    public void setEventSink(EventSink eventSink) {
        this.eventSink = eventSink;
    }

    /** Passes an AdEvent code to the network of this ad. */
    public void reportEvent(int event) {
        if (eventSink != null) {
            eventSink.onEvent(event, this);
        }
    }

    /** Values an event carries to the network, such as the "view" the ad was shown in. */
    public Map<String, Object> getEventParams() {
        return eventParams;
    }

    /** True while the show of this ad has not been reported yet. */
    public boolean getShowInfo() {
        return !reported;
    }

    public void markClicked() {
        clicked = true;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void markReported() {
        reported = true;
    }

    public boolean isComponentClicked() {
        return componentClicked;
    }

    public void setComponentClicked(boolean componentClicked) {
        this.componentClicked = componentClicked;
    }

    public boolean isRenderComponent() {
        return renderComponent;
    }

    public void setRenderComponent(boolean renderComponent) {
        this.renderComponent = renderComponent;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    public void setAutoOpen(boolean autoOpen) {
        this.autoOpen = autoOpen;
    }

    public boolean isAutoOpen() {
        return autoOpen;
    }

    public void setInstallSilence(boolean installSilence) {
        this.installSilence = installSilence;
    }

    public void setOpenSilence(boolean openSilence) {
        this.openSilence = openSilence;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    /** Download retries left. */
    public int getRetryData() {
        return retryData;
    }

    public void setRetryData(int retryData) {
        this.retryData = retryData;
    }

    /** How long a downloaded apk stays usable, in seconds; empty means the default. */
    public String getCacheExpireSeconds() {
        return cacheExpireSeconds;
    }

    public void setCacheExpireSeconds(String cacheExpireSeconds) {
        this.cacheExpireSeconds = cacheExpireSeconds;
    }

    /** Finds the apk downloaded for this ad, from its stored download record. */
    public void prepareInstall() {
        // Cleared first so that a failed lookup cannot leave a file from an earlier call for
        // install to use.
        installFile = null;
        // Without bindContext, the stored record cannot be read, and install then does nothing.
        if (context == null) {
            return;
        }
        // The record is keyed by this object's random uuid, so only downloads recorded for this
        // same instance are found.
        ReaperDownloadInfo info = ReaperConfigDB.getInstance(context).queryDownloadInfo(uuid);
        if (info != null && !TextUtils.isEmpty(info.file_path)) {
            File file = new File(info.file_path);
            // The recorded file may have been deleted since. A missing file counts as no download.
            if (file.exists()) {
                installFile = file;
            }
        }
    }

    /** Installs the apk found by prepareInstall; does nothing without one. */
    public void install() {
        if (installFile != null) {
            // Uses whatever the last prepareInstall found, so call prepareInstall right before
            // this.
            ApkInstaller.getInstance().installApk(this, installFile);
        }
    }

    /** Action types: open a web page, or download an app. */
    public static final int ACTION_WEB = 1;
    public static final int ACTION_DOWNLOAD = 2;

    /** One image or video of the ad; type 1 marks an icon or logo. */
    public static class AdMaterial {
        public String url;
        public int type;
        public int width;
        public int height;
        public String md5;

        /**
         * Fields not passed stay 0 or null. Type 0 is not an icon or logo.
         */
        public AdMaterial(String url) {
            this.url = url;
        }

        public AdMaterial(String url, int type) {
            this.url = url;
            this.type = type;
        }

        public AdMaterial(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        @NonNull
        @Override
        public String toString() {
            return url + " " + width + "x" + height + " type " + type;
        }
    }

    /**
     * Random and fixed for the life of the object. It keys the stored download record and every
     * call in IAppDetailInterface.
     */
    protected final String uuid = UUID.randomUUID().toString();
    protected Context context;
    protected String source;
    protected String adId;

    protected String title;
    protected String subTitle;
    protected String desc;
    protected String extText;
    protected String btnText;
    protected String brandName;
    protected String adSourceMark;
    protected String iconUrl;
    protected String logoUrl;
    protected String imageUrl;
    protected String smallImageUrl;
    protected List<String> imageUrls;
    protected int imageWidth;
    protected int imageHeight;
    protected int slotWidth;
    protected int slotHeight;
    protected final List<AdMaterial> materials = new ArrayList<>();
    protected String videoUrl;
    protected int videoDuration;
    protected int videoWidth;
    protected int videoHeight;

    /**
     * Ads without an action type are treated as web ads, so isDownloadAd is false.
     */
    protected int actionType = ACTION_WEB;
    protected int contentType;
    protected int interactionType;
    protected int advType;
    protected int adStyle;
    protected int materialStyle;
    protected String clickUrl;
    protected String realClickUrl;
    protected String actionUrl;
    protected String downloadUrl;
    protected String deepLinkUrl;
    protected boolean deepLinkEnabled;
    protected boolean deepLinkOpened;
    protected boolean openExternal;

    protected String appName;
    protected String appPackageName;
    protected int appVersionCode;
    protected long appSize;
    protected String apkMd5;
    protected boolean appInstalled;

    protected final Map<String, Object> extras = new HashMap<>();
    /** downX/downY/upX/upY of the click, boxed ints. */
    protected final Map<String, Object> touchInfo = new HashMap<>();

    public String getUuid() {
        return uuid;
    }

    public void bindContext(Context context) {
        // Keeps only the application context, so the ad never holds on to an Activity. Passing
        // null clears it.
        this.context = context == null ? null : context.getApplicationContext();
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setExtText(String extText) {
        this.extText = extText;
    }

    public String getBtnText() {
        return btnText;
    }

    public void setBtnText(String btnText) {
        this.btnText = btnText;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public String getAdSourceMark() {
        return adSourceMark;
    }

    public void setAdSourceMark(String adSourceMark) {
        this.adSourceMark = adSourceMark;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    

    public void setAppIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSmallImageUrl(String smallImageUrl) {
        this.smallImageUrl = smallImageUrl;
    }

    public List<String> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageSize(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;
    }

    /** Size of the slot the ad was requested for. */
    public void setAdSize(int width, int height) {
        this.slotWidth = width;
        this.slotHeight = height;
    }

    public int getSlotWidth() {
        return slotWidth;
    }

    public int getSlotHeight() {
        return slotHeight;
    }

    /**
     * The list is returned live, so changes made by callers change the ad.
     */
    public List<AdMaterial> getMaterials() {
        return materials;
    }

    /**
     * Null materials are skipped, so the list never holds null.
     */
    public void addMaterial(AdMaterial material) {
        if (material != null) {
            materials.add(material);
        }
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public boolean isDownloadAd() {
        return actionType == ACTION_DOWNLOAD;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public void setInteractionType(int interactionType) {
        this.interactionType = interactionType;
    }

    public int getAdvType() {
        return advType;
    }

    public void setAdvType(int advType) {
        this.advType = advType;
    }

    public void setAdStyle(int adStyle) {
        this.adStyle = adStyle;
    }

    public void setMaterialStyle(int materialStyle) {
        this.materialStyle = materialStyle;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setRealClickUrl(String realClickUrl) {
        this.realClickUrl = realClickUrl;
    }

    /** The landing page the ad opens. */
    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    

    

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    public void setDeepLinkUrl(String deepLinkUrl) {
        this.deepLinkUrl = deepLinkUrl;
    }

    public boolean hasDeepLink() {
        // Needs both the flag and a non-empty URL. isDeeplinkAd checks only the flag, so it can be
        // true when there is no URL.
        return deepLinkEnabled && deepLinkUrl != null && deepLinkUrl.length() > 0;
    }

    public boolean isDeeplinkAd() {
        return deepLinkEnabled;
    }

    public void setDeepLinkEnabled(boolean enabled) {
        this.deepLinkEnabled = enabled;
    }

    public void setDeepLinkOpened(boolean opened) {
        this.deepLinkOpened = opened;
    }

    public void setOpenExternal(boolean openExternal) {
        this.openExternal = openExternal;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public long getAppSize() {
        return appSize;
    }

    public void setAppSize(long appSize) {
        this.appSize = appSize;
    }

    public String getApkMd5() {
        return apkMd5;
    }

    public void setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
    }

    public boolean isAppInstalled() {
        return appInstalled;
    }

    /** Reads whether the offered app is installed, with the installed version. */
    public void updateAppState(Context context) {
        // With no context or no package, appInstalled keeps its previous value and is not reset.
        if (context == null || appPackageName == null) {
            return;
        }
        try {
            // getPackageInfo throws when the package is not installed. That case lands in the
            // catch and counts as not installed.
            PackageInfo info = context.getPackageManager().getPackageInfo(appPackageName, 0);
            // A version code of 0 accepts any installed version. Otherwise the installed version
            // must be at least the offered one; for example, offered 120 with 118 installed gives
            // false.
            appInstalled = info != null
                    && (appVersionCode == 0 || info.versionCode >= appVersionCode);
        } catch (Exception e) {
            appInstalled = false;
        }
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    /**
     * The cast is unchecked, so a wrong type fails with ClassCastException where the caller uses
     * the result, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getExtra(String key) {
        return (T) extras.get(key);
    }

    public Map<String, Object> getTouchInfo() {
        return touchInfo;
    }

    public int getDownX() {
        return touchValue("downX");
    }

    public int getDownY() {
        return touchValue("downY");
    }

    private int touchValue(String key) {
        Object value = touchInfo.get(key);
        // Returns -999 when setTouch was never called or the value is not an Integer.
        return value instanceof Integer ? (Integer) value : -999;
    }

    /** Records where the ad was pressed and released. */
    public void setTouch(int downX, int downY, int upX, int upY) {
        // The values are autoboxed to Integer, which is what touchValue checks for.
        touchInfo.put("downX", downX);
        touchInfo.put("downY", downY);
        touchInfo.put("upX", upX);
        touchInfo.put("upY", upY);
    }

    @NonNull
    @Override
    public String toString() {
        return "AdInfo2{" + source + " uuid=" + uuid + " title=" + title + " action=" + actionType
                + " pkg=" + appPackageName + "}";
    }
}
