/*
 * Turns weather condition codes into display text, icon categories and air-quality string
 * resources. Codes that arrive as keys of the embedded JSON table are first folded onto a
 * normalised zuimei_id. getLocalizedText turns that id into a localized string, and
 * zuimeiIdToIndex turns it into an icon index from 0 to 9. A second, separate code scheme is
 * grouped by mapCodeToDisplayText, getIconCategory and mapCodeToZuimeiId, and the three must keep
 * identical groups. The table is parsed once when the class loads, and every text lookup reads
 * resources through the application context held by AppState, so that context must exist before
 * any text method runs.
 */
package qiku.xtime.logic.weather_appconf;

import android.text.TextUtils;
import android.util.Log;

import com.dalrira.android.xtime.R;

import org.json.JSONException;
import org.json.JSONObject;

import qiku.xtime.logic.utils.AppState;

/**
 * 天气代码映射类
 * Weather Code Mapper
 */
public class WeatherCodeMapper {

       /** 晴 */
    public static final String WEATHER_CODE_SUNNY         = "0";
    /** 多云 */
    public static final String WEATHER_CODE_CLOUDY 		  = "1";
    /** 阴 */
    public static final String WEATHER_CODE_OVERCAST 	  = "2";
    /** 阵雨 */
    public static final String WEATHER_CODE_SHOWER 		  = "3";
    /** 雷阵雨 */
    public static final String WEATHER_CODE_THUNDERSHOWER = "4";
    /** 雷阵雨并伴有冰雹 */
    public static final String WEATHER_CODE_THUNDERSHOWER_WITH_HAIL = "5";
    /** 雨夹雪 */
    public static final String WEATHER_CODE_SLEET         = "6";
    /** 小雨 */
    public static final String WEATHER_CODE_LIGHT_RAIN    = "7";
    /** 中雨 */
    public static final String WEATHER_CODE_MODERATE_RAIN = "8";
    /** 大雨 */
    public static final String WEATHER_CODE_HEAVY_RAIN    = "9";
    /** 暴雨 */
    public static final String WEATHER_CODE_VIOLENT_RAIN  = "10";
    /** 大暴雨 */
    public static final String WEATHER_CODE_NEAR_RAINSTORM = "11";
    /** 特大暴雨 */
    public static final String WEATHER_CODE_RAINSTORM     = "12";
    /** 阵雪 */
    public static final String WEATHER_CODE_SNOW_SHOWER   = "13";
    /** 小雪 */
    public static final String WEATHER_CODE_SNOW_LIGHT    = "14";
    /** 中雪 */
    public static final String WEATHER_CODE_MODERATE_SNOW = "15";
    /** 大雪 */
    public static final String WEATHER_CODE_HEAVY_SNOW    = "16";
    /** 暴雪 */
    public static final String WEATHER_CODE_SNOWSTORM     = "17";
    /** 雾 */
    public static final String WEATHER_CODE_FOGGY         = "18";
    /** 冻雨*/
    public static final String WEATHER_CODE_FREEZING_RAIN = "19";
    /** 沙尘暴*/
    public static final String WEATHER_CODE_SAND_STORM    = "20";
    /** 小雨-中雨 */
    public static final String WEATHER_CODE_LIGHT_TO_MODERATE_RAIN = "21";
    /** 中雨-大雨 */
    public static final String WEATHER_CODE_MODERATE_TO_HEAVY_RAIN = "22";
    /** 大雨-暴雨 */
    public static final String WEATHER_CODE_HEAVY_TO_STORM_RAIN = "23";
    /** 暴雨-大暴雨 */
    public static final String WEATHER_CODE_STORM_TO_HEAVY_STORM_RAIN = "24";
    /** 大暴雨-特大暴雨 */
    public static final String WEATHER_CODE_HEAVY_TO_EXTREME_STORM_RAIN = "25";
    /** 小雪-中雪  */
    public static final String WEATHER_CODE_SNOW_LIGHT_TO_MODERATE = "26";
    /** 中雪-大雪 */
    public static final String WEATHER_CODE_SNOW_MODERATE_TO_HEAVY = "27";
    /** 大雪-暴雪 */
    public static final String WEATHER_CODE_SNOW_HEAVY_TO_BLIZZARD = "28";
    /** 浮尘*/
    public static final String WEATHER_CODE_FLOATING_DUST = "29";
    /** 扬沙*/
    public static final String WEATHER_CODE_BLOWING_DUST  = "30";
    /** 强沙尘暴*/
    public static final String WEATHER_CODE_SEVERE_SANDSTORM = "31";

    /** 浓雾*/
    public static final String WEATHER_CODE_DENSE_FOG     = "32";

    /** 龙卷风*/
    public static final String WEATHER_CODE_DUST_WHIRL    = "33";

    /** 雪*/
    public static final String WEATHER_CODE_LIGHT_SNOW_SHOWER     = "34";

    /** 薄雾*/
    public static final String WEATHER_CODE_MIST     = "35";

    /** 霾*/
    public static final String WEATHER_CODE_HAZE     = "53";
    
    /** 未识别的天气*/
    public static final String WEATHER_CODE_UNKNOWN      = "99";

    /** 天气码1**/
    public static final String WEATHER_CODE_WEATHER_1 = "1";

    /** 天气码2**/
    public static final String WEATHER_CODE_WEATHER_2 = "2";

    /** 天气码3**/
    public static final String WEATHER_CODE_WEATHER_3 = "3";

    /** 天气码4**/
    public static final String WEATHER_CODE_WEATHER_4 = "4";

    /** 天气码5**/
    public static final String WEATHER_CODE_WEATHER_5 = "5";

    /** 天气码6**/
    public static final String WEATHER_CODE_WEATHER_6 = "6";

    /** 天气码7**/
    public static final String WEATHER_CODE_WEATHER_7 = "7";

    /** 天气码8**/
    public static final String WEATHER_CODE_WEATHER_8 = "8";

    /** 天气码11**/
    public static final String WEATHER_CODE_WEATHER_11 = "11";

    /** 天气码12**/
    public static final String WEATHER_CODE_WEATHER_12 = "12";

    /** 天气码13**/
    public static final String WEATHER_CODE_WEATHER_13 = "13";

    /** 天气码14**/
    public static final String WEATHER_CODE_WEATHER_14 = "14";

    /** 天气码15**/
    public static final String WEATHER_CODE_WEATHER_15 = "15";

    /** 天气码16**/
    public static final String WEATHER_CODE_WEATHER_16 = "16";

    /** 天气码17**/
    public static final String WEATHER_CODE_WEATHER_17 = "17";

    /** 天气码18**/
    public static final String WEATHER_CODE_WEATHER_18 = "18";

    /** 天气码19**/
    public static final String WEATHER_CODE_WEATHER_19 = "19";

    /** 天气码20**/
    public static final String WEATHER_CODE_WEATHER_20 = "20";

    /** 天气码21**/
    public static final String WEATHER_CODE_WEATHER_21 = "21";

    /** 天气码22**/
    public static final String WEATHER_CODE_WEATHER_22 = "22";

    /** 天气码23**/
    public static final String WEATHER_CODE_WEATHER_23 = "23";

    /** 天气码24**/
    public static final String WEATHER_CODE_WEATHER_24 = "24";

    /** 天气码25**/
    public static final String WEATHER_CODE_WEATHER_25 = "25";

    /** 天气码26**/
    public static final String WEATHER_CODE_SNOW_LIGHT_TO_MODERATE_ALT = "26";

    /** 天气码29**/
    public static final String WEATHER_CODE_FLOATING_DUST_ALT = "29";

    /** 天气码30**/
    public static final String WEATHER_CODE_BLOWING_DUST_ALT = "30";

    /** 天气码31**/
    public static final String WEATHER_CODE_SEVERE_SANDSTORM_ALT = "31";

    /** 天气码32**/
    public static final String WEATHER_CODE_DENSE_FOG_ALT = "32";

    /** 天气码33**/
    public static final String WEATHER_CODE_DUST_WHIRL_ALT = "33";

    /** 天气码34**/
    public static final String WEATHER_CODE_LIGHT_SNOW_ALT = "34";

    /** 天气码35**/
    public static final String WEATHER_CODE_MIST_ALT = "35";

    /** 天气码36**/
    public static final String WEATHER_CODE_TORNADO_ALT = "36";

    /** 天气码37**/
    public static final String WEATHER_CODE_SUNNY_ALT = "37";

    /** 天气码38**/
    public static final String WEATHER_CODE_TORNADO = "38";

    /** 天气码39**/
    public static final String WEATHER_CODE_WEATHER_39 = "39";

    /** 天气码40**/
    public static final String WEATHER_CODE_WEATHER_40 = "40";

    /** 天气码41**/
    public static final String WEATHER_CODE_WEATHER_41 = "41";

    /** 天气码42**/
    public static final String WEATHER_CODE_WEATHER_42 = "42";

    /** 天气码43**/
    public static final String WEATHER_CODE_WEATHER_43 = "43";

    /** 天气码44**/
    public static final String WEATHER_CODE_WEATHER_44 = "44";



    /**
     * Tag used only by the catch in getWeatherDescription; the other catch blocks log under
     * "WeatherLog".
     */
    private static final String LOG_TAG = "WeatherInfoConfig";

    /**
     * Lookup table keyed by incoming weather code; each entry holds the normalised zuimei_id and a
     * Chinese fallback weatherText. Keys 0 to 31 and 53 map to themselves, while the extra keys
     * fold onto an existing id: "49", "57", "58" and "1004" all give "18", and "54" to "56" give
     * "53". Key "99" gives "-1". Lookups match the key string exactly, so a code sent as "07"
     * would not find entry "7".
     */
    private static final String WEATHER_CONFIG_JSON = "{\"0\":{\"zuimei_id\":\"0\", \"weatherText\":\"晴\"},"
            + "\"1\":{\"zuimei_id\":\"1\", \"weatherText\":\"多云\"},"
            + "\"2\":{\"zuimei_id\":\"2\", \"weatherText\":\"阴\"},"
            + "\"3\":{\"zuimei_id\":\"3\", \"weatherText\":\"阵雨\"},"
            + "\"4\":{\"zuimei_id\":\"4\", \"weatherText\":\"雷阵雨\"},"
            + "\"5\":{\"zuimei_id\":\"5\", \"weatherText\":\"雷阵雨并伴有冰雹\"},"
            + "\"6\":{\"zuimei_id\":\"6\", \"weatherText\":\"雨夹雪\"},"
            + "\"7\":{\"zuimei_id\":\"7\", \"weatherText\":\"小雨\"},"
            + "\"8\":{\"zuimei_id\":\"8\", \"weatherText\":\"中雨\"},"
            + "\"9\":{\"zuimei_id\":\"9\", \"weatherText\":\"大雨\"},"
            + "\"10\":{\"zuimei_id\":\"10\", \"weatherText\":\"暴雨\"},"
            + "\"11\":{\"zuimei_id\":\"11\", \"weatherText\":\"大暴雨\"},"
            + "\"12\":{\"zuimei_id\":\"12\", \"weatherText\":\"特大暴雨\"},"
            + "\"13\":{\"zuimei_id\":\"13\", \"weatherText\":\"阵雪\"},"
            + "\"14\":{\"zuimei_id\":\"14\", \"weatherText\":\"小雪\"},"
            + "\"15\":{\"zuimei_id\":\"15\", \"weatherText\":\"中雪\"},"
            + "\"16\":{\"zuimei_id\":\"16\", \"weatherText\":\"大雪\"},"
            + "\"17\":{\"zuimei_id\":\"17\", \"weatherText\":\"暴雪\"},"
            + "\"18\":{\"zuimei_id\":\"18\", \"weatherText\":\"雾\"},"
            + "\"19\":{\"zuimei_id\":\"19\", \"weatherText\":\"冻雨\"},"
            + "\"20\":{\"zuimei_id\":\"20\", \"weatherText\":\"沙尘暴\"},"
            + "\"21\":{\"zuimei_id\":\"21\", \"weatherText\":\"小雨-中雨\"},"
            + "\"22\":{\"zuimei_id\":\"22\", \"weatherText\":\"中雨-大雨\"},"
            + "\"23\":{\"zuimei_id\":\"23\", \"weatherText\":\"大雨-暴雨\"},"
            + "\"24\":{\"zuimei_id\":\"24\", \"weatherText\":\"暴雨-大暴雨\"},"
            + "\"25\":{\"zuimei_id\":\"25\", \"weatherText\":\"大暴雨-特大暴雨\"},"
            + "\"26\":{\"zuimei_id\":\"26\", \"weatherText\":\"小雪-中雪\"},"
            + "\"27\":{\"zuimei_id\":\"27\", \"weatherText\":\"中雪-大雪\"},"
            + "\"28\":{\"zuimei_id\":\"28\", \"weatherText\":\"大雪-暴雪\"},"
            + "\"29\":{\"zuimei_id\":\"29\", \"weatherText\":\"浮尘\"},"
            + "\"30\":{\"zuimei_id\":\"30\", \"weatherText\":\"扬沙\"},"
            + "\"31\":{\"zuimei_id\":\"31\", \"weatherText\":\"强沙尘暴\"},"
            + "\"53\":{\"zuimei_id\":\"53\", \"weatherText\":\"霾\"},"
            + "\"99\":{\"zuimei_id\":\"-1\", \"weatherText\":\"未知\"},"
            + "\"32\":{\"zuimei_id\":\"18\", \"weatherText\":\"浓雾\"},"
            + "\"49\":{\"zuimei_id\":\"18\", \"weatherText\":\"强浓雾\"},"
            + "\"54\":{\"zuimei_id\":\"53\", \"weatherText\":\"中度霾\"},"
            + "\"55\":{\"zuimei_id\":\"53\", \"weatherText\":\"重度霾\"},"
            + "\"56\":{\"zuimei_id\":\"53\", \"weatherText\":\"严重霾\"},"
            + "\"57\":{\"zuimei_id\":\"18\", \"weatherText\":\"大雾\"},"
            + "\"58\":{\"zuimei_id\":\"18\", \"weatherText\":\"特强浓雾\"},"
            + "\"301\":{\"zuimei_id\":\"7\", \"weatherText\":\"雨\"},"
            + "\"302\":{\"zuimei_id\":\"14\", \"weatherText\":\"雪\"},"
            + "\"1001\":{\"zuimei_id\":\"6\", \"weatherText\":\"冰粒\"},"
            + "\"1002\":{\"zuimei_id\":\"6\", \"weatherText\":\"冰针\"},"
            + "\"1003\":{\"zuimei_id\":\"6\", \"weatherText\":\"冰雹\"},"
            + "\"1004\":{\"zuimei_id\":\"18\", \"weatherText\":\"冻雾\"},"
            + "\"1005\":{\"zuimei_id\":\"0\", \"weatherText\":\"大部晴朗\"},"
            + "\"1006\":{\"zuimei_id\":\"3\", \"weatherText\":\"小阵雨\"},"
            + "\"1007\":{\"zuimei_id\":\"13\", \"weatherText\":\"小阵雪\"},"
            + "\"1008\":{\"zuimei_id\":\"0\", \"weatherText\":\"少云\"},"
            + "\"1009\":{\"zuimei_id\":\"33\", \"weatherText\":\"尘卷风\"},"
            + "\"10010\":{\"zuimei_id\":\"3\", \"weatherText\":\"局部阵雨\"},"
            + "\"10011\":{\"zuimei_id\":\"3\", \"weatherText\":\"强阵雨\"},"
            + "\"10012\":{\"zuimei_id\":\"4\", \"weatherText\":\"雷暴\"},"
            + "\"10013\":{\"zuimei_id\":\"4\", \"weatherText\":\"雷电\"}}";

    /**
     * Parsed form of WEATHER_CONFIG_JSON, or null if parsing failed; getWeatherDescription and
     * getZuimeiId treat null as no data and return "" and -1.
     */
    private static JSONObject WEATHER_CONFIG;

    static {
        // JSONException is checked, so the static initialiser must catch it; letting an exception
        // escape here would make the class itself fail to load.
        try {
            WEATHER_CONFIG = new JSONObject(WEATHER_CONFIG_JSON);
        } catch (JSONException e) {
            // Leaving the field null lets the lookups return their empty defaults instead of
            // failing every later use of the class.
            WEATHER_CONFIG = null;
            // The JSON text is a constant, so a parse failure here would recur identically on
            // every start.
            Log.e("WeatherLog", e.getMessage(), e);
        }
    }


    /**
     * 根据天气代码获取对应的天气描述
     * Get the weather description based on the weather code
     *
     * @param weatherCode
     * @return
     */
    public static String getWeatherDescription(String weatherCode) {
        // A missing table or null code yields "", the same value an unknown key produces.
        if(WEATHER_CONFIG == null || weatherCode == null) {
            return "";
        }
        // Stays empty when the key is absent from the table or a JSON read fails.
        String desc = "";
        try {
            // has() is checked first so an unknown code returns "" quietly instead of going
            // through the JSONException path.
            if(WEATHER_CONFIG.has(weatherCode)) {
                // The zuimei_id is a string in the table, so it is read with getString and
                // converted separately below.
                String zuiemiId = WEATHER_CONFIG.getJSONObject(weatherCode).getString("zuimei_id");
                // Relies on every zuimei_id in the table being an integer string;
                // NumberFormatException is not caught by the catch below.
                int code = Integer.parseInt(zuiemiId);
                // Ids with a localized resource (0 to 31, 53 and -1) go through getLocalizedText;
                // any other id uses the entry's raw weatherText. Example: key "32" has zuimei_id
                // "18", inside the range, so it shows R.string.Widget_Foggy; key "1009" has
                // zuimei_id "33", outside it, so it shows that entry's weatherText.
                if((code >= 0 && code <= 31) || 53 == code
                    || -1 == code) {
                    // For key "99" the id is "-1", which matches no constant in getLocalizedText,
                    // so the result is the R.string.unknown text.
                    desc = getLocalizedText(zuiemiId);          // 获取国际化  Get the internationalization
                }else {
                    // This text is returned as written in the table, whatever the device language.
                    desc = WEATHER_CONFIG.getJSONObject(weatherCode).getString("weatherText");
                }
            }
        } catch (JSONException e) {
            // Logged and swallowed, so a malformed entry shows up as an empty description.
            Log.e(LOG_TAG, e.getMessage(),e);
        }
        // Never null: callers get either a resource string, the table text or "".
        return desc;
    }

    /**
     * Gives the icon index for a table code by reading its zuimei_id and passing it through
     * zuimeiIdToIndex. Example: "55" has id "53" and gives 9; "1001" has id "6" and gives 5; an
     * absent key keeps "-1" and gives -1.
     */
    public static int getZuimeiId(String weatherCode) {
        // A missing table or null code gives -1 directly, the same index an unknown key ends with.
        if(WEATHER_CONFIG == null || weatherCode == null) {
            return -1;
        }
        // Default that zuimeiIdToIndex turns into -1 when the key is missing or its entry can't be
        // read.
        String zuimeiId = "-1";
        try {
            if(WEATHER_CONFIG.has(weatherCode)) {
                zuimeiId = 	WEATHER_CONFIG.getJSONObject(weatherCode).getString("zuimei_id");
            }
        } catch (JSONException e) {
            // Swallowed so the method still returns an index, -1 when the default was kept.
            Log.e("WeatherLog", e.getMessage(), e);
        }
        return zuimeiIdToIndex(zuimeiId);
    }

    /**
     * 按天气码归类, 返回对应天气的本地化描述
     * @param weatherCode
     * @return
     */
    public static String mapCodeToDisplayText(String weatherCode) {
        // Uses a different code scheme from the WEATHER_CONFIG keys: here "1" means sunny, while
        // table key "1" is cloudy. The groups match getIconCategory and mapCodeToZuimeiId one for
        // one, so a code added to a group must be added to the same group in all three. Null and
        // unlisted codes, including "0", fall through to the last branch.
        if(WEATHER_CODE_WEATHER_2.equals(weatherCode)
                || WEATHER_CODE_WEATHER_3.equals(weatherCode)
                || WEATHER_CODE_WEATHER_1.equals(weatherCode)
                || WEATHER_CODE_WEATHER_5.equals(weatherCode)
                || WEATHER_CODE_DUST_WHIRL_ALT.equals(weatherCode)
                || WEATHER_CODE_LIGHT_SNOW_ALT.equals(weatherCode)) {
            // The text comes from the zuimei_id constant of the group, not from this scheme's own
            // code, so codes 1, 2, 3, 5, 33 and 34 all read as sunny.
            return getLocalizedText(WEATHER_CODE_SUNNY);
        } else if(WEATHER_CODE_WEATHER_4.equals(weatherCode)
                || WEATHER_CODE_WEATHER_6.equals(weatherCode)
                || WEATHER_CODE_WEATHER_7.equals(weatherCode)
                || WEATHER_CODE_MIST_ALT.equals(weatherCode)
                || WEATHER_CODE_TORNADO_ALT.equals(weatherCode)
                || WEATHER_CODE_SUNNY_ALT.equals(weatherCode)
                || WEATHER_CODE_TORNADO.equals(weatherCode)) {
            // Codes 4, 6, 7 and 35 to 38 share the cloudy text.
            return getLocalizedText(WEATHER_CODE_CLOUDY);
        } else if(WEATHER_CODE_WEATHER_8.equals(weatherCode)) {
            return getLocalizedText(WEATHER_CODE_OVERCAST);
        } else if(WEATHER_CODE_WEATHER_41.equals(weatherCode)
                || WEATHER_CODE_WEATHER_42.equals(weatherCode)) {
            // Codes 41 and 42 read as thundershower, the text of zuimei_id "4".
            return getLocalizedText(WEATHER_CODE_THUNDERSHOWER);
        } else if(WEATHER_CODE_WEATHER_19.equals(weatherCode)
                || WEATHER_CODE_WEATHER_20.equals(weatherCode)
                || WEATHER_CODE_WEATHER_21.equals(weatherCode)
                || WEATHER_CODE_WEATHER_22.equals(weatherCode)
                || WEATHER_CODE_WEATHER_23.equals(weatherCode)
                || WEATHER_CODE_WEATHER_24.equals(weatherCode)
                || WEATHER_CODE_WEATHER_25.equals(weatherCode)
                || WEATHER_CODE_SNOW_LIGHT_TO_MODERATE_ALT.equals(weatherCode)
                || WEATHER_CODE_FLOATING_DUST_ALT.equals(weatherCode)) {
            // Codes 19 to 25, 26 and 29 share the light-snow text, matching icon category 5.
            return getLocalizedText(WEATHER_CODE_SNOW_LIGHT);
        } else if(WEATHER_CODE_WEATHER_12.equals(weatherCode)
                || WEATHER_CODE_WEATHER_13.equals(weatherCode)
                || WEATHER_CODE_WEATHER_14.equals(weatherCode)
                || WEATHER_CODE_WEATHER_15.equals(weatherCode)
                || WEATHER_CODE_WEATHER_16.equals(weatherCode)
                || WEATHER_CODE_WEATHER_17.equals(weatherCode)
                || WEATHER_CODE_WEATHER_39.equals(weatherCode)
                || WEATHER_CODE_WEATHER_40.equals(weatherCode)
                || WEATHER_CODE_WEATHER_18.equals(weatherCode)
                || WEATHER_CODE_WEATHER_43.equals(weatherCode)
                || WEATHER_CODE_WEATHER_44.equals(weatherCode)){
            // Codes 12 to 18, 39, 40, 43 and 44 share the light-rain text, matching icon category
            // 4.
            return getLocalizedText(WEATHER_CODE_LIGHT_RAIN);
        } else if(WEATHER_CODE_WEATHER_11.equals(weatherCode)) {
            // Only code 11 maps to the fog text.
            return getLocalizedText(WEATHER_CODE_FOGGY);
        } else {
            // "-1" matches no constant in getLocalizedText, so unmatched codes show the
            // R.string.unknown text.
            return getLocalizedText("-1");
        }
    }

    /**
     * 按天气码返回天气图标的分类
     * @param weatherCode
     * @return
     */
    public static int getIconCategory(String weatherCode) {
        // Returns the same number that zuimeiIdToIndex gives for the id mapCodeToZuimeiId returns.
        // For example, "8" maps to overcast "2" and gives 2, "41" maps to "4" and gives 3, and
        // "20" maps to "14" and gives 5. The rain and snow branches come in the opposite order
        // from the other two methods, but the groups don't overlap, so the order changes no
        // result.
        if(WEATHER_CODE_WEATHER_1.equals(weatherCode)
                || WEATHER_CODE_WEATHER_2.equals(weatherCode)
                || WEATHER_CODE_WEATHER_3.equals(weatherCode)
                || WEATHER_CODE_WEATHER_5.equals(weatherCode)
                || WEATHER_CODE_DUST_WHIRL_ALT.equals(weatherCode)
                || WEATHER_CODE_LIGHT_SNOW_ALT.equals(weatherCode)) {
            // Sunny category, the same index zuimeiIdToIndex gives for "0".
            return 0;
        } else if(WEATHER_CODE_WEATHER_4.equals(weatherCode)
                || WEATHER_CODE_WEATHER_6.equals(weatherCode)
                || WEATHER_CODE_WEATHER_7.equals(weatherCode)
                || WEATHER_CODE_MIST_ALT.equals(weatherCode)
                || WEATHER_CODE_TORNADO_ALT.equals(weatherCode)
                || WEATHER_CODE_SUNNY_ALT.equals(weatherCode)
                || WEATHER_CODE_TORNADO.equals(weatherCode)) {
            // Cloudy category, as zuimeiIdToIndex gives for "1".
            return 1;
        } else if(WEATHER_CODE_WEATHER_8.equals(weatherCode)) {
            return 2;
        } else if(WEATHER_CODE_WEATHER_41.equals(weatherCode)
                || WEATHER_CODE_WEATHER_42.equals(weatherCode)) {
            // Thundershower category, as zuimeiIdToIndex gives for "4".
            return 3;
        } else if(WEATHER_CODE_WEATHER_12.equals(weatherCode)
                || WEATHER_CODE_WEATHER_13.equals(weatherCode)
                || WEATHER_CODE_WEATHER_14.equals(weatherCode)
                || WEATHER_CODE_WEATHER_15.equals(weatherCode)
                || WEATHER_CODE_WEATHER_16.equals(weatherCode)
                || WEATHER_CODE_WEATHER_17.equals(weatherCode)
                || WEATHER_CODE_WEATHER_39.equals(weatherCode)
                || WEATHER_CODE_WEATHER_40.equals(weatherCode)
                || WEATHER_CODE_WEATHER_18.equals(weatherCode)
                || WEATHER_CODE_WEATHER_43.equals(weatherCode)
                || WEATHER_CODE_WEATHER_44.equals(weatherCode)) {
            // Rain category 4, as zuimeiIdToIndex gives for light-rain id "7".
            return 4;
        } else if(WEATHER_CODE_WEATHER_19.equals(weatherCode)
                || WEATHER_CODE_WEATHER_20.equals(weatherCode)
                || WEATHER_CODE_WEATHER_21.equals(weatherCode)
                || WEATHER_CODE_WEATHER_22.equals(weatherCode)
                || WEATHER_CODE_WEATHER_23.equals(weatherCode)
                || WEATHER_CODE_WEATHER_24.equals(weatherCode)
                || WEATHER_CODE_WEATHER_25.equals(weatherCode)
                || WEATHER_CODE_SNOW_LIGHT_TO_MODERATE_ALT.equals(weatherCode)
                || WEATHER_CODE_FLOATING_DUST_ALT.equals(weatherCode)){
            // Snow category 5, as zuimeiIdToIndex gives for light-snow id "14".
            return 5;
        } else if(WEATHER_CODE_WEATHER_11.equals(weatherCode)) {
            // Fog category 6, as zuimeiIdToIndex gives for "18".
            return 6;
        } else {
            // Null and unlisted codes, including "0", give -1, as zuimeiIdToIndex does for "-1".
            return -1;
        }
    }

    // "0":"晴", "1":"多云", "2":"阴", "3":"阵雨", "4":"雷阵雨", "5":"雷阵雨伴有冰雹", "6":"雨夹雪",
    // "7":"小雨", "8":"中雨", "9":"大雨", "10":"暴雨", "11":"大暴雨",
    // "12":"特大暴雨", "13":"阵雪", "14":"小雪", "15":"中雪", "16":"大雪",
    // "17":"暴雪", "18":"雾","19":"冻雨", "20":"沙尘暴",
    // "21":"小雨-中雨", "22":"中雨-大雨", "23":"大雨-暴雨", "24":"暴雨-大暴雨", "25":"大暴雨-特大暴雨",
    // "26":"小雪-中雪", "27":"中雪-大雪", "28":"大雪-暴雪","29":"浮尘", "30":"扬沙",
    // "31":"强沙尘暴", "32":"浓雾", "33":"龙卷风", "34":"雪", "35":"薄雾",
    // "53":"霾","99":"未知"
    private static String getLocalizedText(final String weatherCode) {
        // Default when no branch matches, for example "-1", null, or any id above 35 other than
        // 53.
        int strId = R.string.unknown;
        // Compares against constants, so a null argument simply matches nothing and yields the
        // unknown text.
        if (WEATHER_CODE_SUNNY.equals(weatherCode)) {
            strId = R.string.Widget_Sunny;
        } else if (WEATHER_CODE_CLOUDY.equals(weatherCode)) {
            strId = R.string.Widget_Cloudy;
        } else if (WEATHER_CODE_OVERCAST.equals(weatherCode)) {
            strId = R.string.Widget_Overcast;
        } else if (WEATHER_CODE_SHOWER.equals(weatherCode)) {
            strId = R.string.Widget_Shower;
        } else if (WEATHER_CODE_THUNDERSHOWER.equals(weatherCode)) {
            strId = R.string.Widget_Thundershower;
        } else if (WEATHER_CODE_THUNDERSHOWER_WITH_HAIL.equals(weatherCode)) {		//HailStonePartThunderShower:
            strId = R.string.Widget_Thundershower_with_hail;
        } else if (WEATHER_CODE_SLEET.equals(weatherCode)) {
            // Sleet (6) and freezing rain (19) use two different resources, Widget_Sleet1 and
            // Widget_Sleet2.
            strId = R.string.Widget_Sleet1;
        } else if (WEATHER_CODE_LIGHT_RAIN.equals(weatherCode)) {
            strId = R.string.Widget_Light_Rain;
        } else if (WEATHER_CODE_MODERATE_RAIN.equals(weatherCode)) {
            strId = R.string.Widget_Moderate_Rain;
        } else if (WEATHER_CODE_HEAVY_RAIN.equals(weatherCode)) {					//Rain:
            strId = R.string.Widget_Heavy_Rain;
        } else if (WEATHER_CODE_VIOLENT_RAIN.equals(weatherCode)) {				//HeavyRain:
            strId = R.string.Widget_Violent_Rain;
        } else if (WEATHER_CODE_NEAR_RAINSTORM.equals(weatherCode)) {            //Near_Rainstorm:
            strId = R.string.Widget_Near_Rainstorm;
        } else if (WEATHER_CODE_RAINSTORM.equals(weatherCode)) {
            strId = R.string.Widget_Rainstorm;
        } else if (WEATHER_CODE_SNOW_SHOWER.equals(weatherCode)) {
            strId = R.string.Widget_Snow_shower;
        } else if (WEATHER_CODE_SNOW_LIGHT.equals(weatherCode)) {
            strId = R.string.Widget_Light_Snow;
        } else if (WEATHER_CODE_MODERATE_SNOW.equals(weatherCode)) {
            strId = R.string.Widget_Moderate_Snow;
        } else if (WEATHER_CODE_HEAVY_SNOW.equals(weatherCode)) {
            strId = R.string.Widget_Heavy_Snow;
        } else if (WEATHER_CODE_SNOWSTORM.equals(weatherCode)) {
            strId = R.string.Widget_Snowstrom;
        } else if (WEATHER_CODE_FOGGY.equals(weatherCode)) {
            strId =  R.string.Widget_Foggy;
        } else if (WEATHER_CODE_FREEZING_RAIN.equals(weatherCode)) {
            strId = R.string.Widget_Sleet2;
        } else if (WEATHER_CODE_SAND_STORM.equals(weatherCode)) {					//StormDust:
            strId = R.string.Widget_SandStorm;
        } else if (WEATHER_CODE_LIGHT_TO_MODERATE_RAIN.equals(weatherCode)) {				//LightToRain:
            // Range ids 21 to 28 reuse the string of the upper end of their range: 21 (light to
            // moderate rain) shows the moderate-rain text, 25 shows the rainstorm text and 28 the
            // snowstorm text.
            strId = R.string.Widget_Moderate_Rain;
        } else if (WEATHER_CODE_MODERATE_TO_HEAVY_RAIN.equals(weatherCode)) {			//MiddleToRain:
            strId = R.string.Widget_Heavy_Rain;
        } else if (WEATHER_CODE_HEAVY_TO_STORM_RAIN.equals(weatherCode)) {			//HeavyToRain:
            strId = R.string.Widget_Violent_Rain;
        } else if (WEATHER_CODE_STORM_TO_HEAVY_STORM_RAIN.equals(weatherCode)) {		//RainstormToRain:
            strId = R.string.Widget_Near_Rainstorm;
        } else if (WEATHER_CODE_HEAVY_TO_EXTREME_STORM_RAIN.equals(weatherCode)) {	//RainstormToStorm:
            strId = R.string.Widget_Rainstorm;
        } else if (WEATHER_CODE_SNOW_LIGHT_TO_MODERATE.equals(weatherCode)) {	//SnowToMidSnow:
            strId = R.string.Widget_Moderate_Snow;
        } else if (WEATHER_CODE_SNOW_MODERATE_TO_HEAVY.equals(weatherCode)) {	//MidSnowToSnow:
            strId = R.string.Widget_Heavy_Snow;
        } else if (WEATHER_CODE_SNOW_HEAVY_TO_BLIZZARD.equals(weatherCode)) {	//SnowToSnowStorm:
            strId = R.string.Widget_Snowstrom;
        } else if (WEATHER_CODE_FLOATING_DUST.equals(weatherCode)) {
            // Floating dust (29) and blowing dust (30) get their own strings, while severe
            // sandstorm (31) shares the sandstorm string of 20.
            strId = R.string.Widget_Dust;
        } else if (WEATHER_CODE_BLOWING_DUST.equals(weatherCode)) {
            strId = R.string.Widget_Blowing_dust;
        } else if (WEATHER_CODE_SEVERE_SANDSTORM.equals(weatherCode)) {			//HeavyDust:
            strId = R.string.Widget_SandStorm;
        } else if (WEATHER_CODE_DENSE_FOG.equals(weatherCode)) {
            strId = R.string.Widget_Tornado;
        } else if (WEATHER_CODE_DUST_WHIRL.equals(weatherCode)) {
            strId = R.string.Widget_Tornado;
        } else if (WEATHER_CODE_LIGHT_SNOW_SHOWER.equals(weatherCode)) {
            // Id 34 shares the light-snow string with 14.
            strId = R.string.Widget_Light_Snow;
        } else if (WEATHER_CODE_MIST.equals(weatherCode)) {
            strId = R.string.Widget_Mist;
        }else if(WEATHER_CODE_HAZE.equals(weatherCode)) {
            // Haze is the only id above 35 with its own string.
            strId = R.string.Widget_Haze;
        }
        // The string is resolved on each call from the application context held by AppState, so it
        // is in the device's current language and needs that context to be set.
        return AppState.getInstance().getApplicationContext().getResources().getString(strId);
    }

    /**
     * Groups normalised ids into icon indexes: 0 sunny, 1 cloudy, 2 overcast, 3 thundershower, 4
     * rain including showers, freezing rain and the rain ranges, 5 snow including sleet and 34, 6
     * ids 18, 32, 33 and 35, 7 dust and sandstorms, 8 thundershower with hail, 9 haze. Anything
     * else, including "-1" and null, gives -1.
     */
    private static int zuimeiIdToIndex(String zuimeiId) {
        if(WEATHER_CODE_SUNNY.equals(zuimeiId)) {
            return 0;
        } else if(WEATHER_CODE_CLOUDY.equals(zuimeiId)) {
            return 1;
        } else if(WEATHER_CODE_OVERCAST.equals(zuimeiId)) {
            return 2;
        } else if(WEATHER_CODE_THUNDERSHOWER.equals(zuimeiId)) {
            return 3;
        } else if(WEATHER_CODE_SHOWER.equals(zuimeiId)
                || WEATHER_CODE_LIGHT_RAIN.equals(zuimeiId)
                || WEATHER_CODE_MODERATE_RAIN.equals(zuimeiId)
                || WEATHER_CODE_HEAVY_RAIN.equals(zuimeiId)
                || WEATHER_CODE_VIOLENT_RAIN.equals(zuimeiId)
                || WEATHER_CODE_NEAR_RAINSTORM.equals(zuimeiId)
                || WEATHER_CODE_RAINSTORM.equals(zuimeiId)
                || WEATHER_CODE_FREEZING_RAIN.equals(zuimeiId)
                || WEATHER_CODE_LIGHT_TO_MODERATE_RAIN.equals(zuimeiId)
                || WEATHER_CODE_MODERATE_TO_HEAVY_RAIN.equals(zuimeiId)
                || WEATHER_CODE_HEAVY_TO_STORM_RAIN.equals(zuimeiId)
                || WEATHER_CODE_STORM_TO_HEAVY_STORM_RAIN.equals(zuimeiId)
                || WEATHER_CODE_HEAVY_TO_EXTREME_STORM_RAIN.equals(zuimeiId)) {
            // Shower id "3" counts as rain here, although getLocalizedText gives it its own shower
            // text.
            return 4;
        } else if(WEATHER_CODE_SLEET.equals(zuimeiId)
                || WEATHER_CODE_SNOW_SHOWER.equals(zuimeiId)
                || WEATHER_CODE_SNOW_LIGHT.equals(zuimeiId)
                || WEATHER_CODE_MODERATE_SNOW.equals(zuimeiId)
                || WEATHER_CODE_HEAVY_SNOW.equals(zuimeiId)
                || WEATHER_CODE_SNOWSTORM.equals(zuimeiId)
                || WEATHER_CODE_SNOW_LIGHT_TO_MODERATE.equals(zuimeiId)
                || WEATHER_CODE_SNOW_MODERATE_TO_HEAVY.equals(zuimeiId)
                || WEATHER_CODE_SNOW_HEAVY_TO_BLIZZARD.equals(zuimeiId)
                || WEATHER_CODE_LIGHT_SNOW_SHOWER.equals(zuimeiId)){
            // Sleet (6) and id 34 are grouped with snow.
            return 5;
        } else if(WEATHER_CODE_FOGGY.equals(zuimeiId)
                || WEATHER_CODE_DENSE_FOG.equals(zuimeiId)
                || WEATHER_CODE_DUST_WHIRL.equals(zuimeiId)
                || WEATHER_CODE_MIST.equals(zuimeiId)) {
            return 6;
        } else if(WEATHER_CODE_FLOATING_DUST.equals(zuimeiId)
                || WEATHER_CODE_BLOWING_DUST.equals(zuimeiId)
                || WEATHER_CODE_SEVERE_SANDSTORM.equals(zuimeiId)
                || WEATHER_CODE_SAND_STORM.equals(zuimeiId)) {
            // Both sandstorm ids, 20 and 31, join dust ids 29 and 30.
            return 7;
        } else if(WEATHER_CODE_THUNDERSHOWER_WITH_HAIL.equals(zuimeiId)) {
            // Hail (5) has its own index instead of joining thundershower at 3.
            return 8;
        } else if(WEATHER_CODE_HAZE.equals(zuimeiId)) {
            return 9;
        } else {
            return -1;
        }
    }

    /**
     * Picks a resource from a Chinese air-quality label by substring, checked from best to worst;
     * the first match wins, so a label containing both "良" and "轻度" gets PM2.
     */
    public static int getAirQualityTextRes(String aqiText){
        if(TextUtils.isEmpty(aqiText)) {
            // TextUtils.isEmpty also covers null, so a missing label gets the same PM2 resource as
            // "良".
            return R.string.Widget_air_PM2;
        }else if(aqiText.contains("优")) {
            return R.string.Widget_air_PM1;
        }else if(aqiText.contains("良")) {
            return R.string.Widget_air_PM2;
        }else if(aqiText.contains("轻度")) {
            return R.string.Widget_air_PM3;
        }else if(aqiText.contains("中度")) {
            return R.string.Widget_air_PM4;
        }else if(aqiText.contains("重度")) {
            return R.string.Widget_air_PM5;
        }else if(aqiText.contains("严重")) {
            return R.string.Widget_air_PM6;
        }else {
            // Unrecognised text falls back to PM2 as well, so callers can't tell it apart from a
            // real "良".
            return R.string.Widget_air_PM2;
        }

    }
    
    /**
     * 将天气码归类为对应的 zuimei_id
     * @param Code
     * @return
     */
    public static String mapCodeToZuimeiId(String Code) {
        // Same groups as mapCodeToDisplayText but returns the zuimei_id itself, e.g. "37" gives
        // "1" and "11" gives "18". Passing the result to getLocalizedText gives exactly the text
        // mapCodeToDisplayText returns, and passing it to zuimeiIdToIndex gives getIconCategory's
        // number.
        if(WEATHER_CODE_WEATHER_2.equals(Code)
                || WEATHER_CODE_WEATHER_3.equals(Code)
                || WEATHER_CODE_WEATHER_1.equals(Code)
                || WEATHER_CODE_WEATHER_5.equals(Code)
                || WEATHER_CODE_DUST_WHIRL_ALT.equals(Code)
                || WEATHER_CODE_LIGHT_SNOW_ALT.equals(Code)) {
            return WEATHER_CODE_SUNNY;
        } else if(WEATHER_CODE_WEATHER_4.equals(Code)
                || WEATHER_CODE_WEATHER_6.equals(Code)
                || WEATHER_CODE_WEATHER_7.equals(Code)
                || WEATHER_CODE_MIST_ALT.equals(Code)
                || WEATHER_CODE_TORNADO_ALT.equals(Code)
                || WEATHER_CODE_SUNNY_ALT.equals(Code)
                || WEATHER_CODE_TORNADO.equals(Code)) {
            return WEATHER_CODE_CLOUDY;
        } else if(WEATHER_CODE_WEATHER_8.equals(Code)) {
            return WEATHER_CODE_OVERCAST;
        } else if(WEATHER_CODE_WEATHER_41.equals(Code)
                || WEATHER_CODE_WEATHER_42.equals(Code)) {
            return WEATHER_CODE_THUNDERSHOWER;
        } else if(WEATHER_CODE_WEATHER_19.equals(Code)
                || WEATHER_CODE_WEATHER_20.equals(Code)
                || WEATHER_CODE_WEATHER_21.equals(Code)
                || WEATHER_CODE_WEATHER_22.equals(Code)
                || WEATHER_CODE_WEATHER_23.equals(Code)
                || WEATHER_CODE_WEATHER_24.equals(Code)
                || WEATHER_CODE_WEATHER_25.equals(Code)
                || WEATHER_CODE_SNOW_LIGHT_TO_MODERATE_ALT.equals(Code)
                || WEATHER_CODE_FLOATING_DUST_ALT.equals(Code)) {
            return WEATHER_CODE_SNOW_LIGHT;
        } else if(WEATHER_CODE_WEATHER_12.equals(Code)
                || WEATHER_CODE_WEATHER_13.equals(Code)
                || WEATHER_CODE_WEATHER_14.equals(Code)
                || WEATHER_CODE_WEATHER_15.equals(Code)
                || WEATHER_CODE_WEATHER_16.equals(Code)
                || WEATHER_CODE_WEATHER_17.equals(Code)
                || WEATHER_CODE_WEATHER_39.equals(Code)
                || WEATHER_CODE_WEATHER_40.equals(Code)
                || WEATHER_CODE_WEATHER_18.equals(Code)
                || WEATHER_CODE_WEATHER_43.equals(Code)
                || WEATHER_CODE_WEATHER_44.equals(Code)){
            return WEATHER_CODE_LIGHT_RAIN;
        } else if(WEATHER_CODE_WEATHER_11.equals(Code)) {
            return WEATHER_CODE_FOGGY;
        } else {
            // Null and unlisted codes, including "0", give "-1", the same id the table uses for
            // key "99".
            return "-1";
        }
    }


    /**
     * 根据配置中的键获取对应的 zuimei_id
     * @param zuimeiId
     * @return
     */
    public static String getZuimeiIdForKey(String zuimeiId) {
        // Reads a WEATHER_CONFIG key directly and returns the raw zuimei_id string rather than an
        // index, e.g. "58" gives "18". It needs the table to have parsed, as there is no null
        // check here.
        String Code = "-1";
        try {

            // getJSONObject throws JSONException for an absent key, so the catch below is what
            // turns an unknown key into the "-1" default.
            JSONObject obj = WEATHER_CONFIG.getJSONObject(zuimeiId);
            if(obj != null) {
                Code = 	WEATHER_CONFIG.getJSONObject(zuimeiId).getString("zuimei_id");
            }
        } catch (JSONException e) {
            Log.e("WeatherLog", e.getMessage(), e);
        }
        // Returns "-1" for an unknown key, matching the id stored for key "99".
        return Code;
    }


    /**
     * 根据空气质量指数值，获取空气质量等级字符串
     * @param aqi
     * @return
     */
    public static int getAqiLevelRes(int aqi){
        // Bands include both ends and leave no gap between whole numbers: 0–50 PM1, 51–100 PM2,
        // 101–150 PM3, 151–200 PM4, 201–300 PM5, 301 and up PM6. Example: 150 gives PM3 and 151
        // gives PM4.
        if(aqi >= 0 && aqi <= 50){
            return R.string.Widget_air_PM1;
        }else if(aqi >= 51 && aqi <= 100){
            return R.string.Widget_air_PM2;
        }else if(aqi >= 101 && aqi <= 150){
            return R.string.Widget_air_PM3;
        }else if(aqi >= 151 && aqi <= 200){
            return R.string.Widget_air_PM4;
        }else if(aqi >= 201 && aqi <= 300){
            return R.string.Widget_air_PM5;
        }else if(aqi >= 301){
            return R.string.Widget_air_PM6;
        }
        // Only negative values get here; -1 is not a resource id, so callers must check for it
        // before resolving a string.
        return -1;
    }
}
