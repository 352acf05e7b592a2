/*
 * Draws a horizontal progress bar: a full-width background line with a colored segment over it
 * that grows from the left, or from the right in right-to-left layout. setProgress clamps the
 * value against mMax and turns it into a fraction. When that fraction changes and animation
 * applies, start posts mUpdater every 16 ms, and each resulting draw moves the segment
 * mTravelSpeed pixels toward the target and calls stop on arrival. A fraction of exactly 1 turns
 * animation off, so draw jumps straight to full width.
 */
package com.dalrira.android.widget.drawble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

public class LinearProgressDrawable extends ProgressDrawable {

    /**
     * Segment length in pixels, kept between draws so the animated path can grow it frame by
     * frame.
     */
    private float curX;
    private int mbgColor;
    private float mProgressPercent,mSecondaryProgressPercent;
    private int mStrokeSize,mTravelSpeed,mInAnimationDuration,mProgressMode,mDirection;
    private int[] mStrokeColors;
    private Paint mPaint;
    private float mMax,mProgress;
    /**
     * Any value other than RUN_STATE_STOPPED means mUpdater is posted, and isRunning reports that.
     */
    private int mRunState = RUN_STATE_STOPPED;
    private static final int RUN_STATE_STOPPED = 0;
    private static final int RUN_STATE_STARTING = 1;
    private static final int RUN_STATE_STARTED = 2;
    private static final int RUN_STATE_RUNNING = 3;
    /**
     * Chooses stepped growth in drawIndeterminate or a direct jump in drawImmediate; setProgress
     * rewrites it on every call.
     */
    private boolean mHasAnimation=true;

    public static final int ALIGN_TOP=0;
    public static final int ALIGN_CENTER=1;
    public static final int ALIGN_BOTTOM=2;


    public LinearProgressDrawable(Context context) {
        mMax = 1.0f;
        mProgress = 0.0f;
        mTravelSpeed = 2;
        strokeSize(ThemeUtil.dpToPx(context, 2f));
        // The foreground color is found by name in the host package at runtime; the background is
        // a fixed light gray.
        int strokeColorId = context.getResources().getIdentifier(
                "qkwidget_system_blue", "color", context.getPackageName());
        int strokeColor = context.getResources().getColor(strokeColorId);
        strokeColors(strokeColor);
        strokeBgColor(0xffDFDFDF);
        travelSpeed(2);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        // drawLine uses this stroke width as the bar thickness whatever the paint style. It is
        // copied here once, so a later strokeSize call does not change the paint.
        mPaint.setStrokeWidth(mStrokeSize);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mHasAnimation) {
            drawIndeterminate(canvas);
        } else {
            drawImmediate(canvas);
        }
    }

    private void drawIndeterminate(Canvas canvas) {

        Rect rect = getBounds();
        int w = rect.width();
        int h = rect.height();

        // Target length: width 300 and progress 0.5 give 150, which at 2 px per frame takes 75
        // frames, about 1.2 s at 16 ms each.
        float maxX = w * mProgressPercent;
        // Zero progress snaps the segment back to empty and stops the frame loop. Otherwise it grows
        // by mTravelSpeed each frame and is clamped at the target, and reaching the target stops the
        // frame loop.
        if (0.0f == mProgressPercent) {
            curX = 0.0f;
            stop();
        } else {
            curX += mTravelSpeed;
            boolean reachedMax = curX > maxX;
            // If progress drops below the current length, the clamp snaps curX down to the new
            // target at once.
            curX = reachedMax ? maxX : curX;
            if (reachedMax) {
                stop();
            }
        }


        // Vertical center of the bounds: h = 6 gives 3, odd h = 5 gives 2.
        int line = h >> 1 ;
        if(mDirection ==View.LAYOUT_DIRECTION_RTL) {
            mPaint.setColor(mbgColor);
            canvas.drawLine(0f,line, w,line,mPaint);

            mPaint.setColor(mStrokeColors[0]);
            // In right-to-left mode the segment runs from w − curX to the right edge.
            canvas.drawLine(w- curX, line, w, line, mPaint);

            if (curX <= 0.0f) {
                stop();
            }
        }else {
            mPaint.setColor(mbgColor);
            canvas.drawLine(0f,line, w,line,mPaint);

            mPaint.setColor(mStrokeColors[0]);
            canvas.drawLine(0f,line, curX, line, mPaint);

            if (curX >= w) {
                stop();
            }
        }
    }

    private void drawImmediate(Canvas canvas) {
        Rect rect = getBounds();

        int w = rect.width();
        int h = rect.height();

        // The length follows progress directly; setProgress picks this path when the fraction is
        // exactly 1, giving full width.
        curX = w * mProgressPercent;
        int line = h >> 1 ;

        if(mDirection ==View.LAYOUT_DIRECTION_RTL) {
            mPaint.setColor(mbgColor);
            canvas.drawLine(0f,line, w,line,mPaint);
            mPaint.setColor(mStrokeColors[0]);
            canvas.drawLine(w- curX, line, w, line, mPaint);

            if (curX <= 0.0f || curX >= w) {
                stop();
            }
        }else {
            mPaint.setColor(mbgColor);
            canvas.drawLine(0f,line, w,line,mPaint);
            mPaint.setColor(mStrokeColors[0]);
            canvas.drawLine(0f,line, curX, line, mPaint);
            if (curX >= w) {
                stop();
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // One paint draws both the background and the segment, so alpha and the color filter
        // affect both.
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
    @Override
    public int getProgressMode() {
        return mProgressMode;
    }

    @Override
    public float getProgress() {
        return mProgress;
    }

    @Override
    public synchronized void setProgress(float progress) {
        // Clamped to 0..mMax: with max 1, an input of 1.5 becomes 1, giving a fraction of 1 and
        // turning animation off.
        mProgress = Math.min(mMax, Math.max(0, progress));
        float progressPercent = mProgress / mMax;
        if (progressPercent == 1.0f) {
            mHasAnimation = false;
        } else {
            mHasAnimation = true;
        }

        // Nothing happens when the fraction is unchanged. When animating, a running loop only
        // needs an invalidate because each draw steps toward the new target. A stopped loop is
        // started unless the new fraction is 0.
        if (mProgressPercent != progressPercent) {
            mProgressPercent = progressPercent;

            if (mHasAnimation) {
                if (isRunning()) {
                    invalidateSelf();
                } else if (mProgressPercent != 0) {
                    start();
                }
            } else {
                invalidateSelf();
            }
        }
    }

    @Override
    public float getSecondaryProgress() {
        return mSecondaryProgressPercent;
    }

    @Override
    public void setSecondaryProgress(float secondaryProgress) {
        // Clamped to 0..1 directly rather than divided by mMax; a change starts the frame loop in
        // the same way as setProgress.
        float secondaryProgressPercent = Math.min(1.0f, Math.max(0, secondaryProgress));

        if (mSecondaryProgressPercent != secondaryProgressPercent) {
            mSecondaryProgressPercent = secondaryProgressPercent;
            if (isRunning()) {
                invalidateSelf();
            } else if (mSecondaryProgressPercent != 0) {
                start();
            }
        }
    }

    @Override
    public void start() {
        start(false);
    }

    @Override
    public void stop() {
        stop(false);
    }

    private void start(boolean animate) {
        // Returns early so a second start does not post another mUpdater.
        if (isRunning())
            return;
        if (animate) {
            mRunState = RUN_STATE_STARTING;
        }
        // The state is already non-STOPPED when scheduleSelf runs, so the override keeps it and
        // start leaves mRunState at STARTED.
        mRunState = RUN_STATE_STARTED;
        scheduleSelf(mUpdater, SystemClock.uptimeMillis() + 16);
        invalidateSelf();
    }

    private void stop(boolean animate) {
        if (!isRunning())
            return;
        mRunState = RUN_STATE_STOPPED;
        // Removes the posted mUpdater; the invalidate still triggers one more draw.
        unscheduleSelf(mUpdater);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mRunState != RUN_STATE_STOPPED;
    }

    @Override
    public void scheduleSelf(Runnable what, long when) {
        // Assigns a state only when nothing is running, as when scheduleSelf is called from
        // outside start.
        if (mRunState == RUN_STATE_STOPPED) {
            mRunState = (mInAnimationDuration > 0) ? RUN_STATE_STARTING : RUN_STATE_RUNNING;
        }
        super.scheduleSelf(what, when);
    }

    private void update() {

        // A callback posted before stop returns here without rescheduling.
        if (mRunState == RUN_STATE_STOPPED) {
            return;
        }

        // Each tick posts the next one 16 ms ahead and invalidates; the following draw advances
        // curX and may call stop.
        scheduleSelf(mUpdater, SystemClock.uptimeMillis() + 16);
        invalidateSelf();
    }

    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    @Override
    public void travelSpeed(int travelSpeed){
        mTravelSpeed=travelSpeed;
    }

    @Override
    public void strokeSize(int stroke){
        mStrokeSize=stroke;
    }

    public void strokeBgColor(int strokeBgColor){
        mbgColor=strokeBgColor;
    }
    @Override
    public void strokeColors(int... strokeColors){
        // Only the first color is drawn.
        mStrokeColors=strokeColors;
    }

    @Override
    public  float getMax() {
        return mMax;
    }
    @Override
    public synchronized void setMax(float max) {
        // Negative values become 0. The stored fraction is not recomputed, so a new max takes
        // effect at the next setProgress call.
        if (max < 0.0f) {
            max = 0.0f;
        }
        if (max != mMax) {
            mMax = max;
        }
    }

    @Override
    public void setHasAnimation(boolean animate){
        // setProgress overwrites this on every call, so it holds only until then.
        mHasAnimation=animate;
    }

    @Override
    public void setCustomLayoutDirection(int mDirection) {
        // Compared against View.LAYOUT_DIRECTION_RTL when drawing; any other value draws left to
        // right.
        this.mDirection=mDirection;
    }
    public boolean isLayoutRtl() {
        return mDirection ==View.LAYOUT_DIRECTION_RTL;
    }

}
