/*
 * Draws a fixed-size checkbox as one of two decoded bitmaps, picked by whether the drawable state
 * contains state_checked. The constructor fixes a 26dp square intrinsic size, decodes both bitmaps
 * and centers them in two shared rects. Each draw lets an optional GravityListener rewrite those
 * rects before the current bitmap is drawn. A progress value is advanced frame by frame through
 * start, update and stop via scheduleSelf, while drawing depends only on the checked state.
 */
package com.dalrira.android.widget.drawble;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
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

import com.dalrira.android.common.R;

public class CheckBoxDrawable extends Drawable implements Animatable {

	private int mAnimDuration;
	private int mHeight;
	private int mStrokeSize;
	private long mStartTime;
	private int mWidth;

	private ColorStateList mStrokeColor;

	private Context mContext;
	private float mAnimProgress;

	private boolean mRunning = false;
	/**
	 * The same runnable instance is scheduled each tick so stop() can cancel it with
	 * unscheduleSelf.
	 */
	private final Runnable mUpdater = new Runnable() {
		@Override
		public void run() {
			update();
		}
	};



	private Paint mPaint;

	public CheckBoxDrawable(Context context) {
		// Width and height are set first because the centering below reads mWidth and mHeight.
		int size = ThemeUtil.dpToPx(context, 26);
		width(size);
		height(size);
		mContext = context;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mFrameRect = new RectF();
		mBitmapRect = new RectF();


		Resources res = mContext.getResources();
		mCheckBitmap = BitmapFactory.decodeResource(res, R.drawable.qk_checkbox_checked);
		mUnCheckBitmap = BitmapFactory.decodeResource(res, R.drawable.qk_checkbox_unchecked);

		// Center the bitmap within the intrinsic bounds
		int bitmapWidth = mCheckBitmap.getWidth();
		// Example: a 78px size and a 60px bitmap give left = (78 - 60) >> 1 = 9 and right = 69. A
		// bitmap larger than the size gives a negative offset, so it overhangs the intrinsic
		// bounds.
		int left = (mWidth - bitmapWidth) >> 1;
		int bitmapHeight = mCheckBitmap.getHeight();
		int top = (mHeight - bitmapHeight) >> 1;
		int right = left + bitmapWidth;
		int buttom = top + bitmapHeight;
		mBitmapRect.set(Float.valueOf(left), Float.valueOf(top), Float.valueOf(right), Float.valueOf(buttom));
		// Both rects start equal; only a GravityListener can make them differ.
		mFrameRect.set(Float.valueOf(left), Float.valueOf(top), Float.valueOf(right), Float.valueOf(buttom));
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
	public int getMinimumWidth() {
		return mWidth;
	}

	@Override
	public int getMinimumHeight() {
		return mHeight;
	}

	@Override
	public void draw(Canvas canvas) {
		// The listener gets the live rects on every draw, so its edits persist into later draws.
		if(mGravityListener != null) {
			mGravityListener.calculateGravity(this, mFrameRect, mBitmapRect);
		}
		drawGrayType(canvas);
	}

	private void drawGrayType(Canvas canvas){
		if(mChecked) {
			drawGrayTypeChecked(canvas);
		}else {
			drawGrayTypeUnchecked(canvas);
		}
	}

	private Bitmap mCheckBitmap;

	private void drawGrayTypeChecked(Canvas canvas){
		// A null source rect scales the whole bitmap into mBitmapRect, and mPaint carries any
		// alpha or color filter that was set.
		canvas.drawBitmap(mCheckBitmap, null, mBitmapRect, mPaint);
	}

	private Bitmap mUnCheckBitmap;
	private RectF mFrameRect;
	private RectF mBitmapRect;

	private void drawGrayTypeUnchecked(Canvas canvas){
		canvas.drawBitmap(mUnCheckBitmap, null, mBitmapRect, mPaint);
	}

	private boolean mChecked = false;

	/**
	 * Bounds are ignored: drawing uses only the constructor's rects, so placement changes only
	 * through the GravityListener.
	 */
	@Override
	protected void onBoundsChange(Rect bounds) {
	}

	@Override
	protected boolean onStateChange(int[] state) {
		boolean result = false;
		boolean checked = ViewUtil.hasState(state, android.R.attr.state_checked);
		// Returns true only when the checked flag flips; repeating the same state returns false
		// and skips the redraw.
		if(mChecked != checked) {
			mChecked = checked;
			result = true;
			invalidateSelf();
		}
		return result;
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	private void resetAnimation() {
		mStartTime = SystemClock.uptimeMillis();
		mAnimProgress = 0.0F;
	}
	@Override
	public void start() {
		resetAnimation();
		// The first tick comes 16ms later, about one frame at 60Hz; the scheduleSelf override
		// marks the animation running.
		scheduleSelf(mUpdater, SystemClock.uptimeMillis() + 16);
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
		// Every schedule, including the reschedule in update(), sets mRunning, so isRunning stays
		// true until progress reaches 1 or stop() runs.
		mRunning = true;
		super.scheduleSelf(what, when);
	}

	private void update() {
		// Example: with mAnimDuration 200 and 50ms elapsed, progress is 0.25; from 200ms on it is
		// clamped to 1.
		mAnimProgress = Math.min(1.0F, (float) (SystemClock.uptimeMillis() - mStartTime) / mAnimDuration);
		if(mAnimProgress == 1.0F) {
			mRunning = false;
		}
		// Checked after the flag may be cleared, so the final frame still invalidates but is not
		// rescheduled.
		if(this.isRunning()) {
			scheduleSelf(mUpdater, SystemClock.uptimeMillis() + 16);
		}
		invalidateSelf();
	}

	private boolean mAnimEnable = true;

	public boolean isAnimEnable() {
		return mAnimEnable;
	}

	public void setAnimEnable(boolean animEnable) {
		this.mAnimEnable = animEnable;
	}

	public void boxSize(int boxSize) {

	}

	public void width(int width) {
		mWidth = width;
	}

	public void height(int height) {
		mHeight = height;
	}

	public void strokeSize(int size) {
		mStrokeSize = size;
	}

	public void checkColor(int checkColor) {

	}

	public void unCheckColor(int uncheckColor) {

	}

	public void strokeColor(int color) {
		// Wraps one color as a ColorStateList that has the same color in every state.
		mStrokeColor = ColorStateList.valueOf(color);
	}

	public void strokeColor(ColorStateList stroke) {
		mStrokeColor = stroke;
	}

	public void animDuration(int animDuration) {
		mAnimDuration = animDuration;
	}

	private GravityListener mGravityListener;

	public void setGravityListener(GravityListener gravityListener) {
		this.mGravityListener = gravityListener;
	}

	public interface GravityListener{
		void calculateGravity(Drawable drawable, RectF frameRect, RectF bitmapRect);
	}

	public void setDrawable(Bitmap drawable) {
		if(drawable == null) {
			return;
		}

		// Only the checked bitmap can be replaced, and only while checked; the rect is not
		// recomputed, so the new bitmap is scaled into the old one.
		if(mChecked) {
			mCheckBitmap = drawable;
			invalidateSelf();
		}
	}

	public void setType(int type) {

	}

	public void setInEditMode(boolean bool) {

	}
}
