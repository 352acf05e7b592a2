/*
 * Draws a row of equal-width text tabs for a ViewPager, with a rounded underline beneath the
 * current tab. setViewPager must run first: it registers this view as the pager's page-change
 * listener and builds one weighted TextView per adapter page, and clicking a tab moves the pager
 * to that page. During a swipe, onPageScrolled stores the page position and fraction, blends the
 * two neighbouring tabs' text colors between the selected and normal colors, and invalidates so
 * onDraw slides the underline toward the next tab. Page callbacks are forwarded to an optional
 * listener set with setOnPageChangeListener. In old-man mode the selected color equals the normal
 * color and the underline is not drawn.
 */
package com.dalrira.android.qkcommon.qktab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import qiku.xtime.logic.utils.AppUtils;
import qiku.xtime.logic.utils.XtimeUtils;

/*
 * Class: TabPageIndicator
 *
 * Description:
 * <p>TabPageIndicator is a simple viewpager tab indicator with a sliding underline.</p>
 *
 * Attribute:
 * <ol>
 * <li>TabPaddingLeft</li>
 * <li>TabPaddingRight</li>
 * <li>LineMinWidth</li>
 * <li>LineHeight</li>
 * <li>LineBotomMargin</li>
 * <li>NormalTextColor</li>
 * <li>SelectTextColor</li>
 * </ol>
 */

public class TabPageIndicator extends RelativeLayout implements ViewPager.OnPageChangeListener
{
	/**
	 * LinearLayout Layout parent
	 */
	private LinearLayout mLinearLayout;

	private ImageView mMenuView;
	/**
	 * This is the title provider.
	 */
	private ViewPager mViewPager;

	/**
	 * The count of tab.
	 */
	private int mTabCount;

	/**
	 * tab paddingLeft
	 */
	private int mTabPaddingLeft;

	/**
	 * tab paddingRight
	 */
	private int mTabPaddingRight;

	/**
	 * The underline minimum width.
	 */
	private int mLineMinWidth;

	/**
	 * The underline height.
	 */
	private int mLineHeight;

	/**
	 * The underline margin bottom.
	 */
	private int mLineBotomMargin;

	/**
	 * when Unselected, the indicator tab color
	 */
	private int mNormalTextColor;

	/**
	 * when selected, the indicator tab color.
	 */
	private int mSelectTextColor;

	/**
	 * Per-channel differences between the selected and normal text colors, computed in initView
	 * and scaled by the scroll fraction to blend tab colors; e.g. a selected red of 255 and a
	 * normal red of 55 give 200.
	 */
	private int mColorRedData;
	private int mColorGreenData;
	private int mColorBlueData;

	private int mTextSize;

	/**
	 * Listener notified of page changes.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener;

	/**
	 * The paint of the selected-tab underline.
	 */
	private Paint mSelectLinePaint;

	/**
	 * Fraction of the swipe from mCurrentPosition toward the next page, as reported by
	 * onPageScrolled; together with mCurrentPosition it drives both the color blend and the
	 * underline position.
	 */
	private float mOffset;

	private int mCurrentPosition;

	private OnClickListener mOnClickListener;

	public TabPageIndicator( Context context ) {
        this( context, null );
    }

    public TabPageIndicator( Context context, AttributeSet attrs ) {
        this(context, attrs, 0);
    }

    public TabPageIndicator( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);

        // A ViewGroup skips onDraw by default, so this flag must be cleared for the underline to
        // be painted.
        setWillNotDraw( false );
        initView( context );
    }

	private void initView( Context context ) {

		// Both paddings start from the common dimension; initTabView replaces them once the tab
		// count is known.
		mTabPaddingLeft = getResources().getDimensionPixelSize(
				R.dimen.people_common_tab_indicator_padding );
		mTabPaddingRight = getResources().getDimensionPixelSize(
				R.dimen.people_common_tab_indicator_padding );
		mLineMinWidth = getResources().getDimensionPixelSize(
				R.dimen.people_common_tab_indicator_min_width );
		mLineHeight = getResources().getDimensionPixelSize(
				R.dimen.people_common_tab_indicator_height );
		mLineBotomMargin = getResources().getDimensionPixelSize(
				R.dimen.people_common_tab_indicator_bottom_margin );
		mNormalTextColor = getResources().getColor(
				R.color.people_common_topbar_normal_text_color );
		mSelectTextColor = getResources().getColor(
				R.color.people_common_topbar_select_text_color );
		// In old-man mode the selected color is the normal color, so the channel deltas computed
		// below are zero and tabs never change color.
		if(XtimeUtils.isOldManMode()){
			mSelectTextColor = getResources().getColor(
					R.color.people_common_topbar_normal_text_color );
		}

		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// Converts the integer resource from dip to pixels and rounds to nearest by adding 0.5
		// before truncating; e.g. 16 at density 3.0 gives 48.5, stored as 48. addTabView applies
		// the result in pixel units.
		if(XtimeUtils.isOldManMode()) {
			mTextSize =
					(int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger( R.integer.topbar_tab_text_size_int_old) ,
							metrics) + 0.5f);
		}else {
			mTextSize =
					(int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger( R.integer.topbar_tab_text_size_int ),
							metrics) + 0.5f);
		}
		mColorRedData = Color.red( mSelectTextColor ) - Color.red( mNormalTextColor );
		mColorGreenData = Color.green( mSelectTextColor ) - Color.green( mNormalTextColor );
		mColorBlueData = Color.blue( mSelectTextColor ) - Color.blue( mNormalTextColor );

		mSelectLinePaint = new Paint();

		mLinearLayout = new LinearLayout( context );
		mLinearLayout.setOrientation( LinearLayout.HORIZONTAL );
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
				 ViewGroup.LayoutParams.MATCH_PARENT );
		// The container fills this layout; its horizontal padding insets the tabs and is also
		// subtracted in onDraw when computing each tab's width.
		mLinearLayout.setPadding( mTabPaddingLeft, 0, mTabPaddingLeft, 0 );
		mLinearLayout.setLayoutParams( linearLayoutParams );
		mLinearLayout.setGravity( Gravity.CENTER_VERTICAL );
		addView( mLinearLayout );

	}

    /**
     * Set the viewPage to provide the title.
     *
     * @param viewPager The viewPage responsible for notification of the data changes
     */
    public void setViewPager( ViewPager viewPager ) {
        mViewPager = viewPager;
        // initTabView reads the pager's adapter with no null check, so the pager must be non-null
        // and already have an adapter; each call clears and rebuilds all tabs.
        if ( mViewPager != null ) {
            mViewPager.addOnPageChangeListener( this );
        }
        initTabView();
    }

	private void initTabView() {
		mLinearLayout.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();

		mTabCount = adapter.getCount();
		// Exactly two tabs use a separate padding dimension; any other count, including zero, uses
		// the common one.
		if ( mTabCount == 2 )
		{
			mTabPaddingLeft = getResources().getDimensionPixelSize(
					R.dimen.people_common_tab_indicator_padding_two );
			mTabPaddingRight = getResources().getDimensionPixelSize(
					R.dimen.people_common_tab_indicator_padding_two );
			mLinearLayout.setPadding( mTabPaddingLeft, 0, mTabPaddingLeft, 0 );
		} else{
			mTabPaddingLeft = getResources().getDimensionPixelSize(
					R.dimen.people_common_tab_indicator_padding );
			mTabPaddingRight = getResources().getDimensionPixelSize(
					R.dimen.people_common_tab_indicator_padding);
			mLinearLayout.setPadding( mTabPaddingLeft, 0, mTabPaddingLeft, 0 );
		}

		// Titles come from the adapter in order, so tab i always maps to page i and child index i
		// of the container.
		for ( int i = 0; i < mTabCount; i++ ) {
			addTabView( adapter.getPageTitle( i ), i );
		}
	}

	private void addTabView( CharSequence pageTitle, final int position ) {
		TextView textView = new TextView( getContext() );
		// Zero width with weight 1 gives every tab an equal share of the container width, which
		// onDraw relies on when it divides the inner width by the tab count.
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT );
		textViewParams.weight = 1;
		textView.setLayoutParams( textViewParams );
		textView.setGravity( Gravity.CENTER );
		// mTextSize already holds pixels; setTextSize only affects tabs built by a later
		// setViewPager.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

		if(XtimeUtils.isOldManMode()){
            textView.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
		}else {
			textView.setTypeface( AppUtils.typefaceMedium );
		}
		textView.setText( pageTitle );

		textView.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View view ) {
				// Changing the page triggers the pager's scroll callbacks, which then recolor the
				// tabs and move the underline.
				mViewPager.setCurrentItem( position );
			}
		} );

		mLinearLayout.addView( textView, position );

	}

    @Override
    public void onPageScrollStateChanged( int state ) {
        if ( mOnPageChangeListener != null ) {
            mOnPageChangeListener.onPageScrollStateChanged( state );
        }
    }

    @Override
    public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
        if ( mOnPageChangeListener != null ) {
            mOnPageChangeListener.onPageScrolled( position, positionOffset, positionOffsetPixels );
        }
        // The page and fraction are stored before recoloring and redrawing, since both
        // animationTabColor and onDraw read these fields.
        mCurrentPosition = position;
        mOffset = positionOffset;
		animationTabColor();
        invalidate();
    }

    @Override
    public void onPageSelected( int position ) {
        if ( mOnPageChangeListener != null ) {
            mOnPageChangeListener.onPageSelected( position );
        }
    }

	private void animationTabColor() {
		// Between two pages (not the last page, non-zero fraction) only the left and right tabs
		// are blended; otherwise every tab is snapped to the normal or the selected color.
		if ( mCurrentPosition < mTabCount - 1 && mOffset != 0 ) {
			View childAt = mLinearLayout.getChildAt( mCurrentPosition );
			if ( childAt instanceof TextView ) {
				// Alpha is fixed at 255. With a red delta of 200 and offset 0.25, the left tab's
				// red is 255 - 50 = 205 and the right tab's is 55 + 50 = 105, and the two meet at
				// 155 when the offset is 0.5.
				setSelectingTextColor( ( TextView ) childAt, mOffset, 255 );
			}

			View childAtRight = mLinearLayout.getChildAt( mCurrentPosition + 1 );
			if ( childAtRight instanceof TextView ) {
				setUnselectingTextColor( ( TextView ) childAtRight, mOffset, 255 );
			}

		} else {
			// Settled state: each child is cast to TextView, which holds because initTabView adds
			// only TextViews.
			for ( int i = 0; i < mTabCount; i++ ) {
				View childAt = mLinearLayout.getChildAt( i );
				if ( i != mCurrentPosition ) {
					( (TextView) childAt ).setTextColor( mNormalTextColor );
				} else {
					( (TextView) childAt ).setTextColor( mSelectTextColor );
				}
			}
		}
	}

    /**
     * Starts at the selected color when offset is 0 and moves toward the normal color as offset
     * approaches 1, by subtracting the scaled channel deltas from the selected color.
     */
    public void setSelectingTextColor( TextView view, float offset, int alpha ) {
        view.setTextColor(
                Color.argb( alpha, Color.red( mSelectTextColor ) - ( int ) ( mColorRedData * offset ),
                        Color.green( mSelectTextColor ) - ( int ) ( mColorGreenData * offset ),
                        Color.blue( mSelectTextColor ) - ( int ) ( mColorBlueData * offset ) ) );
    }

    /**
     * Mirror of setSelectingTextColor: starts at the normal color when offset is 0 and adds the
     * scaled deltas, reaching the selected color at offset 1.
     */
    public void setUnselectingTextColor( TextView view, float offset, int alpha ) {
        view.setTextColor(
                Color.argb( alpha, Color.red( mNormalTextColor ) + ( int ) ( mColorRedData * offset ),
                        Color.green( mNormalTextColor ) + ( int ) ( mColorGreenData * offset ),
                        Color.blue( mNormalTextColor ) + ( int ) ( mColorBlueData * offset ) ) );
    }

	@Override
	protected void onDraw( Canvas canvas ) {
		super.onDraw( canvas );

		// With no tabs there is no child to measure, so nothing is drawn; mTabCount is also 0
		// before setViewPager.
		if ( mTabCount == 0 ) {
			return;
		}

		mSelectLinePaint.setAntiAlias( true );
		mSelectLinePaint.setColor( mSelectTextColor );

		View currentTabView = mLinearLayout.getChildAt( mCurrentPosition );

		// Both edges start at the current tab's left edge; the next steps centre a line
		// mLineMinWidth wide within the tab.
		float lineLeft = currentTabView.getLeft();
		float lineRight = currentTabView.getLeft();

		// Tab width is the container's measured width minus both paddings, divided evenly in
		// integer arithmetic; e.g. 1080 wide, 40 padding on each side and 4 tabs give 250, so a
		// 60-pixel line spans from left + 95 to left + 155.
		int mTabMeasuredWidth = ( mLinearLayout.getMeasuredWidth() - mTabPaddingLeft - mTabPaddingRight ) / mTabCount;

		lineLeft += ( mTabMeasuredWidth - mLineMinWidth ) / 2;
		lineRight += ( mTabMeasuredWidth + mLineMinWidth ) / 2;

        // During a swipe the right edge moves linearly with the offset while the left edge moves
        // by the offset squared, so the line stretches toward the next tab and then contracts.
        // E.g. with 250 pixels to the next tab at offset 0.5, the right edge moves 125 and the
        // left edge 62.5.
        if( mOffset > 0.0f && mCurrentPosition < mTabCount - 1 ) {
            View nextTabView = mLinearLayout.getChildAt( mCurrentPosition + 1 );

            final float leftDiffer = nextTabView.getLeft() - currentTabView.getLeft();
            lineLeft += mOffset * leftDiffer * mOffset;
            lineRight += leftDiffer * mOffset;
        }


		// The line is mLineHeight tall, sits mLineBotomMargin above the bottom and has a corner
		// radius of 10; it is skipped in old-man mode.
		if(!XtimeUtils.isOldManMode()) {
			canvas.drawRoundRect( lineLeft,
					getMeasuredHeight() - mLineHeight - mLineBotomMargin,
					lineRight, getMeasuredHeight() - mLineBotomMargin, 10, 10, mSelectLinePaint );
		}

	}

	public void setTextSize(int mTextSize) {
		this.mTextSize = mTextSize;
	}

	public void setOnMenuClickListener(OnClickListener onClickListener){
		mOnClickListener = onClickListener;
	}

    /**
     * Set a listener that will be invoked whenever the page changes or is incrementally scrolled. See
     * {@link android.support.v4.view.ViewPager.OnPageChangeListener}.
     *
     * @param listener Listener to receive callbacks.
     */
    public void setOnPageChangeListener( ViewPager.OnPageChangeListener listener ) {
        mOnPageChangeListener = listener;
    }

    public void setLineBotomMargin( int marginDP ) {

        this.mLineBotomMargin = marginDP;
    }

    public void setLineMinWidth( int LineMinWidth ) {
        this.mLineMinWidth = LineMinWidth;
    }

    public void setLineHeight( int lineHeight ) {
        this.mLineHeight = lineHeight;
    }

    public void setNormalTextColor( int normalTextColor ) {

        this.mNormalTextColor = normalTextColor;
    }

    public void setSelectTextColor( int selectTextColor ) {

        this.mSelectTextColor = selectTextColor;
    }


}
