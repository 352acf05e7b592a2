/*
 * Draws a radio-button bitmap that scales up from its center when checked and scales down to
 * nothing when unchecked. The bitmap is looked up by resource name when the drawable is built, and
 * onBoundsChange fits it into a centered rect no larger than the bounds. onStateChange tracks
 * state_checked and, unless edit mode is on or animation is off, calls start(). start() resets the
 * clock and schedules update(), which derives progress from elapsed uptime and reschedules itself
 * until progress reaches 1. scheduleSelf sets the shared running flag, while update and stop clear
 * it, and draw reads it to choose between an animated and a static frame.
 */
package com.dalrira.android.widget.drawble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class RadioButtonDrawable extends Drawable implements Animatable {
    private Context mContext;

    private boolean mRunning = false;

    private int mAnimDuration;

    private long mStartTime;

    /**
     * Fraction of the animation elapsed, from 0 to 1, used directly as the canvas scale factor.
     */
    private float mAnimProgress;

    private Paint mPaint;

    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    private boolean mChecked = false;

    private boolean mInEditMode = false;

    private boolean mAnimEnable = true;

    private RectF mBitmapRect;

    private float mCenterX;

    private float mCenterY;

    private Bitmap mBitmap;

    /**
     * Starts as the bitmap's own size but is clamped to the bounds in onBoundsChange, so it may be
     * smaller than the bitmap.
     */
    private int mBitmapHeight;

    private int mBitpmapWidth;

    public RadioButtonDrawable(Context context) {
        this.animDuration(200);
        this.mContext = context;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        int id = mContext.getResources().getIdentifier("qkwidget_radio_select", "drawable",
                        mContext.getPackageName());
        mBitmap = BitmapFactory.decodeResource(mContext.getResources(), id);
        mBitmapHeight = mBitmap.getHeight();
        mBitpmapWidth = mBitmap.getWidth();
        // The intrinsic size is the bitmap size plus 2 pixels, for example 22x22 for a 20x20
        // bitmap.
        this.width(mBitpmapWidth + 2);
        this.height(mBitmapHeight + 2);
        mBitmapRect = new RectF();
    }

    /**
     * Only the cached size changes here; mBitmapRect keeps its old placement until the next
     * onBoundsChange.
     */
    public void setDrawableBitmap(int resId) {
        mBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
        mBitmapHeight = mBitmap.getHeight();
        mBitpmapWidth = mBitmap.getWidth();
    }

    public void setDrawableBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            mBitmap = bitmap;
            mBitmapHeight = mBitmap.getHeight();
            mBitpmapWidth = mBitmap.getWidth();
        }
    }

    public void setInEditMode(boolean inEditMode) {
        mInEditMode = inEditMode;
    }

    public boolean isAnimEnable() {
        return mAnimEnable;
    }

    public void setAnimEnable(boolean animEnable) {
        mAnimEnable = animEnable;
    }

    private int mWidth;

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    private int mHeight;

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public int getMinimumWidth() {
        return mWidth;
    }

    @Override
    public int getMinimumHeight() {
        return mHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mChecked) {
            drawChecked(canvas);
        } else {
            drawUnchecked(canvas);
        }
    }

    /**
     * While running, the bitmap grows from scale 0 to 1 around the bounds center; otherwise it is
     * drawn at full size.
     */
    private void drawChecked(Canvas canvas) { 
        if (isRunning()) {
            canvas.save();
            canvas.scale(mAnimProgress, mAnimProgress, mCenterX, mCenterY);
            canvas.drawBitmap(mBitmap, null, mBitmapRect, mPaint);
            canvas.restore();
        } else {
            canvas.drawBitmap(mBitmap, null, mBitmapRect, mPaint);
        }
    }

    /**
     * When idle in the unchecked state nothing is drawn; while running, the bitmap shrinks from
     * scale 1 to 0.
     */
    private void drawUnchecked(Canvas canvas) {
        if (isRunning()) {
            canvas.save();
            canvas.scale(1 - mAnimProgress, 1 - mAnimProgress, mCenterX, mCenterY);
            canvas.drawBitmap(mBitmap, null, mBitmapRect, null);
            canvas.restore();
        }
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean checked = ViewUtil.hasState(stateSet, android.R.attr.state_checked);
        boolean changed = false;
        // Returning true only on a real change tells the framework to redraw; the new state is
        // stored even when the animation is skipped.
        if (mChecked != checked) {
            mChecked = checked;
            changed = true;
            if (!mInEditMode && mAnimEnable)
                start();
        }

        return changed;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Each side is clamped to the bounds, so a 48x48 bitmap in 40x60 bounds gets a 40 wide and
        // 48 tall rect.
        mBitmapHeight = mBitmap.getHeight() > bounds.height() ? bounds.height() : mBitmap.getHeight();
        mBitpmapWidth = mBitmap.getWidth() > bounds.width() ? bounds.width() : mBitmap.getWidth();
        // The half sizes use integer division, so an odd side such as 41 gives half 20 on each
        // side.
        mBitmapRect.set((bounds.exactCenterX() - mBitpmapWidth / 2),
                        (bounds.exactCenterY() - mBitmapHeight / 2),
                        (bounds.exactCenterX() + mBitpmapWidth / 2),
                        (bounds.exactCenterY() + mBitmapHeight / 2));
        mCenterX = bounds.exactCenterX();
        mCenterY = bounds.exactCenterY();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private void resetAnimation() {
        mStartTime = SystemClock.uptimeMillis();
        mAnimProgress = 0.0f;
    }

    @Override
    public void start() {
        resetAnimation();
        // The overridden scheduleSelf marks the drawable running before posting, so isRunning is
        // already true when this frame is invalidated.
        scheduleSelf(mUpdater, SystemClock.uptimeMillis() + 0x10);
        invalidateSelf();
    }

    @Override
    public void stop() {
        mRunning = false;
        unscheduleSelf(mUpdater);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void scheduleSelf(Runnable what, long when) {
        mRunning = true;
        super.scheduleSelf(what, when);
    }

    private void update() {
        // With the 200 ms default and 100 ms elapsed, progress is 0.5; min caps a late frame at
        // exactly 1.0f.
        mAnimProgress = Math.min(1.0f, (float) (SystemClock.uptimeMillis() - mStartTime)
                        / mAnimDuration);

        // An exact float compare works here because Math.min returns the literal 1.0f once the cap
        // applies.
        if (mAnimProgress == 1.0f) {
            mRunning = false;
        }
        if (isRunning()) {
            scheduleSelf(mUpdater, SystemClock.uptimeMillis() + 0x10);
        }
        invalidateSelf();
    }

    public void width(int w) {
        mWidth = w;
    }

    public void height(int h) {
        mHeight = h;
    }

    /**
     * Measured in milliseconds and divided into the elapsed uptime by update.
     */
    public void animDuration(int d) {
        mAnimDuration = d;
    }
}
