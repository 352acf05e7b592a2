package qiku.xtime.ui.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Test
    public void rowSurvivesCursorToAlarmToParcelToAlarm() {
        MatrixCursor c = new MatrixCursor(Alarm.AlarmColumns.PROJECTION);
        // Values follow PROJECTION order: id, hour, minutes, days, time, delayed alert time,
        // enabled, delayenabled, vibrate, label, alert, volume, volumehover, background, alertway,
        // skiponce.
        c.addRow(new Object[] {7, 6, 45, 31, 0L, 1700000000000L, 1, 1, 2, "Gym",
                "content://media/internal/audio/media/12", 5, 3, "", 3, 1700000600000L});
        c.moveToFirst();
        Alarm alarm = new Alarm(c);
        // latestalerttime is not read from the cursor. It is set by hand so the parcel round trip
        // covers it too.
        alarm.latestalerttime = 1700000300000L;

        // As AlarmHelper hands an alarm to the ringing side: raw bytes read back by Alarm.CREATOR.
        Parcel out = Parcel.obtain();
        alarm.writeToParcel(out, 0);
        // Turn the parcel into bytes and read them into a fresh Parcel, as when the alarm is
        // passed along in raw form.
        byte[] raw = out.marshall();
        Parcel in = Parcel.obtain();
        in.unmarshall(raw, 0, raw.length);
        // unmarshall leaves the position at the end, so rewind before reading.
        in.setDataPosition(0);
        Alarm back = Alarm.CREATOR.createFromParcel(in);

        assertEquals(7, back.id);
        assertEquals(6, back.hour);
        assertEquals(45, back.minutes);
        assertEquals(31, back.daysOfWeek.getBits());
        assertEquals(0L, back.time);
        assertEquals(1700000000000L, back.delayalerttime);
        assertTrue(back.enabled);
        assertTrue(back.delayenabled);
        assertEquals(2, back.vibrate);
        assertEquals("Gym", back.getLabel());
        assertEquals("content://media/internal/audio/media/12", back.alert.toString());
        assertEquals(5, back.volume);
        assertEquals(3, back.volumehover);
        assertEquals("", back.background.toString());
        assertEquals(3, back.alertway);
        assertEquals(1700000600000L, back.skiponce);
        assertEquals(1700000300000L, back.latestalerttime);
        // Matching toString output also checks the round trip as a whole.
        assertEquals(alarm.toString(), back.toString());
    }

    @Test
    public void emptyLabelFallsBackToTheDefault() {
        MatrixCursor c = new MatrixCursor(Alarm.AlarmColumns.PROJECTION);
        // Null label, alert and background columns must still build an alarm; a null alert becomes
        // an empty uri.
        c.addRow(new Object[] {1, 7, 0, 127, 0, 0, 0, 0, 0, null, null, 7, 0, null, 1, 0});
        c.moveToFirst();
        Alarm alarm = new Alarm(c);
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(alarm.enabled);
        // An empty label falls back to the default label string.
        assertEquals("Alarm", alarm.getLabelOrDefault(context));
        assertEquals("", alarm.alert.toString());
    }

    /** Wednesday 1 May 2024, 00:00. */
    private static Calendar wednesday() {
        Calendar c = Calendar.getInstance();
        // clear() resets every field, including the time of day, so only the date is set.
        c.clear();
        c.set(2024, Calendar.MAY, 1);
        return c;
    }

    @Test
    public void weekdaySetGivesNextDayAndText() {
        Context context = RuntimeEnvironment.getApplication();
        // Bits 0 and 4: Monday and Friday.
        Alarm.DaysOfWeek monFri = new Alarm.DaysOfWeek(1 | 16);
        assertTrue(monFri.isRepeating());
        // From Wednesday, Friday is two days ahead.
        assertEquals(2, monFri.daysUntilNext(wednesday()));   // Friday
        assertEquals(5, monFri.findSkipOffset(wednesday()));  // Friday skipped: Monday
        assertEquals("Mon, Fri", monFri.getRepeatText(context, false, true));
        assertEquals("Monday, Friday", monFri.getRepeatDescription(context, false));

        Alarm.DaysOfWeek once = new Alarm.DaysOfWeek(0);
        assertFalse(once.isRepeatSet());
        // With no repeat days the offset is 0: the alarm is not moved to another day.
        assertEquals(0, once.daysUntilNext(wednesday()));
        assertEquals("", once.getRepeatText(context, false, true));
        assertEquals("Never", once.format(context, true));
        assertEquals("Weekdays", new Alarm.DaysOfWeek(31).format(context, false));
    }

    @Test
    public void everyDayRingsTodayAndSkipsToTomorrow() {
        Context context = RuntimeEnvironment.getApplication();
        Alarm.DaysOfWeek every = new Alarm.DaysOfWeek(127);
        assertEquals(0, every.daysUntilNext(wednesday()));
        // Skipping today's ring moves an every-day alarm to tomorrow.
        assertEquals(1, every.findSkipOffset(wednesday()));
        assertEquals("Every day", every.getRepeatText(context, false, false));
    }

    @Test
    public void holidayAwareFollowsTheHolidayFlags() {
        Context context = RuntimeEnvironment.getApplication();
        Alarm.DaysOfWeek workdays = new Alarm.DaysOfWeek(Alarm.DaysOfWeek.HOLIDAY);
        // Wed..Fri off, Saturday a make-up workday, Sunday normal (weekend), Monday normal.
        int[] flags = {1, 1, 1, -10, 0, 0, 0, 0, 0};
        // Index 0 is Wednesday. Thursday and Friday are off, and Saturday's -10 makes it the first
        // working day, at offset 3.
        assertEquals(3, workdays.nextNonHolidayOffset(wednesday(), flags));
        // Skipping Saturday passes the normal weekend Sunday and lands on Monday, at offset 5.
        assertEquals(5, workdays.findSkipOffset(wednesday(), flags));
        // No holiday data: a plain Monday-to-Friday alarm, so Wednesday itself.
        assertEquals(0, workdays.nextNonHolidayOffset(wednesday(), new int[10]));
        // The holiday note appears only when the last argument is true.
        assertEquals("Workdays (skips public holidays)", workdays.getRepeatText(context, false, true));
        assertEquals("Weekdays", workdays.getRepeatText(context, false, false));
    }
}
