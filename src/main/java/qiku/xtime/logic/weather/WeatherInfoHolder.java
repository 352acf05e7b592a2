/*
 * Process-wide holder for a city name, reached through a single lazily created instance.
 */
package qiku.xtime.logic.weather;

import android.content.Context;

public class WeatherInfoHolder {

	private static WeatherInfoHolder instance;

	Context context = null;

	private Object lock = new Object();

	private String city;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public static WeatherInfoHolder getInstance(Context c) {
		// Synchronized on the class so concurrent first calls share one instance; the Context
		// argument is not used.
		synchronized (WeatherInfoHolder.class) {
			if (instance == null) {
				instance = new WeatherInfoHolder();
			}
		}
		return instance;
	}

}
