package qiku.xtime.ui.alarmclock;

import android.app.IntentService;
import android.content.Intent;

import qiku.xtime.ui.main.TraceLog;

/**
 * Takes a due alarm while a live stream is running ("StreamingLive" setting): the alarm does not
 * ring or open the alert screen; it is settled as a rung alarm and shown in the notification.
 */
public class LiveStreamAlertService extends IntentService {

    public LiveStreamAlertService() {
        super("LiveStreamAlertService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so the provider calls here
     * stay off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The id is -1 when the extra is missing; a null lookup result ends the work.
        int alarmId = intent.getIntExtra("alarmId", -1);
        Alarm alarm = AlarmHelper.getAlarmById(getContentResolver(), alarmId);
        TraceLog.debug("LiveStreamAlertService alarm " + alarmId + " = " + alarm);
        if (alarm == null) {
            return;
        }
        AlarmHelper.cancelNotification(this, alarm.id);
        // A one-shot alarm is switched off as if it had rung; a repeating one only has its next
        // alert rescheduled.
        if (!alarm.daysOfWeek.isRepeatSet()) {
            AlarmHelper.enableAlarm(this, alarm.id, false);
        } else {
            AlarmHelper.updateNextAlert(this, false);
        }
        AlarmHelper.showAlarmNotification(this, alarm);
    }
}
