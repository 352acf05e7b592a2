/*
 * Static helpers for string preferences that read from the LBS_Location and PREFS_NAME files and
 * write to the default preferences file.
 */
package qiku.xtime.logic.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class WeatherPrefs {

    public static final String PREFS_NAME = "com.dalrira.android.xtime_preferences";

    public static final String KEY_WEATHER_TIME = "xtime_weather_time";
    public static final String KEY_WEATHER_CITY = "xtime_weather_city";

    private static final String LBS_PREFS_NAME = "LBS_Location";

    /**
     * Get LBS shared preferences
     */
    public static String getLbsPref(Context context, String key) {
        // A null context returns "", the same value as a missing key, so callers cannot tell the
        // two apart.
        if (context == null) {
            return "";
        }

        SharedPreferences sp = context.getSharedPreferences(LBS_PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public static void putDefaultPref(Context context, String key, String value) {
        // commit() writes synchronously. Android names the default file after the package plus
        // "_preferences", so getXtimePref sees these values only when that name equals PREFS_NAME.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Get shared preference
     */
    public static String getXtimePref(Context context, String key) {
        if (context == null) {
            return "";
        }

        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

}
