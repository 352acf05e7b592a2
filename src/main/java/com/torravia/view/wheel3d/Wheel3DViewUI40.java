package com.torravia.view.wheel3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

/**
 * A wheel of text items seen as a drum turning about its horizontal axis: the centre item is
 * the value, items above and below shrink and fade as they turn away. Wheels with at least as
 * many items as are visible wrap around. An optional hint (the unit) is drawn beside the value.
 */
public class Wheel3DViewUI40 extends View {

    /**
     * Called while the wheel turns, each time another item reaches the centre. The wheel has
     * already moved: getValue() returns newValue.
     */
    public interface OnWheelChangedInScrollingListener {
        /**
         * The arguments are the new value first, then the old.
         */
        void onChanged(Wheel3DViewUI40 wheel, int newValue, int oldValue);
    }

    private static final int VISIBLE_ITEMS = 5;
    /**
     * Length in ms of the snap back or on to the nearest item.
     */
    private static final int SETTLE_DURATION = 200;

    private String[] values = new String[0];
    private int value;
    private String hintText;
    private float selectedTextSize;
    private float normalTextSize;
    private float hintTextSize;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int selectedColor = 0xFF222222;
    private final int normalColor = 0xFF8A8A8A;

    /** Distance the drum has turned past the centre item, in px; positive is downwards. */
    private float offset;
    private float lastY;
    private int lastScrollerY;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int minFlingVelocity;
    private OnWheelChangedInScrollingListener listener;

    public Wheel3DViewUI40(Context context) {
        this(context, null);
    }

    public Wheel3DViewUI40(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        // A release slower than this does not fling; it only settles.
        minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        selectedTextSize = sp(24);
        normalTextSize = sp(18);
        hintTextSize = sp(14);
        textPaint.setTextAlign(Paint.Align.CENTER);
        hintPaint.setColor(selectedColor);
    }

    /**
     * Any part-item offset is dropped. The value is kept when it is still in range.
     */
    public void refreshByNewDisplayedValues(String[] newValues) {
        values = newValues == null ? new String[0] : newValues;
        if (value >= values.length) {
            value = 0;
        }
        offset = 0;
        requestLayout();
        invalidate();
    }

    public int getValue() {
        return value;
    }

    /**
     * Out-of-range values are ignored, not wrapped. The listener is not called.
     */
    public void setValue(int newValue) {
        if (newValue < 0 || newValue >= values.length) {
            return;
        }
        scroller.forceFinished(true);
        value = newValue;
        offset = 0;
        invalidate();
    }

    public void setHintText(String hint) {
        hintText = hint;
        requestLayout();
        invalidate();
    }

    /** Text sizes in px: the centre item, the other items and the hint. */
    public void setTextSize4Align(int selectedSize, int normalSize, int hintSize) {
        selectedTextSize = selectedSize;
        normalTextSize = normalSize;
        hintTextSize = hintSize;
        requestLayout();
        invalidate();
    }

    public void setOnWheelChangedListenerInScrolling(OnWheelChangedInScrollingListener l) {
        listener = l;
    }

    /**
     * With fewer items than visible rows, wrapping would draw the same item twice, so such a wheel
     * stops at its ends instead.
     */
    private boolean isCyclic() {
        return values.length >= VISIBLE_ITEMS;
    }

    private float itemHeight() {
        // With the default 24sp centre size, an item is 43.2sp high.
        return selectedTextSize * 1.8f;
    }

    private float sp(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textPaint.setTextSize(selectedTextSize);
        float textWidth = 0;
        for (String v : values) {
            textWidth = Math.max(textWidth, textPaint.measureText(v));
        }
        hintPaint.setTextSize(hintTextSize);
        // The hint is counted twice, so the value stays centred while the hint sits to its right.
        float hintWidth = hintText == null ? 0 : hintPaint.measureText(hintText) * 2 + sp(8);
        int width = (int) (textWidth + hintWidth + sp(24)) + getPaddingLeft() + getPaddingRight();
        int height = (int) (itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (values.length == 0) {
            return;
        }
        float itemHeight = itemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Radius of the drum whose half turn spans the visible items.
        float radius = itemHeight * VISIBLE_ITEMS / (float) Math.PI;
        // A radius of itemHeight * 5 / pi puts items 36 degrees apart. Items at +-2 (72 degrees)
        // are drawn; items at +-3 (108 degrees) are only reached once the offset has turned them
        // in.
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = value + i;
            if (isCyclic()) {
                index = ((index % values.length) + values.length) % values.length;
            } else if (index < 0 || index >= values.length) {
                continue;
            }
            double angle = (i * itemHeight + offset) / radius;
            if (Math.abs(angle) >= Math.PI / 2) {
                continue;
            }
            float cos = (float) Math.cos(angle);
            float y = centerY + (float) (radius * Math.sin(angle));
            // 1 at the centre, falling to 0 one item away. Half an item away, the default sizes
            // give a text size of 21sp.
            float nearness = Math.max(0f, 1f - Math.abs((i * itemHeight + offset) / itemHeight));
            textPaint.setTextSize(normalTextSize + (selectedTextSize - normalTextSize) * nearness);
            textPaint.setColor(nearness > 0.5f ? selectedColor : normalColor);
            // Alpha never falls below a quarter: 63 at the drum's edge, 255 at the centre.
            textPaint.setAlpha((int) (255 * (0.25f + 0.75f * cos)));
            canvas.save();
            canvas.scale(1f, cos, centerX, y);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(values[index], centerX, y - (fm.ascent + fm.descent) / 2, textPaint);
            canvas.restore();
        }
        if (hintText != null) {
            textPaint.setTextSize(selectedTextSize);
            // The text size is reset because the loop leaves it at the last drawn item's size. The
            // hint is placed against the centre value at full size.
            float x = centerX + textPaint.measureText(values[value]) / 2 + sp(4);
            Paint.FontMetrics fm = hintPaint.getFontMetrics();
            canvas.drawText(hintText, x, centerY - (fm.ascent + fm.descent) / 2, hintPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or empty wheel does not take the gesture.
        if (!isEnabled() || values.length == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                lastY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging downwards gives a positive offset, which moves towards earlier values.
                scrollBy(event.getY() - lastY);
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // The scroller runs from 0 and computeScroll feeds only the change since the last
                // frame, so flings pass through the same wrapping and clamping as drags.
                lastScrollerY = 0;
                if (Math.abs(velocity) > minFlingVelocity) {
                    scroller.fling(0, 0, 0, velocity, 0, 0, -100000, 100000);
                } else {
                    settle();
                }
                invalidate();
                break;
        }
        // Every event of the gesture is consumed.
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            scrollBy(y - lastScrollerY);
            lastScrollerY = y;
            // Settle starts a new scroll from 0. When that scroll ends, settle runs again with the
            // offset within half a px, zeroes it, and the chain stops.
            if (scroller.isFinished()) {
                settle();
            }
            invalidate();
        }
    }

    /** Turns the drum back or on to the nearest item. */
    private void settle() {
        // A rest under half a px is zeroed without an animation.
        if (Math.round(offset) == 0) {
            offset = 0;
        }
        if (offset != 0) {
            lastScrollerY = 0;
            scroller.startScroll(0, 0, 0, Math.round(-offset), SETTLE_DURATION);
            invalidate();
        }
    }

    /** Turns the drum by dy px; an item passing the centre becomes the value. */
    private void scrollBy(float dy) {
        float itemHeight = itemHeight();
        offset += dy;
        // Each pass moves one item, so a large dy can move several items, each reported to the
        // listener. With items of 80px, an offset of 100 becomes 20 with the previous item as the
        // value. At the end of a non-cyclic wheel, the offset is held at half an item.
        while (offset > itemHeight / 2) {
            if (!isCyclic() && value == 0) {
                offset = Math.min(offset, itemHeight / 2);
                break;
            }
            offset -= itemHeight;
            // Adding values.length keeps the index non-negative when the value is 0.
            moveTo((value - 1 + values.length) % values.length);
        }
        while (offset < -itemHeight / 2) {
            if (!isCyclic() && value == values.length - 1) {
                offset = Math.max(offset, -itemHeight / 2);
                break;
            }
            offset += itemHeight;
            moveTo((value + 1) % values.length);
        }
        invalidate();
    }

    private void moveTo(int newValue) {
        int oldValue = value;
        // The value is updated before the listener runs, so getValue() already returns newValue.
        value = newValue;
        if (listener != null) {
            listener.onChanged(this, newValue, oldValue);
        }
    }
}
