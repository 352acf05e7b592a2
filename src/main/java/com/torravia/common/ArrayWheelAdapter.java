package com.torravia.common;

/**
 * Generic wheel adapter for arrays of items
 * 
 * @param <T>
 *            the element type
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	/** Index value meaning no current item. */
	public static final int NO_INDEX = -1;

	// items
	private T[] items;

	// current item index
	private int currentIndex;

	/**
	 * Constructor
	 * 
	 * @param items
	 *            the items
	 * @param currentIndex
	 *            the current item index
	 */
	public ArrayWheelAdapter(T[] items, int currentIndex) {
		// The array is kept by reference, so later writes to it show up in the wheel.
		this.items = items;
		this.currentIndex = currentIndex;
	}

	public ArrayWheelAdapter(T[] items) {
		this(items, NO_INDEX);
	}

	@Override
	public String getItem(int index) {
		// Out-of-range indexes give null. An element inside the range must be non-null for
		// toString.
		if (index >= 0 && index < items.length) {
			return items[index].toString();
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public int getCurrentIndex() {
		return currentIndex;
	}

	@Override
	public int getMaximumLength() {
		int max = 0;
		for (T item : items) {
			if (item != null) {
				max = Math.max(max, item.toString().length());
			}
		}
		return max;
	}
}
