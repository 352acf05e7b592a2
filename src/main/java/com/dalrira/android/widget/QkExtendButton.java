/*
 * A compound button whose check mark is drawn by an ExtendDrawable that it installs at
 * construction. Each constructor routes to init, which installs the drawable with animation off so
 * the initial state appears without a transition, then turns animation back on. The other methods
 * reach the drawable through mButtonDrawable.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.dalrira.android.widget.drawble.ExtendDrawable;

public class QkExtendButton extends QkCompoundButton {
    public static final int STROKE_STYLE = 0;
    public static final int FILL_STYLE = 1;

    public QkExtendButton(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public QkExtendButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public QkExtendButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public QkExtendButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        applyStyle(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        ExtendDrawable extendDrawable = new ExtendDrawable(context);
        extendDrawable.setInEditMode(isInEditMode());
        extendDrawable.setAnimEnable(false);
        setButtonDrawable(extendDrawable);
        extendDrawable.setAnimEnable(true);
    }

    /**
     * Sets the state with the drawable's animation switched off for the duration, so the change
     * shows at once; with any other drawable this is a plain setChecked.
     */
    public void setCheckedImmediately(boolean checked) {
        if (mButtonDrawable instanceof ExtendDrawable) {
            ((ExtendDrawable) mButtonDrawable).setAnimEnable(false);
            setChecked(checked);
            ((ExtendDrawable) mButtonDrawable).setAnimEnable(true);
        } else {
            setChecked(checked);
        }
    }

    /**
     * Passes the value on only when the current drawable is an ExtendDrawable; otherwise the call
     * has no effect.
     */
    public void setType(int type) {
        if (mButtonDrawable instanceof ExtendDrawable) {
            ((ExtendDrawable) mButtonDrawable).setType(type);
        }
    }

    public void setCheckColor(int checkColor) {
        getButtonDrawable_2().setCheckColor(checkColor);
    }

    /**
     * Returns the current ExtendDrawable. When the drawable is missing or of another type, it
     * logs, then installs a new one the same way applyStyle does, so callers such as setCheckColor
     * always get a drawable.
     */
    public ExtendDrawable getButtonDrawable_2() {
        if (mButtonDrawable instanceof ExtendDrawable){
            return (ExtendDrawable)mButtonDrawable;
        }else{
            Log.e("QkExtendButton", "getButtonDrawable new one!");
            ExtendDrawable extendDrawable = new ExtendDrawable(getContext());
            extendDrawable.setInEditMode(isInEditMode());
            extendDrawable.setAnimEnable(false);
            setButtonDrawable(extendDrawable);
            extendDrawable.setAnimEnable(true);
            return (ExtendDrawable)mButtonDrawable;
        }
    }
}
