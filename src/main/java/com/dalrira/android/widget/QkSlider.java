package com.dalrira.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalrira.android.widget.drawble.ThemeUtil;

/**
 * Horizontal slider from 0 to a maximum value: a line with a thumb; dragging moves the value and
 * reports the start and end of each drag.
 */
public class QkSlider extends View {

    public interface OnSliderDragListener {
        void onStartDrag(int value);

        void onEndDrag(int value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int onColor;
    private final int offColor;
    private int type;
    private int maxValue = 100;
    private int value;
    private OnSliderDragListener listener;

    public QkSlider(Context context) {
        this(context, null);
    }

    public QkSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QkSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The colour is looked up by name in the app's own package; the fallback is used when no
        // such resource exists.
        onColor = color(context, "qkwidget_system_blue", 0xFF2F7BF5);
        offColor = color(context, "qkwidget_system_gray", 0xFFC8C8C8);
        setMinimumHeight(ThemeUtil.dpToPx(context, 32));
    }

    private static int color(Context context, String name, int fallback) {
        int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
        return id == 0 ? fallback : context.getResources().getColor(id);
    }

    /** The slider's style; 0 is the plain line slider. */
    public void setType(int type) {
        this.type = type;
    }

    public void setMaxValue(int max) {
        // At least 1, so value / maxValue never divides by zero. The current value is pulled down
        // into the new range.
        maxValue = Math.max(1, max);
        value = Math.min(value, maxValue);
        invalidate();
    }

    public void setValue(int value, boolean animate) {
        // Clamped to 0..maxValue.
        this.value = Math.max(0, Math.min(maxValue, value));
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setOnSliderDragListener(OnSliderDragListener listener) {
        this.listener = listener;
    }

    private float radius() {
        // The track is inset by this radius at both ends, so the thumb stays inside the view.
        return ThemeUtil.dpToPx(getContext(), 8);
    }

    private float thumbX() {
        float left = getPaddingLeft() + radius();
        float width = getWidth() - getPaddingRight() - radius() - left;
        // For example, left 8, width 200 and value 25 of 100 give x 58; right-to-left gives 158.
        float fraction = (float) value / maxValue;
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            fraction = 1 - fraction;
        }
        return left + width * fraction;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float left = getPaddingLeft() + radius();
        float right = getWidth() - getPaddingRight() - radius();
        float x = thumbX();
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        paint.setStrokeWidth(ThemeUtil.dpToPx(getContext(), 2));
        paint.setColor(offColor);
        canvas.drawLine(left, cy, right, cy, paint);
        paint.setColor(onColor);
        // The filled part runs from the start side to the thumb: left to x, or x to right in
        // right-to-left layouts.
        canvas.drawLine(rtl ? x : left, cy, rtl ? right : x, cy, paint);
        canvas.drawCircle(x, cy, radius(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // When disabled the slider takes no touches, so they go to the parent.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture once the drag has begun.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveTo(event.getX());
                if (listener != null) {
                    listener.onStartDrag(value);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel also move to the last x, so onEndDrag reports the final value.
                moveTo(event.getX());
                if (listener != null) {
                    listener.onEndDrag(value);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveTo(float x) {
        float left = getPaddingLeft() + radius();
        float width = getWidth() - getPaddingRight() - radius() - left;
        // Before layout the width can be 0 or less, which gives 0. A touch outside the track is
        // clamped to its ends.
        float fraction = width <= 0 ? 0 : Math.max(0, Math.min(1, (x - left) / width));
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            fraction = 1 - fraction;
        }
        // Rounded to nearest, e.g. fraction 0.506 of 100 → 51.
        setValue(Math.round(fraction * maxValue), false);
    }
}
