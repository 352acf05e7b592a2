/*
 * Wraps a reply: an int result code, a server date as a long, and a list of CityWeatherInfoBean,
 * each set and read through plain accessors and serialized together.
 */
package com.selrelia.android.weather.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ResponseBean implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private int resultCode;
	
	private long mServerDate;
	
	/**
	 * Null until setmCityWeatherList is called; the getter returns the stored list itself rather
	 * than a copy.
	 */
	private ArrayList<CityWeatherInfoBean> mCityWeatherList;
	
	public ResponseBean() 
	{
		super();
	}

	public int getResultCode() 
	{
		return resultCode;
	}

	public void setResultCode(int resultCode) 
	{
		this.resultCode = resultCode;
	}

	public long getmServerDate() 
	{
		return mServerDate;
	}

	public void setmServerDate(long mServerDate) 
	{
		this.mServerDate = mServerDate;
	}

	public ArrayList<CityWeatherInfoBean> getmCityWeatherList() 
	{
		return mCityWeatherList;
	}

	public void setmCityWeatherList(ArrayList<CityWeatherInfoBean> mCityWeatherList) 
	{
		this.mCityWeatherList = mCityWeatherList;
	}

}
