/*
 * Maps a type string to a WeatherProvider; one key is recognized, any other returns null, and a
 * null type throws.
 */
package qiku.xtime.logic.c;

import qiku.xtime.logic.weather_appconf.LocationManager2;

public class WeatherProviderFactory {

    public WeatherProvider createProvider(String type) {
        switch (type) {
            case "gaode":
                return new LocationManager2();

            default:
                return null;
        }
    }
}
