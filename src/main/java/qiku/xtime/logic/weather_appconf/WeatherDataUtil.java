/*
 * Persists location and weather state in three private SharedPreferences files and reads it back
 * on the caller's thread. Each save method starts a new thread that writes with commit() and skips
 * the write when the context is null, so the caller gets no signal either way. The
 * "defaultCurrentCity" file is shared: saveCurrentCity writes only the address keys and
 * saveCurrentLocation only the coordinates, so saving one leaves the other in place. Getters fill
 * caller-supplied arrays or return a Pair, with empty strings, or -1.0 for coordinates, for keys
 * never written.
 */
package qiku.xtime.logic.weather_appconf;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

public class WeatherDataUtil {
    private static final String TAG = "WeatherDataUtil";

    /**
     * Writes on a new thread with commit(), so a get call right after may still see the old
     * values. The cities array needs at least three entries (display name, pinyin, location city),
     * as formatCity fills them.
     */
    public static void saveDefaultCity(final Context appContext, final String province, final String unused1, final String unused2, final String adCode, final String[] cities) {
        new Thread(new Runnable() {
            public void run() {
                SharedPreferences sp;
                if (appContext != null) {
                    sp = appContext.getSharedPreferences("defaultCity", 0);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("province", province);
                    editor.putString("city", cities[0]);
                    editor.putString("cityPY", cities[1]);
                    editor.putString("locationcity", cities[2]);
                    editor.putString("adCode", adCode);
                    editor.commit();
                }
            }
        }).start();
    }

    /**
     * Fills data[0] with the saved city, or with the province when no city was saved, and data[1]
     * with the pinyin saved from cities[1]; data needs at least two slots, and both come back
     * empty when nothing was saved.
     */
    public static void getDefaultCity(Context context, String[] data) {
        SharedPreferences sp = context.getSharedPreferences("defaultCity", 0);
        String city = sp.getString("city", "");
        if (TextUtils.isEmpty(city)) {
            city = sp.getString("province", "");
        }
        data[0] = city;
        data[1] = sp.getString("cityPY", "");
    }

    /**
     * Writes the four address keys that getCurrentCity copies into data[0] to data[3].
     */
    public static void saveCurrentCity(final Context appContext, final String province, final String city, final String district, final String adCode) {
        new Thread(new Runnable() {
            public void run() {
                SharedPreferences sp;
                if (appContext != null) {
                    sp = appContext.getSharedPreferences("defaultCurrentCity", 0);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("province", province);
                    editor.putString("city", city);
                    editor.putString("district", district);
                    editor.putString("adCode", adCode);
                    editor.commit();
                }
            }
        }).start();
    }

    /**
     * Coordinates are stored as strings from String.valueOf, so 31.23 is saved as "31.23" and
     * parsed back with Double.parseDouble in getCurrentCity.
     */
    public static void saveCurrentLocation(final Context appContext, final double latitude, final double longitude) {
        new Thread(new Runnable() {
            public void run() {
                SharedPreferences sp;
                if (appContext != null) {
                    sp = appContext.getSharedPreferences("defaultCurrentCity", 0);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("latitude", String.valueOf(latitude));
                    editor.putString("longitude", String.valueOf(longitude));
                    editor.commit();
                }
            }
        }).start();
    }

    /**
     * data needs four slots (province, city, district, adCode) and location two (latitude,
     * longitude).
     */
    public static void getCurrentCity(Context context, String[] data, double[] location) {
        SharedPreferences sp = context.getSharedPreferences("defaultCurrentCity", 0);
        data[0] = sp.getString("province", "");
        data[1] = sp.getString("city", "");
        data[2] = sp.getString("district", "");
        data[3] = sp.getString("adCode", "");
        // The default string parses to -1.0, which marks a location that was never saved.
        location[0] = Double.parseDouble(sp.getString("latitude", "-1.0"));
        location[1] = Double.parseDouble(sp.getString("longitude", "-1.0"));
    }

    /**
     * Payload and source tag are written in one commit, so getWeatherData reads them back as one
     * Pair.
     */
    public static void saveWeatherData(final Context appContext, final String weatherData, final String weatherDataSource) {
        new Thread(new Runnable() {
            public void run() {
                SharedPreferences sp;
                if (appContext != null) {
                    sp = appContext.getSharedPreferences("weatherData", 0);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("weatherData", weatherData);
                    editor.putString("weatherDataSource", weatherDataSource);
                    editor.commit();
                }
            }
        }).start();
    }

    /**
     * Returns two empty strings when nothing was saved; WeatherInfoParser.parseWeatherData treats
     * an empty value as a parameter error and returns false.
     */
    public static Pair<String, String> getWeatherData(Context context) {
        SharedPreferences sp = context.getSharedPreferences("weatherData", 0);
        String weatherData = sp.getString("weatherData", "");
        String weatherDataSource = sp.getString("weatherDataSource", "");
        Pair<String, String> weatherResult = new Pair<>(weatherData, weatherDataSource);
        return weatherResult;
    }
}
