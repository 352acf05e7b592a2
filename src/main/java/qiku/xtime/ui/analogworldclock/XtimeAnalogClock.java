/*
 * Draws an analog clock face from drawables: a dial, plus hour, minute and second hands that each
 * have a shadow copy, all rotated about the view centre by the time in mDateTime. The first onDraw
 * starts a handler loop that invalidates every 200 ms. Every later draw rereads the current time
 * through onTimeChanged, so the hands follow real time without further calls. While attached, a
 * broadcast receiver for time, timezone and tick broadcasts also refreshes the time; detaching
 * unregisters it and clears the handler queue. The rotation and scale fields are animation state
 * written by appearAnim and setPointerAlpha and applied on the next draw.
 */
package qiku.xtime.ui.analogworldclock;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.dalrira.android.xtime.R;

import java.util.TimeZone;

import qiku.xtime.ui.worldclock.WorldTimeFragment;

public class XtimeAnalogClock extends View {
    private Time mDateTime;

    private boolean mMiniMode;

    private boolean mAttached;
    /**
     * Tells onDraw to recompute drawable bounds. onTimeChanged sets it on every call, and onDraw
     * calls onTimeChanged each frame, so bounds are in practice recomputed on every draw.
     */
    private boolean mChanged;
    private boolean mDay;
    /**
     * Read from the first styled attribute. 0 keeps the device's default zone; any other value
     * shows time in mTimezone.
     */
    private int mKind = 0;

    private float mSeconds;
    private float mMinutes;
    private float mHour;

    private WorldTimeFragment mParentFragment = null;

    private boolean isDay = true;

    private boolean isFristLoad = true;

    /**
     * Zone used when mKind is nonzero. It outlives mDateTime, which onTimeChanged rebuilds on
     * every call.
     */
    private String mTimezone = "Asia/Shanghai";
    private float alphaValue = 1f;
    /**
     * Degrees by which onDraw turns all hands and shadows together about the centre; the dial is
     * drawn before this rotation applies and never turns.
     */
    private float dialRotateValue = 0f;
    /**
     * Added to every hand's angle in onDraw.
     */
    private float hourRotateValue = 0f;
    /**
     * Scale applied about the centre to the dial drawable alone.
     */
    private float scaleValue = 1f;
    private View XtimeClock = this;

    // xtime ui style
    private Drawable mDial;
    private Drawable mHourHand;
    private Drawable mMinuteHand;
    private Drawable mSecondHand;
    private Drawable mRedPoint;
    private Drawable mHourHand_shadow;
    private Drawable mMinuteHand_shadow;
    private Drawable mSecondHand_shadow;

    private int mPointerAlpha = 255;
    private int mPointRolate = 0;

    private int mLastMinutes;

    private Handler loopHandler = new Handler();
    /**
     * Guards onDraw so the tick loop is started only once per instance.
     */
    private boolean isRun = false;

    // Redraws the clock every 200 ms
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            postInvalidate();
            // Reposting keeps the loop alive until onDetachedFromWindow clears the handler queue.
            loopHandler.postDelayed(tickRunnable, 200);
        }
    };

    private void run() {
        loopHandler.post(tickRunnable);
    }

    public XtimeAnalogClock(Context context) {
        this(context, null);
    }

    public XtimeAnalogClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters here: initDrawable must load mDial before its intrinsic size is read for
     * measuring. The shadow offset is read with getDimension, so it is in pixels.
     */
    public XtimeAnalogClock(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.XtimeAnalogClock);
        mKind = typedArray.getInt(0, 0);
        initDisplayTime();
        initDrawable();
        mDialWidth = mDial.getIntrinsicWidth();
        mDialHeight = mDial.getIntrinsicHeight();
        float density = context.getResources().getDimension(R.dimen.time_second_pointer_shadow_offset);
        mPointerShadowOffset = density;
        mInterpolator = new DecelerateInterpolator();
    }

    public void setMiniMode(boolean miniMode) {
        mMiniMode = miniMode;
    }

    public void setParentActivity(WorldTimeFragment activity) {
        mParentFragment = activity;
    }

    public String getTimeZone() {
        return mTimezone;
    }

    /**
     * The new zone only affects a clock whose mKind is nonzero. The recomputed angles appear on
     * the next tick redraw.
     */
    public void setTimeZone(String timezone) {
        mTimezone = timezone;
        onTimeChanged();
    }

    public Time getTime() {
        return mDateTime;
    }

    /**
     * Loads the day dial and hand drawables.
     */
    public void setDrawable() {
        // Unlike changeDayOrNightPic, this loads regardless of isFristLoad. Clearing the flag
        // makes later changeDayOrNightPic calls return without reloading.
        Resources res = getContext().getResources();
        mDial = res.getDrawable(R.drawable.dial_day);
        mHourHand = res.getDrawable(R.drawable.hour_day_new);
        mMinuteHand = res.getDrawable(R.drawable.minute_day_new);
        mSecondHand = res.getDrawable(R.drawable.second_day_new);
        mHourHand_shadow = res.getDrawable(R.drawable.hour_day_shadow_new);
        mMinuteHand_shadow = res.getDrawable(R.drawable.minute_day_shadow_new);
        mSecondHand_shadow = res.getDrawable(R.drawable.second_day_shadow_new);
        isFristLoad = false;
    }

    /**
     * Rebuilds mDateTime at the current instant in the device default zone, then converts it if
     * needed.
     */
    private void initDisplayTime() {
        mDateTime = new Time();
        mDateTime.setToNow();
        initTimeZone();
    }

    private void initTimeZone() {
        // Reads the instant, switches the zone, then sets the same instant back. The same moment
        // is thus shown as wall-clock time in mTimezone rather than being reinterpreted.
        if (mKind != 0) {
            long millis = mDateTime.toMillis(false);
            mDateTime.timezone = mTimezone;
            mDateTime.set(millis);
        }
    }

    public void initDrawable() {
        mDay = true;
        changeDayOrNightPic();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // mAttached prevents registering the receiver a second time if attach runs again before
        // detach.
        if (!mAttached) {
            mAttached = true;
            IntentFilter filter = new IntentFilter();

            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_TICK);
            getContext().registerReceiver(mIntentReceiver, filter, null, null);
        }
        mDateTime = new Time();
        // Make sure we update to the current time
        onTimeChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters only what onAttachedToWindow registered.
        if (mAttached) {
            getContext().unregisterReceiver(mIntentReceiver);
            mAttached = false;
        }
        // Drops pending tick and refresh posts, so the loop stops redrawing a detached view.
        loopHandler.removeCallbacksAndMessages(null);
        mParentFragment = null;
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // For nonzero mKind the clock adopts the device's new zone by storing its id in
            // mTimezone, which the next onTimeChanged uses. TimeZone.getTimeZone falls back to GMT
            // for an unknown id.
            if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                if (mKind != 0) {
                    String tz = intent.getStringExtra("time-zone");
                    TimeZone timezone = TimeZone.getTimeZone(tz);
                    mDateTime = new Time(timezone.getID());
                    mTimezone = mDateTime.timezone;
                }
            }
            changeDayOrNightPic();
            // The refresh runs through loopHandler, so the time is recomputed and the view
            // invalidated on that handler's thread.
            loopHandler.post(new Runnable() {
                @Override
                public void run() {
                    onTimeChanged();
                    postInvalidate();
                }
            });
        }
    };
    /**
     * Intrinsic dial size, read once in the constructor. Measuring keeps this size even if
     * setDrawable later swaps mDial.
     */
    private int mDialWidth;
    private int mDialHeight;
    private float mPointerShadowOffset;
    /**
     * Default DecelerateInterpolator, with curve 1 − (1 − t)², used by setPointerAlpha.
     */
    private TimeInterpolator mInterpolator;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Shrinks the dial only when a bounded spec is smaller than the dial, using the smaller
        // ratio on both axes to keep the aspect. Example: a 400×400 dial with at most 300 px of
        // width and unspecified height gives ratios 0.75 and 1, so it asks for 300×300 before
        // resolveSize applies the specs.
        float widthRatio = 1.0f;
        float heightRatio = 1.0f;

        if (widthMode != MeasureSpec.UNSPECIFIED && widthSize < mDialWidth) {
            widthRatio = (float) widthSize / mDialWidth;
        }
        if (heightMode != MeasureSpec.UNSPECIFIED && heightSize < mDialHeight) {
            heightRatio = (float) heightSize / mDialHeight;
        }

        float scaleThreshold = Math.min(widthRatio, heightRatio);
        setMeasuredDimension(
                resolveSize((int) (mDialWidth * scaleThreshold), widthMeasureSpec),
                resolveSize((int) (mDialHeight * scaleThreshold),
                        heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Makes onDraw recompute bounds around the new centre.
        mChanged = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The first draw only starts the loop and returns without drawing anything. The tick
        // posted at once invalidates again to produce the first real frame.
        if(!isRun) {
            run();
            isRun = true;
            return;
        }

        // Reads the current time each frame; this also sets mChanged, so the bounds below are set
        // on every draw.
        onTimeChanged();

        boolean changed = mChanged;
        if (changed) {
            mChanged = false;
        }

        int availableWidth = getRight() - getLeft();
        int availableHeight = getBottom() - getTop();

        int x = availableWidth / 2;
        int y = availableHeight / 2;

        final Drawable dial = mDial;
        int w = dial.getIntrinsicWidth();
        int h = dial.getIntrinsicHeight();

        boolean scaled = false;

        // When scaled, the fit scale gets its own save, so the restore after the dial drops only
        // scaleValue and the hands keep the fit scale. Change them as a pair.
        if (availableWidth < w || availableHeight < h) {
            scaled = true;
            // Example: a 200×300 view with a 400×400 dial scales by min(0.5, 0.75) = 0.5 about the
            // centre.
            float scale = Math.min((float) availableWidth / (float) w,
                    (float) availableHeight / (float) h);
            canvas.save();
            canvas.scale(scale, scale, x, y);
        }

        if (changed) {
            int dialw = w / 2;
            int dialh = h / 2;
            // Each drawable is centred on the view centre at its intrinsic size, so every hand
            // image rotates about its own middle.
            dial.setBounds(x - dialw, y - dialh, x + dialw, y + dialh);
        }
        canvas.save();
        // Scaling only the dial means appearAnim's pulse leaves the hands at their size.
        canvas.scale(scaleValue, scaleValue, x, y);
        dial.draw(canvas);
        canvas.restore();
        canvas.save();

        // dialRotateValue turns all six hand drawables as one group; the dial is already drawn and
        // does not turn.
        canvas.rotate(dialRotateValue, x, y);
        /* hour */
        canvas.save();
        // Example: at 14:30, mHour is 14.5, which gives 435°. That draws the same as 75°, halfway
        // between 2 and 3.
        canvas.rotate(mHour / 12.0f * 360.0f + hourRotateValue, x, y);

        final Drawable hourHand = mHourHand;
        if (changed) {
            w = hourHand.getIntrinsicWidth();
            h = hourHand.getIntrinsicHeight();
            int hourw = w / 2;
            int hourh = h / 2;
            hourHand.setBounds(x - hourw, y - hourh, x + hourw, y + hourh);
        }
        hourHand.draw(canvas);

        canvas.restore();

        /* hour shadow */
        canvas.save();
        // Shadows rotate about a pivot moved down by mPointerShadowOffset. Their displacement from
        // the hand therefore depends on the angle: none at 0°, and twice the offset at 180°.
        canvas.rotate(mHour / 12.0f * 360.0f + hourRotateValue, x, y + mPointerShadowOffset);
        final Drawable hourShadowHand = mHourHand_shadow;
        if (changed) {
            w = hourShadowHand.getIntrinsicWidth();
            h = hourShadowHand.getIntrinsicHeight();
            int hourShadoww = w / 2;
            int hourShadowh = h / 2;
            hourShadowHand.setBounds(x - hourShadoww, y - hourShadowh, x
                    + hourShadoww, y + hourShadowh);
        }
        hourShadowHand.draw(canvas);
        canvas.restore();

        /* minute */
        canvas.save();
        // Example: 15 min 30 s gives mMinutes 15.5, which is 93°.
        canvas.rotate(mMinutes / 60.0f * 360.0f + hourRotateValue, x, y);

        final Drawable minuteHand = mMinuteHand;
        if (changed) {
            w = minuteHand.getIntrinsicWidth();
            h = minuteHand.getIntrinsicHeight();
            int minutew = w / 2;
            int minuteh = h / 2;
            minuteHand.setBounds(x - minutew, y - minuteh, x + minutew, y
                    + minuteh);

        }
        minuteHand.draw(canvas);
        canvas.restore();

        /* minute shadow */
        canvas.save();
        canvas.rotate(mMinutes / 60.0f * 360.0f + hourRotateValue, x, y + mPointerShadowOffset);
        final Drawable minuteShadowHand = mMinuteHand_shadow;
        if (changed) {
            w = minuteShadowHand.getIntrinsicWidth();
            h = minuteShadowHand.getIntrinsicHeight();
            int minuteShadoww = w / 2;
            int minuteShadowh = h / 2;
            minuteShadowHand.setBounds(x - minuteShadoww, y - minuteShadowh, x
                    + minuteShadoww, y + minuteShadowh);

        }
        minuteShadowHand.draw(canvas);
        canvas.restore();

        /* second */
        float second = mSeconds / 60.0f * 360.0f + hourRotateValue;

        /* second shadow */
        canvas.save();
        // The second shadow is drawn before the second hand, so the hand paints over it. Because
        // mSeconds is whole, this angle moves in 6° steps.
        canvas.rotate(second, x, y + mPointerShadowOffset);

        final Drawable secondShadowHand = mSecondHand_shadow;
        if (changed) {
            w = secondShadowHand.getIntrinsicWidth();
            h = secondShadowHand.getIntrinsicHeight();
            int secondShadoww = w / 2;
            int secondShadowh = h / 2;
            secondShadowHand.setBounds(x - secondShadoww, y - secondShadowh, x
                    + secondShadoww, y + secondShadowh);
        }
        secondShadowHand.draw(canvas);
        canvas.restore();

        /* second */
        canvas.save();
        canvas.rotate(second, x, y);
        final Drawable secondHand = mSecondHand;
        if (changed) {
            w = secondHand.getIntrinsicWidth();
            h = secondHand.getIntrinsicHeight();
            int secondw = w / 2;
            int secondh = h / 2;
            secondHand.setBounds(x - secondw, y - secondh, x + secondw, y
                    + secondh);
        }
        secondHand.draw(canvas);
        canvas.restore();

        if (scaled) {
            canvas.restore();
        }

    }

    /**
     * Rebuilds mDateTime through initDisplayTime, so a Time stored elsewhere, such as by the
     * receiver, is replaced and only mTimezone carries over. Minutes and hours carry the fraction
     * of the smaller unit: 10:15:30 gives mMinutes 15.5 and mHour about 10.258.
     */
    private void onTimeChanged() {
        initDisplayTime();

        int hour = mDateTime.hour;
        int minute = mDateTime.minute;
        int second = mDateTime.second;
        mSeconds = second;
        mMinutes = minute + second / 60.0f;
        mHour = hour + mMinutes / 60.0f;
        mChanged = true;

        if (mLastMinutes != minute) {
            mLastMinutes = minute;
        }
    }

    private void changeDayOrNightPic() {
        // Loads the day set once. After the constructor's call or setDrawable, every later call,
        // including the one on each broadcast, returns here.
        if (!isFristLoad)
            return;
        Resources res = getContext().getResources();

        mDial = res.getDrawable(R.drawable.dial_day);
        mHourHand = res.getDrawable(R.drawable.hour_day_new);
        mMinuteHand = res.getDrawable(R.drawable.minute_day_new);
        mSecondHand = res.getDrawable(R.drawable.second_day_new);
        mHourHand_shadow = res.getDrawable(R.drawable.hour_day_shadow_new);
        mMinuteHand_shadow = res.getDrawable(R.drawable.minute_day_shadow_new);
        mSecondHand_shadow = res.getDrawable(R.drawable.second_day_shadow_new);
        isFristLoad = false;
    }

    /**
     * Runs two groups at once. The first fades alpha 0→1 linearly over 800 ms while the hand group
     * turns from −90° to 0 with strong deceleration. The second pulses the dial from 0.95 to 1.03
     * in 280 ms, then from 1.03 to 1 in 520 ms, so both groups end together at 800 ms.
     */
    public void appearAnim() {
        ObjectAnimator mAlphaAnimator = ObjectAnimator.ofFloat(this, "alpha",
                new float[] { 0, 1.0f });
        mAlphaAnimator.setInterpolator(new LinearInterpolator());
        mAlphaAnimator.setDuration(800);

        // An animator with no target; its listener copies each value into dialRotateValue and
        // redraws.
        ValueAnimator mRotateAnimator = ObjectAnimator.ofFloat(new float[] {
                -90, 0.0f });
        mRotateAnimator.setDuration(800);
        mRotateAnimator.setInterpolator(new DecelerateInterpolator(3.0f));
        mRotateAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        dialRotateValue = (float) animation.getAnimatedValue();
                        XtimeClock.invalidate();

                    }
                });

        ObjectAnimator mScaleAnimator = ObjectAnimator.ofFloat(this, "scale",
                new float[] { 0.95f, 1.03f });
        mScaleAnimator.setDuration(280);
        mScaleAnimator.setInterpolator(new DecelerateInterpolator(1.0f));
        mScaleAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // onDraw applies this only to the dial.
                        scaleValue = (float) animation.getAnimatedValue();
                        XtimeClock.invalidate();

                    }
                });

        ObjectAnimator mScaleSmallAnimator = ObjectAnimator.ofFloat(this,
                "scale", new float[] { 1.03f, 1.0f });
        mScaleSmallAnimator.setDuration(520);
        mScaleSmallAnimator.setInterpolator(new DecelerateInterpolator(1.0f));
        mScaleSmallAnimator
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        scaleValue = (float) animation.getAnimatedValue();
                        XtimeClock.invalidate();

                    }
                });

        AnimatorSet mAnimatorSet = new AnimatorSet();
        mAnimatorSet.play(mAlphaAnimator).with(mRotateAnimator);
        // before() chains only the two scale steps. Nothing ties them to the alpha and rotation
        // pair, so both groups begin on start().
        mAnimatorSet.play(mScaleAnimator).before(mScaleSmallAnimator);
        mAnimatorSet.start();

    }

    /**
     * Set pointer alpha value
     *
     * @param alpha
     */
    public void setPointerAlpha(int alpha, float percent, boolean isExpand,
                                boolean isNormal) {
        // In full mode this stores alpha and sets the hand-group rotation from percent. The
        // isNormal paths go through the decelerate curve to negative angles; for example,
        // expanding at percent 0.5 gives 1 − 0.5² = 0.75, so −135°. The other paths give positive
        // angles; for example, collapsing at 0.25 gives 45°.
        if (!mMiniMode) {
            mPointerAlpha = alpha;
            if (!isExpand && isNormal) {
                dialRotateValue = -(int) ((1 - alpha / 255f) * 180);
            }
            if (isExpand) {
                if (isNormal) {
                    dialRotateValue = -(int) (mInterpolator
                            .getInterpolation(percent) * 180);
                } else {
                    dialRotateValue = (int) ((1 - percent) * 180);
                    // Expanding counts down from 180° to 0, and this snap guarantees exactly 0 at
                    // the end.
                    if (percent > 0.99f) {
                        dialRotateValue = 0;
                    }
                }
            } else {
                if (isNormal) {
                    dialRotateValue = -(int) (mInterpolator
                            .getInterpolation(1 - percent) * 180);
                } else {
                    dialRotateValue = (int) (180 * percent);
                    // Without the snap, collapsing at 0.995 would give 179° instead of 0.
                    if (percent > 0.99f) {
                        dialRotateValue = 0;
                    }
                }
            }
        } else {
            // Mini mode always leaves the hands unrotated.
            dialRotateValue = 0f;
        }

        // Redraws at once rather than waiting for the next tick.
        invalidate();
    }
}
