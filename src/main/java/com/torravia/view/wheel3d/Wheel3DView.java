/*
 * Displays a vertical picker whose TextView children are placed on a half-cylinder, so items tilt,
 * shrink and fade as they turn away from the front. Touch events go through a GestureDetector to
 * doScroll, which adds to scrollingOffset and moves currentItem one item arc at a time, then
 * requests a layout; onLayout turns the offset into an angle and positions every slot in
 * LayoutItems. Flings and snapping are driven by a Scroller that animationHandler polls message by
 * message: a fling ends in justify, and justify ends in finishScrolling. Slots must exist through
 * setVisibleItems before adapter text can be placed, and the cylinder geometry is computed on the
 * first layout after the measured size changes.
 */
package com.torravia.view.wheel3d;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import com.torravia.common.OnWheelChangedListener;
import com.torravia.common.OnWheelScrollListener;
import com.torravia.common.WheelAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * 3D wheel view.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Wheel3DView extends ViewGroup {

    private static final String TAG = "test";

    /**
     * Default count of visible items.
     */
    private static final int DEF_VISIBLE_ITEMS = 8;
    /**
     * Used by getItemHeight only while the view has no height yet, giving visibleItems * 12 (96
     * for eight items).
     */
    private static final int DEF_ITEM_HEIGHT = 12;

    /**
     * Default item text size.
     */
    private static final int TEXT_SIZE = 24; //dp

    /**
     * Default item Color.
     */
    private static final int CUR_ITEM_COLOR = 0xff0b08f3;
    private static final int FRONT_WINDOW_TEXT_COLOR = 0xff000000;
    private static final int MID_WINDOW_TEXT_COLOR = 0xff3d3d3d;
    private static final int FAR_WINDOW_TEXT_COLOR = 0xffe0e0e0;
    private static final int TEXT_COLOR = 0xff5d5d5d;
    private static final int ITEMS_TEXT_COLOR = 0xffc9c9c9;
    private static final int VALUE_TEXT_COLOR = 0xff03a4ed;
    private static final int LINE_COLOR = 0xffd1d1d1;

    /**
     * Default item Size.
     */
    private static final int FRONT_WINDOW_TEXT_SIZE = 22;
    private static final int NORMAL_TEXT_SIZE = 20;
    private static final int ADDITIONAL_ITEM_HEIGHT = 15;
    private static final int ADDITIONAL_ITEMS_SPACE = 10;
    private static final int LABEL_OFFSET = 8;
    private static final int PADDING = 10;
    private static final int LABEL_TEXT_SIZE = 14; //dp

    /**
     * Height of the window between the two selection lines; LayoutLines converts it to pixels and
     * centres it vertically.
     */
    private static final int FRONT_WINDOW_SIZE = 42; // dp


    /**
     * Scrolling duration
     */
    private static final int SCROLLING_DURATION_1 = 500;
    private static final int SCROLLING_DURATION_2 = 200;
    /**
     * Minimum delta for scrolling
     */
    private static final int MIN_DELTA_FOR_SCROLLING = 1;

    /**
     * Shadows colors
     */
    private static final int SHADOWS_COLORS[] = new int[]{0xCFFFFFFF, 0xCFFFFFFF};

    /**
     * Flings slower than this, in pixels per second, are refused in onFling, so the following
     * ACTION_UP is handled by justify instead.
     */
    private static final float MIN_VELOCITY_Y = 450;


    /**
     * The visible slots share this angle equally, so eight slots are 22.5 degrees apart.
     */
    private static final float HARF_CIRCLE_ANGLE = 180f;
    /**
     * A slot whose rounded angle reaches plus or minus this value is behind the cylinder's edge
     * and is hidden.
     */
    private static final float QUART_CIRCLE_ANGLE = 90f;
    private static final int FRONT_WINDOW_ANGLE = 15;
    private static final int MID_WINDOW_ANGLE = 30;
    private static final int FAR_WINDOW_ANGLE = 70;

    /**
     * One TextView per visible slot, reused while scrolling; slot i shows item currentItem -
     * midIndex + i.
     */
    private TextView[] textViews = null;
    private TextView labelView = null;
    private View topLine = null;
    private View bottomLine = null;

    // Listeners
    private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
    private List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

    // wheel Adapter
    private WheelAdapter adapter = null;

    // Current item
    private int currentItem = 0;

    // Item size
    private int itemsWidth = 0;
    private int labelWidth = 0;

    // Count of visible items
    private int visibleItems = DEF_VISIBLE_ITEMS;

    // Item text size
    private int itemTextSize = TEXT_SIZE;

    private int currentItemColor = CUR_ITEM_COLOR;

    private Typeface itemTextTypeface;

    // Cyclic
    boolean isCyclic = true;

    // label
    private String label;

    // Scrolling
    private boolean isScrollingPerformed;
    /**
     * Last Scroller Y read by animationHandler; it is reset to 0 before each startScroll so the
     * first delta is measured from the new start.
     */
    private int lastScrollY;
    /**
     * Pixel arc by which the wheel is turned away from rest on currentItem; doScroll keeps it
     * within about half an item arc, except when a non-cyclic wheel is dragged past its first or
     * last item.
     */
    private float scrollingOffset;

    /**
     * Set by a fling and cleared by a drag; justify uses it to pick the 500 ms or the 200 ms snap
     * duration.
     */
    private boolean mFlying = false;
    private float mFactor = 1;

    // Scrolling animation
    private GestureDetector gestureDetector;
    private Scroller scroller;

    private GradientDrawable topShadow;
    private GradientDrawable bottomShadow;

    /**
     * Divides both fling velocity and fling duration: at 2 a fling lasts 1500 ms, at 3 it lasts
     * 1000 ms.
     */
    private int mSensitivity = 2;

    /**
     * Each flag makes doLayout place the lines or the label once and then clears it; setLabel sets
     * the label flag again.
     */
    private boolean mNeedRelayoutLine = true;
    private boolean mNeedRelayoutLabel = true;
    private ScrollView mScrollView;

    /**
     * When false, getDesiredHeight returns the cached olddesiredHeight without summing child
     * heights again; setAdapter sets it.
     */
    boolean dataChange = true;
    int olddesiredHeight = 0;

    private Context mContext;

    private final float FACTOR = 1.2f;
    /**
     * Cleared by onMeasure whenever the measured size changes, so initParamsIfNessesarry
     * recomputes the fields below from the new height.
     */
    private boolean inited = false;
    /**
     * Half the view height; the items move on a half-circle of this radius, and arc lengths are
     * derived from it.
     */
    private float radius = 0;
    private float itemHeight = 0;
    private float itemArc = 0;
    private float harfItemArc = 0;
    private float itemAngle = 0;
    private float harfItemAngle = 0;
    private float quartCircleArc = 0;
    private float harfCircleArc = 0;

    /**
     * Slot that shows currentItem: visibleItems / 2, so 4 for eight slots and 3 for seven.
     */
    private int midIndex = 0;

    /**
     * Constructor
     */
    public Wheel3DView(Context context) {
        super(context);
        mContext = context;
        initData(context);
    }

    /**
     * Constructor
     */
    public Wheel3DView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initData(context);
    }

    /**
     * Constructor
     */
    public Wheel3DView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initData(context);
    }

    /**
     * Adds 0.5 before truncating so positive results round to the nearest pixel: 42 dp at density
     * 2.0 gives 84.5 and returns 84.
     */
    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Initializes class data
     *
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initData(Context context) {
        gestureDetector = new GestureDetector(context, gestureListener);
        // With long press turned off, a finger held still does not cut the gesture short, so a
        // slow drag still reaches onScroll.
        gestureDetector.setIsLongpressEnabled(false);
        // Fling and snap animations both run on this Scroller; only its Y axis is used.
        scroller = new Scroller(context, new DecelerateInterpolator(1.0f));
    }

    /**
     * Gets wheel adapter
     *
     * @return the adapter
     */
    public WheelAdapter getAdapter() {
        return adapter;
    }

    /**
     * Sets wheel adapter
     *
     * @param adapter the new wheel adapter
     */
    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Forces getDesiredHeight to sum the child heights again on the next measure.
        dataChange = true;
        invalidateLayouts();
        requestLayout();
    }

    public void setInterpolator(Interpolator interpolator) {
        // Stops a running animation before the Scroller is replaced, so polling does not continue
        // on an unfinished instance.
        scroller.forceFinished(true);
        scroller = new Scroller(getContext(), interpolator);
    }

    /**
     * Gets count of visible items
     *
     * @return the count of visible items
     */
    public int getVisibleItems() {
        return visibleItems;
    }

    /**
     * Sets count of visible items
     *
     * @param count the new count
     */
    public void setVisibleItems(int count) {
        this.visibleItems = count;
        if (textViews != null) {
            textViews = null;
        }
        if (textViews == null) {
            textViews = new TextView[visibleItems];
        }

        for (int i = 0; i < textViews.length; i++) {
            // Placeholder text until invalidateLayouts sets the adapter's items.
            textViews[i] = new TextView(mContext);
            textViews[i].setText("" + i);
            textViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, itemTextSize);
            addView(textViews[i], new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // Computed after the slot count changes, so invalidateLayouts below already centres
        // currentItem in the new middle slot.
        midIndex = visibleItems / 2;
        invalidateLayouts();
        requestLayout();
    }

    /**
     * Sets the item textSize.
     */
    public void setItemTextSize(int itemTextSize) {
        this.itemTextSize = itemTextSize;
        // Before setVisibleItems there are no slots, so only the stored size is kept and used when
        // they are created.
        if (textViews == null || textViews.length == 0) {
            return;
        }
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.itemTextSize);
        }
        requestLayout();
    }

    /**
     * Gets the item textSize.
     */
    public int getItemTextSize() {
        return itemTextSize;
    }

    /**
     * Sets the typeface of the items and the label.
     *
     * @param typeface the typeface
     */
    public void setItemTextTypeface(Typeface typeface) {
        itemTextTypeface = typeface;
        if (textViews != null) {
            for (int i = 0; i < textViews.length; i++) {
                textViews[i].setTypeface(itemTextTypeface);
            }
        }
        if (labelView != null) {
            labelView.setTypeface(itemTextTypeface);
        }
        requestLayout();
    }

    /**
     * Gets the item typeface.
     *
     * @return the typeface
     */
    public Typeface getItemTextTypeface() {
        return itemTextTypeface;
    }

    /**
     * Sets scroll sensitivity, clamped to the range 1..3.
     *
     * @param sensitivity the sensitivity
     */
    public void setSensitivity(int sensitivity) {
        if (sensitivity <= 0) {
            sensitivity = 1;
        } else if (sensitivity > 3) {
            sensitivity = 3;
        }
        mSensitivity = sensitivity;
    }

    /**
     * Gets scroll sensitivity.
     *
     * @return the sensitivity
     */
    public int getSensitivity() {
        return mSensitivity;
    }

    /**
     * Get label
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Set label
     */
    public void setLabel(String label) {
        // A changed label replaces the previous label view with a new TextView.
        if (this.label == null || !this.label.equals(label)) {
            this.label = label;
            removeView(labelView);
            labelView = new TextView(mContext);
            labelView.setText(this.label);
            labelView.setTypeface(itemTextTypeface);
            labelView.setTextColor(currentItemColor);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LABEL_TEXT_SIZE);
            addView(labelView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mNeedRelayoutLabel = true;
            requestLayout();
        }
    }

    /**
     * Add wheel changing listener
     *
     * @param listener the listener
     */
    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /**
     * Removes wheel changing listener
     *
     * @param listener the listener
     */
    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    /**
     * Notifies changing listeners
     *
     * @param oldValue the old wheel value
     * @param newValue the new wheel value
     */
    protected void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    /**
     * Adds wheel scrolling listener
     *
     * @param listener the listener
     */
    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * Removes wheel scrolling listener
     *
     * @param listener the listener
     */
    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    /**
     * Notifies listeners about starting scrolling
     */
    protected void notifyScrollingListenersAboutStart() {
        for (OnWheelScrollListener listener : scrollingListeners) {
            listener.onScrollingStarted(this);
        }
    }

    /**
     * Notifies listeners about ending scrolling
     */
    protected void notifyScrollingListenersAboutEnd() {
        for (OnWheelScrollListener listener : scrollingListeners) {
            listener.onScrollingFinished(this);
        }
    }

    /**
     * Gets current value
     *
     * @return the current value
     */
    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Sets the current item. An out-of-range index is wrapped on a cyclic wheel
     * and clamped otherwise. Nothing changes when the animation flag is set.
     *
     * @param index    the item index
     * @param animated the animation flag
     */
    public void setCurrentItem(int index, boolean animated) {

        // An empty adapter has no valid index, so wrapping or clamping would be meaningless.
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        if (index < 0 || index >= adapter.getItemsCount()) {
            if (isCyclic) {
                // Negative indexes on a cyclic wheel are wrapped by adding the count: with 5
                // items, -7 becomes -2 and then 3, and 12 becomes 2 through the modulo.
                while (index < 0) {
                    index += adapter.getItemsCount();
                }
                index %= adapter.getItemsCount();
            } else {
                // A non-cyclic wheel clamps to the ends: with 5 items, -3 becomes 0 and 9 becomes
                // 4.
                index = index < 0 ? 0 : (index >= adapter.getItemsCount() ? adapter.getItemsCount() - 1 : index);
            }
        }
        // Listeners are notified only when the index actually changes, with the old and new
        // values.
        if (index != currentItem) {
            if (!animated) {
                int old = currentItem;
                currentItem = index;
                invalidateLayouts();
                notifyChangingListeners(old, currentItem);
            }
        }
    }

    /**
     * Sets the current item w/o animation.
     *
     * @param index the item index
     */
    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Gets current item color
     *
     * @return the color
     */
    public int getCurItemColor() {
        return currentItemColor;
    }

    /**
     * Sets current item color
     *
     * @param curItemColor the color
     */
    public void setCurItemColor(int curItemColor) {
        currentItemColor = curItemColor;
    }


    /**
     * Tests if wheel is cyclic. That means before the 1st item there is shown the last one
     *
     * @return true if wheel is cyclic
     */
    public boolean isCyclic() {
        return isCyclic;
    }

    /**
     * Set wheel cyclic flag
     *
     * @param isCyclic the flag to set
     */
    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidateLayouts();
        requestLayout();
    }

    /**
     * Invalidates layouts
     */
    private void invalidateLayouts() {

        // The text slots are filled from midIndex above the current item, so the middle slot
        // always shows currentItem. Before setVisibleItems there are no slots to fill yet.
        if (textViews == null) {
            return;
        }
        // Example: with currentItem 10 and midIndex 4, the slots show items 6 to 13.
        int firstIndex = currentItem - midIndex;
        for (int i = 0; i < textViews.length; i++) {
            getTextViewItem(i).setText(getTextItem(i + firstIndex));
        }
    }

    /**
     * Initializes resources
     */
    private void initResourcesIfNecessary() {
        if (topShadow == null) topShadow = new GradientDrawable(Orientation.TOP_BOTTOM, SHADOWS_COLORS);
        if (bottomShadow == null)
            bottomShadow = new GradientDrawable(Orientation.BOTTOM_TOP, SHADOWS_COLORS);
        if (topLine == null) {
            topLine = new View(mContext);
            topLine.setBackgroundColor(LINE_COLOR);
            addView(topLine);
        }
        if (bottomLine == null) {
            bottomLine = new View(mContext);
            bottomLine.setBackgroundColor(LINE_COLOR);
            addView(bottomLine);
        }
    }

    /**
     * Calculates desired height for layout
     *
     * @return the desired layout height
     */
    private int getDesiredHeight() {
        // The cache is only valid after measureChildren has run with data unchanged; a new adapter
        // sets dataChange again.
        if (!dataChange) {
            return olddesiredHeight;
        }
        if (textViews == null || textViews.length == 0) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < textViews.length; i++) {
            h += textViews[i].getMeasuredHeight();
        }
        // The slots are stacked vertically, so their measured heights are summed, but never below
        // the view's suggested minimum height.
        h = olddesiredHeight = Math.max(h, getSuggestedMinimumHeight());
        dataChange = false;
        return h;
    }

    /**
     * Returns text item by index
     *
     * @param index the item index
     * @return the item or null
     */
    private String getTextItem(int index) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return null;
        }
        int count = adapter.getItemsCount();
        // Out-of-range indexes return null on a non-cyclic wheel, so the slot shows no text; a
        // cyclic wheel wraps instead: with 5 items, -2 gives item 3 and 7 gives item 2.
        if ((index < 0 || index >= count) && !isCyclic) {
            return null;
        } else {
            while (index < 0) {
                index = count + index;
            }
        }
        index %= count;
        return adapter.getItem(index);
    }

    /**
     * Returns the largest measured width of the item text views
     *
     * @return the maximum item width
     */
    private int getTextItemMaxWidth() {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return 0;
        }
        int maxw = 0;
        // Uses the sizes from the last measure pass, so it reflects the text that was set before
        // that pass.
        for (int i = 0, j = textViews.length; i < j; i++) {
            TextView iv = getTextViewItem(i);
            if (iv.getMeasuredWidth() > maxw) {
                maxw = iv.getMeasuredWidth();
            }
        }
        return maxw;
    }

    /**
     * Returns TextView item by index
     *
     * @param index the item index
     * @return the item or null
     */
    private TextView getTextViewItem(int index) {
        if (textViews == null || textViews.length == 0) {
            return null;
        }
        int count = textViews.length;
        // Wraps any index into the slot array, so negative or large indexes never go out of
        // bounds.
        while (index < 0) {
            index = count + index;
        }
        index %= count;
        return textViews[index];
    }

    /**
     * Builds text for visible items
     *
     * @return the text
     */
    private String buildText(boolean showCurrent) {
        StringBuilder itemsText = new StringBuilder();
        // Takes one more item than half the visible count on each side: with eight visible items
        // that is 5, giving 11 lines joined by 10 newlines.
        int width = visibleItems / 2 + 1;
        for (int i = currentItem - width; i <= currentItem + width; i++) {
            if (showCurrent || i != currentItem) {
                String text = getTextItem(i);
                if (text != null) {
                    itemsText.append(text);
                }
            }
            if (i < currentItem + width) {
                itemsText.append("\n");
            }
        }
        return itemsText.toString();
    }

    /**
     * Returns max text length
     *
     * @return the max text length
     */
    private int getMaxTextLength() {
        WheelAdapter adapter = getAdapter();
        if (adapter == null) {
            return 0;
        }
        int adapterLength = adapter.getMaximumLength();
        if (adapterLength > 0) {
            return adapterLength;
        }
        String maxText = null;
        int addItems = visibleItems / 2;
        // When the adapter reports no maximum length, only the items near the current one are
        // scanned: from currentItem - visibleItems / 2 up to currentItem + visibleItems, clamped
        // to 0 and to the item count.
        for (int i = Math.max(currentItem - addItems, 0), j = Math.min(currentItem + visibleItems, adapter.getItemsCount()); i < j; i++) {
            String text = adapter.getItem(i);
            if (text != null && (maxText == null || maxText.length() < text.length())) {
                maxText = text;
            }
        }
        return maxText != null ? maxText.length() : 0;
    }

    /**
     * Returns height of wheel item
     *
     * @return the item height
     */
    private int getItemHeight() {
        int height = getHeight();
        // Example: a 400 px view with eight items gives 50; before the first layout the height is
        // 0 and the result is 8 * 12 = 96.
        if (height != 0 && visibleItems != 0) {
            return height / visibleItems;
        } else {
            return visibleItems * DEF_ITEM_HEIGHT;
        }
    }

    private void initParamsIfNessesarry() {
        if (!inited) {
            int height = getHeight();
            // Example for a 400 px view with eight slots: radius 200, item angle 22.5 degrees,
            // item arc 200 * 0.3927 ≈ 78.54, half circle ≈ 628.3.
            radius = (float) ( height * 1.0 / 2);
            itemAngle =  HARF_CIRCLE_ANGLE / visibleItems;
            harfItemAngle = itemAngle / 2;
            itemArc = (float) (radius * (itemAngle * Math.PI / 180));
            harfItemArc = itemArc / 2;
            harfCircleArc = (float) (radius * (Math.PI));
            quartCircleArc = harfCircleArc / 2;
            // Chord length of one item angle, 2r·sin(angle/2): 400 * sin(11.25°) ≈ 78.0 px for the
            // example above.
            itemHeight = (float) (2 * radius * Math.sin(itemAngle * Math.PI / 2 / 180));
            inited = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Children are measured first, so getDesiredHeight and getTextItemMaxWidth read current
        // sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // Determine width
        int width = 100;
        // Unless the parent fixes the width exactly, the wheel asks for 100 px.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        }

        // Determine height
        int height = heightSize;
        // The height comes from the summed slot heights when it is not fixed; under AT_MOST it is
        // capped by the parent's limit.
        if (heightMode != MeasureSpec.EXACTLY) {
            int desiredHeight = getDesiredHeight();
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(desiredHeight, heightSize);
            } else {
                height = desiredHeight;
            }
        }
        // Geometry depends on the height, so a size change invalidates it for the next onLayout.
        if (width != oldwidth || height != oldheight) {
            oldwidth = width;
            oldheight = height;
            inited = false;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Draws shadows on top and bottom of control
     *
     * @param canvas the canvas for drawing
     */
    private void drawShadows(Canvas canvas) {
        // Each band is one item height tall at the top and bottom edge; topShadow and bottomShadow
        // are created in initResourcesIfNecessary, which must run before this.
        topShadow.setBounds(0, 0, getWidth(), getHeight() / visibleItems);
        topShadow.draw(canvas);

        bottomShadow.setBounds(0, getHeight() - getHeight() / visibleItems, getWidth(), getHeight());
        bottomShadow.draw(canvas);
    }

    /**
     * Calculates first item display index
     *
     * @return the first visible item index
     */
    int getFirstVisibleItem() {
        // Negative results wrap by the adapter count, for example currentItem 1 with eight slots
        // and 20 items gives 17; this needs an adapter whenever currentItem is below visibleItems
        // / 2.
        int index = currentItem - visibleItems / 2;
        while (index < 0) {
            index = adapter.getItemsCount() + index;
        }
        return index;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mScrollView == null)
            return false;
        int action = event.getAction() & event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
                mScrollView.requestDisallowInterceptTouchEvent(false);
                break;
            // When a parent ScrollView is registered, a touch down asks it not to intercept, so
            // vertical drags turn the wheel instead of scrolling the page; up and cancel give the
            // gesture back.
            case MotionEvent.ACTION_DOWN:
                mScrollView.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                mScrollView.requestDisallowInterceptTouchEvent(false);
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getAdapter() == null) {
            return true;
        }
        // An ACTION_UP the detector does not consume, meaning no fling started, snaps the wheel to
        // the nearest item. Returning true keeps the whole gesture on this view.
        if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            justify();
        }
        return true;
    }

    /**
     * Scrolls the wheel
     *
     * @param delta the scrolling value
     */
    private void doScroll(int delta) {
        // Example with itemArc 78.54: an offset of 100 gives count 1, so currentItem moves back by
        // one and 21.46 of offset remains. A positive delta, from a downward drag, selects earlier
        // items.
        scrollingOffset += delta;
        int count = Math.round(scrollingOffset / itemArc);
        int index = currentItem - count;
        if (isCyclic && adapter.getItemsCount() > 0) {
            while (index < 0) {
                index += adapter.getItemsCount();
            }
            index %= adapter.getItemsCount();
        } else if (isScrollingPerformed) {
            // While a non-cyclic drag runs, the index is clamped at the ends and count is cut to
            // match, so the overshoot stays in scrollingOffset. Example: at item 0 with offset
            // 100, count becomes 0 and all 100 px remain, shown as the wheel pulled past its
            // start.
            if (index < 0) {
                count = currentItem;
                index = 0;
            } else if (index >= adapter.getItemsCount()) {
                count = currentItem - adapter.getItemsCount() + 1;
                index = adapter.getItemsCount() - 1;
            }
        } else {
            // Outside a drag the index is only clamped, and count keeps its rounded value.
            index = Math.min(Math.max(index, 0), adapter.getItemsCount() - 1);
        }

        float offset = scrollingOffset;
        if (count != 0) {
            offset -= count * itemArc;
        }
        // Remainders under one pixel are dropped so the wheel settles exactly at rest.
        if (Math.abs(offset) < 1) {
            offset = 0;
        }

        scrollingOffset = offset;
        // Moving to a new item refills the slot texts and notifies the change listeners before the
        // new layout runs.
        if (index != currentItem) {
            setCurrentItem(index, false);
        }
        requestLayout();
    }

    /**
     * Sets next message to handle
     *
     * @param message the message to set
     */
    private void setNextMessage(int message) {
        // Clearing first ensures at most one animation message chain is pending.
        clearMessages();
        animationHandler.sendEmptyMessage(message);
    }

    /**
     * Clears messages from animation handler
     */
    private void clearMessages() {
        animationHandler.removeMessages(MESSAGE_SCROLL);
        animationHandler.removeMessages(MESSAGE_JUSTIFY);
    }

    /**
     * Justifies wheel
     */
    private void justify() {
        if (adapter == null) {
            return;
        }
        // The snap animation starts from Y 0, so the handler's last read position must start at 0
        // too.
        lastScrollY = 0;
        int offset = 0;
        if (!isCyclic) {
            // At either end of a non-cyclic wheel the whole offset, overshoot included, is
            // returned, pulling the wheel back onto the end item.
            if (currentItem == 0 || currentItem == adapter.getItemsCount() - 1) {
                offset = (int) -scrollingOffset;
            } else {
                // The remainder decides the snap direction: within half an item arc it goes back
                // to rest; beyond that, it goes to the neighbouring item.
                float realOffset = scrollingOffset % itemArc;
                if (realOffset != 0) {
                    if (realOffset <= harfItemArc && realOffset >= -harfItemArc) {
                        offset = (int) -scrollingOffset;
                    } else if (realOffset < -harfItemArc) {
                        offset = (int) (-itemArc - scrollingOffset);
                    } else {
                        offset = (int) (itemArc - scrollingOffset);
                    }
                }
            }
        } else {
            float realOffset = scrollingOffset % itemArc;
            if (realOffset != 0) {
                if (realOffset <= harfItemArc && realOffset >= -harfItemArc) {
                    offset = (int) -scrollingOffset;
                } else if (realOffset < -harfItemArc) {
                    offset = (int) (-itemArc - scrollingOffset);
                } else {
                    offset = (int) (itemArc - scrollingOffset);
                }
            }
        }
        // Example: an offset of 21.46 gives -21, which animates over 200 ms after a drag; offsets
        // of one pixel or less are zeroed at once and scrolling ends.
        if (Math.abs(offset) > 1) {
            if (mFlying) {
                scroller.startScroll(0, 0, 0, offset, SCROLLING_DURATION_1);
            } else {
                scroller.startScroll(0, 0, 0, offset, SCROLLING_DURATION_2);
            }
            setNextMessage(MESSAGE_JUSTIFY);
        } else {
            scrollingOffset = 0;
            finishScrolling();
        }
    }

    private int oldwidth;
    private int oldheight;

    /**
     * Starts scrolling
     */
    private void startScrolling() {
        // Start listeners fire once per gesture, however many scroll steps follow.
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            notifyScrollingListenersAboutStart();
        }
    }

    /**
     * Finishes scrolling
     */
    void finishScrolling() {
        // End listeners fire only if a start was reported; invalidate runs in either case.
        if (isScrollingPerformed) {
            notifyScrollingListenersAboutEnd();
            isScrollingPerformed = false;
        }
        invalidate();
    }

    /**
     * Scroll gesture listener
     */
    private SimpleOnGestureListener gestureListener = new SimpleOnGestureListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch during an animation stops the Scroller and drops pending messages, so the
            // finger takes over where the wheel is.
            if (isScrollingPerformed) {
                scroller.forceFinished(true);
                clearMessages();
                return true;
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A drag cancels the fling flag, so a later justify uses the shorter snap duration.
            mFlying = false;
            startScrolling();
            doScroll((int) -distanceY);
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Non-cyclic wheels do not fling; returning false lets ACTION_UP fall through to
            // justify.
            if (!isCyclic) {
                return false;
            }

            if (Math.abs(velocityY) < MIN_VELOCITY_Y) {
                return false;
            }
            lastScrollY = 0;
            // Example with sensitivity 2 and itemArc 78.54: a velocity of 2000 becomes 1000.
            velocityY /= mSensitivity;
            int maxY = 3000 / mSensitivity;
            if (isCyclic) {
                // The distance is cut to a whole number of item arcs: 1000 / 78.54 ≈ 12.7 gives 12
                // items, about 942 px, run over 3000 / 2 = 1500 ms.
                float offset = (int) (velocityY / itemArc) * itemArc;
                scroller.startScroll(0, 0, 0, (int) offset, maxY);
            }
            mFlying = true;
            setNextMessage(MESSAGE_SCROLL);
            return true;
        }
    };

    // Messages
    private final int MESSAGE_SCROLL = 0;
    private final int MESSAGE_JUSTIFY = 1;
    long lasttime = 0;
    /**
     * Animation handler
     */
    private Handler animationHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Each message advances the Scroller and applies only the change since the previous
            // message.
            scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            int delta = currY - lastScrollY;
            int distance = scroller.getFinalY() - currY;
            lastScrollY = currY;
            // Forces the Scroller to finish once it is within one pixel of its target, so the
            // message loop ends.
            if (Math.abs(distance) < MIN_DELTA_FOR_SCROLLING) {
                scroller.forceFinished(true);
            }
            if (delta != 0) {
                // The step is reduced modulo one item arc: a step of 100 px with itemArc 78.54
                // becomes 21.
                int offset = (int) (delta % itemArc);
                doScroll(offset);
            }
            // The same message is re-posted while running; a finished fling is then snapped by
            // justify, and a finished snap ends the scrolling.
            if (!scroller.isFinished()) {
                animationHandler.sendEmptyMessage(msg.what);
            } else if (msg.what == MESSAGE_SCROLL) {
                justify();
            } else {
                finishScrolling();
            }
        }
    };

    int mLayoutLeft = 0;
    int mLayoutTop = 0;
    int mLayoutRight = 0;
    int mLayoutBottom = 0;

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int bb) {
        // Geometry and the line views are created lazily here, because both need the laid-out size
        // and this view as their parent.
        initParamsIfNessesarry();
        initResourcesIfNecessary();
        mLayoutLeft = l;
        mLayoutTop = t;
        mLayoutRight = r;
        mLayoutBottom = bb;
        doLayout(mLayoutLeft, mLayoutTop, mLayoutRight, mLayoutBottom);
    }

    public void scroll(int dx, int dy) {
    }

    /**
     * Scales a value by a factor, truncating toward zero: 10 with 1.25 gives 12.
     */
    int LinearInterpolation(int value, float factor) {
        return (int) (value * factor);
    }

    /**
     * Returns only the scaled difference, not a point between the two values: 10, 30 and 0.5 give
     * 10.
     */
    int LinearInterpolation(int value, int newvalue, float factor) {
        return (int) ((newvalue - value) * factor);
    }

    /**
     * Items are placed on every pass, while the lines and label are placed only when their flags
     * are set.
     */
    private void doLayout(int l, int t, int r, int bb) {
        LayoutItems(l, t, r, bb);
        if (mNeedRelayoutLine) {
            LayoutLines(l, t, r, bb);
            mNeedRelayoutLine = false;
        }
        if (mNeedRelayoutLabel) {
            LayoutLabel(l, t, r, bb);
            mNeedRelayoutLabel = false;
        }
    }

    private final double SCALE_COEFFICIENT = 0.00018777777777777776;

    private final double ALPHA_COEFFICIENT = 0.009000000000000001;

    /**
     * Shrinks text width with the root of the angle: 6.15 degrees gives about 0.966, and 90
     * degrees gives about 0.87.
     */
    private float calScale(float param) {
        return 1 - (float) Math.sqrt(SCALE_COEFFICIENT * param);
    }

    /**
     * Example: an input of 6.15 degrees gives 1 - 0.235 ≈ 0.765, or alpha 195 after scaling by
     * 255.
     */
    private float calAlpha(float param) {
        return 1 - (float) Math.sqrt(ALPHA_COEFFICIENT * param);
    }

    @SuppressLint("NewApi")
    private void LayoutItems(int l, int t, int r, int bb) {
        // LayoutItems indexes textViews up to visibleItems, so the slots from setVisibleItems must
        // exist once the adapter has items.
        if (adapter == null || adapter.getItemsCount() <= 0)
            return;
        float start;

        // Scroll offset converted to a rotation angle in degrees
        if (isCyclic) {
            // The arc offset is converted to degrees as arc / radius * 180 / π: 21.46 px on radius
            // 200 gives about 6.15 degrees. A non-cyclic wheel skips the modulo so an overshoot
            // past its ends can turn further.
            start = (float) (scrollingOffset / radius * 180 / Math.PI % itemAngle);
        } else {
            start = (float) (scrollingOffset / radius * 180 / Math.PI);
        }

        for (int i = 0; i < visibleItems; i++) {
            // Slots are 22.5 degrees apart around the middle slot: with start 6.15, slot 0 is at
            // -83.85 and slot 4 at 6.15. At rest slot 0 sits at -90 and is hidden, so seven of
            // eight slots show.
            float degree = -itemAngle * (midIndex - i) + start;
            // Slots past the edge are hidden instead of removed; visibility is changed only when
            // it differs, to avoid needless updates.
            if (Math.round(degree) >= QUART_CIRCLE_ANGLE || Math.round(degree) <= -QUART_CIRCLE_ANGLE) {
                if(textViews[i].getVisibility() == View.VISIBLE)
                    textViews[i].setVisibility(View.INVISIBLE);
                continue;
            }

            // Only the X scale changes, so text narrows while its height stays as measured.
            float scale = calScale(Math.abs(degree));
            textViews[i].setScaleX(scale);
            int alpha = 0;
            // The slot within half an item angle of the front, here within ±11.25 degrees, is
            // drawn in the current-item color.
            if (degree > -harfItemAngle && degree < harfItemAngle) {
                    textViews[i].setTextColor(currentItemColor);
            }else{
                if (degree < 0) {
                    // Other slots fade by their distance from the neighbouring slot's position: a
                    // slot at -16.35 uses |-16.35 + 22.5| = 6.15, giving alpha 195.
                    alpha = (int) (255 * calAlpha(Math.abs(degree + itemAngle)));
                } else {
                    alpha = (int) (255 * calAlpha(Math.abs(degree - itemAngle)));
                }
                textViews[i].setTextColor(Color.argb(alpha, 168,168,168));
            }

            // The rotation is the opposite of the slot's angle, so each text faces outward from
            // the cylinder at its position.
            textViews[i].setRotationX(-degree);
            // Vertical position is the projection of the angle onto the radius: 6.15 degrees on
            // radius 200 puts the centre about 21.4 px below the middle, at y ≈ 221.4.
            float top = (float) (radius * Math.sin(degree * Math.PI / 180));
            // Horizontally centred; the subtraction and halving use integer arithmetic before the
            // result becomes a float.
            float left = (getWidth() - textViews[i].getMeasuredWidth()) / 2;
            float topCenterY = radius + top;
            float bottom = topCenterY - textViews[i].getMeasuredHeight() / 2;
            float right = textViews[i].getMeasuredWidth() + left;
            float bottom2 = textViews[i].getMeasuredHeight() + bottom;
            // The slot's centre is placed on the projected point using its measured size, so the
            // slot must have been measured first.
            textViews[i].layout((int) left, (int) bottom, (int) right, (int) bottom2);
            if(textViews[i].getVisibility() != View.VISIBLE)
                textViews[i].setVisibility(View.VISIBLE);
        }
    }

    private void LayoutLines(int l, int t, int r, int bb) {
        if (topLine != null) {
            int width = getWidth();
            // Example: height 400 with a 42 dp window at density 2.0 (84 px) puts the lines at y
            // 158 and y 242, each 2 px thick.
            int top = (getHeight() - dp2px(mContext, FRONT_WINDOW_SIZE)) / 2;
            topLine.layout(0, top, width, top + 2);
        }

        if (bottomLine != null) {
            int width = getWidth();
            int top = (getHeight() + dp2px(mContext, FRONT_WINDOW_SIZE)) / 2;
            bottomLine.layout(0, top, width, top + 2);

        }
    }

    private void LayoutLabel(int l, int t, int r, int bb) {
        if (labelView != null) {
            int height = labelView.getMeasuredHeight();
            int width = labelView.getMeasuredWidth();
            int itemMaxWidth = getTextItemMaxWidth();
            int padding = LABEL_OFFSET;
            // The label sits LABEL_OFFSET px to the right of the widest centred item text and is
            // vertically centred.
            int left = (getWidth() - itemMaxWidth) / 2 + itemMaxWidth + padding;
            int top = (getHeight() - height) / 2;
            labelView.layout(left, top, left + width, top + height);
        }
    }

    /**
     * A registered ScrollView is told through onInterceptTouchEvent to leave vertical gestures to
     * this wheel.
     */
    public void setParentScrollView(ScrollView scrollView) {
        mScrollView = scrollView;
    }
}
