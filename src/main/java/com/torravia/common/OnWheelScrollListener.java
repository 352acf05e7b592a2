package com.torravia.common;

import android.view.View;

/**
 * Listener for a wheel view being attached to or detached from its window.
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method to be invoked when the view is attached
	 * 
	 * @param view
	 *            the wheel view that has attached window
	 */
	void onViewAttached(View view);

	/**
	 * Counterpart of onViewAttached, called when the wheel view is detached from its window.
	 */
	void onViewDetached(View view);
}
