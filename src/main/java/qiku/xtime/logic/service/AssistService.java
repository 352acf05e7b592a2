/*
 * Handles three alarm-related start actions, one per start command, and stops itself in a finally
 * block after each. The delayed-notification action rebuilds an Alarm from raw parcel bytes and,
 * when the status-bar setting is "1", clears and rebuilds the alarm notification. The killed
 * action either shows a per-alarm silenced notification or clears it, depending on a timeout. The
 * cancel action clears the notification, then skips the next run of a repeating alarm or disables
 * a one-shot one. appContext, set in onCreate, is what most helper calls receive.
 */
package qiku.xtime.logic.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.dalrira.android.xtime.R;

import qiku.xtime.logic.config.ConfigManager;
import qiku.xtime.logic.utils.AlarmNotificationHelper;
import qiku.xtime.logic.utils.NotificationBuilderHelper;
import qiku.xtime.ui.alarmclock.Alarm;
import qiku.xtime.ui.alarmclock.AlarmHelper;
import qiku.xtime.ui.alarmclock.SetAlarm;
import qiku.xtime.ui.main.TraceLog;

public class AssistService extends BaseService {
    private Context appContext;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent comes from the system restarting this sticky service after its process was
        // killed; there is no work to do then, so it stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        TraceLog.debug("AssistService--onStartCommand");
        handleAlarmIntent(intent);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this.getApplicationContext();
    }
    
    /**
     * Any exception, such as missing extras, is caught and printed, and the finally block stops
     * the service on every path.
     */
    private void handleAlarmIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        try {
            if ("com.dalrira.android.xtime_alarm_delay_notif".equals(intent.getAction())) {
                TraceLog.warn("showHighPriorityNotification--");
                // Sets the app's class loader so that app-defined Parcelable extras can be read.
                intent.getExtras().setClassLoader(getClassLoader());
                byte[] data = null;
                try {
                    // Here the alarm arrives as raw parcel bytes. They are unmarshalled into a
                    // fresh Parcel, which must be rewound to position 0 before CREATOR reads,
                    // because unmarshall leaves the position at the end.
                    data = intent.getByteArrayExtra("intent.extra.alarm_raw");
                } catch (Exception e) {
                    data = null;
                }
                Alarm alarm = null;
                if (data != null) {
                    Parcel in = Parcel.obtain();
                    in.unmarshall(data, 0, data.length);
                    in.setDataPosition(0);
                    alarm = Alarm.CREATOR.createFromParcel(in);
                }
                SharedPreferences defaultSp = PreferenceManager
                        .getDefaultSharedPreferences(this);
                // The status-bar setting falls back to the configured default. Only the exact
                // string "1" refreshes the notification, so a stored "0" or a null alarm only
                // logs.
                String showNotif = defaultSp.getString(
                        "xtime_statusbar_notification",
                        ConfigManager.getInstance().getConfig().getAlarmNotif());
                TraceLog.debug("dealwithIntent: showNotif = " + showNotif);
                if (alarm != null && "1".equals(showNotif)) {
                    AlarmNotificationHelper.clearAlarmNotification(appContext, AlarmNotificationHelper.ALARM_NOTIFICATION_ID);
                    AlarmNotificationHelper.refreshNotificationInBackground(appContext);
                } else {
                    TraceLog.debug("alarmNotif = " + alarm);
                }
            } else if ("xtime_alarm_killed".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                extras.setClassLoader(getClassLoader());
                // The initial 3 survives only if getInt throws. A missing key yields -1, which is
                // below 6, so the silenced notification is shown.
                int timeout = 3;
                try {
                    timeout = extras.getInt("alarm_killed_timeout", -1);
                } catch (Exception e) {
                    TraceLog.debug("protect service: " + e.getMessage());
                }
                Alarm alarmKill = null;
                try {
                    // Unlike the other two actions, this one carries the alarm as a Parcelable
                    // extra.
                    alarmKill = (Alarm) extras.getParcelable("intent.extra.alarm");
                } catch (Exception e) {
                    TraceLog.debug("protect service: " + e.getMessage());
                    alarmKill = null;
                }
                if (alarmKill != null) {
                    TraceLog.debug("timeOut = " + timeout);
                    TraceLog.debug("alarmKill alarm id = " + alarmKill.id);
                    // A timeout below 6 posts the silenced notification under the alarm's own id;
                    // otherwise that same id is cleared. For example, 5 shows it and 10 clears it.
                    if (timeout < 6) {
                        try {
                            showAlarmKilledNotification(this, alarmKill, timeout);
                        } catch (Exception e) {
                            TraceLog.debug("protect service: " + e.getMessage());
                        }
                    } else {
                        AlarmNotificationHelper.clearAlarmNotification(this, alarmKill.id);
                    }
                } else {
                    TraceLog.debug("alarmKill is null");
                }
            } else if ("alarm_notification_cancel".equals(intent.getAction())) {
                TraceLog.warn("cancel notification and the alarm--");
                intent.getExtras().setClassLoader(getClassLoader());
                byte[] data = null;
                try {
                    data = intent.getByteArrayExtra("intent.extra.alarm_raw");
                } catch (Exception e) {
                    data = null;
                }
                Alarm alarmNotif = null;
                if (data != null) {
                    Parcel in = Parcel.obtain();
                    in.unmarshall(data, 0, data.length);
                    in.setDataPosition(0);
                    alarmNotif = Alarm.CREATOR.createFromParcel(in);
                }
                // An id of -1 or less is treated as no alarm.
                if (alarmNotif != null && alarmNotif.id > -1) {
                    TraceLog.warn("cancel notification alarmNotif id =" + alarmNotif.id);
                    AlarmNotificationHelper.clearAlarmNotification(appContext, AlarmNotificationHelper.ALARM_NOTIFICATION_ID);
                    // A repeating alarm stays enabled and only its next run is skipped, after
                    // which the skip state and then the next alert are recomputed in that order. A
                    // one-shot alarm is disabled.
                    if (alarmNotif.daysOfWeek.isRepeatSet()) {
                        AlarmHelper.skipAlarmOnce(appContext, alarmNotif.id, false);
                        AlarmHelper.initSkipAlarm(appContext);
                        AlarmHelper.updateNextAlert(appContext, false);
                    } else {
                        AlarmHelper.enableAlarm(appContext, alarmNotif.id, false);
                    }
                } else {
                    TraceLog.debug("alarmNotif maybe null or id = -1");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stopSelf();
        }
    }
    
    /**
     * The alarm id serves as both the PendingIntent request code and the notification ID. Each
     * alarm therefore gets its own entry and tap target, and the clear call in the killed branch
     * removes exactly this one. Tapping opens SetAlarm with that alarm_id.
     */
    private void showAlarmKilledNotification(Context context, 
            Alarm alarm, int timeout) {
        NotificationManager nm = (NotificationManager) 
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (alarm == null) {
            TraceLog.debug("Cannot update notification for killer callback");
            return;
        }
        Intent intent = new Intent(context, SetAlarm.class);
        intent.putExtra("alarm_id", alarm.id);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                alarm.id, intent, 0);
        String label = alarm.getLabelOrDefault(context);
        Notification.Builder notificationBuilder = NotificationBuilderHelper.getInstance().createNotificationBuilder(context);
        notificationBuilder.setSmallIcon(R.drawable.stat_notify_alarm2)
                .setContentIntent(pendingIntent)
                .setContentTitle(label)
                .setContentText(context.getString(R.string.alarm_alert_alert_silenced, timeout))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true);
        TraceLog.debug("alarmKill updateNotification id= " + alarm.id);
        
        Notification notification = notificationBuilder.build();
        // AUTO_CANCEL removes the notification when it is tapped, since setOngoing keeps the user
        // from swiping it away.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        notification.when = 0;
        
        nm.notify(alarm.id, notification);
    }
}
