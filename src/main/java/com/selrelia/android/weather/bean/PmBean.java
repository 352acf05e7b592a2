/*
 * Holds a city's pm_ values as strings and is attached to CityWeatherInfoBean as its PmBean. Each
 * field pairs a getter that returns it unchanged with a setter that stores its argument without
 * checks. No getter falls back to a default, unlike ActualBean's "0".
 */
package com.selrelia.android.weather.bean;

import java.io.Serializable;

public class PmBean implements Serializable
{
	/**
	 * Fixed at 1. A stream lacking a later field restores that field as null, not "", because
	 * field initializers do not run during deserialization.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Every field begins as an empty string, so a new bean reads "" from each getter until a
	 * setter replaces it, possibly with null.
	 */
	private String pm_city_id = "";
	private String pm_2 = "";
	private String pm_10 = "";
	private String pm_aqi = "";
	private String pm_lv = "";
	private String pm_so2 = "";
	private String pm_co = "";
	private String pm_no2 = "";
	private String pm_o3 = "";
	private String pm_guard = "";
	private String pm_note = "";
	private String pm_time = "";
	private String pm_extend1 = "";
	private String pm_extend2 = "";
	private String pm_extend3 = "";
	
	public PmBean() 
	{
	    super();
    }

	public String getPm_city_id() 
	{
		return pm_city_id;
	}

	public void setPm_city_id(String pm_city_id) 
	{
		this.pm_city_id = pm_city_id;
	}

	public String getPm_2() 
	{
		return pm_2;
	}

	public void setPm_2(String pm_2) 
	{
		this.pm_2 = pm_2;
	}

	public String getPm_10()
	{
		return pm_10;
	}

	public void setPm_10(String pm_10) 
	{
		this.pm_10 = pm_10;
	}

	public String getPm_aqi() 
	{
		return pm_aqi;
	}

	public void setPm_aqi(String pm_aqi) 
	{
		this.pm_aqi = pm_aqi;
	}

	public String getPm_lv() 
	{
		return pm_lv;
	}

	public void setPm_lv(String pm_lv) 
	{
		this.pm_lv = pm_lv;
	}

	public String getPm_so2()
	{
		return pm_so2;
	}

	public void setPm_so2(String pm_so2) 
	{
		this.pm_so2 = pm_so2;
	}

	public String getPm_co() 
	{
		return pm_co;
	}

	public void setPm_co(String pm_co) 
	{
		this.pm_co = pm_co;
	}

	public String getPm_no2() 
	{
		return pm_no2;
	}

	public void setPm_no2(String pm_no2) 
	{
		this.pm_no2 = pm_no2;
	}

	public String getPm_o3() 
	{
		return pm_o3;
	}

	public void setPm_o3(String pm_o3) 
	{
		this.pm_o3 = pm_o3;
	}

	public String getPm_guard()
	{
		return pm_guard;
	}

	public void setPm_guard(String pm_guard) 
	{
		this.pm_guard = pm_guard;
	}

	public String getPm_note() 
	{
		return pm_note;
	}

	public void setPm_note(String pm_note) 
	{
		this.pm_note = pm_note;
	}

	/**
	 * Stored as a plain string with no parsing or format check.
	 */
	public String getPm_time() 
	{
		return pm_time;
	}

	public void setPm_time(String pm_time) 
	{
		this.pm_time = pm_time;
	}

	public String getPm_extend1() 
	{
		return pm_extend1;
	}

	public void setPm_extend1(String pm_extend1)
	{
		this.pm_extend1 = pm_extend1;
	}

	public String getPm_extend2() 
	{
		return pm_extend2;
	}

	public void setPm_extend2(String pm_extend2) 
	{
		this.pm_extend2 = pm_extend2;
	}

	/**
	 * Like extend1 and extend2, returned as stored with no default.
	 */
	public String getPm_extend3() 
	{
		return pm_extend3;
	}

	public void setPm_extend3(String pm_extend3)
	{
		this.pm_extend3 = pm_extend3;
	}
}
