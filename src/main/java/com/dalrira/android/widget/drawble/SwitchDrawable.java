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
import android.view.View;

/**
 * Drawable of QkSwitch: a rounded track (blue when checked, grey when not) with a white thumb
 * that slides to the checked side, or the selected/unselected bitmaps when they are set.
 * A disabled switch is drawn faded; in right-to-left layouts the checked side is the left.
 */
public class SwitchDrawable extends Drawable implements Animatable {
    private static final int ANIM_DURATION = 200;
    /**
     * 77 of 255, about 30% opacity.
     */
    private static final int DISABLED_ALPHA = 0x4d;

    private final Context mContext;
    private final View mOwner;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final int mOnColor;
    private final int mOffColor;
    private final int mWidth;
    private final int mHeight;

    private Bitmap mSelectedBitmap;
    private Bitmap mUnSelectedBitmap;
    private boolean mChecked;
    private boolean mEnabled = true;
    private boolean mInEditMode;
    private boolean mAnimEnable = true;
    private boolean mRtl;
    private boolean mRunning;
    private long mStartTime;
    /** Thumb position: 0 off side, 1 on side. */
    private float mPosition;

    /**
     * Frames run through scheduleSelf, so they only advance while a Callback is attached.
     */
    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public SwitchDrawable(Context context) {
        this(context, null);
    }

    public SwitchDrawable(Context context, View owner) {
        mContext = context;
        // The owner may be null; then only invalidateSelf asks for redraws.
        mOwner = owner;
        mOnColor = color(context, "qkwidget_system_blue", 0xFF2F7BF5);
        mOffColor = color(context, "qkwidget_system_gray", 0xFFC8C8C8);
        // Intrinsic size is 48 × 28 dp.
        mWidth = ThemeUtil.dpToPx(context, 48);
        mHeight = ThemeUtil.dpToPx(context, 28);
    }

    private static int color(Context context, String name, int fallback) {
        int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
        return id == 0 ? fallback : context.getResources().getColor(id);
    }

    public void setInEditMode(boolean inEditMode) {
        mInEditMode = inEditMode;
    }

    public void setAnimEnable(boolean animEnable) {
        mAnimEnable = animEnable;
    }

    public void setSelectedDrawableBitmap(int resId) {
        setSelectedDrawableBitmap(BitmapFactory.decodeResource(mContext.getResources(), resId));
    }

    public void setSelectedDrawableBitmap(Bitmap bitmap) {
        mSelectedBitmap = bitmap;
        invalidateSelf();
    }

    public void setUnSelectedDrawableBitmap(int resId) {
        setUnSelectedDrawableBitmap(BitmapFactory.decodeResource(mContext.getResources(), resId));
    }

    public void setUnSelectedDrawableBitmap(Bitmap bitmap) {
        mUnSelectedBitmap = bitmap;
        invalidateSelf();
    }

    /** Enabled or faded look. */
    public void updataDrable(boolean enabled) {
        mEnabled = enabled;
        invalidateSelf();
    }

    public void setDirection(int layoutDirection) {
        boolean rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL;
        if (rtl != mRtl) {
            mRtl = rtl;
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int alpha = mEnabled ? 0xff : DISABLED_ALPHA;
        Bitmap bitmap = mChecked ? mSelectedBitmap : mUnSelectedBitmap;
        // When a bitmap is set it replaces track and thumb, stretched to the bounds. It follows
        // mChecked, so it switches without animation.
        if (bitmap != null) {
            mPaint.setAlpha(alpha);
            mRect.set(b);
            canvas.drawBitmap(bitmap, null, mRect, mPaint);
            return;
        }
        // The track never exceeds the intrinsic size and is centred in the bounds.
        float h = Math.min(b.height(), mHeight);
        float w = Math.min(b.width(), mWidth);
        float left = b.exactCenterX() - w / 2;
        float top = b.exactCenterY() - h / 2;
        mRect.set(left, top, left + w, top + h);
        // The track fades with the thumb; at position 0.5 the colour is halfway from grey to blue.
        mPaint.setColor(blend(mOffColor, mOnColor, mPosition));
        // Alpha is set after setColor because setColor replaces the paint's alpha.
        mPaint.setAlpha(alpha);
        canvas.drawRoundRect(mRect, h / 2, h / 2, mPaint);
        float radius = h / 2 - ThemeUtil.dpToPx(mContext, 2);
        float travel = w - h;
        // For example, w 48 and h 28 give travel 20, so the thumb centre moves from 14 to 34 past
        // left.
        float offset = h / 2 + travel * (mRtl ? 1 - mPosition : mPosition);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setAlpha(alpha);
        canvas.drawCircle(left + offset, top + h / 2, radius, mPaint);
    }

    private static int blend(int from, int to, float p) {
        // Each channel is mixed linearly; p 0 gives from and p 1 gives to.
        int a = (int) (((from >>> 24) & 0xff) * (1 - p) + ((to >>> 24) & 0xff) * p);
        int r = (int) (((from >> 16) & 0xff) * (1 - p) + ((to >> 16) & 0xff) * p);
        int g = (int) (((from >> 8) & 0xff) * (1 - p) + ((to >> 8) & 0xff) * p);
        int bl = (int) ((from & 0xff) * (1 - p) + (to & 0xff) * p);
        return (a << 24) | (r << 16) | (g << 8) | bl;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // Only the checked state drives this; the enabled look comes from updataDrable.
        boolean checked = ViewUtil.hasState(stateSet, android.R.attr.state_checked);
        if (mChecked == checked) {
            // Returning false when unchanged avoids a redraw.
            return false;
        }
        mChecked = checked;
        // In edit mode, or with animation off, the thumb jumps straight to its end position.
        if (!mInEditMode && mAnimEnable) {
            start();
        } else {
            stop();
            mPosition = checked ? 1f : 0f;
        }
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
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
    public void start() {
        // Because update derives the position from mChecked, a toggle during a run restarts from
        // the far end, not from where the thumb is.
        mStartTime = SystemClock.uptimeMillis();
        // The first frame comes 16 ms after the start.
        scheduleSelf(mUpdater, mStartTime + 0x10);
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
        // Overridden so that both start and each later frame mark the drawable as running.
        mRunning = true;
        super.scheduleSelf(what, when);
    }

    private void update() {
        // p reaches 1 after ANIM_DURATION (200 ms) and is clamped there.
        float p = Math.min(1f, (float) (SystemClock.uptimeMillis() - mStartTime) / ANIM_DURATION);
        mPosition = mChecked ? p : 1 - p;
        if (p == 1f) {
            mRunning = false;
        } else {
            scheduleSelf(mUpdater, SystemClock.uptimeMillis() + 0x10);
        }
        invalidateSelf();
        // Also redraws the owner view when one was given.
        if (mOwner != null) {
            mOwner.invalidate();
        }
    }
}
