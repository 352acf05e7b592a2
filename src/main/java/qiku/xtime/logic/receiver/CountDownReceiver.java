/*
 * Handles two broadcasts on a worker thread started from onReceive. The countdown alert action
 * wakes the screen, closes system dialogs, broadcasts an in-package unlock action, opens
 * CountDownAertActivity, starts an in-package service by the same alert action with the ring and
 * kind extras, and posts an ongoing notification. Removing that notification sends
 * "clear_notification" back here, which stops that service and broadcasts "countdown_kill". The
 * wake lock lives in a static field: acquireWakeLock takes it here, and releaseWakeLock, called
 * from CountDownService.onDestroy, drops it.
 */
package qiku.xtime.logic.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.dalrira.android.xtime.R;

import qiku.xtime.logic.utils.NotificationBuilderHelper;
import qiku.xtime.ui.countdown.CountDownAertActivity;
import qiku.xtime.ui.main.TraceLog;

public class CountDownReceiver extends BroadcastReceiver {

    /**
     * Shared by all receiver instances, since Android creates a new receiver object for each
     * broadcast. Null means no lock is held; acquireWakeLock does nothing while it is set, so this
     * class holds at most one lock at a time.
     */
    private static PowerManager.WakeLock wakeLock = null;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Broadcasts with no usable action return before goAsync, so no pending result is left
        // open.
        if (intent == null || intent.getAction() == null || "".equals(intent.getAction())) {
            return;
        }
        TraceLog.warn("CountDownReceiver-" + intent.getAction());
        // The handler runs on a plain new thread; goAsync keeps the broadcast, and with it the
        // alarm's wake lock, alive until the work finishes.
        final PendingResult result = goAsync();
        new Thread() {
            @Override
            public void run() {
                try {
                    handleCountDownAction(context, intent);
                } finally {
                    result.finish();
                }
            }
        }.start();
    }

    private void handleCountDownAction(final Context context, Intent intent) {
        if ("qiku.intent.action.COUNTDOWN_ALERT".equals(intent.getAction())) {
            Bundle bundle = new Bundle();
            bundle = intent.getExtras();
            String countDownLabel = bundle.getString("countdown_label");
            String countDownRing = bundle.getString("countdown_ring");
            String alarmKind = bundle.getString("countdown_alarm_kind");
            String countTime = bundle.getString("countdown_time");
            TraceLog.warn("COUNTDOWN:" + countDownLabel + "  " + countDownRing + " " + alarmKind);

            // Taken before the activity starts so the screen is turned on first; it is held with
            // no timeout until releaseWakeLock runs.
            acquireWakeLock(context);

            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            Intent unLockIntent = new Intent();
            unLockIntent.setAction("android.intent.action.MyUnLockaction");
            unLockIntent.setPackage(context.getPackageName());
            context.sendBroadcast(unLockIntent);

            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context;
            // REORDER_TO_FRONT brings an existing alert activity forward instead of stacking
            // another.
            Intent intentRing = new Intent(context, CountDownAertActivity.class);
            intentRing.putExtra("countdown_label", countDownLabel);
            intentRing.putExtra("countdown_time", countTime);
            intentRing.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intentRing);

            // Setting the package makes this action-only intent explicit enough for startService,
            // which rejects implicit service intents on newer Android versions.
            Intent intentService = new Intent("qiku.intent.action.COUNTDOWN_ALERT");
            intentService.putExtra("countdown_ring", countDownRing);
            intentService.putExtra("countdown_alarm_kind", alarmKind);
            intentService.setPackage(context.getPackageName());
            context.startService(intentService);
            SharedPreferences sp = context.getSharedPreferences(
                    "qiku.xtime.ui.main.XTimeSettingActivity", Context.MODE_PRIVATE);
            // The notification title prefers the label saved in the settings preferences over the
            // broadcast's label; a missing or empty saved label falls back to the resource string.
            String defCountDownLabel = context.getString(R.string.timehelper_countdown);
            String spCountDownLabel = sp.getString("countdown_label", defCountDownLabel);
            if (TextUtils.isEmpty(spCountDownLabel)) {
                spCountDownLabel = defCountDownLabel;
            }
            showCountDownNotification(context, spCountDownLabel, countTime);
        } else if ("clear_notification".equals(intent.getAction())) {
            // Uses the same action and package that started the service in the alert branch, so it
            // stops that same service.
            Intent serviceIntent = new Intent(
                    "qiku.intent.action.COUNTDOWN_ALERT");
            serviceIntent.setPackage(context.getPackageName());
            context.stopService(serviceIntent);

            Intent cancelIntent = new Intent("countdown_kill");
            cancelIntent.setPackage(context.getPackageName());

            context.sendBroadcast(cancelIntent);
        }
    }

    /**
     * Posts an ongoing notification whose tap reopens the alert activity with the time and label,
     * and whose removal fires "clear_notification" at this receiver.
     */
    private void showCountDownNotification(Context context,
            String countDownLabel, String countTime) {
        String status = context.getString(R.string.countdown_notify_text);
        long when = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, CountDownAertActivity.class);
        Bundle b = new Bundle();
        b.putString("countdown_time", countTime);
        b.putString("countdown_label", countDownLabel);
        notificationIntent.putExtras(b);
        notificationIntent.setFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a later alert's time and label take the place of the earlier ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification.Builder notificationBuilder = NotificationBuilderHelper.getInstance()
                .createNotificationBuilder(context)
                .setContentTitle(countDownLabel)
                .setSmallIcon(R.drawable.stat_notify_alarm2)
                .setContentText(status)
                .setContentIntent(contentIntent)
                .setWhen(when)
                .setOngoing(true);
        Intent clearIntent = new Intent(context, CountDownReceiver.class);
        clearIntent.setAction("clear_notification");
        
        Notification notification = notificationBuilder.build();
        notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
        notification.deleteIntent = PendingIntent.getBroadcast(context, 0, clearIntent, 0);
        
        // With the fixed notification ID 0, a new countdown alert replaces the previous
        // notification rather than adding a second one.
        nm.notify(0, notification);
    }

    /**
     * The lock is acquired once with no timeout; a call while it is held returns early, so a
     * single releaseWakeLock frees it.
     */
    public static void acquireWakeLock(Context context) {
        TraceLog.warn("countdown acquiring cpu wake lock");
        if (wakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, TraceLog.TAG);
        wakeLock.acquire();
    }

    /**
     * Does nothing when no lock is held; clearing the field lets the next alert acquire a fresh
     * lock.
     */
    public static void releaseWakeLock() {
        TraceLog.warn("countdown releasing cpu wake lock");
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
