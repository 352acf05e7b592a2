/*
 * Manages the ongoing status-bar notification that announces the next alarm, and the single
 * AlarmManager wake-up that posts it one hour ahead. updateStatusBarNotification is the entry
 * point. It reads the user setting and the next alarm, then schedules the wake-up through
 * scheduleDelayNotificationAlarm, posts the notification through showDelayNotification, or tears
 * both down. The scheduled intent and the notification's delete intent carry the alarm as
 * marshalled Parcel bytes under "intent.extra.alarm_raw". updateStatusBarNotification and
 * showHighPriorityNotification both use ALARM_NOTIFICATION_ID, so posting and clearing address the
 * same notification.
 */
package qiku.xtime.logic.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;

import com.dalrira.android.xtime.R;

import java.util.Calendar;
import java.util.Locale;

import qiku.xtime.logic.config.ConfigManager;
import qiku.xtime.logic.holiday.HolidayUtils;
import qiku.xtime.ui.alarmclock.Alarm;
import qiku.xtime.ui.alarmclock.AlarmHelper;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.main.XTimeActivity;
import qiku.xtime.ui.wanghong.WangHongHelper;

public class AlarmNotificationHelper {


    public static final int NO_ALARM_ID = -1;
    /**
     * Sent as the start_index extra, so tapping a notification opens XTimeActivity at tab index 0.
     */
    public static final int DEFAULT_START_INDEX = 0;
    /**
     * Fixed notification id shared by the next-alarm posting and clearing paths, so a new post
     * replaces the old one instead of adding another.
     */
    public static final int ALARM_NOTIFICATION_ID = 10088;

    /**
     * 显示下次闹钟提醒通知
     *
     * @param context
     * @param alarmTime 闹钟时间
     */
    public static void showDelayNotification(Context context, Calendar alarmTime, int id, Alarm alarm) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 状态栏的清除按钮
        Intent cancelIntent = new Intent("alarm_notification_cancel");

        try {
            // Serializes the alarm into raw Parcel bytes so the receiving service can rebuild it.
            // A failure here is only logged, and the intent then goes out without the extra.
            Parcel out = Parcel.obtain();
            alarm.writeToParcel(out, 0);
            out.setDataPosition(0);
            cancelIntent.putExtra("intent.extra.alarm_raw", out.marshall());
        }catch (Exception e){
            TraceLog.debug(e.getMessage());
        }

        // Sent to AssistService when the notification is cleared.
        PendingIntent p = PendingIntent.getService(context, id, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // When the alarm's delayenabled flag is set, nothing is posted and any notification
        // already under id stays as it is.
        if (alarm.delayenabled) {
            return;
        }
        // Intent to open the alarm list UI.
        final Intent viewAlarm = new Intent(context, XTimeActivity.class);
        viewAlarm.putExtra("start_index", DEFAULT_START_INDEX);
        final PendingIntent intent = PendingIntent.getActivity(context, id, viewAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationBuilderHelper notificationBuilderHelper = NotificationBuilderHelper.getInstance();
        Notification.Builder alarmNotification = notificationBuilderHelper.createNotificationBuilder(context)
                .setContentTitle(context.getString(R.string.alarm_alert_predismiss_title))
                .setContentText(formatAlarmTime(context, alarmTime))
                .setContentIntent(intent)
                .setDeleteIntent(p)
                .setSmallIcon(R.drawable.stat_notify_alarm2)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setLocalOnly(true);
        // Cancelling and then notifying under the same id replaces the previous notification
        // rather than stacking a second one.
        nm.cancel(id);
        nm.notify(id, alarmNotification.build());
        return;
    }

    public static void showHighPriorityNotification(Context context, int alarmId) {
        // Reloads the alarm from the content provider; an unknown id returns early and leaves the
        // current notification untouched.
        Alarm alarm = AlarmHelper.getAlarmById(context.getContentResolver(),alarmId);
        if(alarm==null){
            TraceLog.debug("alarm is null ,return");
            return ;
        }
        // Computes the next ring time from the stored hour, minutes and repeat days, taking the
        // holiday cache into account.
        Calendar alarmTime = AlarmHelper.computeAlarmTime(alarm, HolidayUtils.getHolidayCache(context), alarm.hour, alarm.minutes, alarm.daysOfWeek);
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent viewAlarm = new Intent(context, XTimeActivity.class);
        viewAlarm.putExtra("start_index", DEFAULT_START_INDEX);
        // alarmId serves only as the request code here. The notification itself goes under
        // ALARM_NOTIFICATION_ID, with PRIORITY_MAX and no delete intent.
        final PendingIntent intent = PendingIntent.getActivity(context, alarmId, viewAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationBuilderHelper notificationBuilderHelper = NotificationBuilderHelper.getInstance();
        Notification.Builder alarmNotification = notificationBuilderHelper.createNotificationBuilder(context)
                .setContentTitle(context.getString(R.string.alarm_alert_predismiss_title))
                .setContentText(formatAlarmTime(context, alarmTime))
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.stat_notify_alarm2)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setLocalOnly(true);
        nm.cancel(ALARM_NOTIFICATION_ID);
        nm.notify(ALARM_NOTIFICATION_ID, alarmNotification.build());
    }


    /**
     * Clears alarm notification, if it exists
     *
     * @param context
     * @param alarmId of alarm instance for which notification was created.
     */
    public static void clearAlarmNotification(Context context, int alarmId) {
        TraceLog.debug("Clearing notifications for alarm instance: " + alarmId);
        // alarmId is used directly as a notification id, so the next-alarm notification is cleared
        // by passing ALARM_NOTIFICATION_ID.
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancel the notification for this particular alarm.
        nm.cancel(alarmId);
    }

    /**
     * 设置提前通知的闹钟，到时显示本闹钟的提醒通知
     *
     * @param context 上下文
     */
    public static void scheduleDelayNotificationAlarm(Context context, Calendar alarmTime, Alarm alarm) {
        // Any null argument makes this a no-op, which happens when the second lookup in
        // updateStatusBarNotification finds no alarm.
        if (context == null || alarm == null || alarmTime == null) {
            return;
        }
        long mMillis = alarmTime.getTimeInMillis();
        final Intent broadcastIntent = new Intent("com.dalrira.android.xtime_alarm_delay_notif");
        try {
            Parcel out = Parcel.obtain();
            alarm.writeToParcel(out, 0);
            out.setDataPosition(0);
            broadcastIntent.putExtra("intent.extra.alarm_raw", out.marshall());
        }catch (Exception e){
            TraceLog.debug(e.getMessage());
        }


        PendingIntent mPendingIntent;
        if (Build.VERSION.SDK_INT >= 26) {
            // Action and request code 0 are fixed, so only one wake-up is pending at a time.
            // Scheduling again replaces it, and cancelDelayNotificationAlarm can match it without
            // the extras. On API 26 and above the target is started as a foreground service.
            mPendingIntent = PendingIntent.getForegroundService(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            mPendingIntent = PendingIntent.getService(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Both branches wake the device (RTC_WAKEUP). setExact holds the requested millisecond,
        // where plain set may be batched and deferred by the system.
        if (WangHongHelper.isKitKatOrLater()) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
                    mMillis, mPendingIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP,
                    mMillis, mPendingIntent);
        }
    }

    /**
     * 取消提前通知的闹钟
     *
     * @param context 上下文
     */
    public static void cancelDelayNotificationAlarm(Context context) {
        TraceLog.debug("NotificationUtil-- setClearDelayNotificationAlarm");
        Intent intent = new Intent("com.dalrira.android.xtime_alarm_delay_notif");
        PendingIntent pendingIntent;
        // The PendingIntent must be built exactly as in scheduleDelayNotificationAlarm: same
        // action, request code 0 and the same foreground or plain service kind.
        // AlarmManager.cancel matches on those and ignores extras.
        if (Build.VERSION.SDK_INT >= 26) {
            pendingIntent = PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Format the time in 24-hour or 12-hour format
     *
     * @param c - Calendar
     * @return String
     */
    public static String formatAlarmTime(Context context, Calendar c) {
        // Skeleton letters mean E weekday, H 24-hour, h 12-hour, m minute and a AM/PM marker.
        // getBestDateTimePattern reorders them and adds separators for the default locale, so US
        // English 12-hour output looks something like "Mon 7:30 AM".
        String skeleton = "EHm";
        if (!DateFormat.is24HourFormat(context)) {
            skeleton = "Ehma";
        }
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        return (String) DateFormat.format(pattern, c);
    }

    public static void refreshNotificationInBackground(Context context) {
        // Starts a new thread on every call. The update reads preferences and alarm data on that
        // thread, not on the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateStatusBarNotification(context);
            }
        }).start();
    }

    public static void updateStatusBarNotification(@NonNull final Context context)
            throws NullPointerException {
        final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // The setting is stored as a string and only "1" turns the reminder on. The config value
        // applies when the preference has never been written.
        final String enableAlarmRemind = p.getString("xtime_statusbar_notification",
                ConfigManager.getInstance().getConfig().getAlarmNotif());
        final Alarm alarm = AlarmHelper.getNextDelayedAlarm(context, false);
        // latestalerttime is the next ring time in epoch milliseconds; no alarm gives 0, which
        // routes to the teardown branch.
        final long alarmTimeInMillis = (alarm != null) ? alarm.latestalerttime : 0;
        if (alarmTimeInMillis > 0 && "1".equals(enableAlarmRemind)) {
            final Calendar alarmTime = Calendar.getInstance();
            alarmTime.setTimeInMillis(alarmTimeInMillis);
            final Calendar delayRemindCalendar = Calendar.getInstance();
            delayRemindCalendar.setTimeInMillis(alarmTime.getTimeInMillis());
            // The reminder window opens one hour before the alarm. Example: for a 07:30 alarm, at
            // 05:00 a wake-up is scheduled for 06:30, at 07:00 the notification is shown
            // immediately, and at 07:45 it is only cleared.
            delayRemindCalendar.add(Calendar.HOUR, -1);
            final Calendar currentCalendar = Calendar.getInstance();
            // The old notification is removed before the branches below decide whether to
            // schedule, show, or leave it cleared.
            clearAlarmNotification(context, ALARM_NOTIFICATION_ID);
            if (currentCalendar.before(delayRemindCalendar)) {
                // A second lookup supplies the alarm carried by the scheduled intent; if it
                // returns null, the scheduling call does nothing.
                final Alarm delayAlarm = AlarmHelper.findDelayedAlarm(context, false);
                TraceLog.debug("setDelayNotificationAlarm--");
                scheduleDelayNotificationAlarm(context, delayRemindCalendar, delayAlarm);
            } else if (currentCalendar.before(alarmTime)) {
                TraceLog.debug("showHighPriorityNotification--");
                showDelayNotification(context, alarmTime, ALARM_NOTIFICATION_ID, alarm);
            } else {
                clearAlarmNotification(context, ALARM_NOTIFICATION_ID);
            }
        } else {
            TraceLog.debug("next alarm is null,clear notifition and disable delay notition ");
            // 状态栏提醒关闭或者下一闹钟为空时，关闭提醒通知功能
            cancelDelayNotificationAlarm(context);
            cancelNotification(context,ALARM_NOTIFICATION_ID);
        }
    }
    /**
     * Disable the notification in the status bar.
     *
     */
    public static void cancelNotification(Context context,int id) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
