package qiku.xtime.ui.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.app.QKAlertDialog;
import com.dalrira.android.xtime.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.util.DataSource;

import qiku.xtime.logic.receiver.CountDownReceiver;
import qiku.xtime.logic.service.CountDownService;
import qiku.xtime.ui.showring.FakeMediaStore;
import qiku.xtime.ui.showring.ShowRingActivity;
import qiku.xtime.ui.worldclock.WorldTimeFragment;

/** The countdown tab hosted by a plain FragmentActivity, as XTimeActivity hosts it on tab 3. */
@RunWith(RobolectricTestRunner.class)
public class CountDownImageRotateFragmentTest {
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    private CountDownImageRotateFragment fragment;
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Tests that destroy the controller themselves set it to null so it is not destroyed
            // twice.
            controller.pause().stop().destroy();
        }
    }

    private void host() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        fragment = new CountDownImageRotateFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // Runs 600 ms of main-looper time so the fragment's posted start-up work is done.
        pass(600);
    }

    private static void pass(long millis) {
        // Advancing the main looper also advances SystemClock.elapsedRealtime, which the fragment
        // times against.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String digits() {
        return text(R.id.countdown_hour) + ":" + text(R.id.countdown_minute) + ":" + text(R.id.countdown_second);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.dalrira.android.xtime_countdown", Context.MODE_PRIVATE);
    }

    /** The alert alarm must fire CountDownReceiver at the given start + the given time. */
    private void assertAlertAt(long startedAt, long remainingMillis, String time) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // The alarm is timed on the elapsed-realtime clock, so it is compared with
        // SystemClock.elapsedRealtime.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The start time is read just before the click, so a 50 ms tolerance covers the gap.
        long expected = startedAt + remainingMillis;
        assertTrue("alarm at " + alarm.triggerAtTime + " expected " + expected,
                Math.abs(alarm.triggerAtTime - expected) < 50);
        ShadowPendingIntent pending = shadowOf(alarm.operation);
        assertTrue(pending.isBroadcastIntent());
        Intent intent = pending.getSavedIntent();
        assertEquals("qiku.intent.action.COUNTDOWN_ALERT", intent.getAction());
        assertEquals(CountDownReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(time, intent.getStringExtra("countdown_time"));
    }

    @Test
    public void presetStartSchedulesTheAlertAtNowPlusThePreset() {
        host();
        click(R.id.countdown_button_13);
        assertEquals("00:05:00", digits());
        long now = SystemClock.elapsedRealtime();
        click(R.id.countdown_bottomabar_start);
        // 5 min is 300,000 ms.
        assertAlertAt(now, 300000L, "00:05:00");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.countdown_bottomabar_pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.countdown_bottomabar_start).getVisibility());
    }

    @Test
    public void pickedTimeStartsThatCountdown() {
        host();
        click(R.id.countdown_button_24);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The wheels are set directly instead of being scrolled.
        fragment.pickerDialog.setTime(1, 2, 3);
        ((QKAlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("01:02:03", digits());
        assertEquals(1, prefs().getInt("hour", -1));
        assertEquals(3, prefs().getInt("second", -1));

        long now = SystemClock.elapsedRealtime();
        click(R.id.countdown_bottomabar_start);
        // 1 h 2 min 3 s is 3,723,000 ms.
        assertAlertAt(now, 3723000L, "01:02:03");
    }

    @Test
    public void pauseAndResumeKeepTheRemainingTime() {
        host();
        click(R.id.countdown_button_12);
        click(R.id.countdown_bottomabar_start);
        // After 20.5 s of the 60 s preset, 39.5 s are left.
        pass(20500);
        click(R.id.countdown_bottomabar_pause);
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.countdown_bottomabar_continue).getVisibility());

        // Time spent paused must not count against the countdown.
        pass(30000);
        long now = SystemClock.elapsedRealtime();
        click(R.id.countdown_bottomabar_continue);
        // The 39.5 s left show as 40 s. The alert fires 39,500 ms after resuming, yet still
        // carries the original "00:01:00".
        assertEquals("00:00:40", digits());
        assertAlertAt(now, 39500L, "00:01:00");

        // Leaving the page keeps the state and shows the ongoing notification service.
        controller.pause().stop();
        assertEquals(1, prefs().getInt("state", -1));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CountDownRunningService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("isruning", false));
        controller.destroy();
        controller = null;
    }

    @Test
    public void runningCountdownComesBackFromItsPreferencesWhenThePageIsRebuilt() {
        host();
        click(R.id.countdown_button_12);
        long started = SystemClock.elapsedRealtime();
        click(R.id.countdown_bottomabar_start);
        pass(10000);
        fragment.tickCountdown(); // the timer thread's tick, which runs on wall time
        controller.pause().stop().destroy();
        pass(5000);

        host();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.countdown_bottomabar_pause).getVisibility());
        // 60 s minus the 10 s before leaving and the 5 s away gives 45 s: the countdown keeps
        // going without the page.
        assertEquals("00:00:45", digits());
        // Restarted from the whole seconds shown: the alert stays within a second of the first end.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Restarting from whole seconds can shift the end by up to a second.
        assertTrue(Math.abs(alarm.triggerAtTime - (started + 60000L)) < 1000);
    }

    @Test
    public void cancelClearsTheStateAndTheAlarm() {
        host();
        click(R.id.countdown_button_14);
        click(R.id.countdown_bottomabar_start);
        assertNotNull(alarms.getNextScheduledAlarm());
        click(R.id.countdown_bottomabar_cancle);
        assertNull(alarms.getNextScheduledAlarm());
        // Cancel removes every countdown preference. After the 400 ms below, the display is back
        // at the 10 min preset.
        assertTrue(prefs().getAll().isEmpty());
        pass(400);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.countdown_bottomabar_start).getVisibility());
        assertEquals("00:10:00", digits());
    }

    @Test
    public void timeChangeCancelsARunningCountdown() {
        host();
        click(R.id.countdown_button_13);
        click(R.id.countdown_bottomabar_start);
        // A wall-clock change cancels a running countdown.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        ShadowLooper.idleMainLooper();
        assertNull(alarms.getNextScheduledAlarm());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void zoneChangeKeepsARunningCountdown() throws Exception {
        host();
        click(R.id.countdown_button_13);
        click(R.id.countdown_bottomabar_start);
        controller.pause().stop();
        // Cleared before the broadcast so the loop waits for this broadcast's work. The loop
        // allows 200 × 50 ms, i.e. 10 s.
        WorldTimeFragment.timeChanged = false;
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // AlarmInitReceiver works on its own thread and raises this flag after its countdown step.
        for (int i = 0; i < 200 && !WorldTimeFragment.timeChanged; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull(alarms.getNextScheduledAlarm());
        assertEquals(1, prefs().getInt("state", -1));
        controller.destroy();
        controller = null;
    }

    @Test
    public void ringChosenInShowRingActivityIsTheOneTheAlertPlays() throws Exception {
        FakeMediaStore.install();
        String bell = FakeMediaStore.addAudio(true,
                new File(Environment.getExternalStorageDirectory(), "alarms"), "Bell.ogg", "Composer");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The stored system alarm points at a different sound. The fragment must still end up with
        // the ring picked below.
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT,
                "content://media/internal/audio/media/7");
        host();
        // onResume looks the stored ring up on a TaskRunner thread.
        Thread.sleep(300);
        click(R.id.set_ring);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShowRingActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(9, request.intent.getIntExtra("ring_key", -1));

        // The real picker, opened with the fragment's intent: no video row, then music, recordings, Bell.
        ShowRingActivity picker = Robolectric.buildActivity(ShowRingActivity.class, request.intent).setup().get();
        ListView rings = picker.findViewById(R.id.base_listview);
        FakeMediaStore.waitFor(() -> rings.getAdapter().getCount() == 3);
        View bellRow = rings.getAdapter().getView(2, null, rings);
        assertEquals("Bell", ((TextView) bellRow.findViewById(R.id.ring_name)).getText().toString());
        bellRow.findViewById(R.id.click_play).performClick();
        // Hands the picker's result back to the hosting activity as the reply to its request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());

        SharedPreferences ring = app.getSharedPreferences("qiku.xtime.ui.main.XTimeSettingActivity", Context.MODE_PRIVATE);
        // The picked ring is stored as a file URI together with its type.
        assertEquals("file://" + bell, ring.getString("countdown_ring", null));
        assertEquals(1, ring.getInt("countdown_ring_type", -1));

        List<DataSource> played = new ArrayList<>();
        // Records every source that a shadow player opens. The last one recorded is what the alert
        // plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        Robolectric.buildService(CountDownService.class, new Intent("qiku.intent.action.COUNTDOWN_ALERT")
                .putExtra("countdown_alarm_kind", "2")).create().startCommand(0, 1);
        assertEquals(DataSource.toDataSource(app, Uri.parse("file://" + bell)), played.get(played.size() - 1));
    }

    @Test
    public void zeroTimeSetsNoAlarmAndEndsAtTheFirstTickWithTheInAppAlert() {
        host();
        // With zero time, start schedules no alarm. The first tick raises the in-app alert and
        // shows the start button again.
        fragment.onTimeSet(null, 0, 0, 0);
        assertEquals("00:00:00", digits());
        click(R.id.countdown_bottomabar_start);
        assertNull(alarms.getNextScheduledAlarm());

        fragment.tickCountdown();
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(CountDownAertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("qiku.intent.action.COUNTDOWN_ALERT", shadowOf(app).getNextStartedService().getAction());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.countdown_bottomabar_start).getVisibility());
    }
}
