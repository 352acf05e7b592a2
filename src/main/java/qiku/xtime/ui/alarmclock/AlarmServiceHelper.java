package qiku.xtime.ui.alarmclock;

import android.content.Context;
import android.os.PowerManager;

/**
 * The CPU wake lock AlarmReceiver takes before handing a broadcast to ProtectAlarmService; the
 * service releases it once the broadcast has been handled.
 */
public class AlarmServiceHelper {
    private static final long TIMEOUT_MS = 60 * 1000;
    private static PowerManager.WakeLock wakeLock;

    static synchronized void acquire(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xtime:AlarmReceiver");
        }
        // The lock is reference-counted by default: each acquire needs its own release, or the 60
        // s timeout ends it.
        wakeLock.acquire(TIMEOUT_MS);
    }

    /**
     * Drops one count, and does nothing when the lock is not held.
     */
    public static synchronized void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
