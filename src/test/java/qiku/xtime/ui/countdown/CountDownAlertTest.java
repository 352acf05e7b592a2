package qiku.xtime.ui.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.TimeUnit;

import qiku.xtime.logic.receiver.CountDownReceiver;
import qiku.xtime.logic.service.CountDownService;
import qiku.xtime.ui.main.XTimeActivity;

/** End of a countdown: alarm broadcast, alert screen, ring service, ongoing notification. */
@RunWith(RobolectricTestRunner.class)
public class CountDownAlertTest {
    /**
     * The same action names the alert broadcast and the ring service intent.
     */
    private static final String ALERT = "qiku.intent.action.COUNTDOWN_ALERT";
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // The call-state tests below need this permission.
        shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** CountDownReceiver works on a thread of its own; waits for what it starts. */
    private Intent waitForStartedActivity() throws InterruptedException {
        // Waits up to about 1 s (100 passes of 10 ms). Peeking consumes nothing until both the
        // screen and the ring service have been started. Only the activity is consumed, so the
        // caller can still take the service.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowApp.peekNextStartedActivity();
            if (started != null && shadowApp.peekNextStartedService() != null) {
                return shadowApp.getNextStartedActivity();
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** The alert screen also stops CountDownRunningService on create; looks for the ring service. */
    private boolean ringServiceStopped() {
        Intent stopped;
        // Drains the stopped services. It returns true only if one of them carries the alert
        // action.
        while ((stopped = shadowApp.getNextStoppedService()) != null) {
            if (ALERT.equals(stopped.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void alarmBroadcastOpensTheAlertAndRingsUntilDismissed() throws Exception {
        // The explicit class makes the broadcast reach the receiver directly.
        Intent alarm = new Intent(ALERT).setClass(app, CountDownReceiver.class);
        alarm.putExtra("countdown_time", "00:05:00");
        alarm.putExtra("countdown_alarm_kind", "1");
        app.sendBroadcast(alarm);

        Intent started = waitForStartedActivity();
        assertNotNull(started);
        assertEquals(CountDownAertActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("00:05:00", started.getStringExtra("countdown_time"));
        Intent ring = shadowApp.getNextStartedService();
        // The ring intent is resolved through the package manager to prove that it reaches
        // CountDownService.
        ResolveInfo resolved = app.getPackageManager().resolveService(ring, 0);
        assertEquals(CountDownService.class.getName(), resolved.serviceInfo.name);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The alert posts its notification under id 0, and dismissing it clears the notification.
        assertNotNull(shadowOf(nm).getNotification(0));

        ServiceController<CountDownService> service =
                Robolectric.buildService(CountDownService.class, ring).create().startCommand(0, 1);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        CountDownAertActivity alert = Robolectric.buildActivity(CountDownAertActivity.class, started).setup().get();
        assertEquals("00:05:00", ((TextView) alert.findViewById(R.id.countdown_time)).getText().toString());
        alert.findViewById(R.id.countdown_dismiss).performClick();
        assertTrue(alert.isFinishing());
        assertTrue(ringServiceStopped());
        assertEquals(null, shadowOf(nm).getNotification(0));

        // Destroying the service stops the vibration and releases the last wake lock.
        service.destroy();
        assertFalse(shadowOf(vibrator).isVibrating());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(lock.isHeld());
    }

    @Test
    public void volumeKeysSilenceAndACallClosesTheAlert() {
        Intent ring = new Intent(ALERT).setPackage(app.getPackageName()).putExtra("countdown_alarm_kind", "3");
        ServiceController<CountDownService> service =
                Robolectric.buildService(CountDownService.class, ring).create().startCommand(0, 1);
        Intent open = new Intent(app, CountDownAertActivity.class).putExtra("countdown_time", "00:00:10");
        CountDownAertActivity alert = Robolectric.buildActivity(CountDownAertActivity.class, open).setup().get();

        // A volume key silences the ring but leaves the alert screen open.
        alert.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(ringServiceStopped());
        assertFalse(alert.isFinishing());

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // An incoming call makes the service stop itself and close the alert once the main looper
        // runs.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void aCountdownEndingDuringACallKeepsAlerting() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike a ringing call, a call already off-hook when the countdown ends does not stop the
        // alert.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Intent ring = new Intent(ALERT).setPackage(app.getPackageName()).putExtra("countdown_alarm_kind", "3");
        ServiceController<CountDownService> service =
                Robolectric.buildService(CountDownService.class, ring).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        service.destroy();
    }

    @Test
    public void swipeOnTheLockViewDismissesTheAlert() throws Exception {
        Intent open = new Intent(app, CountDownAertActivity.class).putExtra("countdown_time", "00:00:10");
        CountDownAertActivity alert = Robolectric.buildActivity(CountDownAertActivity.class, open).setup().get();
        View lock = alert.findViewById(R.id.sunshinelockview);
        // The swipe goes 10 px past the unlock distance, moving down.
        float far = alert.getResources().getDimensionPixelSize(R.dimen.unlcok_distance) + 10;
        long t = SystemClock.uptimeMillis();
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 10 + far, 0));
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, 10 + far, 0));
        // The rainbow runs for 400 ms (on the wall clock) before it dismisses.
        for (int i = 0; i < 100 && !alert.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(alert.isFinishing());
        assertTrue(ringServiceStopped());
    }

    @Test
    public void runningServiceShowsTheRemainingTimeAndOpensTheCountdownTab() {
        app.getSharedPreferences("com.dalrira.android.xtime_countdown", Context.MODE_PRIVATE).edit()
                .putLong("left_time", 90500L).putInt("state", 2).commit();
        Intent show = new Intent(app, CountDownRunningService.class)
                .setAction("show_notification_countdown").putExtra("isruning", false);
        CountDownRunningService service =
                Robolectric.buildService(CountDownRunningService.class, show).create().startCommand(0, 1).get();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(CountDownRunningService.NOTIFICATION_ID);
        assertEquals("01:31", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(XTimeActivity.class.getName(), tap.getComponent().getClassName());
        // Index 3 opens the countdown tab.
        assertEquals(3, tap.getIntExtra("start_index", -1));
        assertEquals(CountDownRunningService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
    }
}
