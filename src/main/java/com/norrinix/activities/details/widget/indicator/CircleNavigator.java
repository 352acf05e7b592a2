package com.norrinix.activities.details.widget.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of circles, one per page, the current one in the selected colour. Tapping a circle
 * reports its index.
 */
public class CircleNavigator extends View {

    public interface OnCircleClickListener {
        void onClick(int index);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int radius;
    private int circleCount;
    private int circleSpacing;
    private int selectColor;
    private int unselectedColor;
    private int currentIndex;
    private OnCircleClickListener clickListener;

    public CircleNavigator(Context context) {
        super(context);
    }

    public void setRadius(int radius) {
        this.radius = radius;
        requestLayout();
    }

    public void setCircleCount(int circleCount) {
        this.circleCount = circleCount;
        requestLayout();
    }

    public void setCircleSpacing(int circleSpacing) {
        this.circleSpacing = circleSpacing;
        requestLayout();
    }

    public void setCircleSelectColor(int color) {
        this.selectColor = color;
        invalidate();
    }

    public void setCircleUnselectedColor(int color) {
        this.unselectedColor = color;
        invalidate();
    }

    public void setCircleClickListener(OnCircleClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * This method is package-private and is called by Indicator. The index is not checked, so a
     * value outside 0..circleCount-1 leaves every circle in the unselected colour.
     */
    void onPageSelected(int index) {
        currentIndex = index;
        invalidate();
    }

    private int rowWidth() {
        // Width of the whole row. For example, 3 circles of radius 5 with spacing 4 give 3 * 10 +
        // 2 * 4 = 38. Math.max keeps a count of zero from producing a negative width.
        return circleCount * radius * 2 + Math.max(0, circleCount - 1) * circleSpacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(rowWidth(), widthMeasureSpec),
                resolveSize(radius * 2, heightMeasureSpec));
    }

    private float centerX(int index) {
        // Centres the row in whatever width the view was given. When the view wraps its content,
        // this offset is 0.
        float left = (getWidth() - rowWidth()) / 2f;
        return left + radius + index * (radius * 2 + circleSpacing);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < circleCount; i++) {
            paint.setColor(i == currentIndex ? selectColor : unselectedColor);
            canvas.drawCircle(centerX(i), getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
            for (int i = 0; i < circleCount; i++) {
                // The hit test uses only x, so a tap anywhere in the view's height counts. Each
                // circle's hit area reaches half the spacing past its edge, so a tap in a gap goes
                // to a neighbouring circle. The first match wins.
                if (Math.abs(event.getX() - centerX(i)) <= radius + circleSpacing / 2f) {
                    clickListener.onClick(i);
                    break;
                }
            }
        }
        // The gesture is consumed from ACTION_DOWN on. Without that, the view would never receive
        // the ACTION_UP that reports the click.
        return true;
    }
}
