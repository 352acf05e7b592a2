/*
 * Draws a round badge holding a chevron that points down when unchecked and up when checked, and
 * flips it with a short animation when the checked state changes. The constructor sizes the
 * drawable from a circle radius and builds the two paints. onBoundsChange centers a square of side
 * 2 × radius in the bounds and fixes the chevron's x positions. draw paints the circle, then the
 * chevron at half size about the box center. onStateChange calls start, which drives a 0 to 1
 * fraction that the drawing methods use while isRunning is true.
 */
package com.dalrira.android.widget.drawble;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class ExtendDrawable extends Drawable implements Animatable{

    int mRadius;
    int mFrameWidth;
    Matrix m = new Matrix();
    Bitmap new2;
    float topX,leftPX,rightPX,leftCircleX,leftCircleY,rightCircleX,rightCircleY;


    private long mStartTime;

    private Paint mLinePaint;
    private Paint mCirclePaint;
    private Path mLinePath;
    private RectF mBoxRect;
    private int mThirdHeight,mHalfWidth,mHalfHeight;
    /**
     * Flip progress from 0 to 1; start resets it to 0, and the drawing methods read it only while
     * isRunning is true.
     */
    private float mBitmapRadio;
    /**
     * Applied about the box center to the chevron only: arms that reach ±radius in box coordinates
     * reach ±radius/2 on screen, while the circle is drawn unscaled.
     */
    float mScale = 0.5f;
    /**
     * Selects the frame driver in start: false uses inlineAnimator, true uses the 16 ms
     * scheduleSelf loop.
     */
    boolean isUseSelfAnim = false;

    /**
     * 0 gives an outlined circle with the chevron in the circle color; any other value gives a
     * filled circle with a white chevron.
     */
    private int mType;

    public int getType() {
        return mType;
    }

    /**
     * Does nothing when the value is unchanged. With both paints present it recolors them in
     * place; otherwise initPaint rebuilds them from the looked-up color.
     */
    public void setType(int mType) {
        if (mType != this.mType) {
            this.mType = mType;
            if (mLinePaint != null && mCirclePaint != null) {
                if (mType==0) {
                    // The color is found by name in the host package at runtime; if it is not
                    // defined, getIdentifier returns 0 and getColor throws
                    // Resources.NotFoundException.
                    int circleColorId = mContext.getResources().getIdentifier(
                            "qkwidget_system_gray", "color", mContext.getPackageName());
                    int circleColor = mContext.getResources().getColor(circleColorId);
                    mLinePaint.setColor(circleColor);
                    mCirclePaint.setStrokeWidth(ThemeUtil.dpToPx(mContext, 1f));
                    mCirclePaint.setStyle(Paint.Style.STROKE);
                    mCirclePaint.setColor(circleColor);
                } else {
                    int circleColorId = mContext.getResources().getIdentifier(
                            "qkwidget_system_blue", "color", mContext.getPackageName());
                    int circleColor = mContext.getResources().getColor(circleColorId);
                    mCirclePaint.setStyle(Paint.Style.FILL);
                    mLinePaint.setColor(Color.WHITE);
                    mCirclePaint.setColor(circleColor);
                }
            }else {
                if(mType==0){
                    int circleColorId = mContext.getResources().getIdentifier(
                            "qkwidget_system_gray", "color", mContext.getPackageName());
                    int circleColor = mContext.getResources().getColor(circleColorId);
                    initPaint(circleColor);
                }else {
                    int circleColorId = mContext.getResources().getIdentifier(
                            "qkwidget_system_blue", "color", mContext.getPackageName());
                    int circleColor = mContext.getResources().getColor(circleColorId);
                    initPaint(circleColor);
                }

            }
        }
    }

    public int getCheckColor() {
        return mCheckColor;
    }

    /**
     * <p>Setter for the color of checked view.The strokes and circles use this color.<br>
     *
     * @param checkColor color argb
     */
    public void setCheckColor(int checkColor) {
        // For type 0 both the chevron and the circle take this color; for other types only the
        // circle does, so the chevron stays white.
        mCheckColor = checkColor;
        if (mLinePaint != null && mCirclePaint != null) {
            if(mType==0){
                mLinePaint.setColor(mCheckColor);
                mCirclePaint.setColor(mCheckColor);
            }else {
                mCirclePaint.setColor(mCheckColor);
            }
        }else {
            initPaint(mCheckColor);
        }

    }


    private boolean mChecked, mInEditMode;
    private boolean mAnimEnable = true;
    private int mCheckColor, mAnimDuration, mWidth, mHeight;


    private Context mContext;

    public ExtendDrawable(Context context) {
        // Size is the diameter plus 2 dp, leaving 1 dp on each side of the circle for its outline;
        // with an 11 dp radius the drawable is 24 dp square.
        int linePadding = ThemeUtil.dpToPx(context, 2f);
        radius(ThemeUtil.dpToPx(context, 11f));
        width(mRadius*2+linePadding);
        height(mRadius*2+linePadding);
        int checkColorId = context.getResources().getIdentifier(
                "qkwidget_system_gray", "color", context.getPackageName());
        int mCheckColor = context.getResources().getColor(checkColorId);
        this.mCheckColor = mCheckColor;
        animDuration(200);
        // mContext is assigned only here; initPaint below reads it, so initPaint must run after
        // this line.
        mContext = context;
        mFrameWidth = ThemeUtil.dpToPx(mContext, 1f);
        mType=0;
        mLinePaint = new Paint();
        mCirclePaint = new Paint();
        // With mRadius = 22 px, mThirdHeight = 11: at rest the apex and arm ends sit 11 px above
        // or below the center in box coordinates, and mHalfHeight = 22 is how far they travel in a
        // flip.
        mThirdHeight = mRadius/2;
        mHalfWidth = mRadius;
        mHalfHeight = mRadius;
        mBoxRect = new RectF();
        initPaint(mCheckColor);
        mLinePath = new Path();
    }

    /**
     * Creates new Paint objects instead of changing the existing ones, so an alpha or color filter
     * set earlier on the chevron paint is dropped. The chevron stroke is 3 dp with round caps.
     */
    public void initPaint(int mCheckColor){
        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStrokeWidth(ThemeUtil.dpToPx(mContext, 3f));
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStyle(Paint.Style.FILL);
        if(mType==0){
            mLinePaint.setColor(mCheckColor);
            mCirclePaint.setStrokeWidth(ThemeUtil.dpToPx(mContext, 1f));
            mCirclePaint.setStyle(Paint.Style.STROKE);
            mCirclePaint.setColor(mCheckColor);
        }else {
            mLinePaint.setColor(Color.WHITE);
            mCirclePaint.setColor(mCheckColor);
        }

    }

    /**
     * When true, a change of the checked state does not start the animation.
     *
     * @param inEditMode whether the drawable is used in edit mode
     */
    public void setInEditMode(boolean inEditMode) {
        // Read only in onStateChange; the checked state still switches, but start is skipped.
        mInEditMode = inEditMode;

    }

    public boolean isAnimEnable() {
        return mAnimEnable;
    }

    public void setAnimEnable(boolean animEnable) {
        this.mAnimEnable = animEnable;
    }

    /**
     * Sets the intrinsic width of the drawable.
     */
    public void width(int width) {
        mWidth = width;
    }

    /**
     * Sets the radius of the circle.
     */
    public void radius(int radius){
        // mThirdHeight, mHalfWidth and mHalfHeight are derived from the radius in the constructor
        // and are not recomputed when this is called later.
        mRadius =radius;
    }

    /**
     * Sets the intrinsic height of the drawable.
     */
    public void height(int height) {
        mHeight = height;
    }


    /**
     * you can change the animation duration
     */
    public void animDuration(int duration) {
        mAnimDuration = duration;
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
    protected void onBoundsChange(Rect bounds) {
        // Centers the square on the bounds whatever their size: bounds 0..100 with mRadius 22 give
        // 28..72 on each axis.
        mBoxRect.set(bounds.exactCenterX() - mRadius,bounds.exactCenterY() - mRadius,
                bounds.exactCenterX() + mRadius,bounds.exactCenterY() + mRadius);
        // The apex lies at the center and the arm ends mHalfWidth to each side; these change only
        // when the bounds change.
        topX=mBoxRect.centerX();
        leftPX=mBoxRect.centerX()-mHalfWidth;
        rightPX=mBoxRect.centerX()+mHalfWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawCircle(mBoxRect.centerX(), mBoxRect.centerY(), mRadius, mCirclePaint);
        if (mChecked){
           drawCheckCircle(canvas);
        }else {
            drawUnchekCircle(canvas);
        }
    }

    private void drawUnchekCircle(Canvas canvas){
        canvas.save();
        canvas.scale(mScale,mScale,mBoxRect.centerX(),mBoxRect.centerY());
        float halfHeight;
        float lineY;
        // While animating, the apex starts at centerY − third, the upward shape, and moves down by
        // mHalfHeight × fraction while the arm ends move up. With radius 22 and third 11, fraction
        // 0.5 puts all three points at centerY, a flat line.
        if (isRunning()) {
            halfHeight=mBoxRect.centerY() -mThirdHeight +mHalfHeight*mBitmapRadio ;
            lineY=mBoxRect.centerY() +mThirdHeight-mHalfHeight*mBitmapRadio;

        }else {
            // At rest the apex is below the arm ends, so the chevron points down.
            halfHeight=mBoxRect.centerY() +mThirdHeight;
            lineY=mBoxRect.centerY() -mThirdHeight;
        }
        mLinePath.reset();
        mLinePath.moveTo(rightPX, lineY);
        mLinePath.lineTo(topX, halfHeight);
        mLinePath.lineTo(leftPX, lineY);
        canvas.drawPath(mLinePath, mLinePaint);
        canvas.restore();
    }

    private void drawCheckCircle(Canvas canvas){
        canvas.save();
        canvas.scale(mScale,mScale,mBoxRect.centerX(),mBoxRect.centerY());
        float halfHeight;
        float rightLineY;
        float leftLineY;
        if (isRunning()) {
            // Mirror of the unchecked case: the apex starts at centerY + third and rises while the
            // arm ends fall, turning the chevron from down to up.
            halfHeight=mBoxRect.centerY() +mThirdHeight-mHalfHeight*mBitmapRadio;
            rightLineY=mBoxRect.centerY() -mThirdHeight+mHalfHeight*mBitmapRadio;
            leftLineY=rightLineY;
        }else {
            // At rest the apex is above the arm ends, so the chevron points up.
            halfHeight=mBoxRect.centerY() -mThirdHeight;
            leftLineY=mBoxRect.centerY() +mThirdHeight;
            rightLineY=mBoxRect.centerY() +mThirdHeight;
        }
        mLinePath.reset();
        mLinePath.moveTo(rightPX, rightLineY);
        mLinePath.lineTo(topX, halfHeight);
        mLinePath.lineTo(leftPX, leftLineY);
        canvas.drawPath(mLinePath, mLinePaint);
        canvas.restore();
    }

    @Override
    public boolean isStateful() {
        return true;
    }


    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed= false;
        boolean newCheckedState = ViewUtil.hasState(state, android.R.attr.state_checked);
        if (mChecked != newCheckedState) {
            mChecked = newCheckedState;
            changed=true;
            // start runs only on an actual change, so reapplying the same state does not restart
            // the flip.
            if (!mInEditMode
                    && mAnimEnable
               ) {
                start();
            }
        }
        return changed;
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the chevron paint takes alpha and the color filter; the circle keeps its own color
        // and opacity.
        mLinePaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mLinePaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }


    private void resetAnimation() {
        // mStartTime is read only by update in the self-scheduled path; the ValueAnimator keeps
        // its own time.
        mStartTime = SystemClock.uptimeMillis();
        mBitmapRadio = 0;
    }


    @Override
    public void start() {
        resetAnimation();
        if (isUseSelfAnim) {
            selfAnimator();
        }else{
            inlineAnimator();
        }
    }

    private boolean mRunning = false;

    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            ExtendDrawable.this.update();
        }
    };

    public void inlineAnimator(){
        // The 0 to 100 values are not used; the listener reads the animated fraction, which runs
        // from 0 to 1 over mAnimDuration.
        ValueAnimator animator = ObjectAnimator.ofInt(0,100);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mBitmapRadio = animation.getAnimatedFraction();
                invalidateSelf();
            }
        });
        animator.setDuration(mAnimDuration);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // mRunning makes the drawing methods interpolate; once it is false they draw the
                // at-rest chevron for the current checked state.
                mRunning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mRunning = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mRunning = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }
    private void selfAnimator(){
        // The overridden scheduleSelf sets mRunning before posting, so the draw triggered here
        // already interpolates at fraction 0.
        scheduleSelf(mUpdater, SystemClock.uptimeMillis() + 16);
        invalidateSelf();
    }

    @Override
    public void stop() {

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
        // Fraction of mAnimDuration elapsed since resetAnimation, capped at 1: with 200 ms, 100 ms
        // elapsed gives 0.5 and 250 ms gives 1.
        final float elapsed = (float) (SystemClock.uptimeMillis() - mStartTime) / (float) mAnimDuration;
        mBitmapRadio = Math.min(1.0f, elapsed);
        // At 1 the loop ends by clearing mRunning and not rescheduling; otherwise it posts again
        // about 16 ms later.
        if (mBitmapRadio == 1.0f) {
            mRunning = false;
        }else {

            if (isRunning()) {
                scheduleSelf(mUpdater, SystemClock.uptimeMillis() + 16);
            }
            invalidateSelf();
        }
    }
}
