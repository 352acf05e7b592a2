/*
 * Turns cached weather JSON into record objects and turns address parts into display city names.
 * Two parseWeatherData overloads check their input, set a source flag on the target and dispatch
 * on whether the source equals "ABROAD": current conditions go into a
 * WeatherManager.WeatherRecord, today's daily forecast into a WeatherInfo. Every parser requires
 * "code" 0 and a data.CurCondition object, catches JSONException and returns false, so a target
 * can keep values written before the failure. formatCity reduces province, city and district names
 * through normalizeCity and then derives a pinyin string with cityToPinyin.
 */
package qiku.xtime.logic.weather_appconf;

import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qiku.xtime.logic.utils.AppState;
import qiku.xtime.ui.main.TraceLog;

public class WeatherInfoParser {
    private static final String TAG = "WeatherInfoParser";

    /**
     * Returns false without touching the record when any argument is null or empty. hasData is set
     * before parsing, so it reflects the source even when the parse then fails.
     */
    public static boolean parseWeatherData(WeatherManager.WeatherRecord weatherRecord, String weatherData, String weatherDataSource) {
        if (weatherRecord == null || TextUtils.isEmpty(weatherData) || TextUtils.isEmpty(weatherDataSource)) {
            Log.d("WeatherLog", "WeatherInfoParser, parseWeatherData param err!");
            return false;
        }
        boolean result = false;
        if ("ABROAD".equals(weatherDataSource)) {
            weatherRecord.setHasData(true);
            result = parseAbroadRecord(weatherRecord, weatherData);
        } else {
            weatherRecord.setHasData(false);
            result = parseInlandRecord(weatherRecord, weatherData);
        }
        return result;
    }

    /**
     * An "ABROAD" source goes to parseAbroadForecast with valid set true; any other source goes to
     * parseAbroad with valid set false.
     */
    public static boolean parseWeatherData(WeatherInfo weatherRecord, String weatherData, String weatherDataSource) {
        if (weatherRecord == null || TextUtils.isEmpty(weatherData) || TextUtils.isEmpty(weatherDataSource)) {
            Log.d("WeatherLog", "WeatherInfoParser, parseWeatherData param err!");
            return false;
        }
        boolean result = false;
        if ("ABROAD".equals(weatherDataSource)) {
            weatherRecord.setValid(true);
            result = parseAbroadForecast(weatherRecord, weatherData);
        } else {
            weatherRecord.setValid(false);
            result = parseAbroad(weatherRecord, weatherData);
        }
        return result;
    }

    /**
     * Reads only data.CurCondition: temperature, icon code, description and PM25-based air-quality
     * text.
     */
    private static boolean parseInlandRecord(WeatherManager.WeatherRecord weatherRecord, String json) {
        boolean result = false;
        try {
            JSONObject root = new JSONObject(json);
            if (!root.has("code") || root.getInt("code") != 0) {
                Log.d("WeatherLog", "WeatherInfoParser, initWeatherInland, json data err");
                return false;
            } else if (!root.has("data") || !root.getJSONObject("data").has("CurCondition")) {
                Log.d("WeatherLog", "WeatherInfoParser, initWeatherInland, json data err, not have data or CurCondition field");
                return false;
            } else {
                JSONObject weatherData = root.getJSONObject("data").getJSONObject("CurCondition");
                // A missing TemValue stores 0, the same as a reading of zero degrees.
                weatherRecord.setTemperature(weatherData.has("TemValue") ? weatherData.getInt("TemValue") : 0);
                String weatherCodeStr = "-1";
                if (weatherData.has("WeatherIcon")) {
                    // The regex strips every leading zero, so "07" becomes "7" while "0" or "00"
                    // become an empty string; without WeatherIcon the code stays "-1".
                    weatherCodeStr = weatherData.getString("WeatherIcon").replaceFirst("^0*", "");
                }
                weatherRecord.setWeatherDesc(WeatherCodeMapper.getZuimeiIdForKey(weatherCodeStr));
                // The mapped description is stored through setUpdateTime; the server's WeatherText
                // is used only when the mapper returns an empty string for the code.
                String updateTime = WeatherCodeMapper.getWeatherDescription(weatherCodeStr);
                if (weatherData.has("WeatherText") && updateTime.equals("")) {
                    updateTime = weatherData.getString("WeatherText");
                }
                weatherRecord.setUpdateTime(updateTime);
                weatherRecord.setWeatherIcon(WeatherCodeMapper.getZuimeiId(weatherCodeStr));
                String aqitext = " ";
                if (weatherData.has("PM25")) {
                    // getAqiLevelRes returns a string resource id or -1; the text is loaded
                    // through the application context from AppState, and without PM25 the weather
                    // text stays a single space.
                    int aqiTextId = WeatherCodeMapper.getAqiLevelRes(weatherData.getInt("PM25"));
                    if (aqiTextId == -1) {
                        aqitext = " ";
                    } else {
                        aqitext = AppState.getInstance().getApplicationContext().getResources().getString(aqiTextId);
                    }
                }
                weatherRecord.setWeatherText(aqitext);
                result = true;
            }
        } catch (JSONException e) {
            // A key of the wrong type, such as a non-numeric TemValue, throws here and yields
            // false.
            Log.e("WeatherInfoParser", e.getMessage(), e);
        }
        return result;
    }

    private static boolean parseAbroadRecord(WeatherManager.WeatherRecord weatherRecord, String json) {
        boolean result = false;
        try {
            JSONObject root = new JSONObject(json);
            if (!root.has("code") || root.getInt("code") != 0) {
                Log.d("WeatherLog", "WeatherInfoParser, initWeatherAbroad, json data err");
                return false;
            } else if (!root.has("data") || !root.getJSONObject("data").has("CurCondition")) {
                Log.d("WeatherLog", "WeatherInfoParser, initWeatherAbroad, json data err, not have data or CurCondition field");
                return false;
            } else {
                JSONObject weatherData = root.getJSONObject("data").getJSONObject("CurCondition");
                weatherRecord.setTemperature(weatherData.has("TemValue") ? weatherData.getInt("TemValue") : 0);
                String weatherCodeStr = "-1";
                if (weatherData.has("WeatherIcon")) {
                    // The icon code may arrive either as a number or as a zero-padded string
                    try {
                        // Reading as int first turns 7 into "7"; only when getInt throws is the
                        // raw string taken with leading zeros stripped, and if that also throws
                        // the code stays "-1".
                        weatherCodeStr = "" + weatherData.getInt("WeatherIcon");
                    } catch (JSONException e1) {
                        try {
                            weatherCodeStr = weatherData.getString("WeatherIcon");
                            weatherCodeStr = weatherCodeStr.replaceFirst("^0*", "");
                        } catch (JSONException e2) {
                            Log.e("WeatherLog", e2.getMessage());
                        }
                    }
                }
                // Icon and description come from getIconCategory and mapCodeToDisplayText, and the
                // desc is mapped twice: mapCodeToZuimeiId converts the code, then
                // getZuimeiIdForKey maps that result.
                weatherRecord.setWeatherIcon(WeatherCodeMapper.getIconCategory(weatherCodeStr));
                weatherRecord.setUpdateTime(WeatherCodeMapper.mapCodeToDisplayText(weatherCodeStr));
                // No air-quality value is read on this path, so the text is the single-space
                // placeholder.
                weatherRecord.setWeatherText(" ");
                weatherRecord.setWeatherDesc(WeatherCodeMapper.getZuimeiIdForKey(WeatherCodeMapper.mapCodeToZuimeiId(weatherCodeStr)));
                result = true;
            }
        } catch (JSONException e) {
            Log.e("WeatherLog", e.getMessage());
        }
        return result;
    }

    private static boolean parseAbroadForecast(WeatherInfo weatherInfo, String json) {
        // Today's date in the device's time zone as yyyy-MM-dd; an entry matches when its Date
        // contains this string, so a Date with a trailing time part still matches.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(Calendar.getInstance().getTime());
        boolean result = false;
        try {
            JSONObject root = new JSONObject(json);
            if (!root.has("code") || root.getInt("code") != 0) {
                Log.d("WeatherLog", "WeatherInfoParser, initWeatherAbroad, json data err");
                return false;
            } else if (!root.has("data") || !root.getJSONObject("data").has("CurCondition")) {
                Log.d("WeatherLog", "WeatherInfoParser, initWeatherAbroad, json data err, not have data or CurCondition field");
                return false;
            } else {
                // data.DailyForecasts must be an object holding its own DailyForecasts array, or
                // getJSONObject throws and the result is false.
                JSONArray weatherDataArray = root.getJSONObject("data").getJSONObject("DailyForecasts").getJSONArray("DailyForecasts");
                // Only the first entry whose Date contains today's date is copied, each field only
                // when present; if none matches the target is left untouched and the method still
                // returns true.
                for (int j = 0; j < weatherDataArray.length(); j++) {
                    JSONObject weatherObject = weatherDataArray.getJSONObject(j);
                    String curDate = weatherObject.getString("Date");
                    if (curDate.contains(date)) {
                        if (weatherObject.has("TemMinValue")) {
                            weatherInfo.setTempLow(weatherObject.getString("TemMinValue"));
                        }
                        if (weatherObject.has("TemMaxValue")) {
                            weatherInfo.setTempHigh(weatherObject.getString("TemMaxValue"));
                        }
                        if (weatherObject.has("DayIconPhrase")) {
                            weatherInfo.setDayWeatherType(weatherObject.getString("DayIconPhrase"));
                        }
                        if (weatherObject.has("DayIcon")) {
                            // Integer.parseInt throws NumberFormatException for a non-numeric
                            // DayIcon or LevelIcon; that is not a JSONException, so the catch
                            // below does not handle it and it reaches the caller.
                            weatherInfo.setDayWeatherTypeId(Integer.parseInt(weatherObject.getString("DayIcon")));
                        }
                        if (weatherObject.has("NightIconPhrase")) {
                            weatherInfo.setNightWeatherType(weatherObject.getString("NightIconPhrase"));
                        }
                        if (weatherObject.has("Date")) {
                            weatherInfo.setTime(curDate);
                        }
                        if (weatherObject.has("LevelIcon")) {
                            weatherInfo.setWeatherLevelIcon(Integer.parseInt(weatherObject.getString("LevelIcon")));
                        }
                        break;
                    }
                }
                result = true;
            }
        } catch (JSONException e) {
            Log.e("WeatherLog", e.getMessage());
        }
        return result;
    }

    private static boolean parseAbroad(WeatherInfo weatherInfo, String json) {
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(Calendar.getInstance().getTime());
        boolean result = false;
        try {
            // Each pair of backslash characters becomes one before parsing, so text whose escapes
            // were doubled is read as ordinary JSON escapes.
            JSONObject root = new JSONObject(json.replace("\\\\", "\\"));
            if (!root.has("code") || root.getInt("code") != 0) {
                Log.d("WeatherLog", "WeatherInfoParser, initWeatherInland, json data err");
                return false;
            } else if (!root.has("data") || !root.getJSONObject("data").has("CurCondition")) {
                Log.d("WeatherLog", "WeatherInfoParser, initWeatherInland, json data err, not have data or CurCondition field");
                return false;
            } else {
                JSONArray weatherDataArray = root.getJSONObject("data").getJSONArray("DailyForecasts");
                // getString throws when LocalizedName is missing, failing the whole parse; an
                // empty name only skips setLocationText.
                String location = root.getJSONObject("data").getString("LocalizedName");
                if (!TextUtils.isEmpty(location)) {
                    weatherInfo.setLocationText(location);
                }
                // Matching and copying work as in parseAbroadForecast, except that
                // data.DailyForecasts is read directly as the array.
                for (int i = 0; i < weatherDataArray.length(); i++) {
                    JSONObject weatherObject = weatherDataArray.getJSONObject(i);
                    String curDate = weatherObject.getString("Date");
                    if (curDate.contains(date)) {
                        if (weatherObject.has("TemMinValue")) {
                            weatherInfo.setTempLow(weatherObject.getString("TemMinValue"));
                        }
                        if (weatherObject.has("TemMaxValue")) {
                            weatherInfo.setTempHigh(weatherObject.getString("TemMaxValue"));
                        }
                        if (weatherObject.has("DayIconPhrase")) {
                            weatherInfo.setDayWeatherType(weatherObject.getString("DayIconPhrase"));
                        }
                        if (weatherObject.has("DayIcon")) {
                            weatherInfo.setDayWeatherTypeId(Integer.parseInt(weatherObject.getString("DayIcon")));
                        }
                        if (weatherObject.has("NightIconPhrase")) {
                            weatherInfo.setNightWeatherType(weatherObject.getString("NightIconPhrase"));
                        }
                        if (weatherObject.has("Date")) {
                            weatherInfo.setTime(curDate);
                        }
                        if (weatherObject.has("LevelIcon")) {
                            weatherInfo.setWeatherLevelIcon(Integer.parseInt(weatherObject.getString("LevelIcon")));
                        }
                        break;
                    }
                }
                result = true;
            }
        } catch (JSONException e) {
            Log.e("WeatherLog", e.getMessage());
        }
        return result;
    }

    /**
     * normalizeCity treats city1 as province, city2 as city and city3 as district, null taken as
     * empty. Results: _city[0] the display name from normalizeCity, _city[1] its pinyin, _city[2]
     * city2 unshortened; for example ("广东省", "深圳市", "南山区") gives {"南山区", pinyin of 南山区, "深圳市"}.
     */
    public static void formatCity(String city1, String city2, String city3, String[] _city) {
        String[] city = {TextUtils.isEmpty(city1) ? "" : city1, TextUtils.isEmpty(city2) ? "" : city2, TextUtils.isEmpty(city3) ? "" : city3};
        _city[0] = city2;
        normalizeCity(city, _city);
        _city[1] = cityToPinyin(_city[0]);
        _city[2] = city2;
        TraceLog.debug("formatCity() =  " + _city[0] + _city[1]);
    }

    // Shortens province/city names and maps municipalities and special regions to their display names
    private static void normalizeCity(String[] city, String[] _city) {
        if (city[0].contains("内蒙")) {
            city[0] = "内蒙古";
        }
        // Drops the last character, so "河北省" becomes "河北".
        if (city[0].contains("省")) {
            city[0] = city[0].substring(0, city[0].length() - 1);
        }
        if (city[0].contains("广西")) {
            city[0] = "广西";
        }
        if (city[0].contains("西藏")) {
            city[0] = "西藏";
        }
        if (city[0].contains("宁夏")) {
            city[0] = "宁夏";
        }
        if (city[0].contains("新疆")) {
            city[0] = "新疆";
        }
        // These three regions force both city and district to the "市" form, so the district branch
        // below runs and the display name becomes city[2], for example "台湾市".
        if (city[0].contains("台湾")) {
            city[0] = "台湾";
            city[1] = "台湾市";
            city[2] = "台湾市";
            _city[0] = "台湾";
        }
        if (city[0].contains("香港")) {
            city[0] = "香港";
            city[1] = "香港市";
            city[2] = "香港市";
            _city[0] = "香港";
        }
        if (city[0].contains("澳门")) {
            city[0] = "澳门";
            city[1] = "澳门市";
            city[2] = "澳门市";
            _city[0] = "澳门";
        }
        // Municipalities force only the city: with no district the name becomes "北京" after the
        // suffix trim below, and with a district the district is shown.
        if (city[0].contains("北京")) {
            city[0] = "北京";
            city[1] = "北京市";
            _city[0] = "北京";
        }
        if (city[0].contains("天津")) {
            city[0] = "天津";
            city[1] = "天津市";
            _city[0] = "天津";
        }
        if (city[0].contains("上海")) {
            city[0] = "上海";
            city[1] = "上海市";
            _city[0] = "上海";
        }
        if (city[0].contains("重庆")) {
            city[0] = "重庆";
            city[1] = "重庆市";
            _city[0] = "重庆";
        }
        try {
            // A missing province or city gives "-1" codes and the display name "未知".
            if (TextUtils.isEmpty(city[0]) || TextUtils.isEmpty(city[1])) {
                city[0] = "-1";
                city[1] = "-1";
                _city[0] = "未知";
            } else if (TextUtils.isEmpty(city[2])) {
                // City names longer than two characters lose their last character, so "深圳市"
                // becomes "深圳", unless they contain "自治"; two-character names stay whole.
                if (city[1].length() > 2 && !city[1].contains("自治")) {
                    city[1] = city[1].substring(0, city[1].length() - 1);
                }
                city[2] = "-1";
                _city[0] = city[1];
            } else {
                if (city[1].length() > 2 && !city[1].contains("自治")) {
                    city[1] = city[1].substring(0, city[1].length() - 1);
                }
                // Districts over seven characters are cut to their first six plus "..", so an
                // eight-character name shows six characters and the dots.
                if (city[2].length() > 7) {
                    city[2] = city[2].substring(0, 6) + "..";
                }
                _city[0] = city[2];
            }
        } catch (Exception e) {
            // Any runtime failure in the branches falls back to the same unknown result as empty
            // input.
            Log.e("WeatherInfoParser", e.getMessage(), e);
            city[0] = "-1";
            city[1] = "-1";
            _city[0] = "未知";
        }
    }

    private static String cityToPinyin(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        // "成都" returns a fixed string without going through PinyinConverter.
        if ("成都".equals(str)) {
            return "ChengDu";
        }
        PinyinConverter instance = PinyinConverter.getInstance();
        String[] temp = instance.toPinyinStrings((CharSequence) str);
        if (temp == null || temp.length == 0) {
            return "";
        }
        // Each non-empty element is passed through PinyinConverter.capitalize and appended with no
        // separator; a null or empty conversion result gives an empty string above.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < temp.length; i++) {
            if (!TextUtils.isEmpty(temp[i])) {
                sb.append(PinyinConverter.capitalize(temp[i]));
            }
        }
        return sb.toString();
    }
}
