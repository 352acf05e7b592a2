package qiku.xtime.logic.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * App-wide typefaces and run-time flags; the mode checks are XtimeUtils' own.
 */
public class AppUtils extends XtimeUtils {

    /** Extra of the alarm-changed notification and the ringtone key RingtoneUtils updates. */
    public static final String ALARM_CHANGED = "alarm_changed";
    public static final String ALARM_RINGTONE_KEY = "alarm_ringtone";

    /**
     * These are built once, when the class loads, and are shared by every screen that reads them.
     */
    public static final Typeface ALARM_TYPEFACE = Typeface.create("sans-serif-light", Typeface.NORMAL);
    public static Typeface timeTypeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
    public static Typeface titleTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /** Bold digits of the elder screen's next-alarm countdown. */
    public static Typeface boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);

    // Set by the main screen (XTimeActivity).
    public static Typeface typefaceThin;
    public static Typeface typefaceRegular;
    public static Typeface typefaceMedium;
    public static Typeface typefaceLight;
    public static Typeface typefaceCustom;

    // Set by the elder main screen (XTimeActivityOld).
    public static Typeface thinTypeface;
    public static Typeface regularTypeface;
    public static Typeface mediumTypeface;
    public static Typeface lightTypeface;
    public static Typeface defaultTypeface;

    public static boolean mainActivityLaunched;
    public static boolean oldActivityStarted;
    public static boolean alarmSwitched;
    public static boolean alarmFinishedByCall;
    public static boolean alertSkippedInCall;

    /** The clock-digit typeface, kept in TypefaceCache. */
    public static Typeface loadCustomTypeface(Context context) {
        // The typeface is created only on the first call, so every caller gets the same instance.
        // The context is not used. After a setTypeface(null), the next call creates a new one.
        if (TypefaceCache.getTypeface() == null) {
            TypefaceCache.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        }
        return TypefaceCache.getTypeface();
    }

    /**
     * The context is not used; this always returns the platform default.
     */
    public static Typeface loadDefaultTypeface(Context context) {
        return Typeface.DEFAULT;
    }
}
