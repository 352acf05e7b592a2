package com.dalrira.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Base of the QK check widgets: a CompoundButton whose button drawable (kept in mButtonDrawable)
 * draws the whole widget. Clickable like the platform's check widgets, so a tap toggles it.
 */
public class QkCompoundButton extends CompoundButton {

    protected Drawable mButtonDrawable;

    public QkCompoundButton(Context context) {
        super(context);
        // Each constructor sets this itself, since the constructors do not chain. Without it a tap
        // would not toggle the button.
        setClickable(true);
    }

    public QkCompoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public QkCompoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    public void setButtonDrawable(Drawable drawable) {
        mButtonDrawable = drawable;
        super.setButtonDrawable(drawable);
        if (drawable != null) {
            // The widget is never shorter than its drawable; a null drawable leaves the earlier
            // minimum.
            setMinimumHeight(drawable.getIntrinsicHeight());
        }
    }

    /** Restyles the widget from a style resource; the base has nothing to restyle. */
    public void applyStyle(int resId) {
    }
}
