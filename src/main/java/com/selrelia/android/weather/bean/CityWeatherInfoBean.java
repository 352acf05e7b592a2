/*
 * Groups everything held for one city: a name and id, a server date, a return code, and three
 * optional parts (an ActualBean, a list of ForecastBean and a PmBean), all filled through setters
 * and serialized together.
 */
package com.selrelia.android.weather.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CityWeatherInfoBean implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String mCityName;
	private String mCityId;
	
	private long mServerDate;
	
	/**
	 * Starts at 0 until setRetCode is called.
	 */
	private int retCode;
	
	private ActualBean mActualBean;
	
	private ArrayList<ForecastBean> mForecastBeans;
	
	private PmBean mPmBean;
	
	public CityWeatherInfoBean() 
	{
	    super();
    }

	public String getmCityName() 
	{
		return mCityName;
	}

	public void setmCityName(String mCityName) 
	{
		this.mCityName = mCityName;
	}
	
	/**
	 * True once any of the three parts has been set to a non-null value. An empty forecast list
	 * still counts, so this tells whether something was assigned, not whether it holds readings.
	 */
	public boolean hasGetData()
	{
		return (mActualBean != null ||  mForecastBeans != null || mPmBean != null);
	}

	public String getmCityId() 
	{
		return mCityId;
	}

	public void setmCityId(String mCityId) 
	{
		this.mCityId = mCityId;
	}

	public long getmServerDate() 
	{
		return mServerDate;
	}

	public void setmServerDate(long mServerDate) 
	{
		this.mServerDate = mServerDate;
	}

	public ActualBean getmActualBean() 
	{
		return mActualBean;
	}

	public void setmActualBean(ActualBean mActualBean) 
	{
		this.mActualBean = mActualBean;
	}

	public ArrayList<ForecastBean> getmForecastBeans() 
	{
		return mForecastBeans;
	}

	public void setmForecastBeans(ArrayList<ForecastBean> mForecastBeans) 
	{
		this.mForecastBeans = mForecastBeans;
	}

	public PmBean getmPmBean() 
	{
		return mPmBean;
	}

	public void setmPmBean(PmBean mPmBean) 
	{
		this.mPmBean = mPmBean;
	}

	public int getRetCode() {
		return retCode;
	}

	public void setRetCode(int retCode) {
		this.retCode = retCode;
	}
}
