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
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.widget.QkSwitch;
import com.dalrira.android.xtime.R;
import com.iflytek.tts.TtsService.Tts;
import com.torravia.common.TimePicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import qiku.xtime.logic.service.AssistService;
import qiku.xtime.logic.service.ProtectAlarmService;
import qiku.xtime.logic.utils.AlarmNotificationHelper;
import qiku.xtime.logic.weather_appconf.WeatherDataUtil;
import qiku.xtime.logic.weather_appconf.WeatherManager;
import qiku.xtime.ui.setting.XTimeSettingsActivity;

/** The alarm jobs, each run from its start through intents, AlarmManager and the provider. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    private Application app;
    private AlarmManager alarmManager;
    private AlarmKlaxon klaxon;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // This static state would otherwise carry from one test into the next.
        AlarmApplication.setCursor(null);
        AlarmHelper.setNextAlarmTriggered(false);
        // Every media source reports a 1000 ms duration with no preparation delay, so the klaxon's
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The alarm list looks up the next alarm on threads of its own that post to its views: let them end in this test. */
    @After
    public void tearDown() throws InterruptedException {
        finishListThreads();
    }

    /**
     * Joins, for up to 2 s each, every thread with a frame in AlarmClockFragment or one of its
     * inner classes. It then drains the main looper so their posted view updates run inside this
     * test.
     */
    public static void finishListThreads() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(AlarmClockFragment.class.getName())) {
                    thread.join(2000);
                    break;
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The next occurrence of h:m from now; the current minute counts as passed. */
    private static long nextAt(int hour, int minute, int extraDays) {
        Calendar now = Calendar.getInstance();
        Calendar c = (Calendar) now.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time equal to now counts as passed: at exactly 7:00:00.000, nextAt(7, 0, 0) is
        // tomorrow 7:00. extraDays is added after that step.
        if (!c.after(now)) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        c.add(Calendar.DAY_OF_YEAR, extraDays);
        return c.getTimeInMillis();
    }

    /** The pending alarm alert (the AlarmManager entry that broadcasts ALARM_ALERT). */
    private ShadowAlarmManager.ScheduledAlarm nextAlert() {
        ShadowAlarmManager.ScheduledAlarm next = null;
        // AlarmManager also holds timeout and notice entries; only ALARM_ALERT entries count, and
        // the earliest one wins.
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

    /**
     * Checks once, then up to 100 rounds of 20 ms looper time plus a 20 ms sleep, about 4 s in
     * all, before the final assert.
     */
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
    private static <T extends android.app.Service> T runService(Class<T> cls, Intent intent) {
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    /** The broadcast AlarmManager sends for an alarm due now (AlarmHelper.scheduleAlarmAlert). */
    private Intent alertBroadcast(Alarm a) {
        // Stamped with the current time so the broadcast carries the alarm due now.
        a.time = System.currentTimeMillis();
        Parcel out = Parcel.obtain();
        // The alarm travels as marshalled parcel bytes under EXTRA_ALARM_RAW, not as a Parcelable
        // extra.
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
        // AlarmReceiver does not start the klaxon itself; each hop of the chain is checked and run
        // by hand.
        Intent toProtect = shadowOf(app).getNextStartedService();
        assertEquals(ProtectAlarmService.class.getName(), toProtect.getComponent().getClassName());
        runService(ProtectAlarmService.class, toProtect);
        final Intent[] toKlaxon = new Intent[1];
        // The forward to the klaxon may come later than the service start, so it is polled; the
        // array carries the value out of the lambda.
        waitFor(() -> (toKlaxon[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(AlarmHelper.ACTION_ALARM_ALERT, toKlaxon[0].getAction());
        klaxon = runService(AlarmKlaxon.class, toKlaxon[0]);
        final Intent[] alert = new Intent[1];
        waitFor(() -> (alert[0] = shadowOf(app).getNextStartedActivity()) != null);
        return alert[0];
    }

    @Test
    public void alarmAddedInTheEditorIsListedAndScheduled() {
        // Two hours ahead, wrapping past midnight (23 gives 1), keeps the ring clear of the
        // current minute.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        SetAlarm editor = Robolectric.buildActivity(SetAlarm.class,
                new Intent(app, SetAlarm.class).putExtra("alarm_id", -1)).setup().get();
        TimePicker picker = editor.findViewById(R.id.timepicker_view);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(15);
        editor.findViewById(R.id.tv_ok).performClick();
        assertTrue(editor.isFinishing());

        // Three alarms are seeded, so the new one gets id 4.
        assertEquals(4, count());
        Alarm added = alarm(4);
        assertEquals(hour, added.hour);
        assertEquals(15, added.minutes);
        assertTrue(added.enabled);
        ShadowAlarmManager.ScheduledAlarm next = nextAlert();
        assertEquals(nextAt(hour, 15, 0), next.getTriggerAtMs());
        Intent fired = shadowOf(next.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());

        // The fragment is hosted in a plain FragmentActivity so the list can be checked without
        // the app's main screen.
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
        // The notification id is the alarm id; alarm 1 uses notification 1.
        assertEquals(1, shown.id);
        // The ringing alarm has no label: its notification shows the default one.
        waitFor(() -> shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(1) != null);
        Notification n = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.default_label),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** Wakes the thread running the task from its sleep; false while no such thread runs. */
    private static boolean interrupt(String task) {
        // Only the first thread with a frame of that class is interrupted.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (task.equals(frame.getClassName())) {
                    t.getKey().interrupt();
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void alertStartedWithoutAnAlarmCanBePaused() {
        // No alarm extra at all: the screen must survive setup and pause.
        Robolectric.buildActivity(AlarmAlert.class, new Intent()).setup().pause();
    }

    @Test
    public void ringingWithVoiceOnAsksTheEngineToSpeakTimeAndWeather() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        try {
            // These choose the xunfei engine and turn on voice for alarms, so the klaxon speaks.
            app.getSharedPreferences("setting_voice_preferences", Context.MODE_PRIVATE).edit()
                    .putString("usedVoice", "xunfei").commit();
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("xtime_voice_alarm", "1").commit();
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(new Date());
            // The {date} placeholder becomes today's date, so row 440305 is stored as today's
            // weather.
            String json = new JSONObject(new String(Files.readAllBytes(Paths.get("src/test/resources/standin/inland.json")),
                    StandardCharsets.UTF_8).replace("{date}", today)).getJSONObject("rows").getJSONObject("440305").toString();
            WeatherDataUtil.saveWeatherData(app, json, WeatherManager.SOURCE_360);
            waitFor(() -> WeatherManager.getInstance(app).getLastWeatherData() != null);
            // SPOKEN collects what the engine is asked to say; earlier tests may have left entries
            // in it.
            Tts.SPOKEN.clear();

            ring(alarm(1));
            // The engine is asked 3 s after the ring, by a sleeping thread: wake it early.
            String task = klaxon.xunfeiSpeechTask.getClass().getName();
            // The speech thread may not have started yet, so the interrupt is retried until it
            // finds the thread.
            waitFor(() -> interrupt(task));
            waitFor(() -> !Tts.SPOKEN.isEmpty());
            // Wakes the thread again if it is still sleeping, so it does not keep running into
            // later tests.
            interrupt(task);
            String spoken = Tts.SPOKEN.get(0);
            // The check starts after the first full-width comma. With no comma, indexOf gives -1
            // and the check starts at 0.
            assertTrue(spoken, spoken.startsWith(app.getString(R.string.voiceinfo_alarmforyou),
                    spoken.indexOf('，') + 1));
            assertTrue(spoken, spoken.contains(app.getString(R.string.tts_dian)));
            // The phrase comes from row 440305 of inland.json.
            assertTrue(spoken, spoken.contains("今天多云. ，温度16到25度"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
    }

    /** The AlarmManager entry whose intent has this action, or null. */
    private ShadowAlarmManager.ScheduledAlarm scheduled(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    /** Waits for a service start with this action; checks the manifest sends it to cls. */
    private Intent started(String action, Class<?> cls) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains the started services, dropping those with other actions.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (action.equals(i.getAction())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return resolved(found[0], cls);
    }

    /** The intent, once checked that the manifest sends it to cls. */
    private Intent resolved(Intent intent, Class<?> cls) {
        // The manifest is asked which service handles the intent, so a wrong intent filter fails
        // here.
        assertEquals(cls.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        return intent;
    }

    @Test
    public void anAlarmLeftRingingTimesOutWithASilencedNotice() throws Exception {
        ring(alarm(1));
        ShadowAlarmManager.ScheduledAlarm timeout = scheduled("alarm_killed_elapsed");
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeout.type);
        // The ring time is 3 minutes by default; the timeout fires 2 s before it ends.
        long left = timeout.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime();
        // 180 s minus 2 s gives 178 s at most; the lower bound leaves 8 s for time spent ringing.
        assertTrue(left > 170_000 && left <= 178_000);

        // The timeout is fired by hand: the klaxon stops itself, then AssistService posts the
        // notice formatted with 0.
        timeout.operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(klaxon).isStoppedBySelf());
        runService(AssistService.class, started(AlarmHelper.ALARM_KILLED, AssistService.class));
        assertEquals(app.getString(R.string.alarm_alert_alert_silenced, 0),
                notification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void preAlarmNoticeComesAnHourAheadAndClearingItSkipsTheNextRing() throws Exception {
        Calendar at = Calendar.getInstance();
        // 150 minutes ahead puts the hour-ahead wake 90 minutes out, so no notice is due yet.
        at.add(Calendar.MINUTE, 150);
        // DaysOfWeek(127) sets all seven day bits (0b1111111): the alarm repeats every day.
        int id = AlarmHelper.insertAlarm(app, -1, true, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE),
                new Alarm.DaysOfWeek(127), 0, "Run", "", 7, 0, false, "", 1);
        long ring = nextAt(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 0);
        // The notice is refreshed on a thread: AssistService is woken an hour before the ring.
        waitFor(() -> scheduled(AlarmHelper.ACTION_DELAY_NOTIFICATION) != null);
        ShadowAlarmManager.ScheduledAlarm wake = scheduled(AlarmHelper.ACTION_DELAY_NOTIFICATION);
        // 60 * 60 * 1000 = 3,600,000 ms, one hour before the ring.
        assertEquals(ring - 60 * 60 * 1000, wake.getTriggerAtMs());
        assertNull(notification(AlarmNotificationHelper.ALARM_NOTIFICATION_ID));

        // Instead of moving the clock an hour on, the alarm moves to half an hour from now.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 30);
        ContentValues v = new ContentValues();
        v.put("hour", soon.get(Calendar.HOUR_OF_DAY));
        v.put("minutes", soon.get(Calendar.MINUTE));
        app.getContentResolver().update(ContentUris.withAppendedId(Alarm.AlarmColumns.CONTENT_URI, id), v, null, null);
        long next = nextAt(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), 0);
        // AssistService runs with the scheduled wake intent, now with the alarm 30 minutes away.
        runService(AssistService.class, resolved(shadowOf(wake.operation).getSavedIntent(), AssistService.class));
        waitFor(() -> notification(AlarmNotificationHelper.ALARM_NOTIFICATION_ID) != null);
        assertEquals(app.getString(R.string.alarm_alert_predismiss_title),
                notification(AlarmNotificationHelper.ALARM_NOTIFICATION_ID).extras
                        .getCharSequence(Notification.EXTRA_TITLE).toString());

        // Clearing the notice skips the next ring of the repeating alarm; the day after stays.
        Intent cleared = shadowOf(notification(AlarmNotificationHelper.ALARM_NOTIFICATION_ID).deleteIntent)
                .getSavedIntent();
        assertEquals(AlarmHelper.ACTION_NOTIFICATION_CANCEL, cleared.getAction());
        runService(AssistService.class, resolved(cleared, AssistService.class));
        assertNull(notification(AlarmNotificationHelper.ALARM_NOTIFICATION_ID));
        // skiponce holds the time of the skipped ring. The alarm stays on, and every-day
        // repetition moves the next alert exactly 24 h on.
        assertEquals(next, alarm(id).skiponce);
        assertTrue(alarm(id).enabled);
        assertEquals(next + 24 * 60 * 60 * 1000, nextAlert().getTriggerAtMs());
    }

    /** An NFC tag's broadcast, as the manifest delivers it, up to the NFC alarm service. */
    private void nfcTag(int hour, int minute, int week, String label) throws Exception {
        // The package is set so the broadcast reaches the receiver declared in the manifest.
        app.sendBroadcast(new Intent(AlarmHelper.ACTION_NFC_SET_ALARM).setPackage(app.getPackageName())
                .putExtra("nfc_hour", hour).putExtra("nfc_minute", minute)
                .putExtra("nfc_week", week).putExtra("nfc_label", label));
        ShadowLooper.idleMainLooper();
        // The tag goes through ProtectAlarmService first, and that service starts
        // AlarmNfcAlarmService.
        runService(ProtectAlarmService.class, shadowOf(app).getNextStartedService());
        Intent toNfc = shadowOf(app).getNextStartedService();
        assertEquals(AlarmNfcAlarmService.class.getName(), toNfc.getComponent().getClassName());
        AlarmNfcAlarmService nfc = runService(AlarmNfcAlarmService.class, toNfc);
        // The service stops itself once it has written the alarm, so waiting on that means the
        // provider is up to date.
        waitFor(() -> shadowOf(nfc).isStoppedBySelf());
    }

    @Test
    public void nfcTagInsertsTheNfcAlarmAndLaterUpdatesIt() throws Exception {
        // Week 31 is 0b11111, the five day bits below Saturday's 1 << 5.
        nfcTag(6, 45, 31, "Tag");
        assertEquals(4, count());
        Alarm nfc = alarm(4);
        assertEquals(6, nfc.hour);
        assertEquals(45, nfc.minutes);
        assertEquals(31, nfc.daysOfWeek.getBits());
        assertEquals("Tag", nfc.label);
        assertTrue(nfc.enabled);
        // The NFC alarm's id is kept in this preference, so a second tag updates alarm 4 instead
        // of adding one.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt("nfc_alarmId", -1));

        // Week 0 sets no days, and the alert falls on the next 9:05.
        nfcTag(9, 5, 0, "Tag 2");
        assertEquals(4, count());
        assertEquals(9, alarm(4).hour);
        assertEquals(5, alarm(4).minutes);
        assertEquals("Tag 2", alarm(4).label);
        assertEquals(nextAt(9, 5, 0), nextAlert().getTriggerAtMs());
    }

    /** Long-presses a list row and picks an entry of the menu it opens. */
    private static void longPressAndPick(ListView list, int row, int choice) {
        // The long-click listener is called directly with the row's view and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row,
                list.getItemIdAtPosition(row));
        ShadowLooper.idleMainLooper();
        // The menu is the first ListView inside the latest dialog.
        ListView menu = findList(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        menu.performItemClick(menu.getChildAt(choice), choice, choice);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void longPressInTheListEnablesOrDeletesAndTheBarOpensSettings() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AlarmClockFragment()).commitNow();
        ListView list = host.findViewById(R.id.alarms_list);
        // Without measure and layout the ListView has no child rows, and getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView banner = host.findViewById(R.id.next_alarm);

        // Entry 0 turns on the seeded 7:00 alarm, which is off.
        longPressAndPick(list, 0, 0);
        assertTrue(alarm(1).enabled);
        assertEquals(nextAt(7, 0, 0), nextAlert().getTriggerAtMs());
        // The banner is set from the list's own threads, so it is polled.
        waitFor(() -> banner.getVisibility() == android.view.View.VISIBLE);
        // Under the default locale the banner text is English.
        assertTrue(banner.getText().toString(), banner.getText().toString().startsWith("Alarm in "));

        // Entry 1 deletes the alarm after the dialog's positive button confirms.
        longPressAndPick(list, 0, 1);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(alarm(1));
        assertNull(nextAlert());
        // Three seeded alarms minus the deleted one.
        assertEquals(2, list.getAdapter().getCount());

        host.findViewById(R.id.alarm_clock_bottombar_setting).performClick();
        assertEquals(XTimeSettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void snoozeSchedulesTheAlarmAgainAfterTheSnoozeMinutes() throws Exception {
        Alarm a = alarm(3);
        AlarmAlert screen = Robolectric.buildActivity(AlarmAlert.class,
                new Intent(app, AlarmAlert.class).putExtra(AlarmHelper.EXTRA_ALARM, a)).setup().get();
        // The snooze time is taken from the clock during the click, so it is bounded by readings
        // before and after it.
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.snoozeView).performClick();
        assertTrue(screen.isFinishing());
        // Snoozing stops the klaxon service that the ALARM_ALERT intent started.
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
        // Cancelling the snooze leaves no ALARM_ALERT entry scheduled.
        assertTrue(!alarm(3).delayenabled);
        assertNull(nextAlert());
    }

    @Test
    public void dismissStopsTheKlaxonAndTheNextRepeatIsScheduled() throws Exception {
        Calendar now = Calendar.getInstance();
        // Set for the current minute every day, so ringing it now is on time.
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
        // The switch listener runs synchronously, and the alarm is enabled before the next line.
        sw.setChecked(true);
        assertTrue(alarm(1).enabled);
        assertEquals(nextAt(7, 0, 0), nextAlert().getTriggerAtMs());
        ShadowLooper.idleMainLooper();

        // Switching a repeating alarm off offers to skip the next ring only.
        sw.setChecked(false);
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView choices = findList(dialog.getWindow().getDecorView());
        // Entry 0 skips only the next ring.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        Alarm skipped = alarm(1);
        assertTrue(skipped.enabled);
        // skiponce is the next 7:00, and the alert moves to the day after.
        assertEquals(nextAt(7, 0, 0), skipped.skiponce);
        assertEquals(nextAt(7, 0, 1), nextAlert().getTriggerAtMs());
    }

    /**
     * Depth-first search: it returns the first ListView found, or null.
     */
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
        // Enabling through the provider schedules nothing, so only the boot broadcast can set the
        // alert.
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
    public void elderListSwitchesAnAlarmOnAndAddsThroughTheElderEditor() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new AlarmClockFragmentOld()).commitNow();
        ListView list = host.findViewById(R.id.alarms_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The elder list shows the three seeded alarms.
        assertEquals(3, list.getAdapter().getCount());
        QkSwitch sw = list.getChildAt(0).findViewById(R.id.alarm_on_off_switch);
        sw.setChecked(true);
        assertTrue(alarm(1).enabled);
        assertEquals(nextAt(7, 0, 0), nextAlert().getTriggerAtMs());

        host.findViewById(R.id.alarm_clock_bottombar_add).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(SetAlarmOld.class.getName(), add.getComponent().getClassName());
        // alarm_id -1 opens the editor for a new alarm.
        assertEquals(-1, add.getIntExtra("alarm_id", 0));
    }

    @Test
    public void elderEditorSavesTheAlarm() {
        // Three hours ahead, wrapping past midnight, keeps the time clear of the current minute.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24;
        SetAlarmOld editor = Robolectric.buildActivity(SetAlarmOld.class,
                new Intent(app, SetAlarmOld.class).putExtra("alarm_id", -1)).setup().get();
        TimePicker picker = editor.findViewById(R.id.timepicker_view);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(40);
        // Only Saturday is picked, giving bit 1 << 5 = 32.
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

    @Test
    public void elderEditorOpensForADeletedAlarm() {
        SetAlarmOld editor = Robolectric.buildActivity(SetAlarmOld.class,
                new Intent(app, SetAlarmOld.class).putExtra("alarm_id", 99)).setup().get();
        assertTrue(!editor.isFinishing());
    }
}
