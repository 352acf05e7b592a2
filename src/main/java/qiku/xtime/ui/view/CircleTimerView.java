package qiku.xtime.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.dalrira.android.xtime.R;

/**
 * Progress ring of a timer: the arc covers the passed part of the interval and a dot marks its
 * end. While the interval animation runs the passed time grows with elapsed realtime.
 */
public class CircleTimerView extends View {
    private long intervalTime = 0L;
    private long passedTime = 0L;
    /** Elapsed realtime when the running animation started; 0 while stopped or paused. */
    private long animationStart = 0L;
    private boolean animating = false;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private float strokeWidth;
    private float dotRadius;

    public CircleTimerView(Context context) {
        this(context, null);
    }

    public CircleTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = getResources().getDimension(R.dimen.circletimer_circle_size);
        dotRadius = getResources().getDimension(R.dimen.circletimer_dot_size) / 2;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(0x33808080);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(0xff0099e6);
        dotPaint.setColor(0xff0099e6);
    }

    public void setIntervalTime(long intervalTime) {
        this.intervalTime = intervalTime;
        postInvalidate();
    }

    /**
     * @param redraw draw the new position at once
     */
    public void setPassedTime(long passedTime, boolean redraw) {
        this.passedTime = passedTime;
        if (animating) {
            // While animating, the new value becomes the base and the clock restarts, so the
            // running part is not counted twice.
            animationStart = SystemClock.elapsedRealtime();
        }
        if (redraw) {
            postInvalidate();
        }
    }

    public void startIntervalAnimation() {
        animationStart = SystemClock.elapsedRealtime();
        animating = true;
        postInvalidateOnAnimation();
    }

    public void pauseIntervalAnimation() {
        // The running part is folded into passedTime before animationStart is cleared, so the ring
        // stays where it was paused.
        passedTime = currentPassedTime();
        animating = false;
        animationStart = 0L;
    }

    public void stopIntervalAnimation() {
        // Unlike pause, the time run since the start is not kept. The ring falls back to the last
        // passedTime.
        animating = false;
        animationStart = 0L;
    }

    public void reset() {
        animating = false;
        animationStart = 0L;
        passedTime = 0L;
        postInvalidate();
    }

    private long currentPassedTime() {
        // The animationStart > 0 check stops a running flag without a start time from adding the
        // whole elapsedRealtime.
        if (animating && animationStart > 0L) {
            return passedTime + SystemClock.elapsedRealtime() - animationStart;
        }
        return passedTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The inset is the larger of stroke width and dot diameter, so neither the ring nor the
        // dot is clipped at the view edge.
        float radius = Math.min(cx, cy) - Math.max(strokeWidth, dotRadius * 2);
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, ringPaint);
        long passed = currentPassedTime();
        // A zero interval draws no arc and no dot. Example: 15000 of 60000 ms gives 0.25, a 90°
        // sweep. Overruns are held at a full ring.
        float fraction = intervalTime > 0 ? Math.min(1f, (float) passed / intervalTime) : 0f;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float sweep = 360f * fraction;
        // On an Android canvas 270° is twelve o'clock, and positive sweeps go clockwise.
        canvas.drawArc(arcRect, 270f, sweep, false, arcPaint);
        if (intervalTime > 0) {
            double angle = Math.toRadians(270f + sweep);
            canvas.drawCircle(cx + (float) (radius * Math.cos(angle)),
                    cy + (float) (radius * Math.sin(angle)), dotRadius, dotPaint);
        }
        // Frames are requested only while animating and short of a full ring, so a finished or
        // stopped ring costs no redraws.
        if (animating && fraction < 1f) {
            postInvalidateOnAnimation();
        }
    }
}
