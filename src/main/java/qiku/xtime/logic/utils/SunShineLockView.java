/*
 * Draws a touch-driven unlock effect and dismisses an alarm or countdown alert once the drag is
 * long enough. onTouchEvent records the press point and the latest point and sets up the transform
 * matrices, then posts handler messages. The Handler recomputes those matrices on timed ticks, and
 * onDraw only paints bitmaps with the current matrices and an alpha taken from elapsed time.
 * Shared state is the press point (mMotionX/mMotionY), the latest point (mX/mY), two start
 * timestamps and two end flags. A target must be set through setActivity before the unlock
 * finishes, or nothing is dismissed.
 */
package qiku.xtime.logic.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalrira.android.xtime.R;

import java.util.ArrayList;
import java.util.Random;

import qiku.xtime.ui.alarmclock.AlarmAlert;
import qiku.xtime.ui.countdown.CountDownAertActivity;
import qiku.xtime.ui.main.TraceLog;

public class SunShineLockView extends View {

    private final String TAG = "SunShineLockView";
    private Bitmap mRainbowBmp;
    private Bitmap mLightBmp;
    private Matrix mLightMatrix;
    private Matrix mRainBowMatrix;
    //set scales for animation
    private float mScaleArrays[] = {0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 1.5f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f};
    private float mDownRateArrays[] = {0.1f, 0.15f, 0.2f, 0.25f, 0.3f, 0.35f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.85f, 0.9f, 1.0f};
    private float mBlueLightDegreeArrays[] = {-90f, -60f, -45f, -30f, 30f, 45f, 60f, 90f};
    /**
     * Each bitmap list pairs by index with the matrix list that follows it: bitmap i is drawn with
     * matrix i, so the two lists must keep equal sizes. After init and after each press, each
     * bitmap list holds the single light bitmap.
     */
    private ArrayList<Bitmap> mAnimateMoveBmpList;
    private ArrayList<Matrix> mAnimateMoveMatrixs;
    private ArrayList<Bitmap> mAnimateDownBmpList;
    private ArrayList<Matrix> mAnimateDownMatrixs;
    private ArrayList<Bitmap> mAnimateBmpList;
    /**
     * Dismissal targets, null until setActivity is called; each one that is non-null is closed
     * when the unlock animation ends.
     */
    private AlarmAlert mActivity;
    private CountDownAertActivity   mcountAlert;
    /**
     * Durations in milliseconds, compared with differences of System.currentTimeMillis() readings.
     */
    private static final int ANIMATION_DOWN_DURATION = 800;
    private static final int ANIMATION_RAINBOW_DURATION = 400;

    /**
     * Per-index tables for the trail and pulse bitmaps: a scale, and for the trail the fraction of
     * the drag offset by which bitmap i lags back toward the press point.
     */
    private float[] mAnimateMoveRate;
    private float[] mAnimateMoveScale;
    private float[] mAnimateDownRate;
    private float[] mAnimateDownScale;

    /**
     * MSG_ANIM_RING drives the press pulse and MSG_ANIM_RAINBOW the unlock animation; each handler
     * case reposts its own message until its duration has passed.
     */
    private static final int MSG_ANIM_RING = 1;
    private static final int MSG_ANIM_RAINBOW = 2;
    private Handler mHandler;

    public SunShineLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private Paint mPaint;
    /**
     * Press point of the current gesture.
     */
    private float mMotionX;
    private float mMotionY;
    /**
     * Latest pointer position, also read by the handler so the pulse follows the finger.
     */
    private float mX;
    private float mY;
    private float mLightDegree;
    private float mAngle;
    /**
     * Unlock threshold in pixels; the press-to-pointer distance is divided by it.
     */
    private double mUnlockDistance;
    /**
     * Pointer position at the moment the threshold was reached.
     */
    private float mUnlockX;
    private float mUnlockY;
    private double mMoveDistance;

    /**
     * True from ACTION_DOWN until ACTION_UP; while set, the light and the trail are drawn.
     */
    private boolean mIsInTouch;
    private int mActivePointerId;
    private static final int INVALID_POINTER = -1;

    private long mDownStartMills;
    private long mRainBowStartMills;
    /**
     * Both flags start true, meaning idle; the handler sets each one false on its first tick.
     */
    private boolean mDownAnimateEnd;
    private boolean mRainBowAnimateEnd;

    private void init(){
        mAnimateMoveBmpList = new ArrayList<>();
        mAnimateMoveMatrixs = new ArrayList<>();
        mAnimateDownBmpList = new ArrayList<>();
        mAnimateDownMatrixs = new ArrayList<>();
        mAnimateBmpList = new ArrayList<>();
        mLightMatrix = new Matrix();
        mRainBowMatrix = new Matrix();
        mPaint = new Paint();
        mActivity = null;
        mcountAlert = null;
        mActivePointerId = INVALID_POINTER;
        mDownStartMills = 0L;
        mRainBowStartMills = 0L;
        mAngle = 0.0f;
        mDownAnimateEnd = true;
        mRainBowAnimateEnd = true;
        // The no-argument Handler binds to the Looper of the thread that builds the view, so ticks
        // run on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ANIM_RING:
                        mDownAnimateEnd = false;
                        // Progress of the pulse, from 0 to 1 over 800 ms; for example, 200 ms
                        // elapsed gives rate 0.25.
                        long diffDown = System.currentTimeMillis() - mDownStartMills;
                        if (diffDown <= ANIMATION_DOWN_DURATION) {
                            float rate = ((float) diffDown) / ANIMATION_DOWN_DURATION;
                            // While the unlock animation runs, the light matrix is left as it is;
                            // otherwise the light turns from 0 to 10 degrees over the pulse.
                            if (mRainBowAnimateEnd){
                                mLightDegree = rate * 10;
                                mLightMatrix.reset();
                                mLightMatrix.postRotate(mLightDegree, mLightBmp.getWidth() / 2, mLightBmp.getHeight() / 2);
                                // The light is rotated about its own centre, then scaled by 1.2
                                // from the origin, then moved so its scaled centre sits on (mX,
                                // mY); a 100-px bitmap becomes 120 px, so its left edge is mX -
                                // 60.
                                mLightMatrix.postScale(1.2f, 1.2f);
                                mLightMatrix.postTranslate(mX - mLightBmp.getWidth() * 1.2f / 2.0f, mY - mLightBmp.getHeight() * 1.2f / 2.0f);
                            }
                            for (int i = 0; i < mAnimateDownMatrixs .size(); i++) {
                                Matrix matrix = mAnimateDownMatrixs.get(i);
                                matrix.reset();
                                float scale = 0 ,left = 0, top=0;
                                if(i==0) {
                                    // Eases the scale from 0 up to 0.8: cos((rate+1)π)/2+0.5 is 0
                                    // at rate 0, 0.5 at rate 0.5 and 1 at rate 1, so rate 0.5
                                    // gives scale 0.4, centred on the press point.
                                    scale = (float) (Math.cos((rate + 1) * Math.PI) / 2 + 0.5f) * 0.8f;
                                    left = mMotionX - mAnimateDownBmpList.get(i).getWidth() * scale / 2;
                                    top = mMotionY - mAnimateDownBmpList.get(i).getHeight() * scale / 2;
                                } else if(i==1){
                                    // Index 1 grows linearly to 1.5; any other index keeps scale 0
                                    // and collapses to nothing.
                                    scale = 1.5f*rate;
                                    left = mMotionX - mAnimateDownBmpList.get(i).getWidth() * scale / 2;
                                    top = mMotionY - mAnimateDownBmpList.get(i).getHeight() * scale / 2;
                                }
                                matrix.postScale(scale, scale);
                                matrix.postTranslate(left, top);
                            }
                            // Reposts itself every 10 ms until 800 ms have passed.
                            mHandler.sendEmptyMessageDelayed(MSG_ANIM_RING, 10);
                            invalidate();
                        } else{
                            mHandler.removeMessages(MSG_ANIM_RING);
                            mDownAnimateEnd = true;
                            invalidate();
                        }
                        break;
                    case MSG_ANIM_RAINBOW:
                        mRainBowAnimateEnd = false;
                        long diff = System.currentTimeMillis() - mRainBowStartMills;
                        if (diff <= ANIMATION_RAINBOW_DURATION){
                            mRainBowMatrix.reset();
                            // The base scale makes the bitmap span twice the unlock distance; rate
                            // adds up to 0.25 over 400 ms. For example, a 150-px threshold and a
                            // 300-px-wide bitmap give scaleX 1.0, and 1.125 at 200 ms.
                            float scaleX =  (float) (mUnlockDistance * 2 / mRainbowBmp.getWidth());
                            float scaleY = (float) (mUnlockDistance * 2 / mRainbowBmp.getHeight());
                            float rate = (diff / (float)ANIMATION_RAINBOW_DURATION) / 4;
                            scaleX += rate;
                            scaleY += rate;
                            // Offset from the midpoint between the press point and the unlock
                            // point by half the bitmap size times the unhalved scale.
                            float startX = mMotionX + (mUnlockX - mMotionX) / 2 - mRainbowBmp.getWidth() * scaleX / 2;
                            float startY = mMotionY +(mUnlockY - mMotionY) / 2 - mRainbowBmp.getHeight() * scaleY / 2;
                            // The guard skips rotation when there is no drag distance, which also
                            // keeps the division below away from zero.
                            if (mMoveDistance > 0){
                                // acos of the x-part of the unit drag vector gives 0 to 180
                                // degrees, with no sign for direction.
                                float angle = (float) (Math.acos((mX - mMotionX) / (float) mMoveDistance) * 180 /Math.PI );

                                // Screen y grows downward, so an unlock point above the press
                                // point (dy < 0) is mirrored to 360 minus the angle; every branch
                                // adds 30 degrees. A straight upward drag gives acos(0) = 90, so
                                // the result is 360 - 90 + 30 = 300.
                                if ((mUnlockX - mMotionX) <= 0 && (mUnlockY - mMotionY) < 0){
                                    angle = 360 - angle + 30;
                                } else if ((mUnlockX - mMotionX) > 0 && (mUnlockY - mMotionY) <= 0){
                                    angle = 360 - angle + 30;
                                } else if ((mUnlockX - mMotionX) < 0 && (mUnlockY - mMotionY) >= 0){
                                    angle = angle + 30;
                                } else if ((mUnlockX - mMotionX) >= 0 && (mUnlockY - mMotionY) > 0){
                                    angle = angle + 30;
                                }
                                mRainBowMatrix.postRotate(angle, mRainbowBmp.getWidth() / 2, mRainbowBmp.getHeight() / 2);
                            }
                            // Halves both scales after the rotation, so a scaleX of 1.125 draws
                            // the bitmap at 0.5625 of its width.
                            mRainBowMatrix.postScale(scaleX / 2, scaleY / 2);
                            mRainBowMatrix.postTranslate(startX, startY);
                            // 400 / 30 is integer division, so the repost delay is 13 ms.
                            mHandler.sendEmptyMessageDelayed(MSG_ANIM_RAINBOW, 400 / 30);
                            invalidate();
                        } else {
                            // At the end the light is collapsed to zero scale at the unlock point,
                            // and both pending message types are removed so neither animation
                            // ticks again.
                            mLightMatrix.reset();
                            mLightMatrix.postScale(0, 0);
                            mLightMatrix.postTranslate(mUnlockX - mLightBmp.getWidth() * 1.2f / 2.0f, mUnlockY - mLightBmp.getHeight() * 1.2f / 2.0f);
                            mHandler.removeMessages(MSG_ANIM_RAINBOW);
                            mHandler.removeMessages(MSG_ANIM_RING);
                            mUnlockX = 0.0f;
                            mUnlockY = 0.0f;
                            mDownAnimateEnd = true;
                            mRainBowStartMills = 0;
                            // For an alarm, the alarm is dismissed, the static active flag is
                            // cleared and the activity is finished, in that order.
                            if(mActivity != null){
                                mActivity.dismissAlarm(false);
                                AlarmAlert.setAlertActive(false);
                                TraceLog.warn("stop alarm in sunshine");
                                mActivity.finish();
                            }
                            if(mcountAlert != null)
                                mcountAlert.dismissNotificationAndAlert();
                        }
                        break;
                }
            }
        };
        mPaint.setAntiAlias(true);
        Resources res = getContext().getResources();
        // Decoded once here; the same light bitmap object is placed in every bitmap list.
        mLightBmp = BitmapFactory.decodeResource(res, R.drawable.qk_keyguard_orange);
        mRainbowBmp = BitmapFactory.decodeResource(res, R.drawable.qk_keyguard_blue);
        mAnimateBmpList.add(mLightBmp);
        // The first scale entry is replaced at random on each press.
        mAnimateMoveScale = new float[]{1f, 0.8f, 0.35f, 0.2f};
        mAnimateMoveRate = new float[]{0.25f, 0.5f, 0.75f, 1.0f};
        mAnimateMoveBmpList.add(mLightBmp);
        for (int i = 0; i < mAnimateMoveBmpList.size(); i++) {
            Matrix matrix = new Matrix();
            mAnimateMoveMatrixs.add(matrix);
        }
        // Read as a pixel size from the dimension resource.
        mUnlockDistance =  getResources().getDimensionPixelSize(R.dimen.unlcok_distance);

        mAnimateDownScale = new float[]{1f, 1.3f, 1f, 0.9f, 1.1f, 1.4f};
        mAnimateDownRate = new float[]{0f, 0f, 0.3f, 0.5f, 0.85f, 1.0f};
        mAnimateDownBmpList.add(mLightBmp);
        for (int i = 0; i < mAnimateDownBmpList.size(); i++) {
            Matrix matrix = new Matrix();
            mAnimateDownMatrixs.add(matrix);
        }
    }

    /**
     * Which overload runs depends on the argument's static type; both targets may be set at once.
     */
    public void setActivity(AlarmAlert activity) {
        mActivity = activity;
    }

    public void setActivity(CountDownAertActivity activity) {
        mcountAlert = activity;
    }

    /**
     * Rebuilds the trail list with the light bitmap and picks a random scale from mScaleArrays for
     * each entry. The matrix list is not rebuilt, and mAnimateMoveScale has four slots, so the
     * list must keep its init size.
     */
    private void randomAnimationMove(){
        mAnimateMoveBmpList.clear();
        mAnimateMoveBmpList.add(mLightBmp);
        Random random = new Random();
        for (int i = 0; i < mAnimateMoveBmpList.size(); i++) {
            int index = random.nextInt(mScaleArrays.length);
            mAnimateMoveScale[i] = mScaleArrays[index];
        }
    }

    /**
     * Fixes the first two pulse scales at 0.5 and 0.6 and their rates at 0; any index from 2 up to
     * the size of mAnimateBmpList gets random values from the tables.
     */
    private void randomAnimationDown(){
        mAnimateDownBmpList.clear();
        mAnimateDownBmpList.add(mLightBmp);
        Random random = new Random();

        mAnimateDownScale[0] = 0.5f;
        mAnimateDownScale[1] = 0.6f;
        for (int i = 2; i < mAnimateBmpList.size(); i++) {
            int index = random.nextInt(mScaleArrays.length);
            mAnimateDownScale[i] = mScaleArrays[index];
        }

        mAnimateDownRate[0] = 0;
        mAnimateDownRate[1] = 0;
        for (int i = 2; i < mAnimateBmpList.size(); i++) {
            int index = random.nextInt(mDownRateArrays.length);
            mAnimateDownRate[i] = mDownRateArrays[index];
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getActionMasked strips the pointer index bits, so the action compares directly with the
        // constants.
        final int action = event.getActionMasked();
        switch (action) {
        // A press resets the gesture: it places the light at the finger at 1.2 scale with no
        // rotation, collapses the rainbow and the trail to zero scale there, and starts the pulse.
        // Returning true claims the gesture so that later MOVE and UP events arrive.
        case MotionEvent.ACTION_DOWN: {
            final float x = event.getX();
            final float y = event.getY();
            playSounds();
            // Remember where the motion event started
            mActivePointerId = event.getPointerId(0);
            mLightDegree = 0.0f;
            mMotionX = x;
            mMotionY = y;
            mX = mMotionX;
            mY = mMotionY;
            mRainBowAnimateEnd = true;
            mIsInTouch = true;
            randomAnimationMove();randomAnimationDown();

            mRainBowMatrix.reset();
            mRainBowMatrix.postScale(0, 0);
            mRainBowMatrix.postTranslate(x - mRainbowBmp.getWidth() / 2, y - mRainbowBmp.getHeight() / 2);

            mLightMatrix.reset();
            mLightMatrix.postScale(1.2f, 1.2f);
            mLightMatrix.postTranslate(x - mLightBmp.getWidth() * 1.2f / 2.0f, y - mLightBmp.getHeight() * 1.2f / 2.0f);

            for (int i = 0; i < mAnimateMoveBmpList.size(); i++) {
                Matrix matrix = mAnimateMoveMatrixs.get(i);
                matrix.reset();
                matrix.postScale(0, 0);
                matrix.postTranslate(x - mAnimateMoveBmpList.get(i).getWidth() / 2, y - mAnimateMoveBmpList.get(i).getHeight() / 2);
            }
            mDownStartMills = System.currentTimeMillis();
            mHandler.sendEmptyMessage(MSG_ANIM_RING);
            // nextInt(90) yields 0 to 89, so mAngle alternates between the ranges 0 to 89 and 90
            // to 179, depending on its previous value; it starts at 0.
            if (mAngle > 90.0f){
                mAngle = new Random().nextInt(90) + 90;
            } else {
                mAngle = new Random().nextInt(90);
            }
            invalidate();
            return true;
        }
        case MotionEvent.ACTION_MOVE: {
            int pointerIndex = event.findPointerIndex(mActivePointerId);
            // If the tracked pointer is gone, the first pointer in the event is tracked instead.
            if (pointerIndex == -1) {
                mActivePointerId = event.getPointerId(0);
                pointerIndex = 0;
            }
            final float x = event.getX(pointerIndex);
            final float y = event.getY(pointerIndex);
            // Euclidean drag distance from the press point; a press at (100,100) and a move to
            // (190,220) give 150, so with a 150-px threshold the ratio reaches 1.0 and the unlock
            // starts.
            mMoveDistance = Math.sqrt(Math.pow((x - mMotionX), 2) + Math.pow((y - mMotionY), 2));
            double alpha = mMoveDistance / mUnlockDistance;
            // The position is stored before the early returns so the handler's matrices keep
            // following the finger.
            mX = x;
            mY = y;
            // Once the unlock animation has started, moves only update the position.
            if (!mRainBowAnimateEnd){
                return true;
            }
            if (alpha >= 1.0) {
                if (mRainBowAnimateEnd){
                    mUnlockX = mX;
                    mUnlockY = mY;
                    mRainBowStartMills = System.currentTimeMillis();
                    mHandler.sendEmptyMessage(MSG_ANIM_RAINBOW);
                }
                return true;
            }

            // Turns the light 0.4 degrees per move event, wrapping to 0 at 360.
            mLightDegree += 0.4;
            if (mLightDegree >= 360) {
                mLightDegree = 0;
            }

            mLightMatrix.reset();
            mLightMatrix.postRotate(mLightDegree, mLightBmp.getWidth() / 2, mLightBmp.getHeight() / 2);
            mLightMatrix.postScale(1.2f, 1.2f);
            mLightMatrix.postTranslate(mX - mLightBmp.getWidth() * 1.2f / 2.0f, mY - mLightBmp.getHeight() * 1.2f / 2.0f);

            for (int i = 0; i < mAnimateMoveBmpList.size(); i++) {
                Bitmap bmp = mAnimateMoveBmpList.get(i);
                Matrix matrix = mAnimateMoveMatrixs.get(i);
                matrix.reset();
                float startX = x - mAnimateMoveScale[i] * bmp.getWidth() / 2;
                float startY = y - mAnimateMoveScale[i] * bmp.getHeight() / 2;
                float rate = mAnimateMoveRate[i];
                // Each trail bitmap is centred on the finger, then pulled back toward the press
                // point by rate times the drag offset; with rate 0.25 and dx = +80 it moves 20 px
                // left.
                float valueX = (x - mMotionX) < 0 ? (startX + Math.abs((x - mMotionX) * rate)) : (startX - Math.abs((x - mMotionX) * rate));
                float valueY = (y - mMotionY) < 0 ? (startY + Math.abs((y - mMotionY) * rate)) : (startY - Math.abs((y - mMotionY) * rate));
                // The trail stays hidden until the drag exceeds a quarter of the first bitmap's
                // width, for example 25 px for a 100-px bitmap.
                if (mMoveDistance < mAnimateMoveBmpList.get(0).getWidth()/4) {
                    matrix.postScale(0, 0);
                }else {
                    matrix.postScale(mAnimateMoveScale[i], mAnimateMoveScale[i]);
                }
                matrix.postTranslate(valueX, valueY);
            }
            invalidate();
            break;
        }

        // Only the pointer id is cleared; mIsInTouch keeps its value.
        case MotionEvent.ACTION_CANCEL: {
            mActivePointerId = INVALID_POINTER;
            invalidate();
            break;
        }
        case MotionEvent.ACTION_UP: {
            final float x = event.getX();
            final float y = event.getY();
            // Release stops drawing the light and trail for touch, while the pulse and any unlock
            // animation keep running on their own timers.
            mIsInTouch = false;
            mActivePointerId = INVALID_POINTER;
            invalidate();
            break;
        }

        }
        // MOVE, CANCEL and UP all return the result of the View implementation.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = System.currentTimeMillis();
        // True only while the pulse's end flag is false and the time is within 800 ms after the
        // press.
        boolean downAnimaing = !mDownAnimateEnd && now > mDownStartMills && (now - mDownStartMills) < ANIMATION_DOWN_DURATION;
        if(downAnimaing || mIsInTouch || !mRainBowAnimateEnd) {
            // While touching, the light is drawn fully opaque.
            float rotateAlpha = 255;
            if(!mIsInTouch && downAnimaing) {
                // After release, the ratio falls from 1 to 0 over 800 ms. Above 0.5 the alpha is
                // linear; at or below 0.5 it is r(1-r). So 200 ms gives r = 0.75 and alpha 191,
                // and 600 ms gives r = 0.25 and alpha about 47.
                float rotateAlphaRaio = 1 - ((float)(now - mDownStartMills) / (float)ANIMATION_DOWN_DURATION);
                if(rotateAlphaRaio <= 0.5) {
                    rotateAlpha *= rotateAlphaRaio * (1 - rotateAlphaRaio);
                } else {
                    rotateAlpha *= rotateAlphaRaio;
                }
            } else if(!mRainBowAnimateEnd) {
                // During the unlock, the same fade is measured from the unlock start over the 800
                // ms pulse duration.
                float rotateAlphaRaio = 1 - ((float)(now - mRainBowStartMills) / (float)ANIMATION_DOWN_DURATION);
                if(rotateAlphaRaio <= 0.5) {
                    rotateAlpha *= rotateAlphaRaio * (1 - rotateAlphaRaio);
                } else {
                    rotateAlpha *= rotateAlphaRaio;
                }
            }
            mPaint.setAlpha((int)rotateAlpha);
            canvas.drawBitmap(mLightBmp, mLightMatrix, mPaint);
        }
        if(downAnimaing) {
            // The pulse is drawn opaque, and this alpha stays on the shared paint for the bitmaps
            // drawn after it.
            mPaint.setAlpha(255);
            Bitmap bmp = mAnimateDownBmpList.get(0);
            Matrix matrix = mAnimateDownMatrixs.get(0);
            canvas.drawBitmap(bmp, matrix, mPaint);
        }
        // The trail uses whatever alpha mPaint last received in this pass.
        if(mIsInTouch || !mRainBowAnimateEnd) {
            for (int i = 0; i < mAnimateMoveBmpList.size(); i++) {
                double mValue = mMoveDistance / mUnlockDistance;
                Bitmap bmp = mAnimateMoveBmpList.get(i);
                Matrix matrix = mAnimateMoveMatrixs.get(i);
                canvas.drawBitmap(bmp, matrix, mPaint);
            }
        }

        // Drawn last, so the unlock bitmap lies on top of the others.
        if (!mRainBowAnimateEnd){
            canvas.drawBitmap(mRainbowBmp, mRainBowMatrix, mPaint);
        }
    }

    /**
     * Empty hook, called on each ACTION_DOWN.
     */
    public void playSounds() {
    }

    /**
     * Fakes a press at the view's centre, using uptime millis as MotionEvent times need, so the
     * pulse plays. It then clears mIsInTouch, so the light shows only for the pulse duration.
     */
    public void onScreenPowered() {
        final int screenCenterX = getWidth() / 2;
        final int screenCenterY = getHeight() / 2;
        final long now = SystemClock.uptimeMillis();
        final MotionEvent downEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                screenCenterX, screenCenterY, 0);
        dispatchTouchEvent(downEvent);
        mIsInTouch = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycles both bitmaps and nulls the lists, matrices and handler, so the view has no
        // bitmaps or handler after detach.
        if (!mRainbowBmp.isRecycled()) {
            mRainbowBmp.recycle();
            mRainbowBmp = null;
        }
        if (!mLightBmp.isRecycled()) {
            mLightBmp.recycle();
            mLightBmp = null;
        }
        mAnimateMoveBmpList.clear();
        mAnimateMoveBmpList = null;
        mAnimateMoveMatrixs.clear();
        mAnimateMoveMatrixs = null;
        mAnimateDownBmpList.clear();
        mAnimateDownBmpList = null;
        mAnimateDownMatrixs.clear();
        mAnimateDownMatrixs = null;
        mAnimateBmpList.clear();
        mAnimateBmpList = null;
        mLightMatrix = null;
        mRainBowMatrix = null;
        // Removing every pending message stops the handler from ticking against recycled bitmaps.
        if (mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        mActivity = null;
    }
}
