/*
 * A compound button drawn by a RadioButtonDrawable. It installs the drawable at construction with
 * animation off and then on, so the first state appears without a transition. The toggle override
 * makes it one-way: toggling a checked button does nothing, so it stays checked until setChecked
 * or setCheckedImmediately clears it. The selected image is set on the drawable through
 * getButtonDrawable_2.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.dalrira.android.widget.drawble.RadioButtonDrawable;

public class QkRadioButton extends QkCompoundButton{
    public QkRadioButton(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public QkRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public QkRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public QkRadioButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        applyStyle(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        RadioButtonDrawable radioButtonDrawable = new RadioButtonDrawable(context);
        radioButtonDrawable.setInEditMode(isInEditMode());
        radioButtonDrawable.setAnimEnable(false);
        setButtonDrawable(radioButtonDrawable);
        radioButtonDrawable.setAnimEnable(true);
    }
    
    @Override
    public void toggle() {
    	if(!isChecked()){
    		super.toggle();
    	}
    }
    
    /**
     * Turns animation off around setChecked so the change shows at once; with any other drawable
     * this is a plain setChecked.
     */
    public void setCheckedImmediately(boolean checked){
    	if(mButtonDrawable instanceof RadioButtonDrawable){
    		((RadioButtonDrawable) mButtonDrawable).setAnimEnable(false);
    		setChecked(checked);
    		((RadioButtonDrawable) mButtonDrawable).setAnimEnable(true);
    	}else{
    		setChecked(checked);
    	}
    }

    public void setSelectedDrawable(int resId) {
        getButtonDrawable_2().setDrawableBitmap(resId);
    }

    public void setSelectedDrawable(Bitmap bitmap) {
        getButtonDrawable_2().setDrawableBitmap(bitmap);
    }

    /**
     * Returns the installed RadioButtonDrawable, or installs a fresh one without animation when no
     * drawable or another type is set, so both setSelectedDrawable overloads always have a target.
     */
    public RadioButtonDrawable getButtonDrawable_2() {
        if (mButtonDrawable instanceof RadioButtonDrawable){
            return (RadioButtonDrawable)mButtonDrawable;
        }else{
            RadioButtonDrawable radioButtonDrawable = new RadioButtonDrawable(getContext());
            radioButtonDrawable.setInEditMode(isInEditMode());
            radioButtonDrawable.setAnimEnable(false);
            setButtonDrawable(radioButtonDrawable);
            radioButtonDrawable.setAnimEnable(true);
            return (RadioButtonDrawable)mButtonDrawable;
        }
    }
}
