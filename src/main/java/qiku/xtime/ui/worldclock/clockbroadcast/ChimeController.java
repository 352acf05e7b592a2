package qiku.xtime.ui.worldclock.clockbroadcast;

import qiku.xtime.logic.utils.AppState;

import com.dalrira.android.xtime.R;

/**
 * The hourly chime ("zhengdian" broadcast). So far only its default announcement text; the
 * scheduling part belongs with ZhengdianBroadcastService.
 */
public class ChimeController {

    /** Default text spoken at the hour, hour being 1..12. */
    public static String getDefaultBroadcastText(int hour) {
        return AppState.getInstance().getApplicationContext()
                .getString(R.string.clock_broadcast_default_text, hour);
    }
}
