package com.torravia.common;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter {
	
	/**
	 * Gets case items count
	 * 
	 * @return the count of case items
	 */
	public int getItemsCount();
	
	/**
	 * Gets a case item by index
	 * 
	 * @param index
	 *            the item index
	 * @return the case item or null
	 */
	public String getItem(int index);
	
	/**
	 * Gets current item's index
	 * 
	 * @return current item's index
	 */
	public int getCurrentIndex();

	/**
	 * Gets the length of the longest item, or 0 or less when unknown
	 */
	public int getMaximumLength();
}
