/*
 * Requests weather for a place from a remote service, stores the response and hands parsed results
 * to registered listeners; it also reads back the last stored reading and maps weather codes to
 * icon drawables. A location source calls requestWeatherJson, which checks the network and chooses
 * the oversea endpoint, queried by coordinates only, or the inland endpoint, queried by ad code,
 * city and coordinates, each sent asynchronously through AppConf. The response callback runs
 * handleWeatherResponse, which saves the raw JSON with its source tag, parses it, saves the
 * formatted city names and notifies every listener. getLastWeatherInfo, getLastWeatherData and
 * saveAlarmWeatherData later rebuild records from that stored JSON.
 */
package qiku.xtime.logic.weather_appconf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.dalrira.android.xtime.R;
import com.dalrira.serversdk.custom.AppConf;
import com.dalrira.serversdk.custom.RestClientResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;

public class WeatherManager {

    public static final String MANAGER_TAG = "WeatherManager";
    public static final String LOG_TAG = "WeatherLog";
    /**
     * Source tag passed with every oversea response, so the stored JSON is parsed as oversea data
     * when it is read back.
     */
    public static final String ABROAD_SOURCE = "ABROAD";
    public static final String MOJI_SOURCE = "moji";
    public static final String TIANQI_2345_SOURCE = "2345";
    public static final String SOURCE_360 = "360";

    private static final String MOJI_PACKAGE = "com.moji.mjweather";
    private static final String TIANQI_2345_PACKAGE = "com.tianqi2345";
    /**
     * Each base URL and resource path pair is embedded in a single-quoted JSON string that
     * configures an AppConf request.
     */
    private static final String INLAND_BASE_URL = "https://weather-cn.service.example";
    private static final String INLAND_RESOURCE_PATH = "r/weather/inland";
    private static final String OVERSEA_BASE_URL = "https://weather.service.example";
    private static final String OVERSEA_RESOURCE_PATH = "r/weather/oversea";

    public static final int WEATHER_TYPE_1 = 0x01;
    public static final int WEATHER_TYPE_2 = 0x02;
    public static final int WEATHER_TYPE_3 = 0x03;
    public static final int WEATHER_TYPE_4 = 0x04;
    public static final int WEATHER_TYPE_5 = 0x05;
    public static final int WEATHER_TYPE_6 = 0x06;
    public static final int WEATHER_TYPE_7 = 0x07;
    public static final int WEATHER_TYPE_8 = 0x08;
    public static final int WEATHER_TYPE_9 = 0x09;
    public static final int WEATHER_TYPE_10 = 0x0a;
    public static final int WEATHER_TYPE_11 = 0x0b;
    public static final int WEATHER_TYPE_12 = 0x0c;
    public static final int WEATHER_TYPE_13 = 0x0d;
    public static final int WEATHER_TYPE_14 = 0x0e;
    public static final int WEATHER_TYPE_15 = 0x0f;
    public static final int WEATHER_TYPE_16 = 0x10;
    public static final int WEATHER_TYPE_17 = 0x11;
    public static final int WEATHER_TYPE_18 = 0x12;
    public static final int WEATHER_TYPE_19 = 0x13;
    public static final int WEATHER_TYPE_20 = 0x14;
    private static final String TIANQI_WHITE_PACKAGE = "com.tianqiwhite";
    private static final String TIANQI_2345_WHITE_PACKAGE = "com.tianqi2345white.doov";
    /**
     * Reset to SOURCE_360 at the start of every requestWeatherJson call before it is passed to the
     * inland query.
     */
    private String dataSource = SOURCE_360;
    /**
     * Shared by all callers of the singleton and replaced on each getInstance call, so the most
     * recent caller's context is used for the network check, storage and resource lookups.
     */
    private Context context;

    /**
     * Listeners are added and removed here; handleWeatherResponse iterates this list from the
     * network callback thread without synchronization.
     */
    private List<WeatherListener> listeners = new ArrayList<>();

    private static class SingletonHolder {
        /**
         * Built with the no-argument constructor, so context stays null until getInstance or
         * setContext assigns it.
         */
        private static WeatherManager instance = new WeatherManager();
    }

    public WeatherManager() {
    }

    private WeatherManager(Context context) {
        this.context = context;
    }

    /**
     * Result passed to listeners and returned by getLastWeatherInfo; WeatherInfoParser fills the
     * weather fields from JSON, and the manager sets the city fields afterwards.
     */
    public static class WeatherRecord {
        private int temperature;
        private String weatherText;
        private String weatherDesc;
        private String updateTime;
        private int weatherIcon;
        private String cityName;
        private String province;
        private String district;
        private boolean hasData;

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getCityName() {
            return cityName;
        }

        public void setCityName(String cityName) {
            this.cityName = cityName;
        }

        public String getDistrict() {
            return district;
        }

        public void setDistrict(String district) {
            this.district = district;
        }

        public int getWeatherIcon() {
            return weatherIcon;
        }

        public void setUpdateTime(String updateTime) {
            this.updateTime = updateTime;
        }

        public void setWeatherIcon(int weatherIcon) {
            this.weatherIcon = weatherIcon;
        }

        public String getUpdateTime() {
            return updateTime;
        }

        public void setWeatherText(String weatherText) {
            this.weatherText = weatherText;
        }

        public String getWeatherText() {
            return weatherText;
        }

        public void setWeatherDesc(String weatherDesc) {
            this.weatherDesc = weatherDesc;
        }

        public int getTemperature() {
            return temperature;
        }

        public void setTemperature(int temperature) {
            this.temperature = temperature;
        }

        public String getWeatherDesc() {
            return weatherDesc;
        }

        public boolean hasDataFlag() {
            return hasData;
        }

        public void setHasData(boolean hasData) {
            this.hasData = hasData;
        }
    }

    /**
     * Called from the network response path in handleWeatherResponse, once per registration, with
     * a new record for each response.
     */
    public interface WeatherListener {
        public void onWeatherUpdate(WeatherRecord weatherRecord);
    }

    // weather code -> icon level
    static Map<Integer, Integer> LEVEL_BY_CODE = new HashMap<>();

    static {
        // Each call assigns one icon level to a list of weather codes. For example code 21 is
        // listed under level 4, so getWeatherIconName(21, false) returns clockweather_w4.
        mapCodesToLevel(LEVEL_BY_CODE, 1,
                new Integer[]{0});
        mapCodesToLevel(LEVEL_BY_CODE, 2,
                new Integer[]{1});
        mapCodesToLevel(LEVEL_BY_CODE, 3,
                new Integer[]{2});
        mapCodesToLevel(LEVEL_BY_CODE, 4,
                new Integer[]{7, 21, 19});
        mapCodesToLevel(LEVEL_BY_CODE, 5,
                new Integer[]{8, 22});
        mapCodesToLevel(LEVEL_BY_CODE, 6,
                new Integer[]{9, 23});
        mapCodesToLevel(LEVEL_BY_CODE, 7,
                new Integer[]{10, 11, 12, 24, 25});
        mapCodesToLevel(LEVEL_BY_CODE, 8,
                new Integer[]{3, 36});
        mapCodesToLevel(LEVEL_BY_CODE, 9,
                new Integer[]{4, 35, 37, 38});
        mapCodesToLevel(LEVEL_BY_CODE, 10,
                new Integer[]{6, 40, 41, 42, 43});
        mapCodesToLevel(LEVEL_BY_CODE, 11,
                new Integer[]{14, 26});
        mapCodesToLevel(LEVEL_BY_CODE, 12,
                new Integer[]{15, 27});
        mapCodesToLevel(LEVEL_BY_CODE, 13,
                new Integer[]{16, 28});
        mapCodesToLevel(LEVEL_BY_CODE, 14, new Integer[]{17});
        mapCodesToLevel(LEVEL_BY_CODE, 15, new Integer[]{13});
        mapCodesToLevel(LEVEL_BY_CODE, 16,
                new Integer[]{18, 32, 49, 57, 58});
        // Code 32 is listed under both 16 and 17; this later call overwrites the earlier entry, so
        // 32 maps to level 17.
        mapCodesToLevel(LEVEL_BY_CODE, 17,
                new Integer[]{20, 29, 30, 31, 32, 34, 39});
        mapCodesToLevel(LEVEL_BY_CODE, 18, new Integer[]{5});
        mapCodesToLevel(LEVEL_BY_CODE, 19,
                new Integer[]{53, 54, 55, 56, 33});
    }

    /**
     * A null or empty code array adds nothing; a code that is already present has its level
     * replaced by this call's level.
     */
    private static void mapCodesToLevel(Map<Integer, Integer> map, Integer level, Integer[] codes) {
        if (codes == null || codes.length <= 0) {
            return;
        }
        for (Integer code : codes) {
            map.put(code, level);
        }
    }

    /**
     * Only levels 1 and 2 have separate night drawables; at night every other level uses the same
     * name as by day. A negative level, from an unmapped code that is not positive, gives
     * weather_nodate_img whether night or day.
     */
    public static String getWeatherIconName(int code, boolean isNight) {
        int level = lookupLevel(LEVEL_BY_CODE, code, false);
        if (level > 0) {
            if (isNight) {
                if (level == 1) {
                    return "clockweather_w1_night";
                }
                else if (level == 2) {
                    return "clockweather_w2_night";
                }
            }
            return "clockweather_w" + level;
        } else if (isNight) {
            return "weather_nodate_img";
        } else {
            return "weather_nodate_img";
        }
    }

    /**
     * Codes in the map return their level. An unmapped positive code returns 2, so for example
     * code 99 becomes clockweather_w2. An unmapped code of zero or less returns -1 unless defSmart
     * is true, in which case it also returns 2.
     */
    static int lookupLevel(Map<Integer, Integer> map, int code, boolean defSmart) {
        if (map.containsKey(code))
            return map.get(code);
        if (code > 0) {
            return 2;
        } else if (defSmart) {
            return 2;
        }
        return -1;
    }

    public static Integer getWeatherIconResId(Context context, int code, boolean isNight) {
        String name = getWeatherIconName(code, isNight);
        // Android's getIdentifier returns 0 when no drawable of that name exists in the app's
        // package, so callers can receive 0.
        return getDrawableId(context, name);
    }

    public static int getDrawableId(Context context, String resName) {
        String pkgName = context.getPackageName();
        int resId = context.getResources().getIdentifier(resName, "drawable", pkgName);
        return resId;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Replaces the shared instance's context on every call before returning it.
     */
    public static WeatherManager getInstance(Context context) {
        SingletonHolder.instance.setContext(context);
        return SingletonHolder.instance;
    }

    /**
     * Synchronized on the manager, so concurrent callers choose endpoints one at a time; the HTTP
     * work itself runs asynchronously after this returns. Both query methods return 0, so the
     * result is 0 on every path, including when the network is unavailable.
     */
    public synchronized long requestWeatherJson(String province, String city, String district, String adCode,
                                                double Latitude, double Longitude) {
        Log.d(LOG_TAG, "WeatherManager, requestWeatherJson province = " + province + ", city = " + city +
                ", district = " + district + ", adCode = " + adCode +
                ", Latitude = " + Latitude + ", Longitude = " + Longitude);
        long result = 0L;
        if (!XtimeUtils.isNetworkConnected(context)) {
            Log.d(LOG_TAG, "WeatherManager, requestWeatherJson dont allow to connect network");
            return 0L;
        }
        dataSource = SOURCE_360;
        // Abroad builds query only with nonzero coordinates, so places with zero latitude or
        // longitude send no request at all. Inland builds without an adCode
        // fall back to the oversea endpoint.
        if (XtimeUtils.isAbroadBuild()) {
            if (Latitude != 0 && Longitude != 0) {
                result = queryWeatherFromAbroad(province, city, district, adCode, Latitude, Longitude);
            }
        } else {
            if (TextUtils.isEmpty(adCode)) {
                result = queryWeatherFromAbroad(province, city, district, adCode, Latitude, Longitude);
            } else {
                result = queryWeatherFromInland(province, city, district, adCode, Latitude, Longitude, dataSource);
            }
        }
        return result;
    }

    /**
     * Sends the ad code, source, city, coordinates and language to the inland endpoint and passes
     * the response to handleWeatherResponse tagged with the same source. Any exception while
     * building or sending the request is logged and the method still returns 0.
     */
    private long queryWeatherFromInland(final String province, final String city, final String district, final String adCode,
                                        double Latitude, double Longitude, final String source) {
        Log.d(LOG_TAG, "WeatherManager, queryWeatherFromInland data source is " + source);
        // Sources other than the three listed send no request at all.
        if (source.equals(MOJI_SOURCE) || source.equals(TIANQI_2345_SOURCE)
                || source.equals(SOURCE_360)) {
            try {
                String language = getLanguage();
                AppConf appConf = new AppConf(
                        "{'baseUrl':'" + INLAND_BASE_URL + "','resourceUrl':'" + INLAND_RESOURCE_PATH
                                + "'}");
                Map<String, String> effectiveParams = new HashMap<String, String>();
                effectiveParams.put("adcode", String.valueOf(adCode));
                effectiveParams.put("source", String.valueOf(source));
                // String.valueOf turns a null city into the text null, so the parameter is always
                // present.
                effectiveParams.put("city", String.valueOf(city));
                effectiveParams.put("latitude", String.valueOf(Latitude));
                effectiveParams.put("longitude", String.valueOf(Longitude));
                effectiveParams.put("language", language);
                appConf.setDebugTag(LOG_TAG);
                appConf.enableDebug(true);
                // The callback runs after this method has returned; the final parameters are
                // captured so the response can be stored against the place that was requested.
                appConf.getAppConfAsyncCustom(effectiveParams,
                        new RestClientResponseCallback() {
                            @Override
                            public void resHandler(JSONObject paramJSONObject) {
                                try {
                                    if (null != paramJSONObject) {
                                        String jsonStr = paramJSONObject.toString();
                                        Log.d(LOG_TAG, "WeatherManager, response " + jsonStr);
                                        handleWeatherResponse(province, city, district, adCode, jsonStr, source);
                                    } else {
                                        Log.d(LOG_TAG, "WeatherManager, response paramJSONObject is null");
                                    }
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, e.getMessage());
                                }
                            }
                        });
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        return 0L;
    }

    /**
     * Sends only latitude, longitude and language; province, city, district and ad code are not
     * sent but are kept for handleWeatherResponse to save and format the city names.
     */
    public long queryWeatherFromAbroad(final String province, final String city, final String district, final String adCode,
                                       double Latitude, double Longitude) {
        Log.d(LOG_TAG, "WeatherManager, queryWeatherFromAbroad , Latitude = " + Latitude
                + ", Longitude = " + Longitude);
        try {
            String language = getLanguage();
            TraceLog.debug(" language =" + language);
            AppConf appConf = new AppConf(
                    "{'baseUrl':'" + OVERSEA_BASE_URL + "','resourceUrl':'" + OVERSEA_RESOURCE_PATH
                            + "'}");
            HashMap<String, String> effectiveParams = new HashMap<String, String>();

            effectiveParams.put("latitude", String.valueOf(Latitude));
            effectiveParams.put("longitude", String.valueOf(Longitude));
            effectiveParams.put("language", language);

            appConf.setDebugTag(LOG_TAG);
            appConf.enableDebug(true);
            appConf
                    .getAppConfAsyncCustom(effectiveParams, new RestClientResponseCallback() {
                        @Override
                        public void resHandler(JSONObject paramJSONObject) {
                            try {
                                if (null != paramJSONObject) {
                                    String jsonStr = paramJSONObject.toString();
                                    Log.d(LOG_TAG, "WeatherManager, response " + jsonStr);
                                    handleWeatherResponse(province, city, district, adCode, jsonStr, WeatherManager.ABROAD_SOURCE);
                                } else {
                                    Log.d(LOG_TAG, "WeatherManager, response paramJSONObject is null");
                                }
                            } catch (Exception e) {
                                Log.e(LOG_TAG, e.getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        return 0L;
    }

    /**
     * The steps run in order: the raw JSON and source are saved first, so getLastWeatherInfo can
     * rebuild from them later; then a record is parsed, the city names are formatted and saved as
     * the default city, and listeners are notified. Empty JSON or an empty source returns before
     * anything is saved or notified.
     */
    private void handleWeatherResponse(String province, String city, String district, String adCode,
                                       String jsonStr, String dataSource) {
        if (TextUtils.isEmpty(jsonStr) || TextUtils.isEmpty(dataSource)) {
            return;
        }
        Context context = this.context;
        WeatherDataUtil.saveWeatherData(context, jsonStr, dataSource);
        WeatherRecord weatherRecord = new WeatherRecord();
        WeatherInfoParser.parseWeatherData(weatherRecord, jsonStr, dataSource);
        // formatCity fills this array; index 0 is read for "zh" and index 1 otherwise.
        String[] caes = new String[3];
        TraceLog.debug("city = " + city);
        WeatherInfoParser.formatCity(province, city, district, caes);
        WeatherDataUtil.saveDefaultCity(context, province, city, district, adCode, caes);
        String localeLanguage = getLanguage();
        String str = null;
        try {
            if ("zh".equals(localeLanguage)) {
                str = caes[0];
            } else {
                str = caes[1];
            }
        } catch (Exception e) {
            // On any exception while picking the city name, the localized unknown string from
            // resources is used instead.
            str = context.getResources().getString(R.string.unknown);
        }

        weatherRecord.setProvince(province);
        weatherRecord.setCityName(str);
        weatherRecord.setDistrict(district);

        // Listeners are called by index, in registration order, with the size read once before the
        // loop.
        if (listeners.size() > 0) {
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                listeners.get(i).onWeatherUpdate(weatherRecord);
            }
        }
    }

    /**
     * Rebuilds a record from the stored response, in which the pair's first element is the JSON
     * and the second is its source tag. Returns null when nothing is stored or the parse fails;
     * otherwise the city name comes from the saved default city for the current language.
     */
    public WeatherRecord getLastWeatherInfo() {
        Context context = this.context;
        Pair<String, String> result = WeatherDataUtil.getWeatherData(context);
        if (TextUtils.isEmpty(result.first)) {
            return null;
        }
        WeatherRecord weatherRecord = new WeatherRecord();
        boolean parseResult = WeatherInfoParser.parseWeatherData(weatherRecord, result.first, result.second);
        if (parseResult) {
            // Two slots: getDefaultCity fills index 0, read for zh, and index 1, read otherwise.
            String[] caes = new String[2];
            WeatherDataUtil.getDefaultCity(context, caes);
            Log.d(LOG_TAG, "WeatherManager getLastWeatherInfo " + (TextUtils.isEmpty(result.second) ? "null" : result.second)
                    + " " + (TextUtils.isEmpty(caes[0]) ? "null" : caes[0])
                    + " " + (TextUtils.isEmpty(caes[1]) ? "null" : caes[1]));
            String localeLanguage = getLanguage();
            String city = null;
            try {
                if ("zh".equals(localeLanguage)) {
                    city = caes[0];
                } else {
                    city = caes[1];
                }
            } catch (Exception e) {
                city = context.getResources().getString(R.string.unknown);
            }
            weatherRecord.setCityName(city);
            return weatherRecord;
        }
        return null;
    }

    /**
     * Same steps as getLastWeatherInfo, but fills a WeatherInfo, which holds the temperatures, day
     * type and icon level that saveAlarmWeatherData needs.
     */
    public WeatherInfo getLastWeatherData() {
        Context context = this.context;
        Pair<String, String> result = WeatherDataUtil.getWeatherData(context);
        if (TextUtils.isEmpty(result.first)) {
            return null;
        }
        WeatherInfo weatherInfo = new WeatherInfo();
        boolean parseResult = WeatherInfoParser.parseWeatherData(weatherInfo, result.first, result.second);
        if (parseResult) {
            String[] caes = new String[2];
            WeatherDataUtil.getDefaultCity(context, caes);
            Log.d(LOG_TAG, "WeatherManager getLastWeatherInfo " + (TextUtils.isEmpty(result.second) ? "null" : result.second)
                    + " " + (TextUtils.isEmpty(caes[0]) ? "null" : caes[0])
                    + " " + (TextUtils.isEmpty(caes[1]) ? "null" : caes[1]));
            String localeLanguage = getLanguage();
            String city = null;
            try {
                if ("zh".equals(localeLanguage)) {
                    city = caes[0];
                } else {
                    city = caes[1];
                }
            } catch (Exception e) {
                city = context.getResources().getString(R.string.unknown);
            }
            weatherInfo.setCityName(city);
            return weatherInfo;
        }
        return null;
    }

    // 本地存储提供给闹钟天气模块使用
    public void saveAlarmWeatherData(Context context) {
        WeatherInfo weatherInfo = getLastWeatherData();

        if (weatherInfo != null && context != null) {
            String locationText = weatherInfo.getLocationText();
            String weatherInfoText = weatherInfo.getDayWeatherType();
            String tempHigh = weatherInfo.getTempHigh();
            String tempLow = weatherInfo.getTempLow();
            int weatherlevelImage = weatherInfo.getWeatherLevelIcon();
            int weatherInfoImage = getWeatherIconResId(context, Integer.valueOf(weatherInfo.getDayWeatherTypeId()), false);
            Log.d(LOG_TAG, "locationText = " + locationText + ", weatherInfoText:" + weatherInfoText + ", maxtemp:" + tempHigh +
                    ", minTemp:" + tempLow + ", weatherlevelImage:" + weatherlevelImage + ", weatherInfoImage:" + weatherInfoImage);

            SharedPreferences pref = context.getSharedPreferences("WeatherDataForAlarmAdView", Context.MODE_PRIVATE);
            SharedPreferences.Editor buffer = pref.edit();
            buffer.putString("locationText", locationText);
            buffer.putString("weatherInfoText", weatherInfoText);
            buffer.putString("maxtemp", tempHigh);
            buffer.putString("minTemp", tempLow);
            buffer.putInt("weatherlevelImage", weatherlevelImage);
            buffer.putInt("weatherInfoImage", weatherInfoImage);
            // commit writes synchronously, so the values are on disk when this method returns.
            buffer.commit();
        } else {
            Log.d(LOG_TAG, "no data:getWeatherDataForAlarmAdView");
        }
    }

    /**
     * @return The language code of {@link Locale#ENGLISH}, always.
     */
    @SuppressLint("NewApi")
    public String getLanguage() {
        return Locale.ENGLISH.getLanguage().toLowerCase();
    }

    /**
     * ArrayList allows duplicates, so a listener added twice is notified twice for each response.
     */
    public void addCallback(WeatherListener listener) {
        listeners.add(listener);
    }

    public void removeCallback(WeatherListener listener) {
        Log.d(LOG_TAG, "WeatherManager removeLocationCallback");
        // Removes only the first matching registration.
        listeners.remove(listener);
    }
}
