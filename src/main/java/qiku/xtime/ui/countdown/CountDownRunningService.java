/*
 * Foreground service that shows a countdown's remaining time in an ongoing notification. Each
 * start command reloads the remaining time from the countdown preferences, the same file the alert
 * screen clears. For a running countdown it starts a one-second timer that refreshes the
 * notification and subtracts the real elapsed time; for a paused one it posts the notification
 * once. onDestroy cancels the timer and the notification and zeroes the counters.
 */
package qiku.xtime.ui.countdown;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.dalrira.android.xtime.R;

import java.util.Timer;
import java.util.TimerTask;

import qiku.xtime.logic.utils.NotificationBuilderHelper;
import qiku.xtime.logic.utils.RingtoneUtils;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.XTimeActivity;
import qiku.xtime.ui.main.TraceLog;

public class CountDownRunningService extends Service {
    private Context appContext;
    private long bgTime;
    /**
     * Remaining whole seconds, converted in loadPrefs from the milliseconds stored in prefs.
     */
    private long leftTime;
    /**
     * Live remaining seconds, kept as a float so fractional tick lengths add up instead of being
     * dropped.
     */
    private float currentLeftTime;
    /**
     * elapsedRealtime of the previous tick; each tick subtracts the gap since then from
     * currentLeftTime.
     */
    private long lastTickTime;
    private Timer timer = null;
    private TimerTask timerTask = null;
    public static final int NOTIFICATION_ID = 10087;
    NotificationManager notificationManager;

    public int onStartCommand(Intent intent, int i1, int i2) {
        if (null == intent) {
            TraceLog.debug("CountDownRunningService intent is null");
            return START_NOT_STICKY;
        }
        loadPrefs();

        String action = intent.getAction();
        // A missing extra counts as running.
        boolean isruning = intent.getBooleanExtra("isruning", true);

        if ("show_notification_countdown".equals(action)) {
            if (isruning) {
                // Overwrites the bgTime just loaded from prefs with the current time, so the
                // loaded value goes unused on this path.
                bgTime = SystemClock.elapsedRealtime();
                lastTickTime = bgTime;
                startCountdownTimer();
            } else {
                currentLeftTime = leftTime;
                showNotification();
            }
        }
        return 1;
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        leftTime = 0;
        bgTime = 0;
        currentLeftTime = 0;
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        leftTime = 0;
        currentLeftTime = 0;
        bgTime = 0;

        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    private void loadPrefs() {
        SharedPreferences countdownPrefs = appContext.getSharedPreferences(
                "com.dalrira.android.xtime_countdown", Context.MODE_PRIVATE);
        leftTime = countdownPrefs.getLong("left_time", 0);
        // Example: a left_time of 65500 ms becomes 65 s, because integer division drops the
        // fraction.
        leftTime = leftTime / 1000;
        bgTime = countdownPrefs.getLong("bgTime", 0);

    }

    public void startCountdownTimer() {
        // Cancels an earlier timer so repeated start commands don't leave two tasks ticking.
        if (timer != null) {
            timer.cancel();
        }
        currentLeftTime = leftTime;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // At zero or below, the task still runs each second but does nothing; only
                // onDestroy cancels the timer.
                if (currentLeftTime > 0) {

                    long currentTime = SystemClock.elapsedRealtime();

                    TraceLog.debug("--CountDownRunningService--mCurrentLeftTime= " + currentLeftTime + " refreshNotification ");
                    showNotification();

                    // Example: ticks at 10000 and 11020 ms subtract 1.02 s. The first tick runs
                    // with no delay just after lastTickTime was set, so it subtracts about 0.
                    float duringTime = (currentTime - lastTickTime) / 1000f;
                    currentLeftTime -= duringTime;
                    lastTickTime = currentTime;

                }
            }

        };
        timer.schedule(timerTask, 0, 1000);
    }

    protected void showNotification() {
        Intent intent = new Intent(appContext, XTimeActivity.class);
        intent.putExtra("start_index", 3);
        intent.putExtras(new Bundle());
        PendingIntent notify_intent = PendingIntent.getActivity(appContext, 2002, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The value passed is the remaining time plus one; with 64.3 s left, it passes 65.3.
        String duration = RingtoneUtils.formatSeconds(currentLeftTime + 1);

        Notification n = NotificationBuilderHelper.getInstance().createNotificationBuilder(appContext)
                .setContentIntent(notify_intent)
                .setAutoCancel(false)
                .setContentTitle(getString(R.string.timehelper_countdown))
                .setContentText(duration)
                .setWhen(0)
                .setOngoing(!false)
                .setSmallIcon(R.drawable.notify_countdown_p)
                .setAutoCancel(false)
                .build();


        // Called on every refresh with the same id, so the single notification is replaced instead
        // of stacked.
        startForeground(NOTIFICATION_ID, n);
        XtimeUtils.postNotification(this, NOTIFICATION_ID, n);
    }
}
