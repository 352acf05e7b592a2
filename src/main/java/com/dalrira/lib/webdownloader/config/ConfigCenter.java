/*
 * Keeps the downloader's remote settings in a private SharedPreferences file and refreshes them
 * through the request's ConfigUpdater. tryRequestConfig allows one refresh per 4 hours and one in
 * flight at a time, then runs a RequestTask on the main thread. The task sends package, channel
 * and model to the updater and, in onConfigUpdate, writes the returned values into the same
 * preferences. The getters read those preferences on each call and fall back to defaults for
 * absent keys. With no ConfigUpdater the object stays unconfigured, and the getters return
 * defaults, or null for the white list, without touching preferences.
 */
package com.dalrira.lib.webdownloader.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dalrira.lib.utils.LOG;
import com.dalrira.lib.webdownloader.Request;
import com.dalrira.lib.webdownloader.inter.ConfigUpdater;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Package-private; each instance is bound to one Request and to that request's preference file.
 */
class ConfigCenter {
    private static final String TAG = "WD-ConfigCenter";
    private static final String SHARED_PREFS_FILE_NAME = "com.dalrira.lib.web_downloader";

    /**
     * Whether downloads are enabled
     */
    private static final String KEY_DOWNLOAD_ENABLED = "enable";

    /**
     * White list scope flags
     */
    private static final String KEY_WHITE_LIST_SCOPE = "whiteListScope";

    /**
     * Downloads destination white list
     */
    private static final String KEY_URL_WHITE_LIST = "whiteList";

    /**
     * White list entries mapped to their owners, stored as JSON
     */
    private static final String KEY_URL_WHITE_LIST_OWNERS = "whiteListOwners";

    /**
     * Whether the user's permission is needed before a download
     */
    private static final String KEY_DOWNLOAD_PERMIT_NEEDED = "permit";

    /**
     * Only allow WiFi download
     */
    private static final String KEY_WIFI_ONLY = "wifiOnly";

    /**
     * Cover install switch
     */
    private static final String KEY_COVER_INSTALL = "coverInstall";

    /**
     * Silent porter switch
     */
    private static final String KEY_SILENT_PORTER = "silentPorter";

    /**
     * Time of the last config update
     */
    private static final String KEY_CONFIG_UPDATE_TIME = "updateTime";

    /**
     * 4 hours to request update
     */
    private static final long CONFIG_UPDATE_TIME = 4 * 60 * 60 * 1000;

    /**
     * Whether to delete automatically
     */
    private static final String KEY_AUTO_DELETE = "autoDelete";

    /**
     * Whether to open automatically
     */
    private static final String KEY_AUTO_OPEN = "autoOpen";

    private Context mContext;
    private SharedPreferences mPreferences;
    /**
     * True when the request has no ConfigUpdater; mContext, mRequest and mPreferences then stay
     * null, and each non-private method checks this flag before using them.
     */
    private boolean mRemoteRefused;

    private Request mRequest;
    /**
     * Set while a config request is in flight; only resetRequestingState clears it, either after a
     * successful onConfigUpdate or when mProtectedTask fires.
     */
    private boolean mOnRequesting = false;
    /**
     * Created lazily on the main looper and dropped again by resetRequestingState.
     */
    private Handler mMainHandler;
    private Runnable mProtectedTask;

    /**
     * Raw JSON that was last parsed into mWhiteListWithOwnersCache; the map is rebuilt only when
     * the stored string differs from this one.
     */
    private String mWhiteListWithOwnersStrCache = null;
    private Map<String, String> mWhiteListWithOwnersCache = new HashMap<>();

    ConfigCenter(@NonNull final Context context, @NonNull final Request request) {
        // Without an updater nothing else is set up, and the object only serves defaults.
        mRemoteRefused = (null == request.getConfigUpdater());
        if (mRemoteRefused) {
            return;
        }

        mContext = context.getApplicationContext();
        mRequest = request;

        String preferenceName;

        // The file name depends on app name, else package name, plus the API suffix. For example,
        // app "A" with api "b" gives "com.dalrira.lib.web_downloader_A_b", so different
        // configurations never share stored values.
        if (!TextUtils.isEmpty(request.getConfigAppName())) {      // find preference by app name configuration
            preferenceName = SHARED_PREFS_FILE_NAME + "_" + request.getConfigAppName();
        } else if (!TextUtils.isEmpty(request.getPackageName())) { // find preference by packageName configuration
            preferenceName = SHARED_PREFS_FILE_NAME + "_" + request.getPackageName();
        } else {                                                   // find preference by default path
            preferenceName = SHARED_PREFS_FILE_NAME;
        }

        if (!TextUtils.isEmpty(request.getRequestApi())) { // add suffix
            preferenceName = preferenceName + "_" + request.getRequestApi();
        }

        // Opened from the passed context; mContext is kept only for RequestTask, which takes its
        // package name from it.
        mPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    void tryRequestConfig(final boolean processExpiredCheckIfConfigExists) {

        if (mRemoteRefused) {
            LOG.i(TAG, "requestConfig refused. ConfigUpdater might be null!");
            return;
        }

        LOG.d(TAG, "requestConfig start. checkExpired: " + processExpiredCheckIfConfigExists);

        // Example: after a refresh stored at time T, a call at T plus 3 hours returns here, while
        // one at T plus 5 hours goes on. Math.abs also treats a clock moved back by less than 4
        // hours as fresh. A missing timestamp reads as 0 and counts as expired.
        if (processExpiredCheckIfConfigExists) {
            final long lastUpdateTime = mPreferences.getLong(KEY_CONFIG_UPDATE_TIME, 0);
            if (Math.abs(System.currentTimeMillis() - lastUpdateTime) < CONFIG_UPDATE_TIME) {
                LOG.d(TAG, "config not expired,will not update");
                return;
            }
        }

        // Only one request may be in flight; later calls return here until the state is reset.
        if (mOnRequesting) {
            return;
        }

        mOnRequesting = true;

        // guard so that mOnRequesting cannot stay true forever
        postProtectedTask();

        // The updater call always runs on the main thread: directly when the caller is already
        // there, otherwise posted to the main handler.
        synchronized (ConfigCenter.this) {
            final Runnable task = new RequestTask(ConfigCenter.this, mContext, mPreferences, mRequest);

            if (Looper.getMainLooper() == Looper.myLooper()) {
                task.run();
            } else {
                getMainHandler().post(task);
            }
        }
    }

    private synchronized void postProtectedTask() {
        // The same Runnable is reused until resetRequestingState sets it to null, so
        // removeCallbacks can find the posted instance.
        if (null == mProtectedTask) {
            mProtectedTask = new Runnable() {
                @Override
                public void run() {
                    resetRequestingState();
                }
            };
        }
        // CONFIG_UPDATE_TIME / 24 is 14,400,000 / 24 = 600,000 ms, so an unanswered request frees
        // mOnRequesting after 10 minutes.
        getMainHandler().postDelayed(mProtectedTask, CONFIG_UPDATE_TIME / 24);
    }

    private synchronized void resetRequestingState() {
        // remove callback
        final Handler handler = mMainHandler;
        if (null != handler) {
            // Cancels the pending timeout, so it cannot later reset the state of a newer request.
            handler.removeCallbacks(mProtectedTask);
        }

        // The next getMainHandler call then builds a fresh handler.
        clearMainHandler();
        mProtectedTask = null;
        mOnRequesting = false;
    }

    private synchronized Handler getMainHandler() {
        if (null == mMainHandler) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        return mMainHandler;
    }

    private synchronized void clearMainHandler() {
        mMainHandler = null;
    }

    boolean isDownloadEnable() {
        // A missing key and a missing updater both count as downloads enabled.
        return mRemoteRefused ? true : mPreferences.getBoolean(KEY_DOWNLOAD_ENABLED, true);
    }

    int getWhiteListFlag(final int defaultValue) {
        return mRemoteRefused ? defaultValue : mPreferences.getInt(KEY_WHITE_LIST_SCOPE, defaultValue);
    }

    @NonNull
    private static Map<String, String> transferWhiteListWithOwners(final String whiteListOwnersStr) {
        final Map<String, String> result = new HashMap<String, String>();
        if (!TextUtils.isEmpty(whiteListOwnersStr)) {

            try {
                final JSONObject jsonObj = new JSONObject(whiteListOwnersStr);

                final Iterator<String> packageNameIterator = jsonObj.keys();
                while (packageNameIterator.hasNext()) {
                    final String packageName = packageNameIterator.next();
                    final String owner = jsonObj.optString(packageName);
                    result.put(packageName, owner);
                }
            } catch (Exception e) {
                LOG.w(TAG, "generate whiteListOwners failed with exception: " + e.toString());
            }
        }
        return result;
    }

    @NonNull
    private synchronized Map<String, String> getAndTryUpdateWhiteListWithOwners() {
        final String str = mPreferences.getString(KEY_URL_WHITE_LIST_OWNERS, null);
        // TextUtils.equals accepts null, so when no owners are stored both sides are null and the
        // initial empty map is returned without parsing.
        if (!TextUtils.equals(str, mWhiteListWithOwnersStrCache)) {
            mWhiteListWithOwnersCache = transferWhiteListWithOwners(str);
            mWhiteListWithOwnersStrCache = str;
        }
        // Returns the cached instance itself, so callers share one map until the stored string
        // changes.
        return mWhiteListWithOwnersCache;
    }

    Map<String, String> getWhiteListWithOwners() {
        if (mRemoteRefused) {
            // Gives null rather than an empty map when there is no updater, so callers have to
            // handle both.
            return null;
        } else {
            return getAndTryUpdateWhiteListWithOwners();
        }
    }

    boolean isDownloadPermitNeeded(final boolean defaultValue) {
        return mRemoteRefused ? defaultValue : mPreferences.getBoolean(KEY_DOWNLOAD_PERMIT_NEEDED, defaultValue);
    }

    boolean isTrafficOptimized(final boolean defaultValue) {
        return mRemoteRefused ? defaultValue : mPreferences.getBoolean(KEY_WIFI_ONLY, defaultValue);
    }

    boolean isCoverInstall(final boolean defaultValue) {
        return mRemoteRefused ? defaultValue : mPreferences.getBoolean(KEY_COVER_INSTALL, defaultValue);
    }

    boolean isSilentPorter(final boolean defaultValue) {
        return mRemoteRefused ? defaultValue : mPreferences.getBoolean(KEY_SILENT_PORTER, defaultValue);
    }

    boolean isAutoDelete(final boolean defaultValue) {
        return mRemoteRefused ? defaultValue : mPreferences.getBoolean(KEY_AUTO_DELETE, defaultValue);
    }

    boolean isAutoOpen(final boolean defaultValue) {
        return mRemoteRefused ? defaultValue : mPreferences.getBoolean(KEY_AUTO_OPEN, defaultValue);
    }

    /**
     * Performs one config round trip: it captures the request's settings with fallbacks, asks the
     * ConfigUpdater in run, and receives the reply in onConfigUpdate.
     */
    private static class RequestTask implements ConfigUpdater.UpdateCallback, Runnable {

        private static final String DEFAULT_CONFIG_APP_NAME = "QK_WebDownloader";
        private static final String DEFAULT_CONFIG_VERSION_NAME = "1.0.0";
        private static final String DEFAULT_CONFIG_REQUEST_API = "getWebDownloader";

        private WeakReference<ConfigCenter> mConfigCenterRefer;

        private ConfigUpdater mConfigUpdater;
        private String mConfigAppName;
        private String mConfigVersion;
        private String mRequestApi;
        private String mPackageName;
        private String mChannel;

        private RequestTask(final ConfigCenter caller,
                            final Context context,
                            final SharedPreferences sp,
                            final Request request) {
            // Held weakly, so a pending reply does not keep the ConfigCenter alive; onConfigUpdate
            // drops the reply if the ConfigCenter has been collected.
            mConfigCenterRefer = new WeakReference<ConfigCenter>(caller);

            mConfigUpdater = request.getConfigUpdater();

            mConfigAppName = request.getConfigAppName();
            if (TextUtils.isEmpty(mConfigAppName)) {
                mConfigAppName = DEFAULT_CONFIG_APP_NAME;
            }

            mConfigVersion = request.getConfigVersionName();
            if (TextUtils.isEmpty(mConfigVersion)) {
                mConfigVersion = DEFAULT_CONFIG_VERSION_NAME;
            }

            mRequestApi = request.getRequestApi();
            if (TextUtils.isEmpty(mRequestApi)) {
                mRequestApi = DEFAULT_CONFIG_REQUEST_API;
            }

            mPackageName = request.getPackageName();
            if (TextUtils.isEmpty(mPackageName)) {
                // Falls back to the host app's own package name.
                mPackageName = context.getPackageName();
            }

            mChannel = request.getChannel();
            if (TextUtils.isEmpty(mChannel)) {
                // Read from a system property; stays null when the property is empty or cannot be
                // read, and putBundleString then sends an empty string.
                mChannel = getSystemProperty("ro.vendor.channel.number", null);
            }
        }

        public void run() {
            final Bundle params = new Bundle();
            putBundleString(params, "package", mPackageName);
            putBundleString(params, "channel", mChannel);
            putBundleString(params, "model", Build.MODEL);

            if (null != mConfigUpdater) {
                // Passes itself as the callback, so the reply arrives in onConfigUpdate.
                mConfigUpdater.onConfigRequest(mConfigAppName, mConfigVersion, mRequestApi, params, this);
            }
        }

        @Override
        public void onConfigUpdate(final Bundle params) {
            final ConfigCenter obj = mConfigCenterRefer.get();
            if (null == obj) {
                LOG.e(TAG, "onConfigChanged failed. configCenter is null.");
                return;
            }

            if (null == params) {
                return;
            }

            final boolean result;
            final int error;
            // Bundle getters give false and 0 for missing keys, so an absent result counts as a
            // failure.
            result = params.getBoolean("result");
            error = params.getInt("error");
            LOG.d(TAG, "onConfigChanged result= " + result + ", error= " + error);

            if (!result) {
                // Error 1004 wipes every stored setting, so the getters fall back to defaults, and
                // stamps the update time, so the next expiry-checked request waits 4 hours. Every
                // early return in this method skips resetRequestingState, which leaves
                // mOnRequesting set until the 10-minute timeout fires.
                if (error == 1004) {
                    final SharedPreferences.Editor editor = obj.mPreferences.edit();
                    if (editor != null) {
                        editor.clear();
                        editor.putLong(KEY_CONFIG_UPDATE_TIME, System.currentTimeMillis());
                        editor.apply();
                    }
                }
                return;
            }

            // The config sits under the request API name, for example "getWebDownloader" when the
            // request gave none.
            final Bundle configBundle = (Bundle) params.get(mRequestApi);
            // Also stops on a nonzero error even when result was true.
            if (null == configBundle || error != 0) {
                return;
            }

            final Bundle[] datas = (Bundle[]) configBundle.get("data");
            if (null == datas || 0 >= datas.length) {
                return;
            }

            // Only the first entry of the data array is used.
            final Bundle data = datas[0];
            if (null == data) {
                return;
            }

            LOG.d(TAG, "onConfigChanged() data: " + data);

            // The defaults here fill in keys that the server omits and are then stored, so an
            // omitted key is written as its default rather than left unset.
            final boolean enable = data.getBoolean(KEY_DOWNLOAD_ENABLED, true);
            final int whiteListScope = data.getInt(KEY_WHITE_LIST_SCOPE, 268435455);
            final String[] whiteList = data.getStringArray(KEY_URL_WHITE_LIST);
            final String whiteListOwnersStr = data.getString(KEY_URL_WHITE_LIST_OWNERS);
            final boolean permit = data.getBoolean(KEY_DOWNLOAD_PERMIT_NEEDED, false);
            final boolean wifiOnly = data.getBoolean(KEY_WIFI_ONLY, false);
            final boolean coverInstall = data.getBoolean(KEY_COVER_INSTALL, true);
            final boolean silentPorter = data.getBoolean(KEY_SILENT_PORTER, true);
            final boolean autoDelete = data.getBoolean(KEY_AUTO_DELETE, true);
            final boolean autoOpen = data.getBoolean(KEY_AUTO_OPEN, true);

            // Merges the plain whiteList with the owners JSON: list entries start with a null
            // owner, and the JSON's pairs overwrite or add to them. Only this merged JSON is
            // stored; KEY_URL_WHITE_LIST itself is never written.
            final Map<String, String> whiteListWithOwners = new HashMap<>();
            if (null != whiteList) {
                for (String item : whiteList) {
                    whiteListWithOwners.put(item, null);
                }
            }

            whiteListWithOwners.putAll(transferWhiteListWithOwners(whiteListOwnersStr));
            // If the merged map cannot be serialized, the server's owners string is stored
            // unchanged.
            String whiteListOwnersJSONStr = whiteListOwnersStr;
            try {
                final JSONObject whiteListOwners = new JSONObject(whiteListWithOwners);
                whiteListOwnersJSONStr = whiteListOwners.toString();
            } catch (Exception e) {
                LOG.w(TAG, "get whiteListOwners failed!");
            }

            // All values, the update time included, go into one editor, and apply() writes them in
            // the background as one batch.
            final SharedPreferences.Editor editor = obj.mPreferences.edit();
            editor.putBoolean(KEY_DOWNLOAD_ENABLED, enable);
            editor.putInt(KEY_WHITE_LIST_SCOPE, whiteListScope);
            editor.putString(KEY_URL_WHITE_LIST_OWNERS, whiteListOwnersJSONStr);
            editor.putBoolean(KEY_DOWNLOAD_PERMIT_NEEDED, permit);
            editor.putBoolean(KEY_WIFI_ONLY, wifiOnly);
            editor.putBoolean(KEY_COVER_INSTALL, coverInstall);
            editor.putBoolean(KEY_SILENT_PORTER, silentPorter);
            editor.putBoolean(KEY_AUTO_DELETE, autoDelete);
            editor.putBoolean(KEY_AUTO_OPEN, autoOpen);
            editor.putLong(KEY_CONFIG_UPDATE_TIME, System.currentTimeMillis());
            editor.apply();

            // reset the requesting state
            obj.resetRequestingState();
        }

        /**
         * Null becomes an empty string, so every key is present in the request bundle.
         */
        private void putBundleString(final Bundle params, final String key, final Object obj) {
            params.putString(key, null == obj ? "" : String.valueOf(obj));
        }
    }

    private static final String errorTag = "Failed to get system property : %s";

    /**
     * Calls the hidden static SystemProperties.get(String) by reflection; for a static method the
     * receiver passed to invoke is ignored. An empty result, or any of the caught reflection
     * failures (which are logged), returns defValue.
     */
    private static String getSystemProperty(final String key, final String defValue) {
        String value;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            value = (String) get.invoke(SystemProperties, key);
            boolean isValueValid = !TextUtils.isEmpty(value);
            return isValueValid ? value : defValue;
        } catch (ClassNotFoundException e) {
            LOG.e(TAG, String.format(errorTag, key), e);
            return defValue;
        } catch (NoSuchMethodException e) {
            LOG.e(TAG, String.format(errorTag, key), e);
            return defValue;
        } catch (IllegalAccessException e) {
            LOG.e(TAG, String.format(errorTag, key), e);
            return defValue;
        } catch (IllegalArgumentException e) {
            LOG.e(TAG, String.format(errorTag, key), e);
            return defValue;
        } catch (InvocationTargetException e) {
            LOG.e(TAG, String.format(errorTag, key), e);
            return defValue;
        }
    }
}
