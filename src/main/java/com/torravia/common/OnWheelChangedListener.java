package com.torravia.common;

import android.view.View;

/**
 * Wheel changed listener interface.
 * <p>
 * The onChanged() method is called whenever the current wheel item changes.
 */
public interface OnWheelChangedListener {
	/**
	 * Callback method to be invoked when current item changed
	 * 
	 * @param view
	 *            the wheel view whose state has changed
	 * @param oldItem
	 *            the old value of current item
	 * @param newItem
	 *            the new value of current item
	 */
	void onChanged(View view, int oldItem, int newItem);
}
