/*
 * Holds one forecast entry for a city as strings and is kept in the ArrayList of
 * CityWeatherInfoBean. Every field has a getter that returns the stored value unchanged and a
 * setter that stores its argument unchecked. Unlike ActualBean, no getter here substitutes "0" for
 * null or empty, so callers must handle both themselves.
 */
package com.selrelia.android.weather.bean;

import java.io.Serializable;

public class ForecastBean implements Serializable 
{
	/**
	 * Fixed at 1, so a stream written before a field was added still loads. That new field is set
	 * to null instead of "", since initializers are skipped during deserialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All fields start as empty strings, so a bean built with the constructor returns "" rather
	 * than null until a setter stores something else, including null.
	 */
	private String forecast_city_id = "";;
	private String forecast_temp_low = "";;
	private String forecast_temp_high = "";;
	private String forecast_humidity = "";;
	private String forecast_wind_vane = "";;
	private String forecast_wind_power = "";;
	private String forecast_wind_degree = "";;
	private String forecast_vis = "";;
	private String forecast_fell_temp = "";;
	private String forecast_time = "";;
	private String forecast_lunar_calendar = "";;
	private String forecast_week = "";;
	private String forecast_extend1 = "";;
	private String forecast_extend2 = "";;
	private String forecast_extend3 = "";;
	
	private String forecast_weather_desc_cn = "";
	
	public ForecastBean() 
	{
	    super();
    }
	
	public String getForecast_weather_desc_cn() {
		return forecast_weather_desc_cn;
	}

	public void setForecast_weather_desc_cn(String forecast_weather_desc_cn) {
		this.forecast_weather_desc_cn = forecast_weather_desc_cn;
	}

	public String getForecast_city_id() 
	{
		return forecast_city_id;
	}

	public void setForecast_city_id(String forecast_city_id) 
	{
		this.forecast_city_id = forecast_city_id;
	}

	/**
	 * Returned as stored: "" if never set and null if set to null, with no fallback to "0".
	 */
	public String getForecast_temp_low() 
	{
		return forecast_temp_low;
	}

	public void setForecast_temp_low(String forecast_temp_low) 
	{
		this.forecast_temp_low = forecast_temp_low;
	}

	public String getForecast_temp_high() 
	{
		return forecast_temp_high;
	}

	public void setForecast_temp_high(String forecast_temp_high) 
	{
		this.forecast_temp_high = forecast_temp_high;
	}

	/**
	 * Same raw behavior as the temperatures. Compare ActualBean, whose humidity getter would
	 * return "0" for the same empty value.
	 */
	public String getForecast_humidity() 
	{
		return forecast_humidity;
	}

	public void setForecast_humidity(String forecast_humidity) 
	{
		this.forecast_humidity = forecast_humidity;
	}

	public String getForecast_wind_vane() 
	{
		return forecast_wind_vane;
	}

	public void setForecast_wind_vane(String forecast_wind_vane) 
	{
		this.forecast_wind_vane = forecast_wind_vane;
	}

	public String getForecast_wind_power() 
	{
		return forecast_wind_power;
	}

	public void setForecast_wind_power(String forecast_wind_power) 
	{
		this.forecast_wind_power = forecast_wind_power;
	}

	public String getForecast_wind_degree() 
	{
		return forecast_wind_degree;
	}

	public void setForecast_wind_degree(String forecast_wind_degree) 
	{
		this.forecast_wind_degree = forecast_wind_degree;
	}

	public String getForecast_vis() 
	{
		return forecast_vis;
	}

	public void setForecast_vis(String forecast_vis) 
	{
		this.forecast_vis = forecast_vis;
	}

	public String getForecast_fell_temp() 
	{
		return forecast_fell_temp;
	}

	public void setForecast_fell_temp(String forecast_fell_temp) 
	{
		this.forecast_fell_temp = forecast_fell_temp;
	}

	/**
	 * Kept as a string with no parsing, so its format is whatever the caller stored.
	 */
	public String getForecast_time() 
	{
		return forecast_time;
	}

	public void setForecast_time(String forecast_time) 
	{
		this.forecast_time = forecast_time;
	}

	public String getForecast_lunar_calendar() 
	{
		return forecast_lunar_calendar;
	}

	public void setForecast_lunar_calendar(String forecast_lunar_calendar) 
	{
		this.forecast_lunar_calendar = forecast_lunar_calendar;
	}

	public String getForecast_week() 
	{
		return forecast_week;
	}

	public void setForecast_week(String forecast_week) 
	{
		this.forecast_week = forecast_week;
	}

	/**
	 * Returned unchanged, whereas ActualBean defaults its extend1 and extend2 to "0".
	 */
	public String getForecast_extend1() 
	{
		return forecast_extend1;
	}

	public void setForecast_extend1(String forecast_extend1)
	{
		this.forecast_extend1 = forecast_extend1;
	}

	public String getForecast_extend2() 
	{
		return forecast_extend2;
	}

	public void setForecast_extend2(String forecast_extend2) 
	{
		this.forecast_extend2 = forecast_extend2;
	}

	public String getForecast_extend3() 
	{
		return forecast_extend3;
	}

	public void setForecast_extend3(String forecast_extend3) 
	{
		this.forecast_extend3 = forecast_extend3;
	}
}
