package com.torravia.view.wheel3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

/**
 * Cyclic drum wheel of text values: the centre row is the value, rows above and below shrink and
 * fade like a turning drum. A drag or fling turns it; when it settles on a new row the listener
 * gets the old and new index. setValue moves it without a callback.
 */
public class Wheel3DViewUI31 extends View {
    private static final int VISIBLE_ROWS = 5;

    public interface OnWheelChangedListener {
        void onChanged(Wheel3DViewUI31 wheel, int oldValue, int newValue);
    }

    private String[] values = new String[0];
    private int value;
    private String hintText;
    private OnWheelChangedListener listener;

    /** Scroll position in pixels: value * rowHeight plus the current drag offset. */
    private float offset;
    private float lastY;
    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float rowHeight;

    public Wheel3DViewUI31(Context context) {
        this(context, null);
    }

    public Wheel3DViewUI31(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rowHeight = 40 * density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
                getResources().getDisplayMetrics()));
        hintPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13,
                getResources().getDisplayMetrics()));
        hintPaint.setColor(0xff0099e6);
        scroller = new Scroller(context);
    }

    public void refreshByNewDisplayedValues(String[] displayedValues) {
        values = displayedValues == null ? new String[0] : displayedValues;
        if (value >= values.length) {
            value = 0;
        }
        offset = value * rowHeight;
        requestLayout();
        invalidate();
    }

    public int getValue() {
        return value;
    }

    public void setValue(int newValue) {
        if (values.length == 0) {
            return;
        }
        scroller.forceFinished(true);
        value = wrap(newValue);
        offset = value * rowHeight;
        invalidate();
    }

    public void setHintText(String hint) {
        hintText = hint;
        invalidate();
    }

    public void setOnWheelChangedListener(OnWheelChangedListener l) {
        listener = l;
    }

    private int wrap(int index) {
        int n = values.length;
        return n == 0 ? 0 : ((index % n) + n) % n;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = textPaint.measureText("00");
        for (String v : values) {
            widest = Math.max(widest, textPaint.measureText(v));
        }
        if (hintText != null) {
            widest += 2 * (hintPaint.measureText(hintText) + rowHeight / 4);
        }
        int w = resolveSize((int) (widest + rowHeight), widthMeasureSpec);
        int h = resolveSize((int) (rowHeight * VISIBLE_ROWS), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (values.length == 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float position = offset / rowHeight;
        int centre = (int) Math.floor(position + 0.5f);
        float textShift = (textPaint.descent() + textPaint.ascent()) / 2;
        for (int i = centre - VISIBLE_ROWS / 2 - 1; i <= centre + VISIBLE_ROWS / 2 + 1; i++) {
            float rows = i - position;
            // The drum turns 30 degrees per row; rows beyond 90 degrees are on the back side.
            double angle = Math.toRadians(rows * 30);
            if (Math.abs(angle) >= Math.PI / 2) {
                continue;
            }
            float y = cy + (float) Math.sin(angle) * rowHeight * 2.5f;
            float scale = (float) Math.cos(angle);
            textPaint.setColor(Math.abs(rows) < 0.5f ? 0xff0099e6 : 0xff808080);
            textPaint.setAlpha((int) (255 * scale));
            canvas.save();
            canvas.scale(1f, scale, cx, y);
            canvas.drawText(values[wrap(i)], cx, y - textShift, textPaint);
            canvas.restore();
        }
        if (hintText != null) {
            canvas.drawText(hintText, cx + textPaint.measureText(values[wrap(centre)]) / 2 + rowHeight / 4,
                    cy - textShift, hintPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (values.length == 0) {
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
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += lastY - event.getY();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                int velocity = (int) -velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // Fling, then snap the end point to the nearest row.
                scroller.fling(0, (int) offset, 0, velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
                float end = Math.round(scroller.getFinalY() / rowHeight) * rowHeight;
                scroller.setFinalY((int) end);
                if (scroller.isFinished()) {
                    settle((int) end);
                } else {
                    postInvalidateOnAnimation();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (scroller.isFinished()) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            postInvalidateOnAnimation();
        }
        if (scroller.isFinished()) {
            settle(scroller.getFinalY());
        }
    }

    private void settle(int endOffset) {
        int newValue = wrap(Math.round(endOffset / rowHeight));
        offset = newValue * rowHeight;
        invalidate();
        if (newValue != value) {
            int oldValue = value;
            value = newValue;
            if (listener != null) {
                listener.onChanged(this, oldValue, newValue);
            }
        }
    }
}
