package qiku.xtime.ui.alarmclock;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake from the moment AlarmKlaxon (the service passed in) is created until it is
 * destroyed.
 */
public class KlaxonTracker {
    private static PowerManager.WakeLock wakeLock;

    static synchronized void attach(Context service) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) service.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xtime:AlarmKlaxon");
            // Not reference-counted: repeated attach calls hold the lock once, and a single detach
            // frees it.
            wakeLock.setReferenceCounted(false);
        }
        // There is no timeout, so the lock stays held until detach is called.
        wakeLock.acquire();
    }

    static synchronized void detach() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
