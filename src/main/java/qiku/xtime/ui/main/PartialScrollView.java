/*
 * Lays out a fixed header and a bottom sheet that overlaps it, and lets a one-finger vertical drag
 * slide the sheet up over the header and back. onInterceptTouchEvent uses the down point and the
 * touch slop to decide whether to take the gesture. onTouchEvent then feeds each move to drag,
 * which shifts the sheet and keeps mTotalOffsetDistance in step. On release, endDrag starts
 * EndScroller to settle the sheet at the upper stop or back at rest, drives the clock transition
 * through DisplayModeController, and copies the up or down state to the other pages' scroll views.
 * The offset survives relayout because onLayout adds it to the sheet's top.
 */
package qiku.xtime.ui.main;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.dalrira.android.xtime.R;

import qiku.xtime.logic.utils.DisplayModeController;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.analogworldclock.WorldTimeTopViewAnalog;
import qiku.xtime.ui.view.WorldTimeTopView;

/**
 * Measure and layout handle children 0 and 1 only, and only when there are at least two, so the
 * header must be added first and the sheet second.
 */
public class PartialScrollView extends ViewGroup {
	private static final String TAG = "QH_Xtime";
	PartialScrollViewAdapter mPartialScrollViewAdapter;

	private static final int DIRECTION_UP = 2;
	private static final int DIRECTION_DOWN = 1;
	// 重力加速度
	static float GRAVITY_ACCELERATION = 7.8739995E06F;
	int mTouchSlop;
	int mMaxFlingVelocity;
	int mActivePointerId;
	boolean mIsBeingDragged;
	boolean mIsBeingDraggedX;
	public boolean mIsPointerDownValid; // 当前手指落在第二屏上，才响应手势滑动
	float mInitialPointerY;
	float mInitialPointerX;
	float mLastPointerY;
	float mLastPointerX;
	float mFirstMoveX;
	float mFirstMoveY;
	/**
	 * Drag keeps this between -getMaxUpOffset() and getMaxDownOffset() (0); a negative value
	 * raises the sheet by that many pixels.
	 */
	int mTotalOffsetDistance; // Scrollview的位置
	EndScroller mEndScroller;
	VelocityTracker mVelocityTracker;
	private FrameLayout mFirstView;
	private int mFirstViewHeight;
	/**
	 * Pixels of the header that the sheet covers at rest; onLayout puts the sheet's top this far
	 * above the header's bottom.
	 */
	private int mOverlapDimen = 50;
	private FrameLayout mTimeView;
	private FrameLayout mSecondView;
	public int mViewPagePosition; // 当前所在页（1 为世界时钟）
	private int mSecondViewMaxUpPosition; // 第二屏的显示纵轴坐标
	boolean mIsFirstDown = true;
	/**
	 * Set once the sheet is in the up state; the next downward drag step clears it and calls
	 * DisplayModeController.setMode(false) a single time.
	 */
	boolean startDownFlag = false;
    /**
     * Transition progress: 1 with the sheet at rest, 0 at the upper stop. Drag recomputes it, and
     * each startDownAnim leaves it at its target when it ends.
     */
    float changefraction = 1;
    /**
     * True only inside endDrag's downward branch, so that initPartialScrollView puts the other
     * pages down whatever state they report.
     */
    boolean isAlreayDownState = false;
	public PartialScrollView(Context context) {
		super(context);
		initialize();
	}

	public PartialScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PartialScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public void setPartialScrollViewAdapter(
			PartialScrollViewAdapter partialScrollViewAdapter) {
		mPartialScrollViewAdapter = partialScrollViewAdapter;
	}

	/**
	 * 设置第一屏跟第二屏重叠多高...
	 */
	public void setOverlapHeight(int dimen) {
		mOverlapDimen = dimen;
	}

	/**
	 * 设置第一屏的高度......
	 */
	public void setHeaderHeight(int dimen) {
		mFirstViewHeight = dimen;
	}

	/**
	 * 是否在第二屏还没滚动到最大上面的状态
	 */
	public boolean isSecondViewUpState() {
		
		if (null != mSecondView && null != mFirstView) {
			// The sheet counts as up once its top is above the header height; a top of exactly 0
			// is excluded.
			return mSecondView.getTop() < mFirstViewHeight
					&& mSecondView.getTop() != 0;
		}
		return false;
	}

	/**
	 * 第二屏到动到最上方
	 */
	public boolean setToSecondViewUpState() {
		if (null != getBottomView() && null != mFirstView) {
			// Offset is stored and a new layout is requested so it takes effect; this also makes the
			// next downward drag switch the display mode.
			mTotalOffsetDistance = mSecondViewMaxUpPosition - mFirstViewHeight;
			startDownFlag = true;
			requestLayout();
			return true;
		}
		return false;
	}

	/**
	 * 第二屏到动到最下方
	 */
	public boolean setToSecondViewDownState() {
		if (null != getBottomView() && null != mFirstView) {
			
			// A zero offset puts the sheet back at its rest top on the next layout.
			mTotalOffsetDistance = 0;
			requestLayout();
			return true;
		}
		return false;
	}

	protected void initialize() {
		int gap = XtimeUtils.dpToPx(getContext(), 24);
		int primaryTitleHeight = getResources().getDimensionPixelSize(
				R.dimen.clock_first_view_height);
		int secondMaxTop = getResources().getDimensionPixelSize(
				R.dimen.clock_list_mini_totop_height);

		mFirstViewHeight = primaryTitleHeight;
		// Upper stop for the sheet's top: the list-to-top dimension plus a 24dp gap.
		mSecondViewMaxUpPosition = secondMaxTop + gap;
		final ViewConfiguration configuration = ViewConfiguration
				.get(getContext());
		mIsBeingDragged = false;
		mIsBeingDraggedX = false;
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

		mFirstView = new FrameLayout(getContext());
		mFirstView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		mTimeView = new FrameLayout(getContext());
		mTimeView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		mSecondView = new FrameLayout(getContext());
		mSecondView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// The order matters: onMeasure and onLayout treat index 0 as the header and index 1 as the
		// sheet.
		addView(mFirstView);
		addView(mSecondView);
	}

	public void addViewToHead(View view) {
		if (null != mFirstView) {
			mFirstView.addView(view);
		}
	}

	public void addViewToHead(View view, int position) {
		if (null != mFirstView) {
			// A position past the end is clamped to the child count; for example, position 5 with
			// 2 children appends at index 2.
			int finalPosition = position;
			if (mFirstView.getChildCount() < position) {
				finalPosition = mFirstView.getChildCount();
			}
			mFirstView.addView(view, finalPosition);
		}
	}

	public void addViewToTimeView(View view, int position) {
		if (null != mTimeView) {
			int finalPosition = position;
			if (mTimeView.getChildCount() < position) {
				finalPosition = mTimeView.getChildCount();
			}
			mTimeView.addView(view, finalPosition);
		}
	}

	public void addViewToRear(View view) {
		if (null != mSecondView) {
			mSecondView.addView(view);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// 如果多指向就不拦截事件了
		if (e.getPointerCount() > 1) {
			return false;
		}
		final int action = e.getActionMasked(); // 只拦截一指事件，多指不拦截

		switch (action) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mIsBeingDragged = false;
			mIsBeingDraggedX = false;
			return mIsBeingDragged;
		case MotionEvent.ACTION_MOVE: {
			if (mIsBeingDragged) {
				return mIsBeingDragged;
			}
			// Movement is measured from the point the down event stored, so the slop test covers
			// the whole distance travelled since the finger went down.
			final int activePointerId = mActivePointerId;
			if (activePointerId == -1) {
				break;
			}
			final int pointerIndex = e.findPointerIndex(activePointerId);
			if (pointerIndex == -1) {
				break;
			}

			final float y = e.getY(pointerIndex);
			final float x = e.getX(pointerIndex);
			final float dy = y - mLastPointerY;
			final float dx = x - mLastPointerX;
			final boolean yPullActive = mIsPointerDownValid
					&& Math.abs(dy) > mTouchSlop
					&& Math.abs(dy) > Math.abs(dx);
			final boolean xPullActive = mIsPointerDownValid
					&& Math.abs(dx) > mTouchSlop
					&& Math.abs(dx) > Math.abs(dy);
			// A move that is mostly horizontal is claimed without marking a drag, so onTouchEvent
			// does not move the sheet for it.
			if (xPullActive) {
				return true;
			}
			
			// 第二层上拉到一定位置后不会继续再上拉了
			if (yPullActive) {
				if (dy < 0) {
					if (null != mSecondView) {
						// An upward drag starts only while the sheet's top is still below its
						// upper stop.
						mIsBeingDragged = mSecondView.getTop() <= mSecondViewMaxUpPosition ? false
								: true;
					}
				} else { // 第二屏已经下滑到了初始位置，要避免继续下滑有粘粘抖动的情况
					if (mSecondView.getTop() >= mFirstViewHeight) {
						// Moving the reference point here makes the slop count afresh from this
						// position.
						mLastPointerY = y;
						mLastPointerX = x;
						mIsBeingDragged = false;
						return mIsBeingDragged;
					} else {
						mIsBeingDragged = isReadyForPull(); // 底层是否准备好接受下拉事件
					}
				}
				// Resetting the reference to the current point stops drag from jumping by the slop
				// distance on its first step.
				if (mIsBeingDragged) {
					mLastPointerY = y;
					mLastPointerX = x;
				}
			}
			break;
		}
		case MotionEvent.ACTION_DOWN:
			// Pointer state is stored only when the adapter allows pulling; mIsPointerDownValid
			// records whether the finger landed on the sheet, and both slop tests need it.
			if (this.isReadyForPull()) {
				mIsBeingDragged = false;
				mActivePointerId = e.getPointerId(0);
				mLastPointerX = mInitialPointerX = e.getX();
				mLastPointerY = mInitialPointerY = e.getY();
				mIsPointerDownValid = inViewRect(getBottomView(),
						(int) mInitialPointerX, (int) mInitialPointerY);
			}
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Obtains a tracker on first use and clears it otherwise; the up or cancel case releases
		// it.
		initOrResetVelocityTracker();

		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (this.isReadyForPull()) {
				mLastPointerY = mInitialPointerY = e.getY();
				mLastPointerX = mInitialPointerX = e.getX();
				mActivePointerId = e.getPointerId(0);
				mVelocityTracker.addMovement(e);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (mIsFirstDown) {
				mFirstMoveX = e.getX();
				mFirstMoveY = e.getY();
				mIsFirstDown = false;
			}
			final float y = e.getY();
			final float x = e.getX();

			// Only a drag that onInterceptTouchEvent started moves the sheet, and the move is then
			// consumed.
			if (mIsBeingDragged) {
				drag(x, y);
				mLastPointerX = x;
				mLastPointerY = y;
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsFirstDown = true;
			mFirstMoveX = 0;
			mIsBeingDragged = false;
			// endDrag reads velocity from the tracker, so it has to run before
			// recycleVelocityTracker.
			endDrag();
			mLastPointerX = getX();
			mLastPointerY = getY();
			mIsPointerDownValid = false;
			recycleVelocityTracker();
			break;
		}
		return false;
	}

	public double getTouchAngle(float x, float y) {
		// Angle in degrees from the horizontal, 0 to 90 by magnitude; for example, x = 10, y = 10
		// gives 45, and x = 0 gives 90.
		return Math.atan(Math.abs(y) / Math.abs(x)) * 180 / Math.PI;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (getChildCount() > 1) {
			View firstView = getChildAt(0);
			View secondView = getChildAt(1);
			int firstViewWidthMeasure = widthMeasureSpec;
			// The header is forced to mFirstViewHeight, and the sheet gets the full height minus
			// its upper stop, so at the stop its bottom meets this view's bottom.
			int firstViewHeightMeasure = MeasureSpec.makeMeasureSpec(
					mFirstViewHeight, MeasureSpec.EXACTLY);
			firstView.measure(firstViewWidthMeasure, firstViewHeightMeasure);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height
					- mSecondViewMaxUpPosition, MeasureSpec.EXACTLY);
			secondView.measure(widthMeasureSpec, heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() > 1) {
			View firstView = getChildAt(0);
			View secondView = getChildAt(1);
			int firstViewWidth = firstView.getMeasuredWidth();
			int firstViewHeight = firstView.getMeasuredHeight();
			firstView.layout(l, t, r, t + firstViewHeight);

			// The sheet's top moves with mTotalOffsetDistance while its bottom stays at the rest
			// value; for example, header 600, overlap 50 and offset -350 give top 200.
			int h = firstViewHeight - mOverlapDimen;
			secondView
					.layout(l, h + mTotalOffsetDistance, r, h
							+ secondView.getMeasuredHeight());
		}
	}

	private void initOrResetVelocityTracker() {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		} else {
			mVelocityTracker.clear();
		}
	}

	/**
	 * 回收VelocityTracker
	 */
	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void initAndStartEndScroller(int startOffset, long distance,
			int direction) {
		// A single EndScroller is reused; start cancels any frame still pending from the previous
		// run.
		if (mEndScroller == null) {
			mEndScroller = new EndScroller();
		}
		mEndScroller.start(startOffset, distance, direction);
	}

	/**
	 * 是否有足够的view来接受...
	 */
	boolean isReadyForPull() {

		if (mPartialScrollViewAdapter != null) {
			// With no adapter, no pointer is tracked and no drag starts.
			return mPartialScrollViewAdapter.canPull();
		} else {
			return false;
		}

	}

	protected int getMaxDownOffset() {
		// The sheet never goes below its rest position, so downward drags stop at offset 0.
		return 0;
	}

	protected int getMaxUpOffset() {
		// Travel from the rest top (header minus overlap) to the upper stop; for example, 600 - 50
		// - 200 = 350 pixels.
		return mFirstView.getHeight() - mOverlapDimen - mSecondViewMaxUpPosition;
	}

	/**
	 * 获取底部（第二屏）的View
	 */
	public FrameLayout getBottomView() {
		int n = getChildCount();
		// The last child is the sheet; mSecondView is the fallback when there are no children.
		return (FrameLayout) ((n > 0) ? getChildAt(n - 1) : mSecondView);
	}

	/**
	 * 滑动第二屏...
	 */
	void drag(float x, float y) {
		View view = getBottomView();
		if (null != view) {

			// 第二层View上滑， dy为负值， 第二层View下滑，dy为正值,
			int dy = (int) (y - mLastPointerY + 0.5f);
			boolean canMove = false;
			if (dy > 0) {
				int maxDown = getMaxDownOffset();
				if (mTotalOffsetDistance < maxDown) {
					// Clamps so the offset never passes getMaxDownOffset(); the first downward
					// step after the up state also switches the display mode back.
					dy = Math.min(dy, maxDown - mTotalOffsetDistance);
					mTotalOffsetDistance += dy;
					canMove = true;
					
					if(startDownFlag){
						DisplayModeController.setMode(false);
						startDownFlag = false;
					}
				}
			} else {
				// The limit is negated to match the offset's sign, and dy is raised so the offset
				// stops there; for example, offset -300, limit -350 and dy -80 give dy -50. A zero
				// dy also lands here and moves nothing.
				int maxUp = -getMaxUpOffset();
				if (mTotalOffsetDistance > maxUp) {
					dy = Math.max(dy, maxUp - mTotalOffsetDistance);
					mTotalOffsetDistance += dy;
					canMove = true;
					
				}
			}

			if (canMove) {
				// offsetTopAndBottom moves the sheet at once; mTotalOffsetDistance holds the same
				// shift for the next layout.
				view.offsetTopAndBottom(dy);
				// For example, a limit of 350 and an offset of -175 give 0.5.
				changefraction = (float) (getMaxUpOffset() + mTotalOffsetDistance)
						/ (float) getMaxUpOffset();
				// Pages 3 and 2 update only when the countdown view and its clock exist; page 1
				// updates either way.
				if (null != DisplayModeController.countDownView
						&& null != DisplayModeController.countDownView
								.getDigitClock()) {
					if (mViewPagePosition != 1) {
						// 除世界时钟都从大变小
						if (mViewPagePosition == 3) {
							DisplayModeController
									.updateCountDownTransition(changefraction);
						}
						if (mViewPagePosition == 2) {
							DisplayModeController
									.updateStopWatchTransition(changefraction);
						}
					}
				}
				
				if (mViewPagePosition == 1) {
					DisplayModeController
							.updateWorldClockTransition(changefraction);
				}
			}

		}
	}

	void endDrag() {
		View view = getBottomView();
		if (null != view) {
			// Direction comes from the net finger movement since the down point, not from
			// velocity; equal positions count as up.
			int direction = (mLastPointerY > mInitialPointerY) ? DIRECTION_DOWN
					: DIRECTION_UP; // 根据手指纵向位移判断是下拉还是上划
			// Units of 1000 give pixels per second.
			mVelocityTracker.computeCurrentVelocity(1000);

			float velocityY = mVelocityTracker.getYVelocity();
			// getInertiaDistance returns a magnitude; the velocity's sign is applied here.
			long distance = getInertiaDistance(velocityY, 0.1f)
					* (int) Math.signum(velocityY);
			initAndStartEndScroller(mTotalOffsetDistance, distance, direction);
			float alpha = 0;
			boolean canAnim = false;
			// alpha is the clock's translation divided by translationDistance plus one, so a
			// translation of 0 gives 1. The checks against 1 and 0 below skip an animation when
			// the clock is already at its target.
			if (null != DisplayModeController.countDownView
					&& null != DisplayModeController.countDownView
							.getDigitClock()) {
				canAnim = true;
				if (mViewPagePosition == 3) {
					alpha = DisplayModeController.countDownView.getDigitClock()
							.getTranslationY();
				}
				if (mViewPagePosition == 2) {
					alpha = DisplayModeController.stopWatchView
							.getDigitClock().getTranslationY();
				}
				if (mViewPagePosition == 1) {

					if (DisplayModeController.worldClockView instanceof WorldTimeTopView) {
						alpha = ((WorldTimeTopView) DisplayModeController.worldClockView)
								.getDigitalClock().getTranslationY();
					} else if (DisplayModeController.worldClockView instanceof WorldTimeTopViewAnalog) {
						alpha = ((WorldTimeTopViewAnalog) DisplayModeController.worldClockView)
								.getDigitalClock().getTranslationY();

					}

				}
				alpha = alpha / DisplayModeController.translationDistance;
				alpha += 1;
			}
			if (direction == DIRECTION_DOWN) {
				// Set around initPartialScrollView so that every other page is put down.
				isAlreayDownState = true;
				// 下拉 数字时钟从小变大
				initPartialScrollView(mViewPagePosition);

				if (canAnim) {
					startDownAnim(changefraction, 1, mViewPagePosition);
				}

				isAlreayDownState = false;

			} else {
				// isOverThreshold reads the EndScroller that was just started with this release's
				// offset and direction.
				if (!mEndScroller.isOverThreshold()) {
					// 上划距离不够 数字时钟恢复
					if (canAnim) {
						if (alpha != 1) {
							startDownAnim(changefraction, 1, mViewPagePosition);
						}
					}
				} else {
					// 上划
					initPartialScrollView(mViewPagePosition);
					// Past the threshold the sheet settles up: the other pages follow, the mode
					// switches, and startDownFlag makes the next downward drag switch it back.
					DisplayModeController.setMode(true);
					if (canAnim) {
						if (alpha != 0) {
							startDownAnim(changefraction, 0, mViewPagePosition);
						}
					}
					startDownFlag = true;

				}
			}

		}
	}

	/*
	 * to 目标比例 position 所在页
	 */
	private void startDownAnim(float from, final float to, final int position) {

		// Nothing to animate when the fraction already equals the target.
		if(from == to)
		{
		    return;
		}
		ValueAnimator objectAnimator = ValueAnimator.ofFloat(from, to);
		objectAnimator.setInterpolator(new DecelerateInterpolator(1f));
		objectAnimator.setDuration(200);
		objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

				// Each frame pushes the animated fraction to the transition of the page that
				// started the animation.
				float fractionup = (Float) animation.getAnimatedValue();

				if (null != DisplayModeController.countDownView
								.getDigitClock()) {
					if (position != 1) {
						// 除世界时钟都从大变小
						if (position == 3) {
							DisplayModeController
									.updateCountDownTransition(fractionup);
						}
						if (position == 2) {
							DisplayModeController
									.updateStopWatchTransition(fractionup);
						}
					}
					if (position == 1) {
						DisplayModeController
								.updateWorldClockTransition(fractionup);
					}

				}

			}
		});

		objectAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
                
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				
				// Storing the end value lets the next endDrag animate from where this one stopped.
				changefraction = to;
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		objectAnimator.start();

	}

	// 根据抬手速度估算惯性滑动距离
	final long getInertiaDistance(float velocity, float estimateRatio) {
		int densityDpi = getContext().getResources().getDisplayMetrics().densityDpi;
		// Velocity in pixels per second is scaled by 100, truncated, squared, then divided by
		// GRAVITY_ACCELERATION times densityDpi times estimateRatio. For example, 1000 px/s at 480
		// dpi with ratio 0.1 gives 1e10 divided by about 3.78e8, which is 26.5, and adding 0.5
		// before rounding gives 27.
		long faked = (long) (int) ((velocity + .005f) * 100); // 要减速的向量
		long nn = (long) Math.pow(faked, 2); // v^2
		return Math.round(nn / (GRAVITY_ACCELERATION * densityDpi * estimateRatio) + .5f);
	}

	// 坐标点是否落在 view 内
	private static boolean inViewRect(View view, int x, int y) {
		if (view == null) {
			return false;
		}
		// Half-open bounds in this view's coordinates: the left and top edges count as inside, the
		// right and bottom edges as outside.
		if (y < view.getTop() || y >= view.getBottom() || x < view.getLeft()
				|| x >= view.getRight()) {
			return false;
		}
		return true;
	}
	
	private void initPartialScrollView(int viewPagePosition)
	{
		// Copies a settled state onto the other two pages' scroll views; nothing happens unless
		// all three scroll views are set in DisplayModeController.
		if(null != DisplayModeController.clockScroll&&null!=DisplayModeController.worldClockScroll&&null!=DisplayModeController.stopWatchScroll)
		{
		switch (viewPagePosition) {
		case 1:
			// For page 1 the state is read from clockScroll and applied to worldClockScroll and
			// stopWatchScroll; isAlreayDownState forces the down branch.
			if (DisplayModeController.clockScroll.isSecondViewUpState()&&!isAlreayDownState) {
				DisplayModeController.worldClockScroll
						.setToSecondViewUpState();
				DisplayModeController.stopWatchScroll
						.setToSecondViewUpState();
			} else {
				DisplayModeController.worldClockScroll
						.setToSecondViewDownState();
				DisplayModeController.stopWatchScroll
						.setToSecondViewDownState();
			}

			break;
		case 2:
			if (DisplayModeController.stopWatchScroll
					.isSecondViewUpState()&&!isAlreayDownState) {
				DisplayModeController.worldClockScroll
						.setToSecondViewUpState();
				DisplayModeController.clockScroll
						.setToSecondViewUpState();
			} else {
				DisplayModeController.worldClockScroll
						.setToSecondViewDownState();
				DisplayModeController.clockScroll
						.setToSecondViewDownState();
			}

			break;
		case 3:
			if (DisplayModeController.worldClockScroll
					.isSecondViewUpState()&&!isAlreayDownState) {
				DisplayModeController.clockScroll
						.setToSecondViewUpState();
				DisplayModeController.stopWatchScroll
						.setToSecondViewUpState();
			} else {
				DisplayModeController.clockScroll
						.setToSecondViewDownState();
				DisplayModeController.stopWatchScroll
						.setToSecondViewDownState();
			}

			break;
		default:
			break;
		}
		}
	}

	/**
	 * The first run, reached through post, only stamps the start time. Later runs come once per
	 * animation frame and ease the sheet over 200 ms toward the upper stop or back to offset 0.
	 */
	class EndScroller implements Runnable {
		private static final int SCROLL_DURATION = 200;
		private int startOffset;
		private long distance;
		private int direction;
		private long startTime = -1;
		private long settleStartTime = -1;
		TimeInterpolator interpolator = new DecelerateInterpolator(1f);

		public void start(int startOffset, long distance, int direction) {
			stop();
			this.startOffset = startOffset;
			// Resetting startTime makes the first run record the clock instead of moving the
			// sheet.
			startTime = -1;
			this.distance = distance;
			this.direction = direction;
			post(this);
		}

		public void stop() {
			removeCallbacks(this);
		}

		boolean isReady() {
			if (0 == distance) {
				return true;
			}
			if (settleStartTime == -1) {
				settleStartTime = AnimationUtils.currentAnimationTimeMillis();
			}
			return true;
		}

		@Override
		public void run() {
			if (startTime == -1) {
				startTime = AnimationUtils.currentAnimationTimeMillis();
				// Nothing to animate when the sheet is already at rest.
				if (mTotalOffsetDistance != 0) {
					postFrame();
				}
			} else {
				// Elapsed time is mapped to 0..1000 over SCROLL_DURATION (100 ms gives 500) and
				// then eased.
				final long currVal = Math.max(Math.min((AnimationUtils
						.currentAnimationTimeMillis() - startTime) * 1000L / SCROLL_DURATION,
						1000L), 0);
				final float interpolation = interpolator
						.getInterpolation((float) currVal / 1000);

				boolean postFrame = false;
				if (isOverThreshold()) {
					final int expectedOffset = -getMaxUpOffset();
					// The target position moves from startOffset toward -getMaxUpOffset();
					// subtracting what has already been applied means each frame moves only the
					// difference.
					final int currOffset = (int) ((expectedOffset - startOffset)
							* interpolation + Math.signum(startOffset) * .5f);
					final int eScrollX = Math.max(expectedOffset - startOffset,
							currOffset) - (mTotalOffsetDistance - startOffset);
					mTotalOffsetDistance += eScrollX;
					View view = getBottomView();
					if (view != null) {
						view.offsetTopAndBottom(eScrollX);
					}
					// Frames continue until the offset reaches the upper stop.
					final boolean b = mTotalOffsetDistance > expectedOffset;
					if (b) {
						postFrame = true;
					}

				} else {
					// Returning toward 0: currOffset is how much of startOffset should be undone
					// by now, and currentOffset is how much already has been. For example, start
					// -100, eased 0.5, offset -100 give eScrollX -50, so the offset becomes -50
					// and the sheet moves down 50.
					final int currOffset = (int) (startOffset * interpolation + Math
							.signum(startOffset) * .5f);
					final int currentOffset = startOffset
							- mTotalOffsetDistance;
					final int eScrollX = ((startOffset > 0) ? Math.min(
							currOffset, startOffset) : Math.max(currOffset,
							startOffset)) - currentOffset;
					mTotalOffsetDistance -= eScrollX;
					// The clamp keeps the offset from crossing 0 when rounding overshoots.
					if (startOffset > 0) {
						mTotalOffsetDistance = mTotalOffsetDistance > 0 ? mTotalOffsetDistance
								: 0;
					} else {
						mTotalOffsetDistance = mTotalOffsetDistance < 0 ? mTotalOffsetDistance
								: 0;
					}
					View view = getBottomView();
					if (view != null) {
						view.offsetTopAndBottom(-eScrollX);
					}
					if (mTotalOffsetDistance != 0)
						postFrame = true;
				}
				if (postFrame) {
					postFrame();
				}
			}
		}

		public boolean isOverThreshold() {
			boolean isStrengthEnough = this.direction == DIRECTION_UP
					&& Math.abs(startOffset) > (getMaxUpOffset() / 4);
			return isStrengthEnough;
		}

		// 投递一帧...要保证View的显示连续性...
		void postFrame() {
			// postOnAnimation needs API 16; older versions approximate one frame with a 16 ms
			// delay.
			if (Build.VERSION.SDK_INT >= 16) {
				postOnAnimation(this);
			} else {
				postDelayed(this, 16);
			}
		}

	}

	/**
	 * 判断第二屏当前是否可以被拖动
	 */
	public interface PartialScrollViewAdapter {
		/**
		 * Checked on down and when a downward pull starts; false blocks both tracking and
		 * dragging.
		 */
		public boolean canPull();

	}

}
