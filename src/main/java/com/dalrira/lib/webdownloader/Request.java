package com.dalrira.lib.webdownloader;

import android.support.annotation.Keep;

import com.dalrira.lib.webdownloader.inter.ConfigUpdater;
import com.dalrira.lib.webdownloader.inter.EventCallback;
import com.dalrira.lib.webdownloader.inter.StateChangedListener;

/**
 * What the host app hands to WebDownloaderManager.init: its listeners and how its config is fetched.
 */
@Keep
public class Request {
    /**
     * All fields start null. Every setter returns this, so a request is built by chaining calls.
     */
    private EventCallback mEventCallback;
    private StateChangedListener mStateChangedListener;
    private ConfigUpdater mConfigUpdater;
    /**
     * These three fields are only written together, through setConfig.
     */
    private String mConfigAppName;
    private String mConfigVersionName;
    private String mRequestApi;
    private String mPackageName;
    private String mChannel;

    public EventCallback getEventCallback() {
        return mEventCallback;
    }

    public Request setEventCallback(EventCallback callback) {
        mEventCallback = callback;
        return this;
    }

    public StateChangedListener getStateChangedListener() {
        return mStateChangedListener;
    }

    public Request setStateChangedListener(StateChangedListener listener) {
        mStateChangedListener = listener;
        return this;
    }

    public ConfigUpdater getConfigUpdater() {
        return mConfigUpdater;
    }

    public Request setConfigUpdater(ConfigUpdater updater) {
        mConfigUpdater = updater;
        return this;
    }

    public String getConfigAppName() {
        return mConfigAppName;
    }

    public String getConfigVersionName() {
        return mConfigVersionName;
    }

    public String getRequestApi() {
        return mRequestApi;
    }

    /**
     * Names the remote config: app name, its version and the api asked.
     */
    public Request setConfig(String appName, String versionName, String requestApi) {
        mConfigAppName = appName;
        mConfigVersionName = versionName;
        mRequestApi = requestApi;
        return this;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public Request setPackageName(String packageName) {
        mPackageName = packageName;
        return this;
    }

    public String getChannel() {
        return mChannel;
    }

    public Request setChannel(String channel) {
        mChannel = channel;
        return this;
    }
}
