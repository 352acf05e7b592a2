/*
 * Turns an NFC-triggered intent into a saved alarm and then shows the countdown to it.
 * onHandleIntent runs on the IntentService worker thread: it reads hour, minute, weekday mask and
 * label, then setNfcAlarm inserts or updates the alarm. The alarm is found by an id kept in
 * default shared preferences. The same time values are then passed through a Handler to
 * SetAlarm.getAlarmCountdown, so that call runs off the worker thread.
 */
package qiku.xtime.ui.alarmclock;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import qiku.xtime.ui.main.TraceLog;

/**
 * Receive NFC broadcast for alarm.
 */
public class AlarmNfcAlarmService extends IntentService {

    /**
     * This Handler is created when the service object is constructed, so its messages run on that
     * thread's looper and not on the IntentService worker thread.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Message.getData() creates an empty Bundle when none was set. A missing key then
            // reads as 0.
            if (bundle == null) {
                return;
            }
            int hour = bundle.getInt("hour");
            int minute = bundle.getInt("minute");
            int nfcWeek = bundle.getInt("nfc_week");

            // getAlarmCountdown is given only hour, minute and the weekday mask, not the label or
            // alarm id.
            SetAlarm.getAlarmCountdown(getBaseContext(), hour, minute, new Alarm.DaysOfWeek(nfcWeek));
        }
    };

    public AlarmNfcAlarmService() {
        super("AlarmNfcAlarmService");
    }

    public AlarmNfcAlarmService(String name) {
        super(name);
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that
     * started the service. When this method returns, IntentService stops the service, as
     * appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        TraceLog.debug("service:" + Thread.currentThread().getId());
        // A missing extra defaults to 0, so an intent with no time sets a 00:00 alarm with an
        // empty weekday mask.
        int hour = intent.getIntExtra("nfc_hour", 0);
        int minute = intent.getIntExtra("nfc_minute", 0);
        int nfcWeek = intent.getIntExtra("nfc_week", 0);
        String nfcLabel = intent.getStringExtra("nfc_label");
        setNfcAlarm(hour, minute, nfcWeek, nfcLabel);

    }

    /**
     * Set the Nfc alarm.
     *
     * @param hour      Nfc hour.
     * @param minute    Nfc minute.
     * @param week      Nfc Week.
     * @param labelName Nfc alarm label.
     */
    private void setNfcAlarm(int hour, int minute, int week, String labelName) {
        Context context = getBaseContext();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 means no NFC alarm id has been stored. In that case a new alarm is inserted with that
        // id.
        int nfcAlarmId = sharedPreferences.getInt("nfc_alarmId", -1);
        Alarm.DaysOfWeek daysOfWeek = new Alarm.DaysOfWeek(week);
        if (nfcAlarmId == -1) {
            AlarmHelper.insertAlarm(context, nfcAlarmId, true, hour, minute, daysOfWeek, 0,
                    labelName, "content://media/internal/audio/media/13", 7, 0, true, "", 0);
        } else {
            // The stored id may point to a row that no longer exists. In that case the alarm is
            // inserted again under the same id rather than updated.
            Alarm alarm = AlarmHelper.getAlarmById(context.getContentResolver(), nfcAlarmId);
            if (alarm != null) {
                AlarmHelper.updateAlarmFull(context, nfcAlarmId, true, hour, minute, daysOfWeek, 0, labelName,
                            "content://settings/system/alarm_alert", 7, 0, "", 0);
            } else {
                AlarmHelper.insertAlarm(context, nfcAlarmId, true, hour, minute, daysOfWeek, 0,
                        labelName, "content://settings/system/alarm_alert", 7, 0, true, "", 0);
            }
        }

        // The countdown is posted only after the insert or update has been issued, so it describes
        // the alarm just written.
        Message message = Message.obtain();
        Bundle data = new Bundle();
        data.putInt("hour", hour);
        data.putInt("minute", minute);
        data.putInt("nfc_week", week);
        message.setData(data);
        messageHandler.sendMessage(message);
    }
}
