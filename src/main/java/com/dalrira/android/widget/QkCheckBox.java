/*
 * A compound button whose button image is a CheckBoxDrawable, installed with animation switched
 * off and then switched back on. A gravity listener on the drawable places its bounds inside the
 * view according to the view's vertical and horizontal gravity, with LEFT and RIGHT mirrored in
 * right-to-left layouts. The type and color setters reach the drawable through
 * getButtonDrawable_2, which installs a new CheckBoxDrawable if another drawable has replaced it.
 */
package com.dalrira.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.dalrira.android.widget.drawble.CheckBoxDrawable;

/**
 * <p1> check box </p1>
 */
public class QkCheckBox extends QkCompoundButton {
    // 默认
    public static final int NORMAL_TYPE = 0;
    // 所有的元素都变成灰色
    public static final int GRAY_TYPE = 1;

    public QkCheckBox(Context context) {
        super(context);
        applyStyle(context,null,0,0);
    }

    public QkCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context,attrs,0,0);
    }

    public QkCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init( context, attrs, defStyleAttr, 0 );

    }

    public QkCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        init( context, attrs, defStyleAttr, defStyleRes );
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr,int defStyleRef){
        applyStyle(context,attrs,defStyleAttr,defStyleRef);
    }

    /**
     * The attrs and style arguments are not read here; the drawable depends only on the context
     * and on edit mode.
     */
    private void applyStyle(Context context, AttributeSet attrs, int defStyleAttr,int defStyleRef){
        CheckBoxDrawable button = new CheckBoxDrawable(context);
        button.setInEditMode(isInEditMode());
        // Animation is disabled only around setButtonDrawable and re-enabled right after it, so
        // later checked changes animate.
        button.setAnimEnable(false);
        setButtonDrawable(button);
        button.setAnimEnable(true);
        button.setGravityListener(new CheckBoxDrawable.GravityListener() {
            @Override
            public void calculateGravity(Drawable d, RectF touchBound, RectF bound) {
                // If any argument is null, the bounds are left unchanged.
                if (d == null || bound == null || touchBound == null) return;
                int vgravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
                int hgravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
                int top;
                int left;
                int dHeight = d.getIntrinsicHeight();
                int dWidth = d.getIntrinsicWidth();
                // Vertical placement: e.g. a view 100 pixels tall with a 40-pixel drawable gives
                // top 60 for BOTTOM, 30 for CENTER_VERTICAL, and 0 for TOP or any other value.
                switch (vgravity) {
                    case Gravity.BOTTOM:
                        top = getHeight() - dHeight;
                        break;
                    case Gravity.CENTER_VERTICAL:
                        top = (getHeight() - dHeight) / 2;
                        break;
                    case Gravity.TOP:
                    default:
                        top = 0;
                        break;
                }
                switch (hgravity) {
                    case Gravity.CENTER_HORIZONTAL:
                        left = (getWidth() - dWidth) / 2;
                        break;
                    case Gravity.LEFT:
                        // In right-to-left layout LEFT and RIGHT swap sides; e.g. a view 200 wide
                        // with a drawable 40 wide places LEFT at 160 under RTL and at 0 otherwise.
                        left = QkCheckBox.this.getLayoutDirection() == LAYOUT_DIRECTION_RTL ? getWidth() - dWidth : 0;
                        break;
                    case Gravity.RIGHT:
                        left = QkCheckBox.this.getLayoutDirection() == LAYOUT_DIRECTION_RTL ? 0 : getWidth() - dWidth;
                        break;
                    default:
                        left = 0;
                        break;
                }
                // Moves the bound without resizing it, shifted by the touch bound's top-left
                // corner.
                bound.offsetTo(left+touchBound.left, top+touchBound.top);

            }
        });

    }
    /**
     * Turns drawable animation off around setChecked so the new state appears without a
     * transition; any other drawable is simply checked as usual.
     */
    public void setCheckedImmediately(boolean checked) {
        if(mButtonDrawable instanceof CheckBoxDrawable) {
            CheckBoxDrawable checkBoxDrawable = (CheckBoxDrawable) mButtonDrawable;
            checkBoxDrawable.setAnimEnable(false);
            setChecked(checked);
            checkBoxDrawable.setAnimEnable(true);
        }else{
            setChecked(checked);
        }
    }

    /**
     * The int, such as NORMAL_TYPE or GRAY_TYPE, is passed unchanged to the drawable.
     */
    public void setType(int type){getButtonDrawable_2().setType( type );}

    public void setCheckColor(int color) {
        CheckBoxDrawable buttonDrawable = getButtonDrawable_2();
        buttonDrawable.checkColor(color);
    }

    /**
     * @param color the hex color values for this shape color.
     *              eg input: 0xffff0000;
     */
    public void setUnCheckColor(int color) {
        getButtonDrawable_2().unCheckColor(color);
    }

    /**
     * @param color the hex color values for this shape color.
     *              eg input: 0xffff0000;
     */
    public void setStrokeColor(int color) {
        getButtonDrawable_2().strokeColor(color);
    }

    public void setStrokeColor(ColorStateList colors) {
        getButtonDrawable_2().strokeColor(colors);
    }
    /**
     * Returns the button drawable as a CheckBoxDrawable, installing a new one first if needed.
     * @return CheckBoxDrawable
     */
    public CheckBoxDrawable getButtonDrawable_2() {
        // Returns the existing CheckBoxDrawable when present; otherwise installs one the same way
        // applyStyle does, but without the gravity listener.
        if (mButtonDrawable instanceof CheckBoxDrawable) {
            return (CheckBoxDrawable) mButtonDrawable;
        }

        CheckBoxDrawable button = new CheckBoxDrawable(getContext());
        button.setInEditMode(isInEditMode());
        button.setAnimEnable(false);
        setButtonDrawable(button);
        button.setAnimEnable(true);
        return (CheckBoxDrawable) mButtonDrawable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean onTouchEvent = super.onTouchEvent(event);
        return onTouchEvent;
    }
}
