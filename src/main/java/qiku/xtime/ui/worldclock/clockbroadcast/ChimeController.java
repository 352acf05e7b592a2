package qiku.xtime.ui.worldclock.clockbroadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import qiku.xtime.logic.config.ConfigManager;
import qiku.xtime.logic.config.HourFlags;
import qiku.xtime.logic.utils.AppState;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;

import com.dalrira.android.xtime.R;

/**
 * The hourly chime ("zhengdian" broadcast): keeps one exact alarm at the next whole hour. It
 * broadcasts "qiku.xtime.clock_broadcast_alert" (extra clock_time) to the app's alarm receiver,
 * which hands it to ProtectAlarmService; that starts ZhengdianBroadcastService when isChimeTime
 * and calls scheduleNext. Hours are enabled by the config's hour flags (hour1..hour24, hour24
 * being midnight). Nothing is scheduled while voice broadcast is unavailable.
 */
public class ChimeController {
    public static final String ACTION_CHIME = "qiku.xtime.clock_broadcast_alert";
    public static final String EXTRA_CLOCK_TIME = "clock_time";

    /** Default text spoken at the hour, hour being 1..12. */
    public static String getDefaultBroadcastText(int hour) {
        return AppState.getInstance().getApplicationContext()
                .getString(R.string.clock_broadcast_default_text, hour);
    }

    /** At start-up: schedules the next chime. */
    public static void init() {
        reschedule();
    }

    /** After a time, zone or boot change: drops the pending chime and schedules a fresh one. */
    public static void reschedule() {
        Context context = AppState.getInstance().getApplicationContext();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE only looks up an existing alarm and gives null when there is none. The
        // match is on action, package and request code 0, not on extras, so it finds the one from
        // scheduleNext.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_CHIME)
                .setPackage(context.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending != null) {
            am.cancel(pending);
            pending.cancel();
        }
        scheduleNext();
    }

    /** Sets the chime alarm at the next whole hour. */
    public static void scheduleNext() {
        // reschedule has already cancelled any pending chime, so nothing stays scheduled.
        if (!XtimeUtils.isVoiceAvailable()) {
            TraceLog.debug("ChimeController: voice broadcast unavailable, no chime");
            return;
        }
        Context context = AppState.getInstance().getApplicationContext();
        Calendar next = Calendar.getInstance();
        // For example, 14:37:12 becomes 14:00:00 and then 15:00:00. Exactly 14:00:00.000 also
        // gives 15:00, so the time is always in the future.
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        next.add(Calendar.HOUR_OF_DAY, 1);
        long time = next.getTimeInMillis();
        Intent intent = new Intent(ACTION_CHIME).setPackage(context.getPackageName())
                .putExtra(EXTRA_CLOCK_TIME, time);
        // The same intent and request code keep a single chime alarm. FLAG_UPDATE_CURRENT replaces
        // clock_time with the new hour.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires even while the device is idle.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending);
        TraceLog.debug("ChimeController: next chime at " + next.getTime());
    }

    /** True when the time is a whole hour whose flag is on. */
    public static boolean isChimeTime(long time) {
        if (time <= 0) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Only a time exactly on the hour chimes.
        if (cal.get(Calendar.MINUTE) != 0) {
            return false;
        }
        HourFlags flags = ConfigManager.getInstance().getHourFlags();
        if (flags == null) {
            return false;
        }
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        try {
            // Hour 0 maps to getHour24Enabled and 13 to getHour13Enabled. A missing method or a
            // null result lands in the catch and counts as off.
            return (Boolean) HourFlags.class.getMethod("getHour" + (hour == 0 ? 24 : hour) + "Enabled")
                    .invoke(flags);
        } catch (Exception e) {
            return false;
        }
    }
}
