/*
 * Sets up the ad loader and stores the user's ad switch. initReaper hands the loader the
 * application context, then the primary app id and key, and returns null when the loader gives
 * none. isBlocked and applyVisibility read and write one boolean in a private preferences file.
 */
package qiku.xtime.ui.ads;

import android.content.Context;

import com.norrinix.loader.ReaperApi;
import com.norrinix.loader.ReaperInit;

/**
 * 广告相关类
 */

public class AdHelper {

    public static ReaperApi initReaper(Context context) {
        ReaperApi api = ReaperInit.init(context.getApplicationContext());
        if (api != null) {
            api.init(context.getApplicationContext(), AdConfig.appIdPrimary, AdConfig.appKey, false);
        }
        return api;
    }

    private static final String PREFS = "xtime_ads";
    private static final String KEY_BLOCKED = "ads_blocked";

    /**
     * Whether the user turned the ads off in the settings.
     */
    public static boolean isBlocked(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_BLOCKED, false);
    }

    public static void applyVisibility(boolean isBlocked, Context context){
        // apply writes to disk asynchronously, but the in-memory value changes at once, so a later
        // isBlocked call in the same process sees the new flag.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_BLOCKED, isBlocked).apply();
    }
}
