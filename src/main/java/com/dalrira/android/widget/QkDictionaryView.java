/*
 * Draws a vertical index strip of single-character rows (A to Z and #), lets a finger pick a row,
 * and reports the pick to a DictionaryListener. onTouchEvent turns the finger's y position into a
 * row index, shows that entry in a small floating popup, and moves a grey circle behind the chosen
 * row. The circle's size and spacing come from the first row once layout has run, so touches are
 * passed on until onLayout has set them. One Handler drives both the circle's eased slide after a
 * release and the delayed hiding of the popup.
 */
package com.dalrira.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrira.android.common.R;

public class QkDictionaryView extends LinearLayout{
	private Paint mCirclePaint;
    /**
     * Vertical padding in pixels, split evenly above and below each row; read once from the
     * lineSpacingExtra attribute, defaulting to 1.8dp.
     */
    private int mLineSpaceExtra;
    private int mCircleRadius;
    /**
     * Circle bounds that onDraw paints; null until a layout pass finds a first row with a width.
     */
    private RectF mCurPos;
    /**
     * Circle bounds at the start of the running slide; each frame adds an offset from mYOffset to
     * these.
     */
    private RectF mLastPos;
    private Handler mAnimHandler;
    /**
     * True when no slide is running; the frame loop only reschedules itself while this is false.
     */
    private boolean mIsOver;

    /**
     * Height of one row in pixels, taken from the first row, so every row is treated as this tall.
     */
    private float mUnitTouchArea;
    private int mAnimCount;
    private static final int CIRCLE_SPLIT_TIMES = 20;
    private static final int MESSAGE_ANIM = 0;

    private DictionaryListener mListener;

    private String[] mDictionary;
    /**
     * Circle top when the first row is chosen; the circle top for row i is i * mUnitTouchArea plus
     * this value.
     */
    private float mTextTopPadding;

    private static final String DICTIONARY_STR = "A\nB\nC\nD\nE\nF\nG\nH\nI\nJ\nK\nL\nM\nN\nO\nP\nQ\nR\nS\nT\nU\nV\nW\nX\nY\nZ\n#";
    /**
     * Row chosen by the last move or release; starts at 0, which is where the circle is first
     * placed.
     */
    private int mLastChoiceIndex;
    private float mLastMoveY;
    /**
     * Time of the latest showDialog call, so a queued hide dismisses only if no newer show
     * happened within DIALOG_DURATION.
     */
    private long mLastShowTime;
    private Dialog mDialog;
    private TextView mDialogTextView;
    private static final long DIALOG_DURATION = 1500L;
    private static final int MESSAGE_HIDE = 1;
    public interface DictionaryListener {
        void onSelected(String selectStr, int index);

        void onCharChanged(String moveStr, int index);
    }

    public QkDictionaryView(Context context) {
        this(context, null);
    }

    public QkDictionaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.QkDictionaryView);
        mLineSpaceExtra = typedArray.getDimensionPixelOffset(R.styleable.QkDictionaryView_lineSpacingExtra, dp2px(getContext(), 1.8f));
        typedArray.recycle();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xff);
        initSpannableString(DICTIONARY_STR);
        initDialog();
        initCircleBkg();

    }

    /**
     * Rebuilds the rows from a newline-separated string, one centred TextView per entry; removing
     * existing children first lets setText replace the list. Example: "A\nB" gives two rows and
     * mDictionaryLength 2.
     */
    private void initSpannableString(String dictionary) {
        mDictionary = dictionary.split("\n");
        mDictionaryLength = mDictionary.length;

        removeAllViews();
        for (int i = 0; i != mDictionary.length; i++) {
            TextView tv = new TextView(getContext());
            tv.setTextColor(0xff007aff);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            tv.setText(mDictionary[i]);
            tv.setPadding(0, mLineSpaceExtra / 2, 0, mLineSpaceExtra / 2);
            tv.setGravity(Gravity.CENTER);
            tv.setOnTouchListener(null);

            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(tv, params);
        }
    }

    private boolean mIsInited;
    private int mDictionaryLength;

    /**
     * Builds the 60dp square popup that echoes the chosen entry. Its window is neither focusable
     * nor touchable, so the finger keeps sending events to this view while it shows. It cannot be
     * cancelled by back or by outside taps, so only the MESSAGE_HIDE path dismisses it.
     */
    private void initDialog() {
        mDialogTextView = new TextView(getContext());
        int size = dp2px(getContext(), 60f);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, size);
        mDialogTextView.setLayoutParams(params);
        mDialogTextView.setBackground(getResources().getDrawable(R.drawable.qkwidget_dictionary_toast));
        mDialogTextView.setTextColor(0xffffffff);
        mDialogTextView.setTextSize(28f);
        mDialogTextView.setGravity(Gravity.CENTER);

        mDialog = new Dialog(getContext(), R.style.qkwidget_Dictionary_Dialog);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        lp.width = size;
        lp.height = size;
        lp.windowAnimations = R.style.qkwidget_Dictionary_DialogAnim;
        mDialog.getWindow().setAttributes(lp);
        mDialog.setContentView(mDialogTextView, params);
    }

    /**
     * Per-frame offsets of a slide, in pixels from the start position; filled by calcAnimFraction.
     */
    public float[] mYOffset;
    private void initCircleBkg() {
        mIsOver = true;
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(0xffd8d8d8);
        mCircleRadius = dp2px(getContext(), 8f);
        mAnimHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_ANIM:
                        // The pre-increment means frames read indices 1 to 19. At count 18 the
                        // test fails, the loop stops, and this frame uses mYOffset[19], which
                        // equals the full distance, so the circle ends exactly on its target.
                        if (!mIsOver && ++mAnimCount < CIRCLE_SPLIT_TIMES - 1) {
                            mAnimHandler.sendEmptyMessageDelayed(0, 16);
                        } else {
                            mIsOver = true;
                        }
                        mCurPos.top = mLastPos.top + mYOffset[mAnimCount];
                        mCurPos.bottom = mLastPos.bottom + mYOffset[mAnimCount];
                        invalidate();
                        break;
                    case MESSAGE_HIDE:
                        // Each release queues a hide. An older hide that fires less than 1500 ms
                        // after a newer show is ignored, and the newer release's own message
                        // dismisses the popup later.
                        if (System.currentTimeMillis() - mLastShowTime >= DIALOG_DURATION) {
                            mDialog.dismiss();
                        }
                }
                return true;
            }
        });
    }

    /**
     * Moves the circle to mLastChoiceIndex, either at once or as an eased slide. The target top is
     * the index times the row height plus mTextTopPadding, so with 30px rows and a padding of 7px,
     * index 3 gives 97.
     */
    private void updateCirclePosition(boolean needAnim) {
        final float terminalTop = mLastChoiceIndex * mUnitTouchArea + mTextTopPadding;

        if (terminalTop == mCurPos.top) {
            return;
        }
        if (needAnim) {
            // Marks any running slide over and drops queued frames, then starts the new slide 50
            // ms later from wherever the circle stands at that moment.
            mIsOver = true;
            mAnimHandler.removeMessages(MESSAGE_ANIM);
            mAnimHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mLastPos == null) {
                        mLastPos = new RectF();
                    }
                    mLastPos.top = mCurPos.top;
                    mLastPos.bottom = mCurPos.bottom;
                    calcAnimFraction(terminalTop - mCurPos.top);
                    // The queued frame is handled only after this runnable returns, so the counter
                    // reset and the cleared flag below are in place before the first frame runs.
                    if (mIsOver) {
                        mAnimHandler.sendEmptyMessage(MESSAGE_ANIM);
                    }

                    mAnimCount = 0;
                    mIsOver = false;
                }
            }, 50);
        } else {
            // Jump: move the top to the target and keep the circle's height.
            float heightDiff = mCurPos.bottom - mCurPos.top;
            mCurPos.top = terminalTop;
            mCurPos.bottom = terminalTop + heightDiff;
            invalidate();
        }
    }


    /**
     * Fills mYOffset with 20 eased offsets over terminalOffset. It samples sine from 47.25 to 90
     * degrees in 2.25 degree steps and rescales so that 45 degrees maps to 0 and 90 to 1. The
     * first step covers about 9% of the distance and the last about 0.3%, so the slide slows as it
     * arrives. A negative offset moves the circle up.
     */
    private void calcAnimFraction(float terminalOffset) {

        double start = Math.sin(Math.PI / 4);
        double range = Math.sin(Math.PI / 2) - start;
        if (mYOffset == null) {
            mYOffset = new float[CIRCLE_SPLIT_TIMES];
        }

        for (int i = 0; i != CIRCLE_SPLIT_TIMES; ++i) {
            double radian = (45 + ((i + 1) * 2.25)) * Math.PI / 180;
            mYOffset[i] = (float) ((Math.sin(radian) - start) / range * terminalOffset);
        }
    }

    /**
     * Records the show time that the MESSAGE_HIDE check compares against.
     */
    private void showDialog(String text) {
        mLastShowTime = System.currentTimeMillis();
        mDialogTextView.setText(text);
        mDialog.show();
    }

    /**
     * Converts dp to pixels with the display density, adding 0.5 before truncating; 1.8dp at
     * density 3 is 5.4, plus 0.5 gives 5.9, which truncates to 5.
     */
    private int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the frame loop and drops every pending frame and hide message for this view.
        mIsOver = true;
        mAnimHandler.removeCallbacksAndMessages(null);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Widens the strip when the rows are narrower than the circle, so the circle's diameter
        // fits inside the horizontal padding.
        if (width - getPaddingLeft() - getPaddingRight() < mCircleRadius * 2) {
            width = mCircleRadius * 2 + getPaddingLeft() + getPaddingRight();
        }
        setMeasuredDimension(width, getMeasuredHeight());
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Circle geometry is set once, on the first layout where the first row has a width; later
        // layouts keep it even if the rows change.
        if (mCurPos == null) {
            View child = getChildAt(0);
            if (child != null && child.getWidth() > 0) {
                mUnitTouchArea = child.getHeight();
                // getWidth and getHeight return ints, so the halves are rounded down before they
                // are added to the float position.
                float x = child.getX() + child.getWidth() / 2;
                float y = child.getY() + child.getHeight() / 2;
                mCurPos = new RectF(x - mCircleRadius, y - mCircleRadius, x + mCircleRadius, y + mCircleRadius);
                mTextTopPadding = y - mCircleRadius;
            }
        }
        // Set on every layout, so it can be true while mCurPos is still null; onTouchEvent checks
        // both.
        mIsInited = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCurPos != null) {
            canvas.drawOval(mCurPos, mCirclePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsInited || mCurPos == null) {
            return super.onTouchEvent(event);
        }

        // Y is measured from the top of the first row and clamped at 0, then divided by the row
        // height and truncated to an index; with 30px rows, a y of 95 gives index 3.
        float eventY = event.getY() - getChildAt(0).getTop();
        if (eventY < 0) {
            eventY = 0;
        }

        int currentIndex = (int) (eventY / mUnitTouchArea);
        // touches below the last entry select the last entry
        if (currentIndex >= mDictionaryLength) {
            currentIndex = mDictionaryLength - 1;
        }
        int action = event.getAction();
        boolean isConsume = true;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMoveY = eventY;
                break;
            case MotionEvent.ACTION_MOVE:
                // The 1.5px threshold filters jitter. A move acts only when the row also changes:
                // it updates the popup, reports onCharChanged and jumps the circle without
                // animation.
                if (Math.abs(mLastMoveY - eventY) > 1.5f && mLastChoiceIndex != currentIndex) {
                    mLastChoiceIndex = currentIndex;
                    showDialog(mDictionary[mLastChoiceIndex]);
                    if (mListener != null) {
                        mListener.onCharChanged(mDictionary[mLastChoiceIndex], mLastChoiceIndex);
                    }
                    updateCirclePosition(false);
                }
                mLastMoveY = eventY;
                break;
            case MotionEvent.ACTION_UP:
                if (mLastChoiceIndex != currentIndex) {
                    mLastChoiceIndex = currentIndex;
                }
                // A release always shows the popup and reports onSelected, even for the row
                // already chosen, and queues a hide that is checked against the show time just
                // recorded.
                showDialog(mDictionary[currentIndex]);
                mAnimHandler.sendEmptyMessageDelayed(1, DIALOG_DURATION);
                if (mListener != null) {
                    mListener.onSelected(mDictionary[mLastChoiceIndex], mLastChoiceIndex);
                }
                updateCirclePosition(true);
                break;
        }
        // Returns true for every event past the guard, including actions other than down, move and
        // up.
        return isConsume;
    }

    /**
     * Replaces the entries; the circle keeps the position and row height it took from the first
     * layout.
     */
    public void setText(CharSequence text) {
        initSpannableString(text.toString());
    }

    public void setDictionaryListener(DictionaryListener listener) {
        mListener = listener;
    }

    /**
     * Only rows built after this call use the new value, so it must come before setText to affect
     * the rows.
     */
    public void setLineSpaceExtra(int extra) {
        mLineSpaceExtra = extra;
    }
}
