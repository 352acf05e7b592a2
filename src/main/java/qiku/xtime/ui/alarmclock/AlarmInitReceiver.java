/*
 * Reacts to system and app broadcasts by rebuilding alarm scheduling state. onReceive drops
 * intents that have no action, then picks one branch by action: boot, clock or locale change,
 * alarm change, or cloud-sync recovery. Each branch hands its work off the caller, either to a
 * posted Handler runnable or to a new Thread. Most branches end by calling
 * AlarmHelper.updateNextAlert and then RingtoneUtils.notifyChange. The two static formatters only
 * build log timestamps.
 */
package qiku.xtime.ui.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.SystemProperties;

import java.text.SimpleDateFormat;
import java.util.Date;

import qiku.xtime.logic.utils.AppUtils;
import qiku.xtime.logic.utils.RingtoneUtils;
import qiku.xtime.ui.countdown.CountDownImageRotateFragment;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.stopwatch.StopWatchFiveFragment;
import qiku.xtime.ui.worldclock.WorldTimeFragment;
import qiku.xtime.ui.worldclock.clockbroadcast.ChimeController;

/**
 * Reschedules alarms after boot, time, time zone or locale changes, alarm
 * changes and cloud-sync recovery of the alarm clock data.
 */
public class AlarmInitReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // An empty action is rejected here as well, so the equals checks below never run on a
        // blank string.
        if (intent == null || intent.getAction() == null || "".equals(intent.getAction())) {
            return;
        }
        final String action = intent.getAction();
        TraceLog.debug( "AlarmInitReceiver-" + action);
        // Make sure the database is valid.
        if (context.getContentResolver() == null) {
            TraceLog.warn("AlarmInitReceiver: FAILURE unable to get content resolver.  Alarms inactive.");
            return;
        }
        TraceLog.debug( "AlarmInitReceiver---->onReceive--action=" + action + ", " +
                        currentTimestamp());
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // The boot reason decides whether due alarms are fired now. trim() runs before the
            // null check further down, so that check never sees a trimmed null.
            String rtcReason = SystemProperties.get("ro.qiku.boot.reason").trim();
            TraceLog.debug( "AlarmInitReceiver rtcReason=" + rtcReason);
            // A Handler built with no looper argument binds to the receiver's thread, so this
            // reset runs after onReceive returns rather than inside it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    StopWatchFiveFragment.resetOnBoot(context);
                    CountDownImageRotateFragment.clearPrefs(context);
                }
            });
            // Only a non-empty reason other than excep_rtc, unkown or RTC_POWER_ON (in any case)
            // takes this lighter path. For example, "" and "rtc_power_on" both go to the else
            // branch.
            if (!"excep_rtc".equals(rtcReason) && !rtcReason.equalsIgnoreCase("RTC_POWER_ON")
                && rtcReason != null && !"".equals(rtcReason) && !"unkown".equals(rtcReason)) {
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        AlarmHelper.updateNextAlert(context, true);
                        RingtoneUtils.notifyChange(AppUtils.ALARM_CHANGED);
                    }
                });
            }
            else {
                // For RTC-style or unknown boot reasons, alarms that are already due are triggered
                // first. Only then is the next alert scheduled and the chime rescheduled, so a due
                // alarm is handled before the schedule moves past it.
                TraceLog.debug( AlarmHelper.TAG + " recevie excep_rtc");
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        AlarmHelper.triggerDueAlarm(context);
                        AlarmHelper.updateNextAlert(context, true);
                        ChimeController.reschedule();
                    }
                });
            }
        }
        else if (action.equals(Intent.ACTION_TIME_CHANGED) ||
                 action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
                 action.equals(Intent.ACTION_LOCALE_CHANGED)) {
            TraceLog.debug( "ACTION_CHANGED:" + action);
            // A plain thread is used here, so this work is not tied to the receiver's lifecycle
            // and may still be running after onReceive returns.
            new Thread(new Runnable() {
                public void run() {
                    AlarmHelper.updateNextAlert(context, false);
                    // A zone change leaves elapsed realtime, and so a running countdown, untouched.
                    if (!action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                        CountDownImageRotateFragment.clearPrefs(context);
                        CountDownImageRotateFragment.stopCountdownService(context);
                    }
                    // The world-clock screen reads this static flag to learn that wall time moved.
                    WorldTimeFragment.timeChanged = true;
                    ChimeController.reschedule();
                    RingtoneUtils.notifyChange(AppUtils.ALARM_CHANGED);

                }
            }).start();
        }
        else if (action.equals("qiku.intent.action.QIKUSHOW_ALARM_CHANGED")) {
            TraceLog.debug( "ACTION_CHANGED:" + action);
            new Thread( new Runnable() {
                @Override
                public void run() {
                    AlarmHelper.updateNextAlert(context, false);
                    RingtoneUtils.notifyChange(AppUtils.ALARM_CHANGED);

                }
            }).start();
        }
        else if (action.equals("com.dalrira.android.cloudsync.action.recover")) {
            // The recover broadcast may be meant for other apps, so only the "alarmclock" target
            // is handled.
            String toApp = intent.getStringExtra("application");
            if ("alarmclock".equals(toApp)) {
                TraceLog.debug( "ACTION_CHANGED:" + action);
                TraceLog.debug( "alarm recover, appname :" + toApp);
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                            // The whole alarm table is read back so that every restored row can be
                            // re-registered through the same save path the UI uses.
                            Cursor cursor = context.getContentResolver().query(Alarm.AlarmColumns.CONTENT_URI,
                    Alarm.AlarmColumns.PROJECTION, null, null, null);

                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        // Re-save every recovered alarm so it is registered again
                        int mVibeMode = 0;
                        do {
                             int id = cursor.getInt(cursor.getColumnIndex("_id"));
                             boolean mEnabled = cursor.getInt(cursor.getColumnIndex("enabled")) == 1;
                             int mHour = cursor.getInt(cursor.getColumnIndex("hour"));
                             int mMinute = cursor.getInt(cursor.getColumnIndex("minutes"));
                             Alarm.DaysOfWeek mDaysOfWeek = new Alarm.DaysOfWeek(cursor.getInt(cursor.getColumnIndex("daysofweek")));
                             int mVibe = cursor.getInt(cursor.getColumnIndex("vibrate"));
                             String mLabel = cursor.getString(cursor.getColumnIndex("message"));
                             String mediastring = cursor.getString(cursor.getColumnIndex("alert"));
                             int mVolume = cursor.getInt(cursor.getColumnIndex("volume"));
                             int hoverVolume = cursor.getInt(cursor.getColumnIndex("volumehover"));
                             String mediaString = cursor.getString(cursor.getColumnIndex("background"));
                             int alertway_value =cursor.getInt(cursor.getColumnIndex("alertway"));
                            if (mVibe == 0) {
                                 mVibeMode = 0;
                            } else if (mVibe == 1) {
                                 mVibeMode = 1;
                            } else if (mVibe == 2) {
                                 mVibeMode = 2;
                             } else if (mVibe == 3) {
                                 mVibeMode = 3;
                             }

                            // A row restored without an alert falls back to the system default
                            // alarm URI instead of being saved as silent.
                            if (mediastring == null) {
                                   mediastring =RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
                              }
                              AlarmHelper.updateAlarmFull(context, id, mEnabled, mHour, mMinute,
                              mDaysOfWeek, mVibeMode, mLabel,mediastring,mVolume,hoverVolume,mediaString,alertway_value);

                        } while (cursor.moveToNext());
                   }
                } catch (Exception e) {
                         // An exception on any row is only logged and the remaining rows are
                         // skipped. Scheduling below still runs with whatever was saved.
                         TraceLog.debug( "Exception: " + e.getMessage());
                } finally {
                       if (cursor != null) {
                               cursor.close();
                        }
                }
              // This runs even when the cursor was null or empty, so the next alert is always
              // recomputed after a recover.
              AlarmHelper.updateNextAlert(context, false);
              RingtoneUtils.notifyChange(AppUtils.ALARM_CHANGED);
                    }
                }).start();
            }
        }
    }
    public static String currentTimestamp() {
        // The single "S" prints milliseconds without padding: 5 ms shows as ".5" and 123 ms as
        // ".123".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        Date curDate = new Date();
        String time = dateFormat.format(curDate);
        return time;
    }

    public static String formatTimestamp(long timestamp) {
        // The value is treated as epoch milliseconds and shown in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        Date curDate = new Date(timestamp);
        String time = dateFormat.format(curDate);
        return time;
    }


}
