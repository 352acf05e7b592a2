/*
 * Shows a time picker made of hour, minute and AM/PM wheels inflated from a layout, and reports
 * every change as an hour of day with minute and AM flag. The constructor inflates the layout and
 * reads the AM/PM names, and initView finds the wheels and builds their labels. setData then loads
 * the labels, installs scrolling listeners and calls setOriTime, which moves the wheels to the
 * time the calendar was created with. Because setData always ends in setOriTime, each mode switch
 * or hour-label change resets the wheels to the current time. The hour listener also flips AM/PM
 * when the wheel crosses between 11 and 12.
 */
package com.torravia.common;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.torravia.view.wheel3d.Wheel3DViewUI40;
import com.dalrira.android.xtime.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class TimePicker extends FrameLayout {

    /**
     * A no-op callback installed by default.
     */
    private static final OnTimeChangedListener NO_OP_CHANGE_LISTENER = new OnTimeChangedListener() {
        @Override
        public void onTimeChanged(TimePicker view, int hour, int minute, boolean isAm) {
        }
    };

    private static final int HOURS_IN_HALF_DAY = 12;
    private Wheel3DViewUI40 hourWV = null;
    private Wheel3DViewUI40 minWV = null;
    private Wheel3DViewUI40 apmWV = null;

    // sum of two neighbouring hours across the 11/12 boundary, where AM/PM flips
    private final int ELEVEN_PLUS_TWELVE = 23;
    /**
     * AM and PM names from DateFormatSymbols, index 0 for AM and 1 for PM; they serve as the AM/PM
     * wheel labels, for finding that wheel's position, and in getCurrentTimeString.
     */
    private final String[] mAmPmStrings;
    // state
    private boolean mIs24HourView;
    /**
     * True in the first half of the day; the AM/PM wheel changes it, as do the hour wheel crossing
     * between 11 and 12 in AM/PM mode and setCurrentHour.
     */
    private boolean mIsAm;
    private Locale mCurrentLocale;
    /**
     * The hour label as shown on the wheel, 1 to 12 in AM/PM mode and 0 to 23 otherwise;
     * getCurrentHour converts it using mIsAm.
     */
    int hour = 0;
    int min = 0;
    String[] hourArrayString = null;
    String[] minArrayString = null;
    String[] apmArrayString = null;
    int apm;
    // callbacks
    private OnTimeChangedListener mOnTimeChangedListener;

    // temporary instance
    private Calendar mTempCalendar;

    Calendar calendar = null;

    /**
     * Calendar.getInstance() captures the present moment, which setOriTime then shows on the
     * wheels; the listeners are registered anew on each call.
     */
    private void setData() {
        calendar = Calendar.getInstance();

        hourWV.refreshByNewDisplayedValues(hourArrayString);
        minWV.refreshByNewDisplayedValues(minArrayString);
        apmWV.refreshByNewDisplayedValues(apmArrayString);
        this.hourWV.setOnWheelChangedListenerInScrolling(new Wheel3DViewUI40.OnWheelChangedInScrollingListener() {
            @Override
            public void onChanged(Wheel3DViewUI40 wheel, int oldValue, int newValue) {
                // The wheel has already moved: its current position is the new hour and the
                // third argument is the item it left.
                int curHourIndex = hourWV.getValue();
                // Stores the label under the wheel's current position, so hour follows the wheel
                // while it is scrolling.
                int curHour = Integer.parseInt(hourArrayString[curHourIndex]);
                hour = curHour;
                int aimHour = Integer.parseInt(hourArrayString[newValue]);
                // With labels 1 to 12, only the pair 11 and 12 sums to 23, so crossing between
                // them in either direction toggles the half. Example: leaving "11" for "12" gives
                // 12 + 11 = 23, so AM turns into PM.
                int sumOfHours = curHour + aimHour;
                if ((!mIs24HourView) && (ELEVEN_PLUS_TWELVE == sumOfHours)) {
                    mIsAm = !mIsAm;

                    int index = mIsAm ? 0 : 1;
                    // Finds the toggled half's name among the AM/PM labels and moves the AM/PM
                    // wheel to it.
                    index = getNumData(mAmPmStrings[index], apmArrayString);
                    apmWV.setValue(0 + index);
                }
                onTimeChanged();
            }
        });
        this.apmWV.setOnWheelChangedListenerInScrolling(new Wheel3DViewUI40.OnWheelChangedInScrollingListener() {
            @Override
            public void onChanged(Wheel3DViewUI40 wheel, int newValu, int oldValue) {
                // The second argument is taken as the selected index: 0 sets AM and 1 sets PM, and
                // any other value leaves mIsAm as it was.
                apm = newValu;
                if (apm == 0) {
                    mIsAm = true;
                } else if (1 == apm) {
                    mIsAm = false;
                }
                // The hour label is read again from the hour wheel, so the reported hour of day
                // pairs it with the new half.
                if (!is24HourView()) {
                    hour = Integer.parseInt(hourArrayString[hourWV.getValue()]);
                }
                onTimeChanged();
            }
        });
        this.minWV.setOnWheelChangedListenerInScrolling(new Wheel3DViewUI40.OnWheelChangedInScrollingListener() {
            @Override
            public void onChanged(Wheel3DViewUI40 wheel, int oldValue, int newValue) {
                // Reads the minute from the wheel's current position rather than the callback
                // arguments; label i is the two-digit i, so min equals that position.
                min = Integer.parseInt(minArrayString[minWV.getValue()]);
                onTimeChanged();
            }
        });
        setOriTime();
    }

    /**
     * Sets the wheels to the time of the current calendar.
     */
    void setOriTime() {
        // The lookup strings follow the wheel labels: padded in 24-hour mode and for minutes,
        // and 1..12 for hours in 12-hour mode.
        int hourCur = Integer.parseInt("" + calendar.get(Calendar.HOUR_OF_DAY));
        int minCur = Integer.parseInt("" + calendar.get(Calendar.MINUTE));
        String hourCheckString = "";
        String minCheckString = "";

        if (mIs24HourView) {
            hourCheckString = hourCur < 10 ? "0" + hourCur : "" + hourCur;
        } else {
            // Maps the hour of day to its 1 to 12 label: 0 and 12 both give "12", and 14 gives
            // "2".
            int halfHour = hourCur % HOURS_IN_HALF_DAY;
            hourCheckString = "" + (halfHour == 0 ? HOURS_IN_HALF_DAY : halfHour);
        }

        minCheckString = minCur < 10 ? "0" + minCur : "" + minCur;

        // Both lookups fall back to index 0 when the string is not among the labels, for example
        // after setHourData loads labels in another format.
        int hourIndex = getNumData(hourCheckString, hourArrayString);
        int minIndex = getNumData(minCheckString, minArrayString);

        this.hourWV.setValue(hourIndex);
        // The hour of day is passed on; setCurrentHour maps it to the wheel label and the AM/PM
        // half.
        setCurrentHour(hourCur);

        // setCurrentHour has already positioned the AM/PM wheel from mIsAm; in AM/PM mode it is
        // set again here from the same flag.
        if (!mIs24HourView) {
            int index = mIsAm ? 0 : 1;
            index = getNumData(mAmPmStrings[index], this.apmArrayString);
            this.apmWV.setValue(0 + index);
        }
        // The minute labels are loaded again before the minute wheel is positioned.
        this.minWV.refreshByNewDisplayedValues(minArrayString);

        this.minWV.setValue(minIndex);
        // minIndex equals the minute because label i is the two-digit i. setCurrentMinute returns
        // without notifying when min already holds that value, as on a first call at minute 0.
        setCurrentMinute(minIndex);
    }

    /**
     * Searches linearly for the first label equal to data and returns its index, or 0 when nothing
     * matches, so an unknown string selects the first item. Example: "12" in the AM/PM hour labels
     * gives 11.
     */
    int getNumData(String data, String[] array) {
        int rt = 0;

        for (int i = 0; i < array.length; i++) {
            if (data.equals(array[i])) {
                rt = i;
                break;
            }
        }

        return rt;
    }

    /**
     * The callback interface used to indicate the time has been adjusted.
     */
    public interface OnTimeChangedListener {

        /**
         * @param view      The view associated with this listener.
         * @param hourOfDay The current hour.
         * @param minute    The current minute.
         */
        void onTimeChanged(TimePicker view, int hourOfDay, int minute, boolean isAm);
    }

    /**
     * Replaces any earlier listener, including the no-op one set by initView; null is allowed
     * because onTimeChanged checks for it.
     */
    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        mOnTimeChangedListener = onTimeChangedListener;
    }

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout must be inflated before initView, which finds the wheels by id among this view's
     * children.
     */
    public TimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // initialization based on locale
        setCurrentLocale(Locale.getDefault());

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.time_picker_layout, this, true);

        mAmPmStrings = new DateFormatSymbols().getAmPmStrings();

        initView(context);
    }


    /**
     * Finds the three wheels, sets the unit hints and AM/PM text sizes, installs the no-op
     * listener and builds all three label arrays, which setData needs before it loads them.
     */
    public void initView(Context context) {
        hourWV = (Wheel3DViewUI40) findViewById(R.id.time_hour);
        minWV = (Wheel3DViewUI40) findViewById(R.id.time_minute);
        apmWV = (Wheel3DViewUI40) findViewById(R.id.time_apm);

        //add hint text
        this.hourWV.setHintText(context.getString(R.string.timePicker_unit_hour));
        this.minWV.setHintText(context.getString(R.string.timePicker_unit_minute));
        // Passes three text sizes to the AM/PM wheel, 20, 16 and 16 sp, converted to pixels with
        // sp2px.
        this.apmWV.setTextSize4Align(sp2px(context, 20f), sp2px(context, 16f), sp2px(context, 16f));
        // callbacks
        setOnTimeChangedListener(NO_OP_CHANGE_LISTENER);

        // initialize
        this.hourArrayString = this.initHourArray();
        this.apmArrayString = this.getAPMArray();

        this.minArrayString = this.getMinArray();

        setData();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the stored locale and its calendar follow the new configuration; wheel labels,
        // including the AM/PM names, are not rebuilt.
        setCurrentLocale(newConfig.locale);
    }

    /**
     * Sets the current locale.
     *
     * @param locale The current locale.
     */
    private void setCurrentLocale(Locale locale) {
        // Returns early for an unchanged locale; the first call always proceeds because
        // mCurrentLocale starts as null.
        if (locale.equals(mCurrentLocale)) {
            return;
        }
        mCurrentLocale = locale;
        mTempCalendar = Calendar.getInstance(locale);
    }

    /**
     * Returns a fresh label array for the current mode without touching the wheels: "00" to "23"
     * in 24-hour mode, or "1" to "12" in AM/PM mode. The output is the same as initHourArray.
     */
    public String[] getHourArray() {
        String[] arr = null;
        if (mIs24HourView) {
            arr = new String[24];
            for (int i = 0; i < 24; i++) {
                if (i < 10) {
                    arr[i] = "0" + i;
                } else {
                    arr[i] = "" + i;
                }
            }
        } else {
            arr = new String[12];
            for (int i = 0; i < 12; i++) {
                arr[i] = "" + (i + 1);
            }
        }
        return arr;
    }

    /**
     * Builds the hour wheel labels; in AM/PM mode index i shows hour i + 1, so index 10 is "11"
     * and index 11 is "12".
     */
    private String[] initHourArray() {
        String[] arr = null;
        if (mIs24HourView) {
            arr = new String[24];
            for (int i = 0; i < 24; i++) {
                if (i < 10) {
                    arr[i] = "0" + i;
                } else {
                    arr[i] = "" + i;
                }
            }
        } else {
            arr = new String[12];
            for (int i = 0; i < 12; i++) {
                arr[i] = "" + (i + 1);
            }
        }
        return arr;
    }

    /**
     * Returns sixty two-digit labels, "00" to "59", so each index equals its value.
     */
    public String[] getMinArray() {
        String[] arr = new String[60];
        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                arr[i] = "0" + i;
            } else {
                arr[i] = "" + i;
            }
        }
        return arr;
    }

    /**
     * Copies the first two AM/PM names in locale order, so position 0 on the AM/PM wheel is AM and
     * position 1 is PM.
     */
    public String[] getAPMArray() {
        String[] arr = new String[2];
        arr[0] = mAmPmStrings[0];
        arr[1] = mAmPmStrings[1];
        return arr;
    }

    /**
     * Set whether in 24 hour or AM/PM mode.
     *
     * @param is24HourView True = 24 hour mode. False = AM/PM.
     */
    public void setIs24HourView(boolean is24HourView) {
        // Returns early when the mode is unchanged, so labels, listeners and wheel positions are
        // rebuilt only on a real switch.
        if (mIs24HourView == is24HourView) {
            return;
        }

        mIs24HourView = is24HourView;

        // Show or hide the am and pm wheel as needed
        if (!mIs24HourView) {
            apmWV.setVisibility(View.VISIBLE);
        } else {
            apmWV.setVisibility(View.GONE);
        }
        // Rebuilding the labels and calling setData also runs setOriTime, so the wheels jump to
        // the current time shown in the new mode.
        this.hourArrayString = this.initHourArray();
        setData();
    }

    /**
     * @return true if this is in 24 hour view else false.
     */
    public boolean is24HourView() {
        return mIs24HourView;
    }

    /**
     * @return The current hour in the range (0-23).
     */
    public int getCurrentHour() {
        // In AM/PM mode the stored label becomes an hour of day: 12 AM gives 0, 12 PM gives 12,
        // and 3 PM gives 15.
        int currentHour = hour;
        if (is24HourView()) {
            return currentHour;
        } else {
            if (mIsAm) {
                return currentHour % HOURS_IN_HALF_DAY;
            } else {
                return (currentHour % HOURS_IN_HALF_DAY) + HOURS_IN_HALF_DAY;
            }
        }
    }

    public int getCurrentMinute() {
        return min;
    }


    /**
     * Sends a TYPE_VIEW_SELECTED accessibility event on every change, then reports the hour of day
     * from getCurrentHour with the minute and AM flag.
     */
    private void onTimeChanged() {
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);

        if (mOnTimeChangedListener != null) {
            mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(),
                    getCurrentMinute(), mIsAm);
        }
    }

    /**
     * Set the current hour.
     */
    public void setCurrentHour(int currentHour) {

        // In AM/PM mode the hour of day is split into a half and a 1 to 12 label: 15 becomes PM
        // and 3, 12 becomes PM and stays 12, and 0 becomes AM and 12.
        if (!is24HourView()) {
            if (currentHour >= HOURS_IN_HALF_DAY) {
                mIsAm = false;
                if (currentHour > HOURS_IN_HALF_DAY) {
                    currentHour = currentHour - HOURS_IN_HALF_DAY;
                }
            } else {
                mIsAm = true;
                if (currentHour == 0) {
                    currentHour = HOURS_IN_HALF_DAY;
                }
            }
        }

        this.hour = currentHour;

        String hourStr = "";
        // The lookup string must match the label format: in 24-hour mode 7 becomes "07". A value
        // with no matching label makes getNumData return 0, which selects the first item.
        if (is24HourView() && this.hour < 10) {
            hourStr = "0" + this.hour;
        } else {
            hourStr = "" + this.hour;
        }

        int index = getNumData(hourStr, hourArrayString);
        hourWV.setValue(index);

        // The AM/PM wheel is positioned in both modes; index 0 is AM and 1 is PM.
        int APMIndex = mIsAm ? 0 : 1;
        index = getNumData(mAmPmStrings[APMIndex], this.apmArrayString);
        this.apmWV.setValue(0 + index);

        onTimeChanged();
    }

    /**
     * Set the current minute (0-59).
     */
    public void setCurrentMinute(int currentMinute) {
        // Does nothing when the value equals the stored minute, so neither the wheel nor the
        // listener is touched. Otherwise the minute is used directly as the wheel index, because
        // label i is minute i.
        if (currentMinute == getCurrentMinute()) {
            return;
        }
        min = currentMinute;
        minWV.setValue(currentMinute);
        onTimeChanged();
    }

    /**
     * Formats hour and minute. 24-hour mode gives "09:05". AM/PM mode gives the locale's AM or PM
     * name, a space, then the hour padded with a space and a zero, so 15:05 gives the PM name
     * followed by "  03:05".
     */
    public String getCurrentTimeString() {
        int hour = getCurrentHour();
        int minute = getCurrentMinute();
        String rt = "";
        if (is24HourView()) {
            rt += "" + (hour < 10 ? ("0" + hour) : hour);
            rt += (minute < 10 ? (":0" + minute) : (":" + minute));
        } else {
            int index = mIsAm ? 0 : 1;
            // getCurrentHour already returns 12 to 23 for PM, so 12 is subtracted only above 12;
            // 12 AM arrives as 0 and is shown as 00.
            if (!mIsAm && hour > 12) {
                hour = hour - 12;
            }
            rt += "" + (mAmPmStrings[index] + " ") + (hour < 10 ? (" 0" + hour) : (" " + hour));
            rt += (minute < 10 ? (":0" + minute) : (":" + minute));
        }
        return rt;
    }

    /**
     * Replaces the hour labels and reloads the wheels, which through setOriTime also resets them
     * to the current time. The labels must parse as integers, because the hour listeners parse
     * them.
     */
    public void setHourData(String[] arr) {
        this.hourArrayString = arr;
        this.setData();
    }

    public void setItemCount(int c) {

    }

    public void setHourItemCircle(boolean b) {
    }

    public void setParentScrollView(ScrollView mainScroll) {
    }

    /**
     * dp 2 px
     */
    private int dp2px(Context context, float dpVal) {
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * sp 2 px
     */
    private int sp2px(Context context, float spVal) {
        // Converts sp to pixels and rounds to the nearest whole pixel by adding 0.5 before
        // truncating. Example: 20 sp at a scaled density of 1.33 gives 26.6, then 27.1, stored as
        // 27.
        return (int) (spVal * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

}
