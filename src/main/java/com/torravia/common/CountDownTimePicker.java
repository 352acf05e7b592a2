/*
 * Builds a countdown-style picker from hour, minute, second and AM/PM wheels inflated from a
 * layout, and keeps the chosen values in plain int fields. The constructor inflates the layout and
 * reads the locale's AM/PM names. It then calls initView, which finds the wheels, builds their
 * label arrays and calls setData to load the labels and install one change listener per wheel.
 * Each listener parses the selected label back into hour, min or sec and calls onTimeChanged,
 * which reports the values to the registered listener. The hour field holds the wheel label, and
 * getCurrentHour combines it with mIsAm to give an hour of day.
 */
package com.torravia.common;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import com.torravia.view.wheel3d.Wheel3DViewUI31;
import com.dalrira.android.xtime.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class CountDownTimePicker extends FrameLayout {

    /**
     * A no-op callback installed by default.
     */
    private static final OnTimeChangedListener NO_OP_CHANGE_LISTENER = new OnTimeChangedListener() {
        @Override
        public void onTimeChanged(CountDownTimePicker view, int hour,
                                  int minute, int second, boolean isAm) {
        }
    };

    private static final int HOURS_IN_HALF_DAY = 12;
    private Wheel3DViewUI31 hourWV = null;
    private Wheel3DViewUI31 minWV = null;
    private Wheel3DViewUI31 secWV = null;
    private Wheel3DViewUI31 apmWV = null;

    /**
     * AM and PM names from DateFormatSymbols for the default locale, index 0 for AM and 1 for PM;
     * both the AM/PM wheel labels and getCurrentTimeString use them.
     */
    private final String[] mAmPmStrings;
    // state
    private boolean mIs24HourView;
    /**
     * True while the time lies in the first half of the day; the AM/PM wheel and setCurrentHour
     * set it, and getCurrentHour reads it to turn the stored hour into an hour of day.
     */
    private boolean mIsAm;
    private Locale mCurrentLocale;
    /**
     * Holds the hour exactly as the hour wheel shows it, so in AM/PM mode it runs 1 to 12 rather
     * than 0 to 23; min and sec hold 0 to 59.
     */
    int hour;
    int min;
    int sec;
    /**
     * Label arrays loaded into the wheels. A wheel position is an index into its array, and the
     * listeners parse the label at that index back into a number, so every label except the AM/PM
     * ones must be a decimal integer.
     */
    String[] hourArrayString = null;
    String[] minArrayString = null;
    String[] secArrayString = null;
    String[] apmArrayString = null;
    int apm;
    // callbacks
    private OnTimeChangedListener mOnTimeChangedListener;

    // temporary instance
    private Calendar mTempCalendar;

    Calendar calendar = null;

    /**
     * Loads the current label arrays into all four wheels and registers the listeners again. It
     * runs on setup, after a mode switch and after setHourData.
     */
    private void setData() {
        calendar = Calendar.getInstance();

        hourWV.refreshByNewDisplayedValues(hourArrayString);
        minWV.refreshByNewDisplayedValues(minArrayString);
        secWV.refreshByNewDisplayedValues(secArrayString);
        apmWV.refreshByNewDisplayedValues(apmArrayString);

        hourWV.setOnWheelChangedListener(new Wheel3DViewUI31.OnWheelChangedListener() {
            @Override
            public void onChanged(Wheel3DViewUI31 wheel, int oldValue, int newValue) {
                // The new position indexes the hour labels; in AM/PM mode index 0 is "1", so
                // position 11 gives hour 12.
                hour = Integer.parseInt(hourArrayString[newValue]);
                onTimeChanged();
            }
        });

        apmWV.setOnWheelChangedListener(new Wheel3DViewUI31.OnWheelChangedListener() {
            @Override
            public void onChanged(Wheel3DViewUI31 wheel, int oldValue, int newValu) {
                // Position 0 means AM and 1 means PM, matching getAPMArray; any other value leaves
                // mIsAm as it was.
                apm = newValu;
                if (apm == 0) {
                    mIsAm = true;
                } else if (1 == apm) {
                    mIsAm = false;
                }
                // In AM/PM mode the hour is read again from the hour wheel's current position, so
                // the reported hour of day pairs that label with the new half.
                if (!is24HourView()) {
                    hour = Integer.parseInt(hourArrayString[hourWV.getValue()]);
                }
                onTimeChanged();
            }
        });

        minWV.setOnWheelChangedListener(new Wheel3DViewUI31.OnWheelChangedListener() {
            @Override
            public void onChanged(Wheel3DViewUI31 wheel, int oldValue, int newValue) {
                // Position i on the minute wheel shows the two-digit label for i, so min ends up
                // equal to newValue.
                min = Integer.parseInt(minArrayString[newValue]);
                onTimeChanged();
            }
        });

        // the second wheel shares the 00-59 values of the minute wheel
        secWV.setOnWheelChangedListener(new Wheel3DViewUI31.OnWheelChangedListener() {
            @Override
            public void onChanged(Wheel3DViewUI31 wheel, int oldValue, int newValue) {
                sec = Integer.parseInt(minArrayString[newValue]);
                onTimeChanged();
            }
        });
    }

    /**
     * Searches linearly for the first label equal to data and returns its index, or 0 when nothing
     * matches, so an unknown string selects the first wheel item instead of failing. Example: "07"
     * in the minute labels gives 7.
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
        void onTimeChanged(CountDownTimePicker view, int hourOfDay, int minute, int second, boolean isAm);
    }

    /**
     * Replaces any earlier listener, including the no-op one set by initView; null is allowed
     * because onTimeChanged checks for it.
     */
    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        mOnTimeChangedListener = onTimeChangedListener;
    }

    public CountDownTimePicker(Context context) {
        this(context, null);
    }

    public CountDownTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout must be inflated before initView runs, because initView looks the wheels up by id
     * among this view's children.
     */
    public CountDownTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // initialization based on locale
        setCurrentLocale(Locale.getDefault());

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.countdown_time_picker_layout, this, true);

        mAmPmStrings = new DateFormatSymbols().getAmPmStrings();

        initView(context);
    }

    /**
     * Finds the four wheels, sets the unit hints, installs the no-op listener and builds all four
     * label arrays before setData, which loads every one of them. The second labels are a separate
     * 00 to 59 array built by getMinArray.
     */
    public void initView(Context context) {
        hourWV = (Wheel3DViewUI31) findViewById(R.id.time_hour);
        minWV = (Wheel3DViewUI31) findViewById(R.id.time_minute);
        secWV = (Wheel3DViewUI31) findViewById(R.id.time_second);
        apmWV = (Wheel3DViewUI31) findViewById(R.id.time_apm);

        //add hint text
        this.hourWV.setHintText(context.getString(R.string.timePicker_unit_hour));
        this.minWV.setHintText(context.getString(R.string.timePicker_unit_minute));
        this.secWV.setHintText(context.getString(R.string.timePicker_unit_second));
        // callbacks
        setOnTimeChangedListener(NO_OP_CHANGE_LISTENER);

        // initialize
        this.hourArrayString = this.initHourArray();
        this.apmArrayString = this.getAPMArray();
        this.minArrayString = this.getMinArray();
        this.secArrayString = this.getMinArray();

        setData();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the stored locale and its calendar follow the new configuration; the labels already
        // on the wheels, including the AM/PM names, are not rebuilt.
        setCurrentLocale(newConfig.locale);
    }

    /**
     * Sets the current locale.
     *
     * @param locale The current locale.
     */
    private void setCurrentLocale(Locale locale) {
        // Returns early when the locale is unchanged, so the calendar is created only on a real
        // change; the first call always proceeds because mCurrentLocale starts as null.
        if (locale.equals(mCurrentLocale)) {
            return;
        }
        mCurrentLocale = locale;
        mTempCalendar = Calendar.getInstance(locale);
    }

    /**
     * Returns a fresh label array for the current mode without touching the wheels: "00" to "23"
     * in 24-hour mode, or "1" to "12" without padding in AM/PM mode. The output is the same as
     * initHourArray.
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
     * Builds the labels the hour wheel is loaded with; in AM/PM mode they start at "1", so index i
     * shows hour i + 1 and index 11 shows 12.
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
     * Returns sixty two-digit labels, "00" to "59", so each index equals its value; both the
     * minute and second wheels use them.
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
     * Copies the first two AM/PM names in locale order, so position 0 on the AM/PM wheel stands
     * for AM and position 1 for PM.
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
        // Returns early when the mode is unchanged, so the hour labels are rebuilt and the
        // listeners reinstalled only on a real switch.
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
        // Rebuilds the hour labels for the new mode and reloads the wheels. The hour field is left
        // as it was and is read under the new mode's rules.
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
        // In AM/PM mode the stored 1 to 12 label is mapped into 0 to 23. For example, 12 AM gives
        // 12 % 12 = 0, 3 PM gives 3 + 12 = 15, and 12 PM gives 0 + 12 = 12.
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

    public int getCurrentSecond() {
        return sec;
    }


    /**
     * Sends a TYPE_VIEW_SELECTED accessibility event on every change, then reports the hour of day
     * from getCurrentHour with the minute, second and AM flag.
     */
    private void onTimeChanged() {
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);

        if (mOnTimeChangedListener != null) {
            mOnTimeChangedListener.onTimeChanged(this, getCurrentHour(),
                    getCurrentMinute(), getCurrentSecond(), mIsAm);
        }
    }

    /**
     * Set the current hour.
     */
    public void setCurrentHour(int currentHour) {

        // In AM/PM mode the hour of day is split into a half and a 1 to 12 label: 15 becomes PM
        // and 3, 12 becomes PM and stays 12, and 0 becomes AM and 12. In 24-hour mode the value is
        // kept as given.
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
        // The lookup string must match the label format: two digits in 24-hour mode, so 7 becomes
        // "07", and plain digits in AM/PM mode. A value with no matching label makes getNumData
        // return 0, which selects the first item.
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
     * Set the current second (0-59).
     */
    public void setCurrentSecond(int currentSecond) {
        // Follows the same rule as setCurrentMinute: an unchanged value is ignored, and the second
        // serves as the index into the 00 to 59 labels.
        if (currentSecond == getCurrentSecond()) {
            return;
        }
        sec = currentSecond;
        secWV.setValue(currentSecond);
        onTimeChanged();
    }

    /**
     * Formats hour and minute only. 24-hour mode gives "09:05". AM/PM mode gives the locale's AM
     * or PM name, a space, then the hour padded with a space and a zero, so 15:05 gives the PM
     * name followed by "  03:05".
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
            // 12 PM keeps 12, while 12 AM arrives as 0 and is shown as 00.
            if (!mIsAm && hour > 12) {
                hour = hour - 12;
            }
            rt += "" + (mAmPmStrings[index] + " ") + (hour < 10 ? (" 0" + hour) : (" " + hour));
            rt += (minute < 10 ? (":0" + minute) : (":" + minute));
        }
        return rt;
    }

    /**
     * Replaces the hour labels and reloads all wheels; the new labels must parse as integers,
     * because the hour listeners parse them and setCurrentHour looks up formatted hours among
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

}
