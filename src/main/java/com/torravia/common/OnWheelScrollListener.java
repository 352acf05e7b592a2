package com.torravia.common;

import android.view.View;

/**
 * Listener for a wheel view starting and finishing a scroll.
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method to be invoked when the wheel starts scrolling
	 * 
	 * @param view
	 *            the wheel view that started scrolling
	 */
	void onScrollingStarted(View view);

	/**
	 * Counterpart of onScrollingStarted, called when the wheel view has stopped scrolling.
	 */
	void onScrollingFinished(View view);
}
