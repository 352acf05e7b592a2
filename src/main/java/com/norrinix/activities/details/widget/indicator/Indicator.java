package com.norrinix.activities.details.widget.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Holds a navigator and keeps it on the pager's current page.
 */
public class Indicator extends FrameLayout {
    private CircleNavigator navigator;

    public Indicator(Context context) {
        this(context, null);
    }

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigator(CircleNavigator navigator) {
        // The container holds only one navigator at a time, so setting a new one drops the old
        // view.
        removeAllViews();
        this.navigator = navigator;
        // Wrapping lets the navigator measure itself to its row width, and CENTER keeps it in the
        // middle.
        addView(navigator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Selections made before setNavigator are not stored, so a navigator set later starts at index
     * 0.
     */
    public void onPageSelected(int position) {
        if (navigator != null) {
            navigator.onPageSelected(position);
        }
    }

    public void onPageScrollStateChanged(int state) {
    }
}
