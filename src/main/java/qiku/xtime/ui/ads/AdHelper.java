package qiku.xtime.ui.ads;

import android.app.Activity;
import android.content.Context;

import com.norrinix.loader.ReaperApi;
import com.norrinix.loader.ReaperInit;

/**
 * 广告相关类
 */

public class AdHelper {

    /**
     * Passes the application context so the returned ReaperApi never holds on to the caller's
     * Activity.
     */
    public static ReaperApi initReaper(Context context) {
        ReaperApi api = ReaperInit.init(context.getApplicationContext());
        if (api != null) {
            api.init(context.getApplicationContext(), AdConfig.appIdPrimary, AdConfig.appKey, false);
        }
        return api;
    }

    /**
     * Always reports not blocked, so callers never take a blocked branch.
     */
    public static boolean isBlocked(Activity activity) {
        return false;
    }

    public static void applyVisibility(boolean isBlocked, Activity activity){}
}
