package qiku.xtime.ui.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import qiku.xtime.logic.service.ProtectAlarmService;

/** The rules the alarm jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    private Application app;
    /**
     * Read once, so hour, minute and the day bit all come from one instant. Example: Sunday is
     * DAY_OF_WEEK 1, so its bit is (1 + 5) % 7 = 6.
     */
    private final Calendar now = Calendar.getInstance();
    private final int hour = now.get(Calendar.HOUR_OF_DAY);
    private final int minute = now.get(Calendar.MINUTE);
    /** Today's bit in a DaysOfWeek mask: bit 0 Monday ... bit 6 Sunday. */
    private final int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clear the cursor held by AlarmApplication so no test starts with one left by another.
        AlarmApplication.setCursor(null);
    }

    /** The time hour:minute, days after today. */
    private long daysAhead(int days) {
        // Clone, so the shared now stays unchanged. Seconds and milliseconds are zeroed because
        // alarm times fall on the minute.
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Adding to DAY_OF_YEAR rolls over month and year ends.
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTimeInMillis();
    }

    private long next(int bits) {
        // Uses the current hour and minute as the alarm time, so the target minute is always the
        // one just reached.
        return AlarmHelper.computeNextAlarmTime(null, hour, minute, new Alarm.DaysOfWeek(bits))
                .getTimeInMillis();
    }

    @Test
    public void nextTimeAcrossDaysAndTheWeekEnd() {
        // The current minute counts as passed: a one-shot alarm for it rings tomorrow.
        assertEquals(daysAhead(1), next(0));
        // Repeating on the weekday three days from now.
        assertEquals(daysAhead(3), next(1 << ((today + 3) % 7)));
        // Repeating only on today's weekday: past the week end, to the same day next week.
        assertEquals(daysAhead(7), next(1 << today));
        // With every day set, today's minute has passed, so the next ring is tomorrow.
        assertEquals(daysAhead(1), next(127));
    }

    @Test
    public void holidayAwareRepeatRingsOnTheNextWeekdayWithoutHolidayData() {
        int days = 1;
        // Bits 5 and 6 are Saturday and Sunday. Step past them to the first Monday-to-Friday day
        // after today; from Friday (4), days ends at 3.
        while ((today + days) % 7 >= 5) {
            days++;
        }
        assertEquals(daysAhead(days), next(Alarm.DaysOfWeek.HOLIDAY));
    }

    private ListView showList(FragmentActivity host) {
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AlarmClockFragment()).commitNow();
        ListView list = host.findViewById(R.id.alarms_list);
        // The ListView is measured and laid out by hand so its child views exist for findViewById
        // and getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void atMostTwentyFourAlarms() {
        // These 21 rows plus the three seeded alarms reach the limit of 24.
        for (int i = 0; i < 21; i++) {
            ContentValues v = new ContentValues();
            v.put("hour", i);
            app.getContentResolver().insert(Alarm.AlarmColumns.CONTENT_URI, v);
        }
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        showList(host);
        host.findViewById(R.id.alarm_clock_bottombar_add).performClick();
        // At the limit, the add button starts no activity and shows the limit toast instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.alarmclock_max_number), ShadowToast.getTextOfLatestToast());

        // Removes the alarm inserted with hour 20, which brings the count below the limit.
        app.getContentResolver().delete(Alarm.AlarmColumns.CONTENT_URI, "hour=20", null);
        // Let the change notification reach the list before the next click.
        ShadowLooper.idleMainLooper();
        host.findViewById(R.id.alarm_clock_bottombar_add).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(SetAlarm.class.getName(), add.getComponent().getClassName());
        // The add screen is opened with alarm_id -1, meaning no existing alarm.
        assertEquals(-1, add.getIntExtra("alarm_id", 0));
    }

    @Test
    public void anEmptyLabelIsNotShownInTheList() {
        ContentValues v = new ContentValues();
        v.put("message", "Gym");
        // Row 1 is shown first in the list. Its label is shown with a trailing comma.
        app.getContentResolver().update(Alarm.AlarmColumns.CONTENT_URI, v, "_id=1", null);
        ListView list = showList(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        TextView labelled = list.getChildAt(0).findViewById(R.id.label);
        assertEquals(View.VISIBLE, labelled.getVisibility());
        assertEquals("Gym,", labelled.getText().toString());
        // The next alarm has no label, so its label view is hidden instead of showing empty text.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.label).getVisibility());
    }

    @Test
    public void anAlarmMoreThanHalfAnHourLateIsNotRungAndAOneShotIsTurnedOff() throws Exception {
        ContentValues on = new ContentValues();
        on.put("enabled", 1);
        // Enable the one-shot alarm first; otherwise its being turned off could not be observed.
        app.getContentResolver().update(Alarm.AlarmColumns.CONTENT_URI, on, "_id=3", null);
        Alarm a = AlarmHelper.getAlarmById(app.getContentResolver(), 3);
        // 31 minutes late, just past the half-hour limit.
        a.time = System.currentTimeMillis() - 31 * 60 * 1000;
        Parcel out = Parcel.obtain();
        a.writeToParcel(out, 0);
        Intent alert = new Intent(AlarmHelper.ACTION_ALARM_ALERT)
                .putExtra(AlarmHelper.EXTRA_ALARM_RAW, out.marshall());
        Robolectric.buildService(ProtectAlarmService.class,
                new Intent().putExtra(AlarmHelper.EXTRA_ALARM_RAW, alert)).create().startCommand(0, 1);
        // The alarm is turned off asynchronously. Poll for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && AlarmHelper.getAlarmById(app.getContentResolver(), 3).enabled; i++) {
            Thread.sleep(20);
        }
        assertFalse(AlarmHelper.getAlarmById(app.getContentResolver(), 3).enabled);
        // No service is started to ring the late alarm.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
