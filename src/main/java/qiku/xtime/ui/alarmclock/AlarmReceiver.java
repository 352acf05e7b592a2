package qiku.xtime.ui.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import qiku.xtime.ui.main.TraceLog;

/**
 * Receives the alarm broadcasts (alert, snooze cancel, notification clear, call end, shutdown,
 * chime, NFC, settings expand) and hands each one to ProtectAlarmService, which handles it in the
 * foreground. A wake lock is held until the service releases it through AlarmServiceHelper.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        TraceLog.debug("AlarmReceiver onReceive " + intent.getAction());
        // The lock is taken before the service starts so the CPU stays up until the service
        // releases it, or for at most 60 s.
        AlarmServiceHelper.acquire(context);
        Intent service = new Intent();
        service.setClassName(context, "qiku.xtime.logic.service.ProtectAlarmService");
        // The extras are copied too, so services started from the outer intent (NFC) see them.
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        // The whole received intent goes along so the service can read the original action.
        service.putExtra(AlarmHelper.EXTRA_ALARM_RAW, intent);
        // From API 26 a background start must be a foreground service start, and the service then
        // has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
