package qiku.xtime.ui.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import qiku.xtime.logic.utils.DisplayModeController;

@RunWith(RobolectricTestRunner.class)
public class StopWatchFiveFragmentTest {
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;

    private StopWatchFiveFragment host() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        StopWatchFiveFragment fragment = new StopWatchFiveFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String shown() {
        return ((TextView) activity.findViewById(R.id.stopwatch_time)).getText().toString();
    }

    private static void pass(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.dalrira.android.xtime_stopwatch", Context.MODE_PRIVATE);
    }

    @Test
    public void startPauseResumeResetKeepTheTimeInPreferences() {
        StopWatchFiveFragment fragment = host();
        assertSame(DisplayModeController.stopWatchView.getDigitClock(),
                activity.findViewById(R.id.stopwatch_digit_clock));
        assertEquals(2, DisplayModeController.stopWatchScroll.mViewPagePosition);

        click(R.id.stopwatch_start);
        assertEquals(1, prefs().getInt("sw_state", 0));
        pass(5000);
        assertTrue(shown().startsWith("00:04.9"));

        click(R.id.stopwatch_pause);
        assertEquals("00:05.00", shown());
        assertEquals(2, prefs().getInt("sw_state", 0));
        assertEquals(5000L, prefs().getLong("sw_accum_time", 0));
        pass(3000);
        assertEquals("00:05.00", shown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopwatch_resume).getVisibility());

        click(R.id.stopwatch_resume);
        assertEquals(1, prefs().getInt("sw_state", 0));
        pass(2000);
        click(R.id.stopwatch_pause);
        assertTrue(shown().startsWith("00:07.0"));
        assertEquals(7000L, fragment.getElapsedTime() / 100 * 100);

        click(R.id.stopwatch_reset);
        assertEquals("00:00.00", shown());
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopwatch_start).getVisibility());
    }

    @Test
    public void runningStopwatchContinuesInANewFragment() {
        host();
        click(R.id.stopwatch_start);
        pass(4000);
        controller.pause().stop().destroy();

        pass(61000);
        host();
        assertTrue(shown().startsWith("01:05."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopwatch_pause).getVisibility());
        pass(1000);
        assertTrue(shown().startsWith("01:06."));
    }

    @Test
    public void bootAndShutdownClearARunningStopwatch() {
        Context context = RuntimeEnvironment.getApplication();
        prefs().edit().putInt("sw_state", 1).putLong("sw_start_time", 100L)
                .putLong("sw_accum_time", 900L).commit();
        StopWatchFiveFragment.resetOnBoot(context);
        assertTrue(prefs().getAll().isEmpty());

        prefs().edit().putInt("sw_state", 1).putLong("sw_start_time", 100L).commit();
        StopWatchFiveFragment.resetState(context);
        assertTrue(prefs().getAll().isEmpty());

        host();
        assertEquals("00:00.00", shown());
    }
}
