/*
 * Keeps alarm rows in the alarm content provider and keeps one system AlarmManager entry pointed
 * at whichever alarm should ring next. Writers such as insertAlarm, updateAlarm, enableAlarm and
 * deleteAlarm change rows through the ContentResolver and then call updateNextAlert; delayAlarm
 * calls updateNextDelayedAlert instead. Both weigh the earliest regular alarm from findNextAlarm
 * against the earliest snoozed row, then schedule the winner through scheduleAlarmAlert or clear
 * everything through cancelAlarm. Fire times come from computeAlarmTime and computeNextAlarmTime,
 * which combine the current clock, the alarm's hour and minute, its DaysOfWeek bits, the holiday
 * cache and any pending one-time skip. triggerDueAlarm finds a row due within the last three
 * minutes, disables one-shot rows that have passed, starts the alert service and posts an ongoing
 * notification, while static fields such as alarmIntent and redioChangePending hold process-wide
 * state.
 */
package qiku.xtime.ui.alarmclock;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.dalrira.android.xtime.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import qiku.xtime.logic.holiday.HolidayPreferences;
import qiku.xtime.logic.holiday.HolidayUtils;
import qiku.xtime.logic.utils.AlarmNotificationHelper;
import qiku.xtime.logic.utils.NotificationBuilderHelper;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;

/**
 * The NewApi lint suppression covers calls such as startForegroundService, setAlarmClock and
 * setExactAndAllowWhileIdle, each of which sits behind a Build.VERSION.SDK_INT check in the
 * methods below.
 */
@SuppressLint("NewApi")
public class AlarmHelper {
    public static final String ACTION_PHONE_DISCONNECTED = "action.phone" + ".disconnected";

    public static final String ACTION_NFC_SET_ALARM = "com.dalrira.android" + ".NFC_SET_ALARM";
    public static final String ACTION_SNOOZE = "com.dalrira.android" + ".deskclock.ALARM_SNOOZE";
    public static final String ACTION_DISMISS = "com.dalrira.android" + ".deskclock.ALARM_DISMISS";

    public static final String ACTION_REQUEST_SETTING_EXPAND = "qiku.intent.action" + ".REQUEST_SETTING_EXPAND";

    /**
     * The update methods test the row id against the literal -1, which equals this value.
     */
    public static int INVALID_ALARM_ID = -1;

    public static final String ACTION_DELAY_NOTIFICATION = "com.dalrira.android" + ".xtime_alarm_delay_notif";
    public static final String ACTION_NOTIFICATION_CANCEL = "alarm_notification_cancel";
    public static final String ACTION_ALARM_SKIP = "com.dalrira.android" + ".xtime_alarm_skip";
    /**
     * The weekday formats feed next_alarm_formatted; "E" gives the short weekday name and "aa" the
     * AM/PM marker.
     */
    private static final String FORMAT_WEEKDAY_12H = "E h:mm aa";
    private static final String FORMAT_WEEKDAY_24H = "E k:mm";
    private static final String FORMAT_TIME_12H = "h:mm aa";
    /**
     * 180,000 ms. findNextAlarm uses it at boot to decide whether a missed one-shot alarm stays
     * enabled, and triggerDueAlarm accepts an alarm only if it is at most this late.
     */
    private static long THREE_MINUTES_MILLIS = 3 * 60 * 1000;

    public static int alarmState = 1;

    /**
     * Action of the broadcast PendingIntent that scheduleAlarmAlert registers and cancelAlarm
     * cancels; startAlarmService starts the alert service with the same string written out
     * literally.
     */
    public static final String ACTION_ALARM_ALERT =
            "com.android.deskclock.ALARM_ALERT";
    public static final String ACTION_CLEAR_NOTIFICATION = "clear_notification";
    public static final String ALARM_KILLED = "xtime_alarm_killed";
    public static final String KILLED_TIMEOUT_EXTRA = "alarm_killed_timeout";
    public static final String KILLED_ELAPSED_EXTRA = "alarm_killed_elapsed";

    public static final String ACTION_CLOSE_PLAY_VIBRATE = "qiku.alert.closeplayvibrate";
    public static final String SILENT_EXTRA = "silent";

    public static final String DEFAULT_ALARM_SOUND_URI = "file:///system/media/audio/alarms/Alarm.ogg";
    public static final String ACTION_CANCEL_SNOOZE = "cancel_snooze";

    /**
     * EXTRA_ALARM carries the Alarm as a Parcelable into the service and activity intents;
     * EXTRA_ALARM_RAW carries the same alarm as marshalled Parcel bytes inside the AlarmManager
     * broadcast.
     */
    public static final String EXTRA_ALARM = "intent.extra.alarm";
    public static final String EXTRA_ALARM_RAW = "intent.extra.alarm_raw";
    public static final String EXTRA_ALARM_ID = "alarm_id";
    public static final String EXTRA_ALARM_REPEAT = "alarm_isrepeat";
    /**
     * Opaque green in ARGB with a 500 ms on and 500 ms off blink, applied to the ongoing alert
     * notification.
     */
    public static final int    LED_COLOR                = 0xFF00FF00;
    public static final int    LED_ON_MS                = 500;
    public static final int    LED_OFF_MS               = 500;
    static final String EXTRA_SNOOZE_ID = "snooze_id";
    static final String EXTRA_SNOOZE_TIME = "snooze_time";
    public static final String FORMAT_24H_TIME = "kk:mm";

    public static final String EXCEP_RTC_KEY = "excep_rtc";
    public static final String ACTION_EXCEP_RTC = "com.android.alarmclock.excep_rtc";

    public static String TAG  = "QH_AlarmsClock Alarms ";
    /**
     * Process-wide flags; triggerDueAlarm sets redioChangePending after its broadcast, and the
     * accessors near the end of the class read and write the others.
     */
    public static boolean redioChangePending = false;
    public static boolean redioChangePending2 = false;
    public static boolean nextAlarmTriggered = false;
    /**
     * Holds the last PendingIntent built by scheduleAlarmAlert or cancelAlarm. Both build an equal
     * intent with request code 0, so the value refers to the same system registration either way.
     */
    public static PendingIntent alarmIntent;
    public static int alarmSource = 0;
    public static int alarmRetryCount = 0;

    /**
     * Inserts a row with only hour 8 set; every other column takes the provider's defaults.
     * updateNextAlert is not called, so the scheduled alert stays as it was until a later write
     * reschedules.
     */
    public static Uri insertDefaultAlarm(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("hour", 8);
        return resolver.insert(Alarm.AlarmColumns.CONTENT_URI, values);
    }

    public static void deleteAlarm(Context context, int alarmId) {
        ContentResolver contentResolver = context.getContentResolver();
        // The alert notification is posted with the alarm id as its notification id, so cancelling
        // that id removes a still-showing alert for this row before the row goes.
        cancelNotification(context, alarmId);
        contentResolver.delete(
                ContentUris.withAppendedId(
                        Alarm.AlarmColumns.CONTENT_URI, alarmId), "", null);
        // The AlarmManager entry may still target the deleted row, so the next alert is recomputed
        // from the rows that remain.
        updateNextAlert(context, false);
    }

    /**
     * Deletes every row whose hour and minutes match, so two alarms at the same time go together;
     * no notification is cancelled. The selection is built by concatenating the two ints into SQL.
     */
    public static void deleteAlarmByTime(Context context, int hour, int minutes) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(
                Alarm.AlarmColumns.CONTENT_URI, "hour="
                        + hour + " AND  minutes=" + minutes, null);
        updateNextAlert(context, false);
    }

    /**
     * The caller owns the returned cursor and closes it; rows come ordered by time of day,
     * earliest first.
     */
    public static Cursor queryAllAlarms(ContentResolver resolver) {
        return resolver.query(
                Alarm.AlarmColumns.CONTENT_URI,
                Alarm.AlarmColumns.PROJECTION,
                null, null,
                "hour ASC,minutes ASC");
    }

    /**
     * skiponce holds the timestamp of a skipped occurrence, so this returns enabled rows whose
     * skip is still ahead of now. Descending order puts the latest time of day first, which is the
     * row getLatestSkipAlarmTime reads.
     */
    public static Cursor queryUpcomingAlarms(ContentResolver resolver) {
        long currentTime = System.currentTimeMillis();
        return resolver.query(
                Alarm.AlarmColumns.CONTENT_URI,
                Alarm.AlarmColumns.PROJECTION,
                "enabled =1 and skiponce > " + currentTime, null,
                "hour desc ,minutes desc");
    }

    private static Cursor queryEnabledAlarms(ContentResolver resolver) {
        return resolver.query(Alarm.AlarmColumns.CONTENT_URI,
                Alarm.AlarmColumns.PROJECTION,
                "enabled=1 ",
                null, null);
    }

    /**
     * delayAlarm can leave a snoozed row with enabled set to 0, so triggerDueAlarm needs the
     * delayenabled half of this filter to see such rows.
     */
    private static Cursor queryEnabledOrDelayedAlarms(ContentResolver resolver) {
        return resolver.query(Alarm.AlarmColumns.CONTENT_URI,
                Alarm.AlarmColumns.PROJECTION,
                "enabled=1  or delayenabled",
                null, null);
    }

    /**
     * Returns null when the row is missing or reading it throws; the cursor is closed in every
     * case.
     */
    public static Alarm getAlarmById(ContentResolver resolver, int idx) {
        Cursor cursor = resolver.query(
                ContentUris.withAppendedId(Alarm.AlarmColumns.CONTENT_URI, idx),
                Alarm.AlarmColumns.PROJECTION,
                null, null, null);
        Alarm alarm = null;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    alarm = new Alarm(cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return alarm;
    }

    /**
     * Rewrites every editable column of an existing row. A non-repeating alarm gets its next
     * absolute fire time stored in alarmtime, while a repeating one stores 0, which findNextAlarm
     * and getNextAlarm treat as a time to compute on the fly. Snooze fields and any pending skip
     * are reset, so editing an alarm discards them. An id of -1 returns before anything is
     * written.
     */
    public static void updateAlarmFull(Context context, int idx,
            boolean enabled, int hour, int minutes,
            Alarm.DaysOfWeek daysOfWeek, int vibrate,
            String message, String alert, int volume, int volumehover,
            String background, int alertway) {
        ContentValues values = new ContentValues(12);
        ContentResolver contentResolver = context.getContentResolver();
        if (-1 == idx) {
            return;
        }

        long time = 0;
        // Example: a one-shot 07:00 alarm saved at 22:00 stores tomorrow 07:00 in milliseconds;
        // saved at 06:00 it stores today 07:00.
        if (!daysOfWeek.isRepeating()) {
            HolidayPreferences prefs = HolidayUtils.getHolidayCache(context);
            getAlarmById(contentResolver, idx);
            time = AlarmHelper.computeNextAlarmTime(prefs, hour, minutes, daysOfWeek).getTimeInMillis();
        }

        TraceLog.debug("**  setAlarm * idx " + idx + " hour "
                + hour + " minutes " + minutes + " enabled " + enabled
                + " time " + time);

        values.put("enabled", enabled ? 1 : 0);
        values.put("delayenabled", 0);
        values.put("hour", hour);
        values.put("minutes", minutes);
        values.put("alarmtime", time);
        values.put("delayalarmtime", 0);
        values.put("daysofweek", daysOfWeek.getBits());
        values.put("vibrate", vibrate);
        values.put("message", message);
        values.put("alert", alert);
        values.put("volume", volume);
        values.put("volumehover", volumehover);
        values.put("background", background);
        values.put("alertway", alertway);
        values.put("skiponce", 0);
        contentResolver.update(
                ContentUris.withAppendedId(Alarm.AlarmColumns.CONTENT_URI, idx),
                values, null, null);
        // Rescheduling after the write lets the system alarm follow the new time or enabled state.
        updateNextAlert(context, false);
    }

    /**
     * Same rules as updateAlarmFull, but background, alertway and skiponce are not written, so a
     * pending skip survives this kind of edit.
     */
    public static void updateAlarm(Context context, int idx, boolean enabled, int hour, int minutes,
            Alarm.DaysOfWeek daysOfWeek, int vibrate, String message,
            String alert, int volume, int volumeHover) {
        ContentValues values = new ContentValues(12);
        ContentResolver contentResolver = context.getContentResolver();
        if (-1 == idx) {
            return;
        }

        long time = 0;
        if (!daysOfWeek.isRepeating()) {
            HolidayPreferences prefs = HolidayUtils.getHolidayCache(context);
            getAlarmById(contentResolver, idx);
            time = AlarmHelper.computeNextAlarmTime(prefs, hour, minutes, daysOfWeek).getTimeInMillis();
        }

        TraceLog.debug("**  setAlarm * idx " + idx + " hour "
                + hour + " minutes " + minutes + " enabled " + enabled
                + " time " + time);

        values.put("enabled", enabled ? 1 : 0);
        values.put("delayenabled", 0);
        values.put("hour", hour);
        values.put("minutes", minutes);
        values.put("alarmtime", time);
        values.put("delayalarmtime", 0);
        values.put("daysofweek", daysOfWeek.getBits());
        values.put("vibrate", vibrate);
        values.put("message", message);
        values.put("alert", alert);
        values.put("volume", volume);
        values.put("volumehover", volumeHover);
        contentResolver.update(
                ContentUris.withAppendedId(Alarm.AlarmColumns.CONTENT_URI, idx),
                values, null, null);
        updateNextAlert(context, false);
    }

    /**
     * Inserts a new row and returns its id; idx is only logged. alarmtime follows the same rule as
     * the update methods: absolute for one-shot alarms, 0 for repeating ones.
     */
    public static int insertAlarm(Context context, int idx, boolean enabled, int hour, int minutes,
            Alarm.DaysOfWeek daysOfWeek, int vibrate, String message, String alert, int volume,
            int volumeHover, boolean nfc, String background,
            int alertway) {
        ContentValues values = new ContentValues(12);
        ContentResolver contentResolver = context.getContentResolver();

        long time = 0;
        if (!daysOfWeek.isRepeating()) {
            HolidayPreferences prefs = HolidayUtils.getHolidayCache(context);
            time = AlarmHelper.computeNextAlarmTime(prefs, hour,
                    minutes, daysOfWeek).getTimeInMillis();
        }
        TraceLog.debug("**  setAlarm * idx " + idx + " hour "
                + hour + " minutes " + minutes + " enabled " + enabled
                + " time " + time);

        values.put("enabled", enabled ? 1 : 0);
        values.put("delayenabled", 0);
        values.put("hour", hour);
        values.put("minutes", minutes);
        values.put("alarmtime", time);
        values.put("delayalarmtime", 0);
        values.put("daysofweek", daysOfWeek.getBits());
        values.put("vibrate", vibrate);
        values.put("message", message);
        values.put("alert", alert);
        values.put("volume", volume);
        values.put("volumehover", volumeHover);
        values.put("nfc", nfc);
        values.put("background", background);
        values.put("alertway", alertway);
        values.put("skiponce", 0);
        Uri uri = contentResolver.insert(
                Alarm.AlarmColumns.CONTENT_URI, values);
        // Rescheduling runs before the id is returned, so the new alarm already takes part in
        // choosing the next alert.
        updateNextAlert(context, false);
        // ContentUris.parseId reads the numeric last path segment of the inserted row's URI.
        return (int) ContentUris.parseId(uri);

    }

    /**
     * Public entry point: toggleAlarmEnabled only writes the row, and the reschedule here makes
     * AlarmManager follow it.
     */
    public static void enableAlarm(final Context context, final int id,
            boolean enabled) {
        toggleAlarmEnabled(context, id, enabled);
        updateNextAlert(context, false);
    }

    /**
     * Writes only the enabled column; alarmtime and snooze fields stay as stored and nothing is
     * rescheduled, so calling it from inside findNextAlarm's cursor loop does not re-enter the
     * scheduling code.
     */
    private static void setAlarmEnabled(final Context context, final Alarm alarm,
            final boolean enabled) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("enabled", enabled ? 1 : 0);
        contentResolver.update(
                ContentUris.withAppendedId(
                        Alarm.AlarmColumns.CONTENT_URI, alarm.id),
                values, null, null);
    }

    /**
     * Loads the row and the holiday cache first; a missing id yields null, which
     * enableAlarmInternal returns on without writing.
     */
    private static void toggleAlarmEnabled(final Context context,
            final int alarmId, boolean enabled) {
        HolidayPreferences prefs = HolidayUtils.getHolidayCache(context);
        enableAlarmInternal(context, getAlarmById(context.getContentResolver(), alarmId),
                enabled, prefs);
    }

    /**
     * Writes the enabled flag and clears any snooze. Enabling a one-shot alarm stores its next
     * computed fire time, enabling a repeating alarm stores alarmtime 0, and disabling leaves
     * alarmtime out of the update so the stored time stays. Nothing is rescheduled here;
     * enableAlarm follows it with updateNextAlert, while triggerDueAlarm calls it directly.
     */
    private static void enableAlarmInternal(final Context context, Alarm alarm,
            final boolean enabled, HolidayPreferences holiday)
            throws NullPointerException {
        ContentResolver contentResolver = context.getContentResolver();
        if (alarm == null) {
            TraceLog.debug("enableAlarmbyclick alarm is null,return");
            return;
        }
        ContentValues values = new ContentValues(4);
        long time = 0;

        if (!enabled) {
            values.put("enabled", 0);
            values.put("delayenabled", 0);
        } else {
            values.put("enabled", 1);
            values.put("delayenabled", 0);
        }
        // Cleared on both paths so a disabled or re-enabled alarm cannot still ring from an
        // earlier snooze.
        values.put("delayalarmtime", 0);
        if (enabled) {
            if (!alarm.daysOfWeek.isRepeating()) {
                time = AlarmHelper.computeNextAlarmTime(holiday,
                        alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();
                TraceLog.debug("alarm.daysOfWeek.isRepeatSet()"
                        + alarm.daysOfWeek.isRepeating());
                TraceLog.debug("time" + time);
                TraceLog.debug("System.currentTimeMillis()"
                        + System.currentTimeMillis());
            }
            // time stays 0 for a repeating alarm, which marks it for on-the-fly computation in
            // findNextAlarm and getNextAlarm.
            values.put("alarmtime", time);
        } else {
            if (alarm.daysOfWeek != null && alarm.daysOfWeek.isRepeating()) {
                time = AlarmHelper.computeNextAlarmTime(holiday,
                        alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();
                TraceLog.debug("alarm.daysOfWeek.isRepeatSet()"
                        + alarm.daysOfWeek.isRepeating());
                TraceLog.debug("skip hour:" + alarm.hour + " minute:"
                        + alarm.minutes + " time" + time);
                TraceLog.debug("System.currentTimeMillis()"
                        + System.currentTimeMillis());
            }
        }

        if (alarm != null) {
            contentResolver.update(ContentUris.withAppendedId(
                    Alarm.AlarmColumns.CONTENT_URI, alarm.id), values, null, null);
        }
    }

    /**
     * skiponce == true clears the skip by writing 0; false records a skip. The skip value is the
     * alarm's next computed occurrence, which computeAlarmTime later recognises and moves past.
     * Example: a daily 07:00 alarm skipped on Monday at 22:00 stores Tuesday 07:00. Recording a
     * skip also drops any snooze, and nothing is rescheduled here.
     */
    public static void skipAlarmOnce(final Context context, final int alarmId,
            boolean skiponce) {
        HolidayPreferences prefs = HolidayUtils.getHolidayCache(context);
        Alarm alarm = getAlarmById(context.getContentResolver(), alarmId);
        if (alarm != null) {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues values = new ContentValues(4);

            // computeNextAlarmTime ignores any existing skip, so the stored value is the plain
            // next occurrence, not one already moved past a skip.
            long skiponceTime = AlarmHelper.computeNextAlarmTime(prefs,
                    alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();

            if (skiponce) {
                values.put("skiponce", 0);
            } else {
                if (alarm.daysOfWeek.isRepeating()) {
                    TraceLog.debug("alarm.daysOfWeek.isRepeatSet()" + alarm.daysOfWeek.isRepeating());
                    TraceLog.debug("skip hour:" + alarm.hour + " minute:" + alarm.minutes
                            + " time" + skiponceTime);
                    TraceLog.debug("System.currentTimeMillis()" + System.currentTimeMillis());
                }
                values.put("skiponce", skiponceTime);
                values.put("delayenabled", 0);
                values.put("delayalarmtime", 0);
            }

            contentResolver.update(ContentUris.withAppendedId(
                    Alarm.AlarmColumns.CONTENT_URI, alarm.id), values, null, null);
        }
    }

    /**
     * Like findNextAlarm but limited to enabled rows whose alertway is 3, with no boot handling.
     * Rows whose stored time is 0 or still ahead are recomputed, including skip and holiday
     * handling; a one-shot row whose stored time has passed keeps that smaller time and so becomes
     * the minimum. Returns null when nothing matches or reading fails.
     */
    public static Alarm getNextAlarm(final Context context) {
        long currentMs = System.currentTimeMillis();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Alarm.AlarmColumns.CONTENT_URI,
                Alarm.AlarmColumns.PROJECTION,
                "enabled=1 and alertway = 3",
                null,
                "alarmtime ASC");
        HolidayPreferences holiday = HolidayUtils.getHolidayCache(context);
        Alarm alarm = null;
        long minTime = Long.MAX_VALUE;
        long alarmTime = 0;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Alarm alm = new Alarm(cursor);
                        // A zero time marks a repeating alarm; a future time is recomputed too, so
                        // a skip recorded after the row was saved is honoured.
                        if ((alm.time == 0) || (alm.time > currentMs)) {
                            alarmTime = AlarmHelper.computeAlarmTime(alm, holiday, alm.hour, alm.minutes,
                                    alm.daysOfWeek).getTimeInMillis();
                            alm.time = alarmTime;
                        }
                        if (alm.time < minTime) {
                            minTime = alm.time;
                            alarm = alm;
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return alarm;
    }

    /**
     * Returns the enabled alarm with the earliest upcoming fire time, recomputing each candidate
     * with computeAlarmTime. One-shot rows whose stored time has passed are left out; with
     * isBootTime they are also written back as enabled if at most three minutes late and disabled
     * otherwise. Example: booting at 07:02 with a one-shot 07:00 alarm keeps it enabled (120,000
     * ms late), booting at 07:05 disables it (300,000 ms).
     */
    public static Alarm findNextAlarm(final Context context, boolean isBootTime) {
        Alarm alarm = null;
        long minTime = Long.MAX_VALUE;
        long alarmTime = 0;
        long currentMs = System.currentTimeMillis();
        Cursor cursor = queryEnabledAlarms(context.getContentResolver());
        HolidayPreferences holiday = HolidayUtils.getHolidayCache(context);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Alarm alm = new Alarm(cursor);
                        if ((alm.time == 0) || (alm.time > currentMs)) {
                            alarmTime = AlarmHelper.computeAlarmTime(alm, holiday, alm.hour, alm.minutes,
                                    alm.daysOfWeek).getTimeInMillis();
                            alm.time = alarmTime;
                        } else if (alm.time < currentMs) {
                            if (true == isBootTime) {
                                if (currentMs - alm.time <= THREE_MINUTES_MILLIS) {
                                    setAlarmEnabled(context, alm, true);
                                } else {
                                    setAlarmEnabled(context, alm, false);
                                }
                            }
                            // In a do-while, continue jumps to the moveToNext() condition, so the
                            // row is skipped without ending the loop.
                            continue;
                        }
                        if (alm.time < minTime) {
                            minTime = alm.time;
                            alarm = alm;
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        boolean hasAlarm = SystemProperties.getInt("persist.sys.boot.alarm", 0) == 1 ? true : false;
        // The hasalarm "1" broadcast goes out only when an alarm was found and the
        // persist.sys.boot.alarm property reads anything other than 1; cancelAlarm sends the
        // matching "0".
        if (null != alarm && !hasAlarm) {
            Intent intent = new Intent("com.dalrira.boot.alarm_alert");
            intent.putExtra("hasalarm", "1");
            context.sendBroadcast(intent);
            TraceLog.debug("set hasalarm ==1");
        }
        return alarm;
    }

    /**
     * Picks at most one alarm that is due now and starts its alert. Each row first has its
     * one-shot state checked for disabling. Until a match is found, one-shot rows are matched by
     * absolute time and repeating rows (time 0) by today's weekday bit plus a window of up to two
     * whole minutes late. A snoozed row matches through delayalerttime instead, within three
     * minutes.
     */
    public static void triggerDueAlarm(final Context context) {
        ContentResolver cr = context.getContentResolver();
        Alarm alarm = null;
        Cursor cursor = queryEnabledOrDelayedAlarms(cr);

        long now = System.currentTimeMillis();
        // With the one-second margin, a row due up to one second from now still counts as due.
        long nowPlus1000ms = now + 1000;
        HolidayPreferences holiday = HolidayUtils.getHolidayCache(context);

        try {
            if (cursor.moveToFirst()) {
                // Once set, the remaining rows are only checked for disabling.
                boolean played = false;
                do {
                    Alarm a = new Alarm(cursor);
                    // Only one-shot rows can be disabled here, since repeating rows keep time 0.
                    // The in-memory copy a is still used below, so disabling the row does not stop
                    // it from being chosen.
                    if ((a.time != 0) && (a.time < nowPlus1000ms) && (a.delayalerttime < nowPlus1000ms)) {
                        TraceLog.debug("** DISABLE " + a.id + " now " + now
                                + " nowAdd1000ms " + nowPlus1000ms + " set " + a.time);
                        enableAlarmInternal(context, a, false, holiday);
                    }

                    if (played == false) {
                        // One-shot path. Example: time 07:00:00, now 07:02:30, so nowPlus1000ms
                        // minus time is 151,000, which is within 180,000, and the alarm rings
                        // unless snoozed. The continue skips the weekday logic whether or not the
                        // row matched.
                        if (a.time != 0) {
                            if (((a.time < nowPlus1000ms) && (nowPlus1000ms - a.time <= THREE_MINUTES_MILLIS))
                                    && (a.delayenabled != true)) {
                                alarm = new Alarm(cursor);
                                TraceLog.debug(TAG + " in three minutes, not repaet alarm");
                                played = true;
                            } else if ((true == a.delayenabled) && (a.delayalerttime < nowPlus1000ms)
                                    && (nowPlus1000ms - a.delayalerttime <= THREE_MINUTES_MILLIS)) {
                                alarm = new Alarm(cursor);
                                TraceLog.debug(TAG + " in three minutes, not repaet alarm but delay alert alarm");
                                played = true;
                            }
                            continue;
                        }

                        boolean bInThreeMinutes = false;
                        Time time = new Time();
                        time.set(now);
                        // Time.weekDay runs from 0 (Sunday) to 6 (Saturday) while the bitmask uses
                        // bit 0 for Monday through bit 6 for Sunday, so Sunday is remapped to 7
                        // before shifting. Example: Wednesday, weekDay 3, tests bit 2 (mask 4).
                        if (time.weekDay >= 1 && time.weekDay <= 6) {
                            int bit = a.daysOfWeek.getBits();

                            if ((bit & (1 << (time.weekDay - 1))) > 0) {
                                bInThreeMinutes = true;
                            }
                        } else if (time.weekDay == 0) {
                            time.weekDay = 7;
                            int bit = a.daysOfWeek.getBits();

                            if ((bit & (1 << (time.weekDay - 1))) > 0) {
                                bInThreeMinutes = true;
                            }
                        }
                        int currentHour = 0;
                        int currentMinute = 0;
                        // The weekday bit comes from the current day, so an alarm at 23:59 checked
                        // at 00:01 is tested against the new day's bit.
                        if (bInThreeMinutes) {
                            currentHour = time.hour;
                            currentMinute = time.minute;

                            // The window allows the same hour with 0 to 2 minutes elapsed, or the
                            // previous hour (23 counting as previous to 0) with the current minute
                            // shifted by 60. Example: alarm 07:59 at 08:01 gives 61 - 59 = 2,
                            // still inside; alarm 07:30 at 07:33 gives 3, outside.
                            if (((currentHour - a.hour) == 1)
                                    || ((currentHour == 0) && (a.hour == 23))) {
                                currentMinute += 60;
                                if (currentMinute - a.minutes > 2) {
                                    bInThreeMinutes = false;
                                }
                            } else if (currentHour == a.hour) {
                                if (a.minutes > currentMinute) {
                                    bInThreeMinutes = false;
                                }

                                if (currentMinute - a.minutes > 2) {
                                    bInThreeMinutes = false;
                                }
                            } else {
                                bInThreeMinutes = false;
                            }
                        }

                        // played takes the window result before the snooze check, so any repeating
                        // row inside the window stops later rows from being examined for playing.
                        played = bInThreeMinutes;
                        if (bInThreeMinutes && (a.delayenabled != true)) {
                            alarm = new Alarm(cursor);
                            TraceLog.debug(TAG + " in three minutes, repaet alarm");
                        } else if ((true == a.delayenabled)&& (a.delayalerttime < nowPlus1000ms)
                                && (nowPlus1000ms - a.delayalerttime <= THREE_MINUTES_MILLIS)) {
                            alarm = new Alarm(cursor);
                            TraceLog.debug(TAG + " in three minutes, repaet alarm and delay alert alarm");
                            played = true;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The broadcast and flag come before the service start; redioChangePending stays true
        // until setRedioChangePending clears it.
        if (alarm != null) {
            Intent intent = new Intent("android.intent.action.ALARM_REDIO_CHANGE");
            context.sendBroadcast(intent);
            AlarmHelper.redioChangePending = true;
            startAlarmService(context, alarm);
            TraceLog.debug(TAG + " start activity");
        }
    }

    /**
     * Starts the alert service by action, with setPackage keeping the implicit intent inside this
     * app. From API 26 startForegroundService is used, as the platform requires for background
     * starts, and the service then has to call startForeground promptly. The notification is
     * posted right after.
     */
    private static void startAlarmService(Context context, Alarm alarm) {
        Intent intent = new Intent("com.android.deskclock.ALARM_ALERT");
        intent.putExtra("intent.extra.alarm", alarm);
        intent.setPackage(context.getPackageName());
        // The extras class loader lets the Alarm Parcelable be unpacked with the app's own
        // classes.
        intent.setExtrasClassLoader(Alarm.class.getClassLoader());
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        showAlarmNotification(context, alarm);
    }

    /**
     * Posts an ongoing notification whose tap opens the alert screen for this alarm.
     */
    public static void showAlarmNotification(Context context, Alarm alarm) {
        Intent scheduleIntent;
        // alertway 3 on a build where XtimeUtils.isGlobalEdition() is false opens
        // WangHongAlarmActivity; every other case opens AlarmAlert.
        if (alarm.alertway == 3 && !XtimeUtils.isGlobalEdition()) {
            scheduleIntent = new Intent(context, WangHongAlarmActivity.class);
        } else {
            scheduleIntent = new Intent(context, AlarmAlert.class);
        }

        scheduleIntent.putExtra("intent.extra.alarm", alarm);
        scheduleIntent.setExtrasClassLoader(Alarm.class.getClassLoader());
        // Request code alarm.id keeps one PendingIntent per alarm, and FLAG_UPDATE_CURRENT
        // replaces its extras with the current Alarm.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                alarm.id, scheduleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String label = alarm.getLabelOrDefault(context);

        BitmapDrawable bmpDraw = (BitmapDrawable) context.getResources()
                .getDrawable(R.drawable.app_icon_alarm);
        Bitmap bmp = null;
        bmp = bmpDraw.getBitmap();
        Notification mNotification = NotificationBuilderHelper.getInstance()
                .createNotificationBuilder(context)
                .setSmallIcon(R.drawable.stat_notify_alarm2)
                .setContentIntent(pendingIntent)
                .setLargeIcon(bmp)
                .setContentTitle(label)
                .setContentText(context
                        .getString(R.string.alarm_notify_text))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .build();
        // LED settings are applied to the built Notification object after build().
        mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
        mNotification.ledARGB = LED_COLOR;
        mNotification.ledOnMS = LED_ON_MS;
        mNotification.ledOffMS = LED_OFF_MS;
        Intent clearIntent = new Intent(context, AlarmReceiver.class);
        clearIntent.setAction(ACTION_CLEAR_NOTIFICATION);

        // The dismiss intent goes to AlarmReceiver with request code 0, so all alarm notifications
        // share one delete PendingIntent.
        mNotification.deleteIntent = PendingIntent.getBroadcast(context, 0,
                clearIntent, 0);
        NotificationManager managerFords = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the alarm id; cancelNotification and deleteAlarm rely on that to
        // remove it.
        managerFords.notify(alarm.id, mNotification);
    }

    /**
     * Recomputes the single scheduled alert. The earliest regular alarm from findNextAlarm is
     * compared with the earliest snoozed row, and whichever fires first goes to
     * scheduleAlarmAlert; with neither, cancelAlarm runs. isBootTime is passed to findNextAlarm,
     * which may then enable or disable missed one-shot rows. Every path ends with an AlarmChange
     * broadcast.
     */
    public static void updateNextAlert(final Context context, boolean isBootTime) {
        AlarmNotificationHelper.refreshNotificationInBackground(context);

        long currentTimeMillis = System.currentTimeMillis();
        // Only snoozes still ahead of now qualify; ascending order puts the earliest first.
        String scanFilterString = "delayenabled=1 and delayalarmtime > " + currentTimeMillis;
        Cursor cursor = context.getContentResolver().query(Alarm.AlarmColumns.CONTENT_URI,
                Alarm.AlarmColumns.PROJECTION,
                scanFilterString,
                null, "delayalarmtime ASC");
        Alarm wholeAlarm = null;
        SimpleDateFormat mdata = null;
        try {
            // mdata is built only if findNextAlarm returns normally; it formats the log lines
            // below.
            wholeAlarm = AlarmHelper.findNextAlarm(context, isBootTime);
            mdata = new SimpleDateFormat("HH:mm:ss.SSS aaa");
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (wholeAlarm != null) {
            long minTime = wholeAlarm.time;

            boolean foundAlarm = false;
            Alarm delayAlarm = null;
            currentTimeMillis = System.currentTimeMillis();
            // Only the first snoozed row is examined: the body runs once and its finally closes
            // the cursor. The snooze wins when its delayalarmtime is earlier than the regular
            // alarm and the value at column index 15 is below the current time. Example: regular
            // next alarm tomorrow 07:00, snooze tonight 22:10, so the snoozed row is scheduled for
            // 22:10.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        delayAlarm = new Alarm(cursor);
                        long newtime = cursor.getLong(cursor
                                .getColumnIndex("delayalarmtime"));

                        long time = cursor.getLong(15);
                        if ((newtime < minTime) && (time < currentTimeMillis)) {
                            minTime = newtime;
                            foundAlarm = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } while (false);
            }
            if (true == foundAlarm) {
                // The Alarm handed to scheduleAlarmAlert carries the snooze time in its time
                // field.
                delayAlarm.time = minTime;
                TraceLog.debug("** 1 setNextAlert: "
                        + "Alert time is " + mdata.format(new Date(minTime))
                        + ", id is " + delayAlarm.id);
                TraceLog.debug("** 1 setNextAlert: "
                        + "Alert time is "
                        + AlarmInitReceiver.formatTimestamp(minTime));

                scheduleAlarmAlert(context, delayAlarm, minTime);
            } else {
                TraceLog.debug("** 2 setNextAlert: "
                        + "Alert time is " + mdata.format(new Date(minTime))
                        + ", id is " + wholeAlarm.id);
                TraceLog.debug("** 2 setNextAlert: "
                        + "Alert time is "
                        + AlarmInitReceiver.formatTimestamp(minTime));
                scheduleAlarmAlert(context, wholeAlarm, minTime);
            }
        } else {
            // With no regular alarm, the earliest future snooze, if any, is scheduled without
            // further checks.
            boolean foundAlarm = false;
            Alarm delayAlarm = null;
            long minTime = 0;
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    cursor.moveToFirst();
                    delayAlarm = new Alarm(cursor);
                    minTime = cursor.getLong(cursor
                            .getColumnIndex("delayalarmtime"));
                    foundAlarm = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            if (true == foundAlarm) {
                TraceLog.debug("** 3 setNextAlert: "
                        + "Alert time is " + mdata.format(new Date(minTime))
                        + ", id is " + delayAlarm.id);
                delayAlarm.time = minTime;
                TraceLog.debug("** 3 setNextAlert: "
                        + "Alert time is "
                        + AlarmInitReceiver.formatTimestamp(minTime));
                scheduleAlarmAlert(context, delayAlarm, minTime);
            } else {
                TraceLog.debug("** 4 disableAlert");
                TraceLog.debug("** 4 setNextAlert: "
                        + "Alert time is "
                        + AlarmInitReceiver.formatTimestamp(minTime));
                // Nothing is left to ring, so the system alarm, power-off alarm and next-alarm
                // setting are cleared.
                cancelAlarm(context);
            }
        }
        // The final close covers paths where the cursor was never consumed.
        if (cursor != null)
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        context.sendBroadcast(new Intent("AlarmChange"));
    }

    /**
     * Same selection and scheduling as updateNextAlert, without the notification refresh at the
     * start; delayAlarm calls it after writing a snooze.
     */
    public static void updateNextDelayedAlert(final Context context, boolean isBootTime) {
        long currentTimeMillis = System.currentTimeMillis();
        String scanFilterString = "delayenabled=1 and delayalarmtime > " + currentTimeMillis;
        Cursor cursor = context.getContentResolver().query(Alarm.AlarmColumns.CONTENT_URI,
                Alarm.AlarmColumns.PROJECTION,
                scanFilterString,
                null, "delayalarmtime ASC");
        Alarm wholeAlarm = null;
        SimpleDateFormat mdata = null;
        try {
            wholeAlarm = AlarmHelper.findNextAlarm(context, isBootTime);
            mdata = new SimpleDateFormat("HH:mm:ss.SSS aaa");
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (wholeAlarm != null) {
            long minTime = wholeAlarm.time;

            boolean foundAlarm = false;
            Alarm delayAlarm = null;
            currentTimeMillis = System.currentTimeMillis();
            // As in updateNextAlert, only the first future snooze is compared, and it replaces the
            // regular alarm only if earlier and its column-15 value is below now.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        delayAlarm = new Alarm(cursor);
                        long newtime = cursor.getLong(cursor
                                .getColumnIndex("delayalarmtime"));

                        long time = cursor.getLong(15);
                        if ((newtime < minTime) && (time < currentTimeMillis)) {
                            minTime = newtime;
                            foundAlarm = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } while (false);
            }
            if (true == foundAlarm) {
                delayAlarm.time = minTime;
                TraceLog.debug("** 1 setNextAlert: "
                        + "Alert time is " + mdata.format(new Date(minTime))
                        + ", id is " + delayAlarm.id);
                TraceLog.debug("** 1 setNextAlert: "
                        + "Alert time is "
                        + AlarmInitReceiver.formatTimestamp(minTime));
                scheduleAlarmAlert(context, delayAlarm, minTime);
            } else {
                TraceLog.debug("** 2 setNextAlert: "
                        + "Alert time is " + mdata.format(new Date(minTime))
                        + ", id is " + wholeAlarm.id);
                TraceLog.debug("** 2 setNextAlert: "
                        + "Alert time is "
                        + AlarmInitReceiver.formatTimestamp(minTime));
                scheduleAlarmAlert(context, wholeAlarm, minTime);
            }
        } else {
            boolean foundAlarm = false;
            Alarm delayAlarm = null;
            long minTime = 0;
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    cursor.moveToFirst();
                    delayAlarm = new Alarm(cursor);
                    minTime = cursor.getLong(cursor
                            .getColumnIndex("delayalarmtime"));
                    foundAlarm = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            if (true == foundAlarm) {
                TraceLog.debug("** 3 setNextAlert: "
                        + "Alert time is " + mdata.format(new Date(minTime))
                        + ", id is " + delayAlarm.id);
                delayAlarm.time = minTime;
                TraceLog.debug("** 3 setNextAlert: "
                        + "Alert time is "
                        + AlarmInitReceiver.formatTimestamp(minTime));
                scheduleAlarmAlert(context, delayAlarm, minTime);
            } else {
                TraceLog.debug("** 4 disableAlert");
                TraceLog.debug("** 4 setNextAlert: "
                        + "Alert time is "
                        + AlarmInitReceiver.formatTimestamp(minTime));
                cancelAlarm(context);
            }
        }
        if (cursor != null)
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        context.sendBroadcast(new Intent("AlarmChange"));
    }

    /**
     * Returns the alarm the scheduling logic would choose, with latestalerttime set to the chosen
     * fire time, or null when nothing is pending or context is null. It still calls findNextAlarm,
     * so a true isBootTime can write enabled flags.
     */
    public static Alarm getNextDelayedAlarm(final Context context, boolean isBootTime) {
        long currentTimeMillis = System.currentTimeMillis();
        if (null == context) {
            return null;
        }
        String scanFilterString = "delayenabled=1 and delayalarmtime > " + currentTimeMillis;
        Cursor cursor = context.getContentResolver().query(Alarm.AlarmColumns.CONTENT_URI,
                Alarm.AlarmColumns.PROJECTION,
                scanFilterString,
                null, "delayalarmtime ASC");
        Alarm wholeAlarm = null;
        try {
            wholeAlarm = AlarmHelper.findNextAlarm(context, isBootTime);
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        }
        // time holds the chosen fire time and stays 0 when nothing is found.
        long time = 0;
        if (wholeAlarm != null) {
            time = wholeAlarm.time;

            currentTimeMillis = System.currentTimeMillis();
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    long delayTime = cursor.getLong(cursor
                            .getColumnIndex("delayalarmtime"));

                    long newtime = cursor.getLong(15);
                    // The snoozed row replaces the regular candidate only under the same two
                    // conditions as in updateNextAlert.
                    if ((delayTime < time) && (newtime < currentTimeMillis)) {
                        time = delayTime;
                        wholeAlarm = new Alarm(cursor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } else {
            // With no regular alarm, the earliest future snooze is taken as is.
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    cursor.moveToFirst();
                    time = cursor.getLong(cursor
                            .getColumnIndex("delayalarmtime"));
                    wholeAlarm = new Alarm(cursor);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        if (cursor != null)
            try {
                cursor.close();
            } catch (Exception e) {
                TraceLog.debug(e.getMessage());
            }
        if (null != wholeAlarm) {
            // latestalerttime receives either the regular alarm's computed time or the snooze
            // time, whichever was chosen.
            wholeAlarm.latestalerttime = time;
        }
        return wholeAlarm;
    }

    /**
     * Makes the same choice as getNextDelayedAlarm, but the returned Alarm keeps its fields as
     * read: a snoozed winner keeps its stored time and latestalerttime is not set.
     */
    public static Alarm findDelayedAlarm(final Context context, boolean isBootTime) {
        long currentTimeMillis = System.currentTimeMillis();
        Alarm wholeAlarm = null;
        if (null == context) {
            return null;
        }
        String scanFilterString = "delayenabled=1 and delayalarmtime > " + currentTimeMillis;
        Cursor cursor = context.getContentResolver().query(Alarm.AlarmColumns.CONTENT_URI,
                Alarm.AlarmColumns.PROJECTION,
                scanFilterString,
                null, "delayalarmtime ASC");

        try {
            wholeAlarm = AlarmHelper.findNextAlarm(context, isBootTime);
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (wholeAlarm != null) {
            long minTime = wholeAlarm.time;

            Alarm delayAlarm = null;
            currentTimeMillis = System.currentTimeMillis();
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    delayAlarm = new Alarm(cursor);
                    long delayTime = cursor.getLong(cursor
                            .getColumnIndex("delayalarmtime"));

                    long newtime = cursor.getLong(15);
                    if ((delayTime < minTime) && (newtime < currentTimeMillis)) {
                        wholeAlarm = delayAlarm;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } else {
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    cursor.moveToFirst();
                    Alarm delayAlarm = new Alarm(cursor);
                    cursor.getLong(cursor
                            .getColumnIndex("delayalarmtime"));
                    wholeAlarm = delayAlarm;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        if (cursor != null)
            try {
                cursor.close();
            } catch (Exception e) {
                TraceLog.debug(e.getMessage());
            }
        return wholeAlarm;
    }

    /**
     * Returns the next occurrence of the skipped alarm with the latest time of day, or 0 when no
     * enabled row has a future skip. computeNextAlarmTime ignores skips, so the result is the
     * plain next occurrence, not one moved past the skip.
     */
    public static long getLatestSkipAlarmTime(final Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = queryUpcomingAlarms(cr);
        long skipAlarmTime = 0;
        Alarm skipAlarm = null;
        if (cursor != null && cursor.getCount() > 0
                && cursor.moveToFirst()) {
            skipAlarm = new Alarm(cursor);
            HolidayPreferences holiday = HolidayUtils.getHolidayCache(context);
            TraceLog.debug("getLatestSkipAlarmTime: skiphour: " + skipAlarm.hour + "skipmin: " + skipAlarm.minutes);
            skipAlarmTime = AlarmHelper.computeNextAlarmTime(holiday, skipAlarm.hour,
                    skipAlarm.minutes, skipAlarm.daysOfWeek).getTimeInMillis();
        }
        return skipAlarmTime;
    }

    /**
     * Registers the one system alert for alarm at atTimeInMillis, then publishes the formatted
     * time and label to system settings. A null alarm makes the call do nothing.
     */
    @SuppressWarnings("deprecation")
    private static void scheduleAlarmAlert(final Context context, final Alarm alarm,
            final long atTimeInMillis) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        if (alarm != null) {
            TraceLog.debug("** setAlert id " + alarm.id + " atTime "
                    + atTimeInMillis);
            TraceLog.debug("alarm.tostring():  " + alarm.toString());

            Intent intent = new Intent(ACTION_ALARM_ALERT);

            // From API 26 implicit broadcasts no longer reach manifest receivers, so the intent
            // names AlarmReceiver; cancelAlarm builds the same component so the two PendingIntents
            // match.
            if (Build.VERSION.SDK_INT >= 26) {
                intent.setClassName(context.getApplicationContext() , "qiku.xtime.ui.alarmclock.AlarmReceiver");
            }
            // The alarm travels as raw Parcel bytes under EXTRA_ALARM_RAW, so the broadcast
            // carries no app-defined Parcelable and the receiver has to unmarshal the bytes
            // itself.
            Parcel out = Parcel.obtain();
            alarm.writeToParcel(out, 0);
            out.setDataPosition(0);

            // FLAG_RECEIVER_FOREGROUND gives the receiver foreground priority for this broadcast.
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            intent.putExtra(EXTRA_ALARM_RAW, out.marshall());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each schedule
            // replaces the previous registration and its extras.
            alarmIntent = PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            TraceLog.debug("enableAlarmClock setTime=" + AlarmInitReceiver.formatTimestamp(atTimeInMillis) + ", ");
            // mType is only used by the setExact calls on API 23 and below.
            int mType = getAlarmType();
            TraceLog.debug("enableAlert-getAlarmType() = " + mType);

            // setAlarmClock sets an exact wakeup that the system shows as the user's next alarm
            // clock; the same PendingIntent serves as the show intent.
            if (Build.VERSION.SDK_INT >= 26) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(atTimeInMillis,
                        alarmIntent), alarmIntent);
            }else if (Build.VERSION.SDK_INT >= 24) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(atTimeInMillis,
                        alarmIntent), alarmIntent);
            } else if (Build.VERSION.SDK_INT >= 23) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(atTimeInMillis,
                        alarmIntent), alarmIntent);
                // On API 23, when the XtimeUtils platform check is true, a setExact with the
                // reflected type follows; AlarmManager keeps one alarm per matching PendingIntent,
                // so this call replaces the setAlarmClock entry.
                if (XtimeUtils.isSpreadtrumPlatform()) {
                    am.setExact(mType, atTimeInMillis, alarmIntent);
                }
            } else {
                // Below API 23, type 0 (AlarmManager.RTC_WAKEUP) is set first on that platform and
                // then the reflected type; the second call replaces the first because both use the
                // same PendingIntent.
                if (XtimeUtils.isSpreadtrumPlatform()) {
                    am.setExact(0, atTimeInMillis, alarmIntent);
                }
                am.setExact(mType, atTimeInMillis, alarmIntent);
            }
            broadcastAlarmChanged(context, true);

            Calendar c = Calendar.getInstance();
            c.setTime(new Date(atTimeInMillis));
            // Example: with the 12-hour setting and an English locale, Monday at 7:05 is written
            // as "Mon 7:05 AM".
            String timeString = formatCalendarWeekday(context, c);
            setNextAlarmFormatted(context, timeString);
            setNextAlarmLabel(context, alarm.label);
        }
    }

    /**
     * Reads an extra alarm type constant by reflection, trying RTC_ALARM_WAKEUP, then
     * RTC_POWEROFF_WAKEUP on AlarmManager, then POWER_OFF_ALARM on AlarmManagerWrapper (API 24+)
     * or AlarmManager. The first field found wins; if none exists the result stays 0, the value of
     * AlarmManager.RTC_WAKEUP.
     */
    @SuppressWarnings("rawtypes")
    private static int getAlarmType() {
        int mType = 0;
        try {
            Class mModuleClass = Class.forName("android.app.AlarmManager");
            Field mPoweroffFiled = mModuleClass.getField("RTC_ALARM_WAKEUP");
            mPoweroffFiled.setAccessible(true);
            // The fields are static, so the object argument to getInt is ignored.
            mType = mPoweroffFiled.getInt(mModuleClass);
            TraceLog.debug(" getAlarmType-RTC_WAKEUP = " + mType);
            return mType;
        } catch (IllegalArgumentException e) {
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        }

        try {
            Class mModuleClass = Class.forName("android.app.AlarmManager");
            Field mPoweroffFiled = mModuleClass.getField("RTC_POWEROFF_WAKEUP");
            mPoweroffFiled.setAccessible(true);
            mType = mPoweroffFiled.getInt(mModuleClass);
            TraceLog.debug("for android L, RTC_POWEROFF_WAKEUP = " + mType);
            return mType;
        } catch (IllegalArgumentException e) {
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        }

        try {
            Class mModuleClass;
            if (Build.VERSION.SDK_INT >= 24) {
                mModuleClass = Class.forName("android.app.AlarmManagerWrapper");
            } else {
                mModuleClass = Class.forName("android.app.AlarmManager");
            }
            Field mPoweroffFiled = mModuleClass.getField("POWER_OFF_ALARM");
            mPoweroffFiled.setAccessible(true);
            mType = mPoweroffFiled.getInt(mModuleClass);
            TraceLog.debug("for zhanxun platform, POWER_OFF_ALARM = " + mType);
            return mType;
        } catch (IllegalArgumentException e) {
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        }

        return mType;
    }

    /**
     * Removes the scheduled alert and clears its traces. The intent is rebuilt with the same
     * action, component and request code as in scheduleAlarmAlert, so the PendingIntent matches
     * the registered one even without the alarm extra, since extras play no part in matching.
     */
    @SuppressWarnings("deprecation")
    static void cancelAlarm(final Context context) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_ALARM_ALERT);
        if (Build.VERSION.SDK_INT >= 26) {
            intent.setClassName(context.getApplicationContext() , "qiku.xtime.ui.alarmclock.AlarmReceiver");
        }
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(alarmIntent);
        // Power-off alarms for this package are cleared through clearPoweroffAlarm, which only
        // prints a trace when the method is absent.
        clearPoweroffAlarm(context, context.getPackageName());
        if (Build.VERSION.SDK_INT >= 24) {
            // On API 24 and later the extra removal path through removeExtraAlarm is tried as
            // well.
            removeSystemAlarm(context, alarmIntent);
        }
        // hasalarm "0" is the counterpart of the "1" sent by findNextAlarm.
        final Intent it = new Intent("com.dalrira.boot.alarm_alert");
        it.putExtra("hasalarm", "0");
        context.sendBroadcast(it);
        TraceLog.debug("cancel all alarm and set hasalarm ==0");
        broadcastAlarmChanged(context, false);
        setNextAlarmFormatted(context, "");
    }

    /**
     * Calls removeExtraAlarm(PendingIntent, IAlarmListener) on the AlarmManager's runtime class
     * with a null listener, then cancels through the public API too. getDeclaredMethod finds only
     * methods declared on that exact class, so when it is missing a stack trace is printed and the
     * plain cancel still runs.
     */
    private static void removeSystemAlarm(final Context context, PendingIntent operation) {
        TraceLog.debug("for remove zhanxun alarm ");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Class mModuleClass = null;
        try {
            mModuleClass = Class.forName("android.app.IAlarmListener");
        } catch (ClassNotFoundException e2) {
            e2.printStackTrace();
        }
        Method alarmMethod = null;
        try {
            alarmMethod = am.getClass().getDeclaredMethod("removeExtraAlarm",
                    new Class[] { PendingIntent.class, mModuleClass });
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (alarmMethod != null) {
            TraceLog.debug("xtime", "myMethod!=null");
            try {
                alarmMethod.invoke(am, operation, null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        am.cancel(operation);
    }

    /**
     * Calls cancelPoweroffAlarm(String) reflectively with the given package name; when the
     * AlarmManager class lacks it, NoSuchMethodException is caught and printed.
     */
    public static void clearPoweroffAlarm(final Context context, String pntName) {
        try {
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            Method alarmMethod = am.getClass().getDeclaredMethod(
                    "cancelPoweroffAlarm", new Class[] { String.class });
            if (alarmMethod != null) {
                TraceLog.debug("xtime", "myMethod!=null");
                alarmMethod.invoke(am, pntName);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes or clears a snooze on one row and reschedules. atTimeInMillis of -1 clears the
     * snooze; any other value sets delayenabled and delayalarmtime and writes enabled from enable
     * (0 disables, anything else enables). Any pending skip is cleared. Example: snoozing at 07:00
     * for ten minutes passes 07:10 in ms, and 07:10 is scheduled unless a regular alarm comes
     * sooner.
     */
    public static void delayAlarm(final Context context, int alarmId, int enable,
            long atTimeInMillis) {
        ContentValues values = new ContentValues(3);
        ContentResolver contentResolver = context.getContentResolver();

        if (atTimeInMillis == -1) {
            values.put("delayenabled", 0);
            values.put("delayalarmtime", 0);
        } else {
            if (0 == enable) {
                values.put("enabled", 0);
            } else {
                values.put("enabled", 1);
            }
            values.put("delayenabled", 1);
            values.put("delayalarmtime", atTimeInMillis);
        }
        values.put("skiponce", 0);
        contentResolver.update(
                ContentUris.withAppendedId(Alarm.AlarmColumns.CONTENT_URI, alarmId),
                values, null, null);
        updateNextDelayedAlert(context, false);
    }

    /**
     * Notification ids equal alarm ids, so this removes the alert notification of that alarm only.
     */
    public static void cancelNotification(final Context context, final int alarmId)
    {
        ((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).cancel(alarmId);
    }

    /**
     * Sends ALARM_CHANGED with alarmSet true after scheduling and false after cancelling.
     */
    public static void broadcastAlarmChanged(final Context context, boolean alarmSet)
    {
        Intent intent = new Intent("android.intent.action.ALARM_CHANGED");
        intent.putExtra("alarmSet", alarmSet);
        context.sendBroadcast(intent);
        TraceLog.debug("Send The ACTION_ALARM_CHANGED "+alarmSet);
    }

    /**
     * Next fire time for a given alarm, honouring its pending skip and holidays. It starts from
     * now, moves to tomorrow if the hour and minute are at or before the current minute, zeroes
     * seconds, then adds the DaysOfWeek day offset. Example: at 07:30 an alarm for 07:30 lands
     * tomorrow, one for 07:31 today. A null alm counts as having no skip.
     */
    public static Calendar computeAlarmTime(Alarm alm, HolidayPreferences holiday, int hour,
            int minutes, Alarm.DaysOfWeek daysOfWeek) {
        long currentTimeMillis = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTimeMillis);
        int hourNow = c.get(Calendar.HOUR_OF_DAY);
        int minuteNow = c.get(Calendar.MINUTE);

        if ((hour < hourNow) || ((hour == hourNow) && (minutes <= minuteNow))) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Set next alert time.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int addDays = 0;
        boolean skiponce = false;
        // A skip counts while its timestamp is nonzero and not yet passed: a skip stored for
        // Tuesday 07:00 is active on Monday at 22:00 and ends just after Tuesday 07:00:00.000.
        if (null != alm && 0 != alm.skiponce && alm.skiponce >= currentTimeMillis) {
            skiponce = true;
        }

        // A bitmask equal to 255 takes the holiday-aware offsets, fed with flags from
        // HolidayUtils.getHolidayFlags for the candidate day; every other mask uses plain weekday
        // offsets.
        if (255 == daysOfWeek.getBits()) {
            int[] holis = HolidayUtils.getHolidayFlags(holiday, c);
            if (skiponce) {
                addDays = daysOfWeek.findSkipOffset(c, holis);
            } else {
                addDays = daysOfWeek.nextNonHolidayOffset(c, holis);
            }
        } else {
            if (skiponce) {
                addDays = daysOfWeek.findSkipOffset(c);
            } else {
                addDays = daysOfWeek.daysUntilNext(c);
            }
        }
        // Adding to DAY_OF_WEEK moves whole days forward and carries into month and year; an
        // offset of zero or less keeps the candidate day.
        if (addDays > 0) {
            c.add(Calendar.DAY_OF_WEEK, addDays);
        }

        return c;
    }

    /**
     * Same computation as computeAlarmTime without any skip; it supplies stored alarmtime values,
     * new skip timestamps and display strings.
     */
    static Calendar computeNextAlarmTime(HolidayPreferences holiday, int hour, int minutes,
            Alarm.DaysOfWeek daysOfWeek) {
        long currentTimeMillis = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTimeMillis);
        int hourNow = c.get(Calendar.HOUR_OF_DAY);
        int minuteNow = c.get(Calendar.MINUTE);

        if ((hour < hourNow) || ((hour == hourNow) && (minutes <= minuteNow))) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Set next alert time.
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int addDays = 0;

        if (255 == daysOfWeek.getBits()) {
            int[] holis = HolidayUtils.getHolidayFlags(holiday, c);
            addDays = daysOfWeek.nextNonHolidayOffset(c, holis);
        } else {
            addDays = daysOfWeek.daysUntilNext(c);
        }
        if (addDays > 0) {
            c.add(Calendar.DAY_OF_WEEK, addDays);
        }

        return c;
    }

    /**
     * Formats the next computed fire time as hour and minute only, following the user's 12/24-hour
     * setting.
     */
    static String formatAlarmTime(Context context, int hour, int minutes, Alarm.DaysOfWeek daysOfWeek) {
        HolidayPreferences prefs = HolidayUtils.getHolidayCache(context);
        return formatCalendarTime(context, AlarmHelper.computeNextAlarmTime(prefs,
                hour, minutes, daysOfWeek));
    }

    /**
     * A null calendar gives an empty string; "kk:mm" is used in 24-hour mode and "h:mm aa"
     * otherwise.
     */
    static String formatCalendarTime(Context context, Calendar c) {
        String fmt = is24HourFormat(context) ? FORMAT_24H_TIME : FORMAT_TIME_12H;
        return c == null ? "" : (String) DateFormat.format(fmt, c);
    }

    private static String formatCalendarWeekday(Context context, Calendar c) {
        String fmt = is24HourFormat(context)
                ? FORMAT_WEEKDAY_24H : FORMAT_WEEKDAY_12H;
        return c == null ? "" : (String) DateFormat.format(fmt, c);
    }

    /**
     * Settings.Global from API 22, Settings.System before; writing there needs a system-level
     * permission, so a failure is logged and ignored.
     */
    static void setNextAlarmFormatted(Context context, String s) {
        if(Build.VERSION.SDK_INT >= 22) {
            try {
                Settings.Global.putString(context.getContentResolver(),
                        "next_alarm_formatted", s);
            } catch (Exception e) {
                TraceLog.debug("must be sys app:" + e.getMessage());
            }
        } else {
            try {
                Settings.System.putString(context.getContentResolver(),
                        "next_alarm_formatted", s);
            } catch (Exception e) {
                TraceLog.debug("must be sys app:" + e.getMessage());
            }
        }
    }

    /**
     * Same storage rule for the alarm label; scheduleAlarmAlert writes it right after the time.
     */
    static void setNextAlarmLabel(Context context, String s) {
        if(Build.VERSION.SDK_INT >= 22) {
            try {
                Settings.Global.putString(context.getContentResolver(),
                        "next_alarm_label", s);
            } catch (Exception e) {
                TraceLog.debug("must be sys app:" + e.getMessage());
            }
        } else {
            try {
                Settings.System.putString(context.getContentResolver(),
                        "next_alarm_label", s);
            } catch (Exception e) {
                TraceLog.debug("must be sys app:" + e.getMessage());
            }
        }
    }

    /**
     * Follows the device's 12/24-hour setting for the given context.
     */
    public static boolean is24HourFormat(Context ctx) {
        return DateFormat.is24HourFormat(ctx);
    }

    /**
     * Plain accessors for the static flags; the values are shared process-wide with no locking.
     */
    public static void setRedioChangePending(boolean pending) {
        redioChangePending = pending;
    }

    public static void setNextAlarmTriggered(boolean val) {
        nextAlarmTriggered = val;
    }

    public static boolean getNextAlarmTriggered() {
        return nextAlarmTriggered;
    }

    public static void setAlarmSource(int source) {
        alarmSource = source;
    }

    public static int getAlarmSource() {
        return alarmSource;
    }

    public static void setAlarmRetryCount(int val) {
        alarmRetryCount = val;
    }

    public static int getAlarmRetryCount() {
        return alarmRetryCount;
    }

    /**
     * Schedules an ACTION_ALARM_SKIP broadcast at the time from getLatestSkipAlarmTime, on a
     * minimum-priority background thread so the provider query runs off the caller's thread. When
     * no row has a future skip, nothing is scheduled and an earlier skip broadcast is left in
     * place.
     */
    @SuppressLint("NewApi")
    public static void initSkipAlarm(final Context context) {
        final Thread n = new Thread();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long skipAlarmTime = getLatestSkipAlarmTime(context);
                if (skipAlarmTime > 0) {
                    TraceLog.debug("init skipAlarm: skipTime= " + skipAlarmTime);
                    TraceLog.debug("init skipAlarm: now= " + System.currentTimeMillis());
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent mIntent = new Intent(ACTION_ALARM_SKIP);
                    // The skip intent has its own action, so with request code 0 it still gets a
                    // PendingIntent separate from the alert's; FLAG_CANCEL_CURRENT replaces any
                    // earlier one.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, mIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    // setExactAndAllowWhileIdle lets the broadcast fire during Doze from API 23.
                    if (Build.VERSION.SDK_INT >= 23) {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, 
                                skipAlarmTime, alarmIntent);
                    } else {
                        am.setExact(AlarmManager.RTC_WAKEUP, skipAlarmTime, alarmIntent);
                    }
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Clears skiponce on every row, one update per row; nothing is rescheduled afterwards.
     */
    public static void resetSkipOnce(final Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = queryAllAlarms(contentResolver);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues(3);
                        Alarm alarm = new Alarm(cursor);
                        values.put("skiponce", 0);
                        contentResolver.update(
                                ContentUris.withAppendedId(Alarm.AlarmColumns.CONTENT_URI,
                                        alarm.id), values, null, null);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Sets alertway to 3 on every row whose hour is 5 through 9, that is 05:00 to 09:59; the value
     * goes in as the string "3". No reschedule or broadcast follows.
     */
    public static void setNightAlertWay(final Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues(12);
        values.put("alertway", "3");
        contentResolver.update(
                Alarm.AlarmColumns.CONTENT_URI,
                values, " hour>=5 and hour <10 ", null);
        return;
    }

    /**
     * True only when the row with the highest _id has id 3; an empty table or a read failure gives
     * false.
     */
    public static boolean isLatestAlarmIdThree(final Context context) {

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(Alarm.AlarmColumns.CONTENT_URI, Alarm.AlarmColumns.PROJECTION,
                null, null, "_id DESC");
        Alarm getLatestAlarm = null;
        boolean isLatestAlarmId = false;
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    getLatestAlarm = new Alarm(c);
                }
                if (null != getLatestAlarm) {
                    if (getLatestAlarm.id == 3) {
                        isLatestAlarmId = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null){
                c.close();
            }
        }
        return isLatestAlarmId;
    }

}
