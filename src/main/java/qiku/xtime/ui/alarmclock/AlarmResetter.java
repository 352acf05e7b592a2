package qiku.xtime.ui.alarmclock;

/**
 * The elder-mode list's name for AlarmResources.release().
 */
public class AlarmResetter {
    /**
     * Package-private, so only classes in this package can call it.
     */
    static void reset() {
        AlarmResources.release();
    }
}
