package com.dalrira.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.dalrira.android.widget.drawble.SwitchDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QkSwitchTest {

    private final List<Boolean> changes = new ArrayList<Boolean>();

    private QkSwitch newSwitch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QkSwitch sw = new QkSwitch(activity);
        activity.setContentView(sw);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                changes.add(isChecked);
            }
        });
        return sw;
    }

    /**
     * Sends down at fromX, one move only when x changes, then up at toX, 10 ms apart. Equal x
     * values act as a tap.
     */
    private static void gesture(QkSwitch sw, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        sw.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        if (fromX != toX) {
            sw.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        }
        sw.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void tapTogglesAndReportsToTheListener() {
        QkSwitch sw = newSwitch();
        assertTrue(sw.getButtonDrawable_2() instanceof SwitchDrawable);
        sw.performClick();
        assertTrue(sw.isChecked());
        // A tap made of touch events toggles the switch just like performClick().
        gesture(sw, 20, 20);
        assertFalse(sw.isChecked());
        assertEquals(2, changes.size());
        assertEquals(Boolean.TRUE, changes.get(0));
        assertEquals(Boolean.FALSE, changes.get(1));
    }

    @Test
    public void swipeTogglesOnlyTowardItsDirection() {
        QkSwitch sw = newSwitch();
        gesture(sw, 30, 10);          // left while off: stays off
        assertFalse(sw.isChecked());
        gesture(sw, 10, 30);          // right while off: on
        assertTrue(sw.isChecked());
        gesture(sw, 10, 30);          // right while on: stays on
        assertTrue(sw.isChecked());
        gesture(sw, 30, 10);          // left while on: off
        assertFalse(sw.isChecked());
        assertEquals(2, changes.size());
    }

    @Test
    public void swipeThenHoldingStillBeforeLiftingIsNoTap() {
        // The switch starts on. The second move has no x change, and lifting after it must still
        // count as a right swipe, not a tap that would turn the switch off.
        QkSwitch sw = newSwitch();
        sw.setChecked(true);
        long t = SystemClock.uptimeMillis();
        sw.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sw.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 30, 10, 0));
        sw.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 30, 10, 0));
        sw.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 30, 10, 0));
        assertTrue(sw.isChecked());          // right while on: stays on
    }

    @Test
    public void disabledSwitchIgnoresGesturesAndSetsImmediately() {
        QkSwitch sw = newSwitch();
        // While disabled, touches change nothing. setCheckedImmediately still works and reports
        // exactly one change.
        sw.setEnabled(false);
        gesture(sw, 20, 20);
        assertFalse(sw.isChecked());
        sw.setCheckedImmediately(true);
        assertTrue(sw.isChecked());
        assertEquals(1, changes.size());
    }
}
