package qiku.xtime.ui.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.widget.QkSwitch;
import com.dalrira.android.xtime.R;
import com.torravia.common.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import qiku.xtime.logic.service.ProtectAlarmService;

/** The alarm jobs, each run from its start through intents, AlarmManager and the provider. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    private Application app;
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        AlarmApplication.setCursor(null);
        AlarmHelper.setNextAlarmTriggered(false);
    }

    /** The next occurrence of h:m from now; the current minute counts as passed. */
    private static long nextAt(int hour, int minute, int extraDays) {
        Calendar now = Calendar.getInstance();
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (!c.after(now)) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        c.add(Calendar.DAY_OF_YEAR, extraDays);
        return c.getTimeInMillis();
    }

    /** The pending alarm alert (the AlarmManager entry that broadcasts ALARM_ALERT). */
    private ShadowAlarmManager.ScheduledAlarm nextAlert() {
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (AlarmHelper.ACTION_ALARM_ALERT.equals(i.getAction())
                    && (next == null || a.getTriggerAtMs() < next.getTriggerAtMs())) {
                next = a;
            }
        }
        return next;
    }

    private Alarm alarm(int id) {
        return AlarmHelper.getAlarmById(app.getContentResolver(), id);
    }

    private int count() {
        Cursor c = AlarmHelper.queryAllAlarms(app.getContentResolver());
        int n = c.getCount();
        c.close();
        return n;
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        boolean ok = done.call();
        for (int i = 0; i < 100 && !ok; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            ok = done.call();
        }
        assertTrue(ok);
    }

    /** Starts the service an intent was sent to, as the system would. */
    private static void runService(Class<? extends android.app.Service> cls, Intent intent) {
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** The broadcast AlarmManager sends for an alarm due now (AlarmHelper.scheduleAlarmAlert). */
    private Intent alertBroadcast(Alarm a) {
        a.time = System.currentTimeMillis();
        Parcel out = Parcel.obtain();
        a.writeToParcel(out, 0);
        Intent i = new Intent(AlarmHelper.ACTION_ALARM_ALERT);
        i.setClassName(app, "qiku.xtime.ui.alarmclock.AlarmReceiver");
        i.putExtra(AlarmHelper.EXTRA_ALARM_RAW, out.marshall());
        return i;
    }

    /** Broadcast -> AlarmReceiver -> ProtectAlarmService -> AlarmKlaxon -> the alert screen. */
    private Intent ring(Alarm a) throws Exception {
        app.sendBroadcast(alertBroadcast(a));
        ShadowLooper.idleMainLooper();
        Intent toProtect = shadowOf(app).getNextStartedService();
        assertEquals(ProtectAlarmService.class.getName(), toProtect.getComponent().getClassName());
        runService(ProtectAlarmService.class, toProtect);
        final Intent[] toKlaxon = new Intent[1];
        waitFor(() -> (toKlaxon[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(AlarmHelper.ACTION_ALARM_ALERT, toKlaxon[0].getAction());
        runService(AlarmKlaxon.class, toKlaxon[0]);
        final Intent[] alert = new Intent[1];
        waitFor(() -> (alert[0] = shadowOf(app).getNextStartedActivity()) != null);
        return alert[0];
    }

    @Test
    public void alarmAddedInTheEditorIsListedAndScheduled() {
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        SetAlarm editor = Robolectric.buildActivity(SetAlarm.class,
                new Intent(app, SetAlarm.class).putExtra("alarm_id", -1)).setup().get();
        TimePicker picker = editor.findViewById(R.id.timepicker_view);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(15);
        editor.findViewById(R.id.tv_ok).performClick();
        assertTrue(editor.isFinishing());

        assertEquals(4, count());
        Alarm added = alarm(4);
        assertEquals(hour, added.hour);
        assertEquals(15, added.minutes);
        assertTrue(added.enabled);
        ShadowAlarmManager.ScheduledAlarm next = nextAlert();
        assertEquals(nextAt(hour, 15, 0), next.getTriggerAtMs());
        Intent fired = shadowOf(next.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AlarmClockFragment()).commitNow();
        ListView list = host.findViewById(R.id.alarms_list);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void alarmBroadcastReachesTheKlaxonAndOpensTheAlert() throws Exception {
        Alarm a = alarm(1);
        Intent alert = ring(a);
        assertEquals(AlarmAlert.class.getName(), alert.getComponent().getClassName());
        Alarm shown = alert.getParcelableExtra(AlarmHelper.EXTRA_ALARM);
        assertEquals(1, shown.id);
        // The ringing alarm has no label: its notification shows the default one.
        waitFor(() -> shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(1) != null);
        Notification n = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.default_label),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void snoozeSchedulesTheAlarmAgainAfterTheSnoozeMinutes() throws Exception {
        Alarm a = alarm(3);
        AlarmAlert screen = Robolectric.buildActivity(AlarmAlert.class,
                new Intent(app, AlarmAlert.class).putExtra(AlarmHelper.EXTRA_ALARM, a)).setup().get();
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.snoozeView).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(AlarmHelper.ACTION_ALARM_ALERT, shadowOf(app).getNextStoppedService().getAction());

        Alarm snoozed = alarm(3);
        assertTrue(snoozed.delayenabled);
        long fiveMinutes = 5 * 60 * 1000;
        assertTrue(snoozed.delayalerttime >= before + fiveMinutes);
        assertTrue(snoozed.delayalerttime <= System.currentTimeMillis() + fiveMinutes);
        assertEquals(snoozed.delayalerttime, nextAlert().getTriggerAtMs());

        // The snooze notification cancels the snooze through AlarmReceiver.
        Notification n = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(3);
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent toProtect = shadowOf(app).getNextStartedService();
        runService(ProtectAlarmService.class, toProtect);
        ShadowLooper.idleMainLooper();
        assertTrue(!alarm(3).delayenabled);
        assertNull(nextAlert());
    }

    @Test
    public void dismissStopsTheKlaxonAndTheNextRepeatIsScheduled() throws Exception {
        Calendar now = Calendar.getInstance();
        int id = AlarmHelper.insertAlarm(app, -1, true, now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), new Alarm.DaysOfWeek(127), 0, "Gym",
                "", 7, 0, false, "", 1);
        Intent alertIntent = ring(alarm(id));
        AlarmAlert screen = Robolectric.buildActivity(AlarmAlert.class, alertIntent).setup().get();
        app.sendBroadcast(new Intent(AlarmHelper.ACTION_DISMISS));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals(AlarmKlaxon.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Every day at the current minute: the next ring is tomorrow.
        assertEquals(nextAt(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0),
                nextAlert().getTriggerAtMs());
    }

    @Test
    public void switchAndSkipOnceInTheListChangeTheSchedule() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AlarmClockFragment()).commitNow();
        ListView list = host.findViewById(R.id.alarms_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Row 0 is the seeded 7:00 every-day alarm, off.
        QkSwitch sw = list.getChildAt(0).findViewById(R.id.alarm_on_off_switch);
        sw.setChecked(true);
        assertTrue(alarm(1).enabled);
        assertEquals(nextAt(7, 0, 0), nextAlert().getTriggerAtMs());
        ShadowLooper.idleMainLooper();

        // Switching a repeating alarm off offers to skip the next ring only.
        sw.setChecked(false);
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView choices = findList(dialog.getWindow().getDecorView());
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        Alarm skipped = alarm(1);
        assertTrue(skipped.enabled);
        assertEquals(nextAt(7, 0, 0), skipped.skiponce);
        assertEquals(nextAt(7, 0, 1), nextAlert().getTriggerAtMs());
    }

    private static ListView findList(android.view.View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    @Test
    public void bootReschedulesTheEnabledAlarms() {
        ContentValues on = new ContentValues();
        on.put("enabled", 1);
        app.getContentResolver().update(ContentUris.withAppendedId(
                Alarm.AlarmColumns.CONTENT_URI, 2), on, null, null);
        assertNull(nextAlert());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Seeded alarm 2: 8:30 on weekdays.
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(nextAlert().getTriggerAtMs());
        assertEquals(8, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, next.get(Calendar.MINUTE));
        int day = next.get(Calendar.DAY_OF_WEEK);
        assertTrue(day != Calendar.SATURDAY && day != Calendar.SUNDAY);
        assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
    }

    @Test
    public void elderEditorSavesTheAlarm() {
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24;
        SetAlarmOld editor = Robolectric.buildActivity(SetAlarmOld.class,
                new Intent(app, SetAlarmOld.class).putExtra("alarm_id", -1)).setup().get();
        TimePicker picker = editor.findViewById(R.id.timepicker_view);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(40);
        editor.findViewById(R.id.Button_SATURDAY).performClick();
        editor.findViewById(R.id.tv_ok).performClick();
        Alarm added = alarm(4);
        assertNotNull(added);
        assertEquals(hour, added.hour);
        assertEquals(40, added.minutes);
        assertEquals(1 << 5, added.daysOfWeek.getBits());
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(nextAlert().getTriggerAtMs());
        assertEquals(Calendar.SATURDAY, next.get(Calendar.DAY_OF_WEEK));
        assertEquals(hour, next.get(Calendar.HOUR_OF_DAY));
    }
}
