/*
 * Keeps a map from service name to domain, fetched as JSON from a remote routing service over HTTP
 * and cached in SharedPreferences. fetchDomains serves the in-memory map first, then the cached
 * JSON, and schedules a network request only if both are empty. In the first two cases it also
 * refreshes in the background once the last successful request is older than 72 hours. Network
 * work runs on a single-thread scheduler, which parses the response, replaces the map, saves the
 * raw response and the request time, then calls the callback from that thread. So one call can
 * reach the callback twice: once at once with cached data and again later with fresh data.
 */
package qiku.xtime.logic.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigManager {

    private final static String LOG_TAG = "[PatchSystem][Router]";

    /**
     * The base already ends with "?", so buildRequestUrl appends its parameters directly after it.
     */
    private final static String ROUTER_URL = "http://ddns.example/saf/service-domain/queryByMatchRule/?";

    private final static String PREFS_NAME = "router_pre";
    /**
     * Holds the raw JSON response text, not the parsed map, so loadCachedDomains can run it
     * through parseDomains again.
     */
    private final static String KEY_DOMAIN = "domain_key";
    /**
     * Epoch milliseconds of the last successful fetch; a failed fetch leaves it untouched.
     */
    private final static String KEY_LAST_REQUEST = "last_request_key";

    /**
     * 72 hours in milliseconds: 72 * 3,600,000 = 259,200,000, which fits in an int, so the
     * constant expression does not overflow.
     */
    private static final long MAX_REQUEST_TIME = 72 * 60 * 60 * 1000;

    private static ConfigManager instance;

    /**
     * When true, Info logs print the full request URL and the whole response body.
     */
    private boolean debug = false;

    // HashMap<ServiceName, domain>
    private HashMap<String, String> domains = new HashMap<>();

    /**
     * A single thread, so queued requests run one at a time in the order they were scheduled.
     */
    private ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    private ConfigManager() {
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, so at most
     * one ConfigManager is built.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Synchronized, so concurrent callers take turns over the in-memory and cached checks; the
     * network part still runs later on the scheduler thread.
     */
    public synchronized void fetchDomains(final Context context, final ConfigCallback callback) {
        try {
            if (hasDomains()) {
                callback.onDomainsLoaded(domains);
                requestIfExpired(context, "", callback);
                return;
            }
            // Reached only when memory is empty, e.g. on first use in a process; a valid cached
            // response fills the map without any network call.
            if (loadCachedDomains(context)) {
                callback.onDomainsLoaded(domains);
                requestIfExpired(context, "", callback);
                return;
            }
            // Both sources are empty here, so the callback is not called now; it is called only if
            // the scheduled request later returns a non-empty map.
            if (domains == null || domains.size() <= 0) {
                requestDomainsAsync(context, "" , callback);
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Throwable" + e.getMessage(), e);
        }
    }

    private void requestIfExpired(final Context context, final String app, final ConfigCallback callback) {
        // getLong returns 0 when nothing was ever saved, which makes the difference huge and
        // forces a fetch. Math.abs also treats a saved time in the future as expired by its
        // distance. Example: last fetch 80 hours ago gives 288,000,000 > 259,200,000, so a request
        // is scheduled.
        long timeStamp = Math.abs(System.currentTimeMillis() - getLong(context, KEY_LAST_REQUEST));
        if (timeStamp > MAX_REQUEST_TIME) {
            if (debug)
                Log.i(LOG_TAG, "request time stamp :" + timeStamp / (24 * 60 * 60 * 1000) + " hour more than max time, load from net");
            requestDomainsAsync(context, app, callback);
        }
    }

    private boolean hasDomains() {
        return domains != null && !domains.isEmpty();
    }

    /**
     * parseDomains returns an empty map, never null, for missing or bad input, so this returns
     * false and leaves domains untouched unless at least one entry parsed.
     */
    private boolean loadCachedDomains(Context context) {
        HashMap<String, String> cached = parseDomains(getString(context, KEY_DOMAIN));
        if (cached != null && !cached.isEmpty()) {
            domains = cached;
            return true;
        }
        return false;
    }

    private void requestDomainsAsync(final Context context, final String app, final ConfigCallback callback) {
        // A zero delay means the task runs as soon as the scheduler thread is free. On a failed or
        // empty response nothing is saved and the callback is skipped, so the old cache and
        // timestamp stay and the next fetchDomains tries again.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                String requestUrl = buildRequestUrl(context, app);
                String response = httpGet(requestUrl, "");
                HashMap<String, String> newDomains = parseDomains(response);
                if (newDomains != null && !newDomains.isEmpty()) {
                    domains = newDomains;
                    // The raw text is saved only after it has parsed into a non-empty map, so an
                    // error response never overwrites a good cache.
                    saveString(context, KEY_DOMAIN, response);
                    saveLong(context, KEY_LAST_REQUEST, System.currentTimeMillis());
                    callback.onDomainsLoaded(domains);
                }
            }
        }, 0, TimeUnit.MICROSECONDS);
    }

    /**
     * Builds the query from the channel property, the abroad flag, the given app name and the
     * package name; callers here always pass "" for app, giving "app=" with no value. abroad is
     * "0" or "1" and needs no encoding. If encoding fails, the partly built URL is still returned.
     */
    private String buildRequestUrl(Context context, String app) {
        String abroad = isAbroad() ? "1" : "0";
        String channelNum = getChannelNumber();
        String pkgName = context.getPackageName();

        StringBuffer buffer = new StringBuffer();
        try {
            buffer.append(ROUTER_URL);
            buffer.append("matchType=").append(URLEncoder.encode("channel", "UTF-8"));
            buffer.append("&matchKey=").append(URLEncoder.encode(channelNum, "UTF-8"));
            buffer.append("&app=").append(URLEncoder.encode(app, "UTF-8"));
            buffer.append("&abroad=").append(abroad);
            buffer.append("&pkg=").append(URLEncoder.encode(pkgName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "UnsupportedEncodingException", e);
        }
        return buffer.toString();
    }

    /**
     * Expects an object with errorCode "0" and a domains array of {serviceName, domain} objects. A
     * missing errorCode throws and yields an empty map. Entries without a serviceName are skipped,
     * a missing domain becomes "", and a repeated serviceName keeps the later value. If an
     * exception happens partway through the array, the entries already parsed are still returned.
     */
    private HashMap<String, String> parseDomains(String jsonStr) {
        HashMap<String, String> hashMap = new HashMap<>();

        if (TextUtils.isEmpty(jsonStr)) {
            Log.e(LOG_TAG, "jsonData params is empty");
            return hashMap;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String errorCode = jsonObject.getString("errorCode");
            if ("0".equals(errorCode)) {
                // The domains value is turned back into text and parsed again as a JSONArray; a
                // value that is not an array throws and ends in the catch below.
                JSONArray jsonArray = new JSONArray(jsonObject.get("domains").toString());
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        String serviceName = jsonObject.optString("serviceName");
                        String domain = jsonObject.optString("domain");
                        if (!TextUtils.isEmpty(serviceName)) {
                            hashMap.put(serviceName, domain);
                        }
                    } else {
                        Log.e(LOG_TAG, "jsonObject is empty");
                    }
                }
            } else {
                Log.e(LOG_TAG, "jsonData errorCode is: " + errorCode);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "parserHostParam exception " + e);
        }
        return hashMap;
    }

    /**
     * jsonGetContent is only written to the debug log, never sent. The method returns null for any
     * non-200 status or any exception, and the connection is disconnected in every case.
     */
    private String httpGet(String urlStr, String jsonGetContent) {
        String postResponse = null;
        HttpURLConnection conn = null;
        try {
            if (debug)
                Log.i(LOG_TAG, "postContent request: [url:" + urlStr + "][content:" + jsonGetContent + "]");
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            // 6 * 5000 = 30,000 ms for both connecting and reading.
            conn.setConnectTimeout(6 * 5000);
            conn.setReadTimeout(6 * 5000);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                postResponse = readStream(conn.getInputStream());
                if (debug)
                    Log.i(LOG_TAG, "postContent response: " + postResponse);
            } else {
                Log.e(LOG_TAG, "postContent response: " + conn.getResponseCode());
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException " + e.getMessage(), e);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Throwable " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return postResponse;
    }

    /**
     * Copies the stream in 4 KB chunks until read returns -1, closes both streams, then decodes
     * the collected bytes as UTF-8.
     */
    private String readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024 * 4];
            int len;
            while (-1 != (len = inStream.read(buffer))) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
        } finally {
            closeQuietly(inStream);
            closeQuietly(outputStream);
        }
        // Calling toString after close works because closing a ByteArrayOutputStream has no effect
        // on its buffer.
        return outputStream.toString("UTF-8");
    }

    /**
     * Close failures are only printed, so they never hide the result or the exception of the
     * caller.
     */
    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any property value other than "0" or "" counts as abroad, e.g. "1"; a lookup failure gives
     * "" and therefore false.
     */
    private boolean isAbroad() {
        try {
            String isHaiwai = getSystemProperty("persist.qiku.operators.isabroad", "");
            if (isHaiwai == null) {
                return false;
            }
            return !("0".equals(isHaiwai) || "".equals(isHaiwai));
        } catch (Exception e) {
            Log.e(LOG_TAG, "isHaiWaiVersion exception, " + e.getMessage());
            return false;
        }
    }

    private String getChannelNumber() {
        try {
            return getSystemProperty("ro.vendor.channel.number", "");
        } catch (Exception e) {
            Log.e(LOG_TAG, "getChanelNum exception, " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Calls the hidden SystemProperties.get(String) through reflection. defValue is returned only
     * when the reflection itself throws; otherwise the platform's own result is passed through.
     */
    private String getSystemProperty(String name, String defValue) {
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method getMth = SystemProperties.getDeclaredMethod("get", String.class);
            getMth.setAccessible(true);
            return (String) getMth.invoke(null, name);
        } catch (Throwable err) {
            Log.w(LOG_TAG, "invoke get(" + name + ") failed(" + err.getClass().getSimpleName() + "): " + err.getMessage());
        }
        return defValue;
    }

    private void saveString(Context context, String key, String value) {
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, which here runs on the
        // scheduler thread, not the caller's.
        SharedPreferences PreferencesStrings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor PreferencesStringsEdit = PreferencesStrings.edit();
        PreferencesStringsEdit.putString(key, value);
        PreferencesStringsEdit.commit();
    }

    private String getString(Context context, String key) {
        SharedPreferences PreferencesStrings = context.getSharedPreferences(PREFS_NAME, 0);
        return PreferencesStrings.getString(key, "");
    }

    private void saveLong(Context context, String key, long defValue) {
        SharedPreferences PreferencesStrings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor PreferencesStringsEdit = PreferencesStrings.edit();
        PreferencesStringsEdit.putLong(key, defValue);
        PreferencesStringsEdit.commit();
    }

    private long getLong(Context context, String key) {
        SharedPreferences PreferencesStrings = context.getSharedPreferences(PREFS_NAME, 0);
        // A default of 0 makes requestIfExpired treat "never fetched" as expired.
        return PreferencesStrings.getLong(key, 0);
    }

    /**
     * Called on the thread that called fetchDomains for in-memory or cached data, and on the
     * scheduler thread for freshly fetched data.
     */
    public interface ConfigCallback {
        void onDomainsLoaded(HashMap<String, String> domains);
    }
}
