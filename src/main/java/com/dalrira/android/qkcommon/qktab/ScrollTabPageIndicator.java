/*
 * A horizontally scrolling strip of text tabs that is kept in step with a ViewPager. setViewPager
 * registers this view as the pager's page-change listener and builds one equal-weight TextView per
 * adapter page. Each onPageScrolled call records the position and offset, scrolls the strip so the
 * moving indicator stays visible, blends the colors of the two tabs involved, and redraws the
 * underline in onDraw. Page events are forwarded to an optional external listener first, and
 * mCurrentPosition and mOffset are the shared state that scrolling, coloring and drawing all read.
 */
package com.dalrira.android.qkcommon.qktab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

public class ScrollTabPageIndicator extends HorizontalScrollView implements OnPageChangeListener {

    /**
     * 底部线条paint
     */
    private Paint mSelectLinePaint;

    private ViewPager mPager;
    private LinearLayout mLinearLayout;

    private int mLineMinWidth;
    private int mTabMinWidth;
    private int mLineHeight;
    /**
     * 标签底部线条的下边距
     */
    private int mLineBotomMargin;
    /**
     * 页面切换监听
     */
    private OnPageChangeListener mOnPageChangeListener;
    private int mNormalTextColor;
    private int mSelectTextColor;

    /**
     * Page index and fractional offset last reported by onPageScrolled; coloring, scrolling and
     * drawing interpolate from this tab toward the next one.
     */
    private int mCurrentPosition;
    private float mOffset;
    /**
     * Tab given the select color when addTabView builds the tabs; only updateTextSelectState
     * changes this value.
     */
    private int mSelectPosition;
    private int mTabCount;
    private int mTextSize = 14;

    /**
     * Per-channel difference of the select color minus the normal color, computed once in initView
     * and used to blend tab colors; the values may be negative.
     */
    private int mColorRedData;
    private int mColorGreenData;
    private int mColorBlueData;

    /**
     * Swipe-direction state set in onPageScrolled: 0 for none, 1 when the offset is falling, 2
     * when it is rising.
     */
    private int mScrolledState = 0;
    private float mLastPositionOffset = 0.0f;
    /**
     * Last scroll position applied by scrollToChild; it is compared against the new position to
     * skip redundant scrollTo calls.
     */
    private int mLastScrollX = 0;

    private Rect mIndicatorRect = new Rect();

    private int mTabPaddingLeft, mTabPaddingRight;

    public ScrollTabPageIndicator(Context context) {
        this(context, null);
    }

    public ScrollTabPageIndicator(Context context, AttributeSet attres) {
        this(context, attres, 0);
    }

    public ScrollTabPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stretches the tab row to at least the viewport width, so equal-weight tabs fill the
        // viewport when they fit.
        setFillViewport(true);
        // 设置为false，使onDraw被调用以绘制底部线条
        setWillNotDraw(false);
        initView(context);
    }

    private void initView(Context context) {
        mTabPaddingLeft = getResources().getDimensionPixelSize(
                R.dimen.people_common_tab_indicator_padding);
        mTabPaddingRight = getResources().getDimensionPixelSize(
                R.dimen.people_common_tab_indicator_padding);
        mLineMinWidth = getResources().getDimensionPixelSize(
                R.dimen.people_common_tab_indicator_min_width);
        mTabMinWidth = getResources().getDimensionPixelSize(R.dimen.people_common_mintab_width);
        mLineHeight = getResources().getDimensionPixelSize(
                R.dimen.people_common_mintab_indicator_height);
        mLineBotomMargin = getResources().getDimensionPixelSize(
                R.dimen.people_common_mintab_indicator_bottom_margin);
        mNormalTextColor = getResources().getColor(R.color.people_common_topbar_normal_text_color);
        mSelectTextColor = getResources().getColor(R.color.people_common_topbar_select_text_color);
        mColorRedData = Color.red(mSelectTextColor) - Color.red(mNormalTextColor);
        mColorGreenData = Color.green(mSelectTextColor) - Color.green(mNormalTextColor);
        mColorBlueData = Color.blue(mSelectTextColor) - Color.blue(mNormalTextColor);

        mSelectLinePaint = new Paint();
        // draw底部select的线条
        mSelectLinePaint = new Paint();

        mLinearLayout = new LinearLayout(context) ;
        mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        mLinearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(mLinearLayout);
    }

    /**
     * The pager must be non-null and already have its adapter set, since initTabView reads
     * mPager.getAdapter() without a check.
     */
    public void setViewPager(ViewPager pager) {
        mPager = pager;
        if (mPager != null) {
            mPager.addOnPageChangeListener(this);
        }
        // 初期设置标签
        initTabView();
    }

    private void initTabView() {
        // 销毁tab
        mLinearLayout.removeAllViews();
        PagerAdapter adapter = mPager.getAdapter();
        CharSequence title;
        // 设置标签数量
        mTabCount = adapter.getCount();
        // Side padding depends on the tab count: one dimension for two tabs, another for three,
        // and none for any other count.
        if (mTabCount == 2) {
            mTabPaddingLeft = getResources().getDimensionPixelSize(
                    R.dimen.people_common_tab_indicator_padding_two);
            mTabPaddingRight = getResources().getDimensionPixelSize(
                    R.dimen.people_common_tab_indicator_padding_two);
        } else if (mTabCount == 3) {
            mTabPaddingLeft = getResources().getDimensionPixelSize(
                    R.dimen.people_common_tab_indicator_padding);
            mTabPaddingRight = getResources().getDimensionPixelSize(
                    R.dimen.people_common_tab_indicator_padding);
        } else {
            mTabPaddingLeft = 0;
            mTabPaddingRight = 0;
        }
        mLinearLayout.setPadding(mTabPaddingLeft, 0,
                mTabPaddingLeft, 0);
        // 添加标签
        for (int i = 0; i < mTabCount; i++) {
            title = adapter.getPageTitle(i);
            addTabView(title, i);
        }
    }

    private void addTabView(CharSequence title, final int position) {
        TextView textView = new TextView(getContext());
        // A width of 0 with weight 1 splits the row equally among the tabs; setMinWidth lets the
        // row grow past the viewport, and the scroll view then scrolls it.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1 ;
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER);
        textView.setMinWidth(mTabMinWidth);
        if (position == mSelectPosition) {
            textView.setTextColor(mSelectTextColor);
        } else {
            textView.setTextColor(mNormalTextColor);
        }
        // 设置文字大小
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        textView.setText(title);
        mLinearLayout.addView(textView, position);
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(position);
                // This only records the selection; tab colors are repainted by animationTabColor
                // as the pager reports scrolling.
                updateTextSelectState(position);
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        mCurrentPosition = position;
        mOffset = positionOffset;

        // The direction is fixed once per swipe from the first two positive offsets: 0.3 then 0.2
        // gives 1, and 0.2 then 0.3 gives 2.
        if (Float.compare(mLastPositionOffset, 0f) > 0 // 初始页为0, 之前从某页归0时也不
                && mScrolledState == 0) {
            if (mLastPositionOffset > mOffset) {
                mScrolledState = 1;
            } else {
                mScrolledState = 2;
            }
        }
        // The state resets to 0 when the offset lands on 0 from a positive value, ready to detect
        // the next swipe.
        if (mScrolledState != 0 && Float.compare(mOffset, 0f) == 0
                && Float.compare(mLastPositionOffset, 0f) > 0) {
            mScrolledState = 0;
        }
        scrollToChild();
        animationTabColor();
        invalidate();
        // Stored after the checks above so that they compare against the previous call's offset.
        mLastPositionOffset = mOffset;
    }

    @Override
    public void onPageSelected(int position) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(position);
        }
        updateTextSelectState(position);
    }

    /**
     * 动态切换标签文字颜色
     */
    private void animationTabColor() {
        View viewCurrent = null;
        View viewNext = null;
        // Between pages, and when not on the last tab, only the current and next tabs are blended;
        // at rest, every tab is reset to the normal color except the current one.
        if (mOffset > 0 && mCurrentPosition < mTabCount - 1) {
            viewCurrent = mLinearLayout.getChildAt(mCurrentPosition);
            // 当前标签文字颜色渐变为普通颜色
            if (viewCurrent instanceof TextView) {
                // Alpha 0xff keeps the blended colors fully opaque.
                setSelectingTextColor((TextView) viewCurrent, mOffset, 0xff);
            }
            viewNext = mLinearLayout.getChildAt(mCurrentPosition + 1);
            // 下一个标签文字颜色渐变为选中颜色
            if (viewNext instanceof TextView) {
                setUnselectingTextColor((TextView) viewNext, mOffset, 0xff);
            }
        } else {
            for (int i = 0; i < mTabCount; i++) {
                View view = mLinearLayout.getChildAt(i);
                if (i != mCurrentPosition) {
                    ((TextView) view).setTextColor(mNormalTextColor);
                } else {
                    ((TextView) view).setTextColor(mSelectTextColor);
                }
            }
        }

    }

    /**
     * set colorful tab for TextView
     *
     * @param textView      TextView
     * @param positionOffset viewpager offset
     * @param select        alpha of the text color
     */
    public void setSelectingTextColor(TextView textView, float positionOffset, int select) {
        int redColorSelect = Color.red(mSelectTextColor);
        int greenColorSelect = Color.green(mSelectTextColor);
        int blueColorSelect = Color.blue(mSelectTextColor);

        // Moves from the select color toward the normal color as the offset grows: with select red
        // 255, normal red 128 and offset 0.5, the delta is 127 and red becomes 255 - 63 = 192.
        redColorSelect -= (int) (mColorRedData * positionOffset);
        greenColorSelect -= (int) (mColorGreenData * positionOffset);
        blueColorSelect -= (int) (mColorBlueData * positionOffset);

        textView.setTextColor(Color.argb(select, redColorSelect, greenColorSelect, blueColorSelect));
    }

    public void setUnselectingTextColor(TextView textView, float positionOffset, int select) {
        int redColorNomal = Color.red(mNormalTextColor);
        int greenColorNomal = Color.green(mNormalTextColor);
        int blueColorNomal = Color.blue(mNormalTextColor);

        // Mirror of setSelectingTextColor, moving from the normal color toward the select color;
        // the same example gives 128 + 63 = 191, so both tabs meet near the midpoint.
        redColorNomal += (int) (mColorRedData * positionOffset);
        greenColorNomal += (int) (mColorGreenData * positionOffset);
        blueColorNomal += (int) (mColorBlueData * positionOffset);

        textView.setTextColor(Color.argb(select, redColorNomal, greenColorNomal, blueColorNomal));
    }

    /**
     * 滚动标签直到当前标签殊显示
     */
    private void scrollToChild() {
        if (mTabCount == 0) {
            return;
        }
        calculateIndicatorRect(mIndicatorRect);
        int scrollX = mLastScrollX;

        // Scrolls only as far as needed: it aligns the indicator's left edge if that edge is off
        // the left side, otherwise it aligns the right edge with the viewport's right side if that
        // edge is off that side.
        if (mIndicatorRect.left < getScrollX()) {
            scrollX = mIndicatorRect.left;
        } else {
            final int screenWidth = getWidth();
            if (mIndicatorRect.right > getScrollX() + screenWidth) {
                scrollX = mIndicatorRect.right - screenWidth;
            }
        }

        if (scrollX != mLastScrollX) {
            mLastScrollX = scrollX;
            scrollTo(scrollX, 0);
        }

    }

    private void calculateIndicatorRect(Rect indicatorRectOut) {
        View currentTab = mLinearLayout.getChildAt(mCurrentPosition);
        float left = 0.0f;
        float right = 0.0f;

        left = currentTab.getLeft();
        right = left + currentTab.getWidth();

        if (mOffset > 0f && mCurrentPosition < mTabCount - 1) {
            View nextTab = mLinearLayout.getChildAt(mCurrentPosition + 1);
            // Linear blend of the two tabs' bounds: with the current tab at left 0 and width 100,
            // the next tab at left 100 and width 100, and offset 0.25, this gives left 25 and
            // right 125.
            left = left * (1f - mOffset) + nextTab.getLeft() * mOffset;
            right = right * (1f - mOffset) + (nextTab.getLeft() + nextTab.getWidth()) * mOffset;
        }
        // Tab coordinates are relative to the row, so this view's padding is added to place the
        // rect in the scroll view's content coordinates.
        indicatorRectOut.set((int) left + getPaddingLeft(), currentTab.getTop() + getPaddingTop(),
                (int) right + getPaddingLeft(), currentTab.getTop() + currentTab.getHeight());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTabCount == 0) {
            return;
        }

        mSelectLinePaint.setAntiAlias(true);
        mSelectLinePaint.setColor(mSelectTextColor);

        View currentTab = mLinearLayout.getChildAt(mCurrentPosition);

        // The row width minus the tab padding, divided by mTabCount with integer division,
        // approximates one tab's slot; the line is mLineMinWidth wide and centered in that slot,
        // measured from the tab's left edge.
        int width = mLinearLayout.getMeasuredWidth() - mTabPaddingLeft - mTabPaddingRight;
        float lineLeft = currentTab.getLeft() + (width / mTabCount - mLineMinWidth) / 2;
        float lineRight = currentTab.getLeft() + (width / mTabCount + mLineMinWidth) / 2;

        if (mOffset > 0f && mCurrentPosition < mTabCount - 1) {
            View next = mLinearLayout.getChildAt(mCurrentPosition + 1);
            final float nextX = next.getLeft() - currentTab.getLeft();

            // The left edge moves by the offset cubed and the right edge by the offset squared, so
            // the line stretches while moving and shrinks back on arrival: with nextX 200 and
            // offset 0.5, left shifts 25 and right shifts 50, and near offset 1 both shift nearly
            // 200.
            lineLeft += nextX * mOffset * mOffset * mOffset;
            lineRight += nextX * mOffset * mOffset;

        }

        // Drawn as a bar mLineHeight tall whose bottom sits mLineBotomMargin above this view's
        // bottom.
        canvas.drawRect(lineLeft, getMeasuredHeight() - mLineHeight - mLineBotomMargin, lineRight,
                getMeasuredHeight() - mLineBotomMargin, mSelectLinePaint);
    }

    public void updateTextSelectState(int position) {
        // Ignored before any tabs exist; otherwise the position is only stored for addTabView, and
        // existing tabs are not recolored.
        if (mTabCount == 0) {
            return;
        }
        mSelectPosition = position;
    }

    public void setTextSize(int size) {
        mTextSize = size;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /**
     * The line setters take effect on the next onDraw; none of them calls invalidate.
     */
    public void setLineBotomMargin(int mLineBotomMargin) {
        this.mLineBotomMargin = mLineBotomMargin;
    }

    public void setLineMinWidth(int mLineMinWidth) {
        this.mLineMinWidth = mLineMinWidth;
    }

    public void setLineHeight(int mLineHeight) {
        this.mLineHeight = mLineHeight;
    }

    /**
     * The color setters reach tabs built afterwards and the at-rest reset in animationTabColor;
     * the select color also reaches the underline.
     */
    public void setNormalTextColor(int mNormalTextColor) {
        this.mNormalTextColor = mNormalTextColor;
    }

    public void setSelectTextColor(int mSelectTextColor) {
        this.mSelectTextColor = mSelectTextColor;
    }
}
