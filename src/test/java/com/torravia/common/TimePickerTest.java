package com.torravia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalrira.android.xtime.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TimePickerTest {
    private TimePicker picker;
    private int[] reported;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        picker = new TimePicker(activity);
        activity.setContentView(picker);
        ShadowLooper.idleMainLooper();
        // In 12-hour mode 11:30 is AM, one step below noon, so one turn crosses to PM.
        picker.setIs24HourView(false);
        picker.setCurrentHour(11);
        picker.setCurrentMinute(30);
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute, boolean isAm) {
                // This keeps the latest callback as hour of day, minute, and 1 for AM or 0 for PM.
                reported = new int[] {hourOfDay, minute, isAm ? 1 : 0};
            }
        });
    }

    /** Drags the wheel by dy px slowly enough not to fling. */
    private void drag(View wheel, float dy) {
        // MOVE comes 2 s after DOWN and UP 4 s after, which keeps the velocity far below a fling.
        // The tests treat a fifth of a wheel's height as one item.
        long t = SystemClock.uptimeMillis();
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }

    @Test
    public void turningTheHourWheelPastElevenFlipsToPm() {
        assertEquals(11, picker.getCurrentHour());
        View hourWheel = picker.findViewById(R.id.time_hour);
        // A zero height would make the drag distance zero and the wheel would not move.
        assertTrue(hourWheel.getHeight() > 0);
        // One item up: the wheel shows 12, which in 12-hour mode is noon.
        drag(hourWheel, -hourWheel.getHeight() / 5f);
        assertEquals(12, picker.getCurrentHour());
        assertEquals(12, reported[0]);
        assertEquals(0, reported[2]);
        assertEquals("PM 12:30", picker.getCurrentTimeString().replaceAll("\\s+", " ").trim());

        // The hour wheel's height is reused, which assumes the minute wheel has the same item
        // height.
        drag(picker.findViewById(R.id.time_minute), -hourWheel.getHeight() / 5f);
        assertEquals(31, picker.getCurrentMinute());
        assertEquals(12, picker.getCurrentHour());
    }

    @Test
    public void theAmPmWheelMovesTheHourToTheOtherHalf() {
        View apmWheel = picker.findViewById(R.id.time_apm);
        drag(apmWheel, -apmWheel.getHeight() / 5f);
        // From 11 AM the other half is 11 PM, which is 23 as hour of day.
        assertEquals(23, picker.getCurrentHour());
        assertFalse(reported[2] == 1);
        // The two-item wheel does not wrap: a second turn the same way stays on PM.
        drag(apmWheel, -apmWheel.getHeight() / 5f);
        assertEquals(23, picker.getCurrentHour());
    }
}
