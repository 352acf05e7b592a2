/*
 * Turns a weather code string from the server into a Chinese weather name taken from a fixed
 * table. describeWeather passes the string to parseWeatherIndex, which reads a plain number or,
 * for a "first/second" pair such as "3/4", picks one part by the current hour. It then looks the
 * number up with getWeatherDesc, and no state is kept between calls.
 */
package com.selrelia.android.weather.sdk;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

public class WeatherDescHelper {
    /**
     * 37 names, so valid indices run from 0 to 36; a weather code is simply a position in this
     * array.
     */
    private static final String[] WEATHER_DESCRIPTIONS = {"晴", "多云", "阴", "阵雨", "雷阵雨", "雷阵雨并伴有冰雹", "雨夹雪", "小雨", "中雨", "大雨", "暴雨", "大暴雨", "特大暴雨",
            "阵雪", "小雪", "中雪", "大雪", "暴雪", "雾", "冻雨", "沙尘暴", "小雨-中雨", "中雨-大雨", "大雨-暴雨", "暴雨-大暴雨", "大暴雨-特大暴雨"
            , "小雪-中雪", "中雪-大雪", "大雪-暴雪", "浮尘", "扬沙", "强沙尘暴", "飑", "龙卷风", "弱高吹雪", "轻雾", "霾"};
    private static final String SEPARATOR = "/";
    private static final int INVALID_INDEX = -1;


    public static String describeWeather(String weatherIndex) {
        int index = parseWeatherIndex(weatherIndex);
        return getWeatherDesc(index);
    }

    public static String getWeatherDesc(int index) {
        // A negative index, including the -1 returned when parsing fails, gives an empty
        // description instead of an array access.
        if (index < 0) return "";

        // Code 53 is mapped onto the last entry (霾); any other non-negative index must lie between
        // 0 and 36, or the array access throws.
        if (index == 53) {
            return WEATHER_DESCRIPTIONS[WEATHER_DESCRIPTIONS.length - 1];
        } else {
            return WEATHER_DESCRIPTIONS[index];
        }
    }

    private static boolean isMorning() {
        int hour = currentHour();
        // Hours 0 to 12 inclusive count as morning, so at 12:30 a pair like "3/4" still yields its
        // first part.
        return hour <= 12;
    }

    private static int currentHour() {
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * weatherIndex string will be digital or splitted with "/" eg. "6" "3/4"
     */
    private static int parseWeatherIndex(String weatherIndex) {
        // Example: "3/4" gives 3 (阵雨) at 09:00 and 4 (雷阵雨) at 15:00, "7" gives 7 (小雨), and "abc"
        // or "" gives -1.
        int index = INVALID_INDEX;

        if (TextUtils.isEmpty(weatherIndex)) return index;

        if (weatherIndex.contains(SEPARATOR)) {
            String[] split = weatherIndex.split(SEPARATOR);
            if (isMorning()) { // 12H morning use first
                try {
                    index = Integer.parseInt(split[0]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else { // afternoon use second
                try {
                    // In the afternoon "3/x" fails on "x" and falls back to the first part, 3; if
                    // that part is not a number either, the exception is not caught here and
                    // reaches the caller.
                    index = Integer.parseInt(split[split.length - 1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    index = Integer.parseInt(split[0]);
                }
            }
        } else {
            try {
                index = Integer.parseInt(weatherIndex);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return index;
    }
}
