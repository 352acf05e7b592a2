package com.dalrira.lib.webdownloader;

import android.os.Bundle;
import android.support.annotation.Keep;

import com.dalrira.lib.webdownloader.inter.Counselor;

/**
 * One download, as a web view's download listener reports it. A permit or network choice set
 * here overrides the rule's.
 */
@Keep
public class DownloadTask {
    public static final String KEY_URL = "url";
    public static final String KEY_MIMETYPE = "mimetype";
    public static final String KEY_CONTENT_DISPOSITION = "contentDisposition";
    public static final String KEY_CONTENT_LENGTH = "contentLength";
    public static final String KEY_NETWORK_TYPE = "networkType";

    /** Any network. */
    public static final int NETWORK_ANY = 1;
    /** Wifi only. */
    public static final int NETWORK_WIFI_ONLY = 2;
    /** Wifi only, but the user allowed mobile data. */
    public static final int NETWORK_MOBILE_ALLOWED = 3;

    private final String mUrl;
    private final String mMimetype;
    private final String mContentDisposition;
    private final long mContentLength;
    /**
     * Stays 0 until setNetworkType is called, and 0 is outside the valid range.
     */
    private int mNetworkType;
    /**
     * Null means unset, which is distinct from false.
     */
    private Boolean mPermitNeeded;
    private Counselor mNoNetCounselor;
    private Counselor mNoWifiCounselor;

    public DownloadTask(String url, String mimetype, String contentDisposition, long contentLength) {
        mUrl = url;
        mMimetype = mimetype;
        mContentDisposition = contentDisposition;
        mContentLength = contentLength;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getMimetype() {
        return mMimetype;
    }

    public String getContentDisposition() {
        return mContentDisposition;
    }

    public long getContentLength() {
        return mContentLength;
    }

    /**
     * True once setDownloadPermitNeeded has been called; until then the rule's permit setting
     * applies.
     */
    public boolean isDownloadPermitValid() {
        return mPermitNeeded != null;
    }

    /**
     * False while unset, so check isDownloadPermitValid first to tell unset from false.
     */
    public boolean isDownloadPermitNeeded() {
        return mPermitNeeded != null && mPermitNeeded;
    }

    public DownloadTask setDownloadPermitNeeded(boolean needed) {
        mPermitNeeded = needed;
        return this;
    }

    /**
     * Zero (the unset default) and any value outside 1..3 are invalid, leaving the rule's network
     * choice in force.
     */
    public boolean isNetworkTypeValid() {
        return mNetworkType >= NETWORK_ANY && mNetworkType <= NETWORK_MOBILE_ALLOWED;
    }

    /**
     * NETWORK_MOBILE_ALLOWED does not count as wifi-only, because the user's consent lifts the
     * restriction.
     */
    public boolean isWifiOnly() {
        return mNetworkType == NETWORK_WIFI_ONLY;
    }

    public void setNetworkType(int networkType) {
        mNetworkType = networkType;
    }

    public Counselor getNoNetCounselor() {
        return mNoNetCounselor;
    }

    public DownloadTask setNoNetCounselor(Counselor counselor) {
        mNoNetCounselor = counselor;
        return this;
    }

    public Counselor getNoWifiCounselor() {
        return mNoWifiCounselor;
    }

    public DownloadTask setNoWifiCounselor(Counselor counselor) {
        mNoWifiCounselor = counselor;
        return this;
    }

    /**
     * Only the url, file fields and network type go into the bundle; the permit flag and
     * counselors stay on this object.
     */
    public void addToBundle(Bundle bundle) {
        bundle.putString(KEY_URL, mUrl);
        bundle.putString(KEY_MIMETYPE, mMimetype);
        bundle.putString(KEY_CONTENT_DISPOSITION, mContentDisposition);
        bundle.putLong(KEY_CONTENT_LENGTH, mContentLength);
        bundle.putInt(KEY_NETWORK_TYPE, mNetworkType);
    }
}
