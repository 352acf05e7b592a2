/*
 * Holds a city's readings from the actual_ fields as strings and is stored in CityWeatherInfoBean
 * as its ActualBean. Each setter stores its argument without checks. Nine of the getters fall back
 * to "0" whenever the stored value is null or empty: those for temp_curr, humidity, the three wind
 * values, vis, fell_temp, extend1 and extend2. The other getters return the stored value as is, so
 * callers of those must handle null or empty themselves.
 */
package com.selrelia.android.weather.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class ActualBean implements Serializable 
{
	/**
	 * Fixed at 1, so adding or removing fields keeps the stream version. A field missing from an
	 * older stream comes back null rather than its initializer value, because field initializers
	 * of a Serializable class are not run during deserialization.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Fallback returned by the defaulting getters, and also the initial value of actual_temp_curr,
	 * actual_extend1 and actual_extend2.
	 */
	private static final String ZERO = "0";
	
	/**
	 * Fields start as empty strings rather than null, so a freshly built bean returns no null. A
	 * setter given null can still store null.
	 */
	private String actual_city_id = "";
	private String actual_date = "";
	private String actual_weather_type = "";
	private String actual_temp_curr = ZERO;
	private String actual_humidity = "";
	private String actual_wind_vane = "";
	private String actual_wind_power = "";
	private String actual_wind_degree = "";
	private String actual_vis = "";
	private String actual_fell_temp = "";
	private String actual_lunar_calendar = "";
	private String actual_week = "";
	private String actual_display = "";
	private String actual_extend1 = ZERO;
	private String actual_extend2 = ZERO;
	private String actual_extend3 = "";
	
	private String actual_weather_desc_cn = "";
	
	public ActualBean() 
	{
	    super();
    }

	public String getActual_weather_desc_cn() {
		return actual_weather_desc_cn;
	}

	public void setActual_weather_desc_cn(String actual_weather_desc_cn) {
		this.actual_weather_desc_cn = actual_weather_desc_cn;
	}
	
	public String getActual_city_id() 
	{
		return actual_city_id;
	}

	public void setActual_city_id(String actual_city_id) 
	{
		this.actual_city_id = actual_city_id;
	}

	public String getActual_date() 
	{
		return actual_date;
	}

	public void setActual_date(String actual_date) 
	{
		this.actual_date = actual_date;
	}

	public String getActual_weather_type() 
	{
		return actual_weather_type;
	}

	public void setActual_weather_type(String actual_weather_type) 
	{
		this.actual_weather_type = actual_weather_type;
	}

	/**
	 * Returns "0" for null or empty: after setActual_temp_curr("") this gives "0", while "-3"
	 * comes back unchanged.
	 */
	public String getActual_temp_curr() 
	{
		if ( TextUtils.isEmpty(actual_temp_curr) )
		{
			return ZERO;
		}
		else
		{
			return actual_temp_curr;
		}
	}

	public void setActual_temp_curr(String actual_temp_curr) 
	{
		this.actual_temp_curr = actual_temp_curr;
	}

	/**
	 * Same fallback: TextUtils.isEmpty is true for null and for a zero-length string, but a string
	 * of spaces is returned unchanged.
	 */
	public String getActual_humidity() 
	{
		if ( TextUtils.isEmpty(actual_humidity) )
		{
			return ZERO;
		}
		else
		{
			return actual_humidity;
		}
	}

	public void setActual_humidity(String actual_humidity) 
	{
		this.actual_humidity = actual_humidity;
	}

	public String getActual_wind_vane() 
	{
		if ( TextUtils.isEmpty(actual_wind_vane) )
		{
			return ZERO;
		}
		else
		{
			return actual_wind_vane;
		}
	}

	public void setActual_wind_vane(String actual_wind_vane) 
	{
		this.actual_wind_vane = actual_wind_vane;
	}

	public String getActual_wind_power() 
	{
		if ( TextUtils.isEmpty(actual_wind_power) )
		{
			return ZERO;
		}
		else
		{
			return actual_wind_power;
		}
	}

	public void setActual_wind_power(String actual_wind_power) 
	{
		this.actual_wind_power = actual_wind_power;
	}

	public String getActual_wind_degree() 
	{
		if ( TextUtils.isEmpty(actual_wind_degree) )
		{
			return ZERO;
		}
		else
		{
			return actual_wind_degree;
		}
	}

	public void setActual_wind_degree(String actual_wind_degree) 
	{
		this.actual_wind_degree = actual_wind_degree;
	}

	public String getActual_vis() 
	{
		if ( TextUtils.isEmpty(actual_vis) )
		{
			return ZERO;
		}
		else
		{
			return actual_vis;
		}
	}

	public void setActual_vis(String actual_vis) 
	{
		this.actual_vis = actual_vis;
	}

	public String getActual_fell_temp()
	{
		if ( TextUtils.isEmpty(actual_fell_temp) )
		{
			return ZERO;
		}
		else
		{
			return actual_fell_temp;
		}
	}

	public void setActual_fell_temp(String actual_fell_temp)
	{
		this.actual_fell_temp = actual_fell_temp;
	}

	/**
	 * Unlike the readings above, this is returned with no fallback, so it may be null or empty.
	 */
	public String getActual_lunar_calendar() 
	{
		return actual_lunar_calendar;
	}

	public void setActual_lunar_calendar(String actual_lunar_calendar)
	{
		this.actual_lunar_calendar = actual_lunar_calendar;
	}

	public String getActual_week()
	{
		return actual_week;
	}

	public void setActual_week(String actual_week) 
	{
		this.actual_week = actual_week;
	}

	public String getActual_display() 
	{
		return actual_display;
	}

	public void setActual_display(String actual_display)
	{
		this.actual_display = actual_display;
	}

	/**
	 * Falls back to "0" like the readings, while extend3 below does not.
	 */
	public String getActual_extend1() 
	{
		if ( TextUtils.isEmpty(actual_extend1) )
		{
			return ZERO;
		}
		else
		{
			return actual_extend1;
		}
	}

	public void setActual_extend1(String actual_extend1) 
	{
		this.actual_extend1 = actual_extend1;
	}

	public String getActual_extend2() 
	{
		if ( TextUtils.isEmpty(actual_extend2) )
		{
			return ZERO;
		}
		else
		{
			return actual_extend2;
		}
	}

	public void setActual_extend2(String actual_extend2) 
	{
		this.actual_extend2 = actual_extend2;
	}

	public String getActual_extend3() 
	{
		return actual_extend3;
	}

	public void setActual_extend3(String actual_extend3) 
	{
		this.actual_extend3 = actual_extend3;
	}
}
