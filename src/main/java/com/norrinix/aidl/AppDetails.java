/*
 * Carries one app's listing data (names, size, URLs, description, checksum, category, id,
 * auto-download flag and version code) between processes and through Bundles. writeToParcel and
 * the Parcel constructor move every field in one fixed order, and CREATOR lets the framework
 * rebuild instances on the receiving side. createFromBundle and putValueToBundle move only a
 * subset, under fixed string keys. Fields left out of the Bundle path come back as null or zero.
 */
package com.norrinix.aidl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class AppDetails implements Parcelable {

    private String packageName;
    private String appName;
    private String downloadTimes;//下载次数
    private String corpName;
    private String singleWord;
    private long pkgSize;//大小
    private String iconUrl;//图标地址
    private String downloadUrl;//下载地址
    private String introduction;//介绍
    private String introductionImg;
    private String fileMd5;
    private String category;
    private String uuid;
    /**
     * Travels through the Parcel as the text "true" or "false" rather than as a number; see
     * writeToParcel.
     */
    private boolean isAutoDownload;
    private int versionCode;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getDownloadTimes() {
        return downloadTimes;
    }

    public void setDownloadTimes(String downloadTimes) {
        this.downloadTimes = downloadTimes;
    }

    public String getCorpName() {
        return corpName;
    }

    public void setCorpName(String corpName) {
        this.corpName = corpName;
    }

    public String getSingleWord() {
        return singleWord;
    }

    public void setSingleWord(String singleWord) {
        this.singleWord = singleWord;
    }

    public long getPkgSize() {
        return pkgSize;
    }

    public void setPkgSize(long pkgSize) {
        this.pkgSize = pkgSize;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getIntroductionImg() {
        return introductionImg;
    }

    public void setIntroductionImg(String introductionImg) {
        this.introductionImg = introductionImg;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isAutoDownload() {
        return isAutoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        isAutoDownload = autoDownload;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * Zero declares that the written fields contain no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageName);
        dest.writeString(this.appName);
        dest.writeString(this.downloadTimes);
        dest.writeString(this.corpName);
        dest.writeString(this.singleWord);
        dest.writeLong(this.pkgSize);
        dest.writeString(this.iconUrl);
        dest.writeString(this.downloadUrl);
        dest.writeString(this.introduction);
        dest.writeString(this.introductionImg);
        dest.writeString(this.fileMd5);
        dest.writeString(this.category);
        dest.writeString(this.uuid);
        // Written as a string; the constructor reads it back with Boolean.valueOf, which gives
        // true only for "true" ignoring case and false for anything else, including null.
        dest.writeString(String.valueOf(this.isAutoDownload));
        dest.writeInt(this.versionCode);
    }

    public AppDetails() {
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them; reading a long where a string
     * was written would corrupt every later value.
     */
    protected AppDetails(Parcel in) {
        this.packageName = in.readString();
        this.appName = in.readString();
        this.downloadTimes = in.readString();
        this.corpName = in.readString();
        this.singleWord = in.readString();
        this.pkgSize = in.readLong();
        this.iconUrl = in.readString();
        this.downloadUrl = in.readString();
        this.introduction = in.readString();
        this.introductionImg = in.readString();
        this.fileMd5 = in.readString();
        this.category = in.readString();
        this.uuid = in.readString();
        this.isAutoDownload = Boolean.valueOf(in.readString());
        this.versionCode = in.readInt();
    }

    /**
     * Required by Parcelable: createFromParcel calls the Parcel constructor, and newArray supplies
     * typed arrays when lists or arrays of AppDetails are unparceled.
     */
    public static final Parcelable.Creator<AppDetails> CREATOR = new Parcelable.Creator<AppDetails>() {
        @Override
        public AppDetails createFromParcel(Parcel source) {
            return new AppDetails(source);
        }

        @Override
        public AppDetails[] newArray(int size) {
            return new AppDetails[size];
        }
    };

    /**
     * Copies only the eight keyed fields. A missing key gives null for strings, false for the flag
     * and 0 for the numbers, and a null bundle yields an object with every field at its default.
     */
    public static AppDetails createFromBundle(Bundle bundle) {
        AppDetails targetInfo = new AppDetails();

        if (bundle != null) {
            targetInfo.setUuid(bundle.getString(INTENT_UUID));
            targetInfo.setPackageName(bundle.getString(INTENT_PACKAGE_NAME));
            targetInfo.setIconUrl(bundle.getString(INTENT_ICON_URL));
            targetInfo.setAppName(bundle.getString(INTENT_APP_NAME));
            targetInfo.setIntroduction(bundle.getString(INTENT_INTRODUCTION));
            targetInfo.setAutoDownload(bundle.getBoolean(INTENT_AUTO_DOWNLOAD));
            targetInfo.setVersionCode(bundle.getInt(INTENT_VERSION_CODE));
            targetInfo.setPkgSize(bundle.getLong(INTENT_PKG_SIZE));
        }

        return targetInfo;
    }

    /**
     * These keys are shared by createFromBundle and putValueToBundle; if the two sides use
     * different keys, the value is silently lost.
     */
    private static final String INTENT_UUID = "uuid";
    private static final String INTENT_PACKAGE_NAME = "PackageName";
    private static final String INTENT_ICON_URL = "IconUrl";
    private static final String INTENT_APP_NAME = "AppName";
    private static final String INTENT_INTRODUCTION = "Introduction";
    private static final String INTENT_AUTO_DOWNLOAD = "AutoDownload";
    private static final String INTENT_VERSION_CODE = "VersionCode";
    private static final String INTENT_PKG_SIZE = "PkgSize";

    /**
     * Writes the same eight keys that createFromBundle reads, so a round trip keeps those fields
     * and drops downloadTimes, corpName, singleWord, downloadUrl, introductionImg, fileMd5 and
     * category; a null bundle is ignored.
     */
    public void putValueToBundle(Bundle bundle) {
        if (bundle != null) {
            bundle.putString(INTENT_UUID, getUuid());
            bundle.putString(INTENT_PACKAGE_NAME, getPackageName());
            bundle.putString(INTENT_ICON_URL, getIconUrl());
            bundle.putString(INTENT_APP_NAME, getAppName());
            bundle.putString(INTENT_INTRODUCTION, getIntroduction());
            bundle.putBoolean(INTENT_AUTO_DOWNLOAD, isAutoDownload());
            bundle.putInt(INTENT_VERSION_CODE, getVersionCode());
            bundle.putLong(INTENT_PKG_SIZE, getPkgSize());
        }
    }
}
