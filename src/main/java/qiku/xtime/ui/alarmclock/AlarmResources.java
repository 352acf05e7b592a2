package qiku.xtime.ui.alarmclock;

import qiku.xtime.logic.utils.TypefaceManager;

/**
 * Resources the alarm list installs for its lifetime; released when the list is destroyed.
 */
public class AlarmResources {
    /**
     * Clears the shared typeface so the manager stops holding the list's typeface after destroy.
     */
    static void release() {
        // The list sets its time typeface on the shared manager in onCreateView.
        TypefaceManager.getInstance().setTypeface(null);
    }
}
