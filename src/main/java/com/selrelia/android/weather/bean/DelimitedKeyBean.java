/*
 * Builds a string key from three parts joined by "-". The parts are set one by one through setters
 * and read back by join. extraPart and timeStamp are only stored and returned; join does not read
 * them. Unlike the other beans, this one does not implement Serializable.
 */
package com.selrelia.android.weather.bean;

import android.text.TextUtils;

public class DelimitedKeyBean 
{
	private static final String SEPARATOR = "-";
	
	private String firstPart;
	
	private String secondPart;
	
	private String thirdPart;
	
	private String extraPart;
	
	private long timeStamp = 0;

	public DelimitedKeyBean() 
	{
		super();
	}

	public String getFirstPart() 
	{
		return firstPart;
	}

	public void setFirstPart(String firstPart)
	{
		this.firstPart = firstPart;
	}

	public String getSecondPart() 
	{
		return secondPart;
	}

	public void setSecondPart(String secondPart) 
	{
		this.secondPart = secondPart;
	}

	public String getThirdPart() 
	{
		return thirdPart;
	}

	public void setThirdPart(String thirdPart) 
	{
		this.thirdPart = thirdPart;
	}

	public String getExtraPart() 
	{
		return extraPart;
	}

	public void setExtraPart(String extraPart) 
	{
		this.extraPart = extraPart;
	}

	public long getTimeStamp() 
	{
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) 
	{
		this.timeStamp = timeStamp;
	}

	/**
	 * Always emits exactly two separators and writes nothing for a null or empty part: parts "a",
	 * null, "c" give "a--c", and three unset parts give "--".
	 */
	public String join()
	{
		StringBuffer stringBuffer = new StringBuffer();

		if ( !TextUtils.isEmpty(firstPart) )
		{
			stringBuffer.append(firstPart);
		}
		else
		{
			stringBuffer.append("");
		}
		
		stringBuffer.append(SEPARATOR);
		
		if ( !TextUtils.isEmpty(secondPart) )
		{
			stringBuffer.append(secondPart);
		}
		else
		{
			stringBuffer.append("");
		}
		
		stringBuffer.append(SEPARATOR);
		
		if ( !TextUtils.isEmpty(thirdPart) )
		{
			stringBuffer.append(thirdPart);
		}
		else
		{
			stringBuffer.append("");
		}

		return stringBuffer.toString();
	}

}
