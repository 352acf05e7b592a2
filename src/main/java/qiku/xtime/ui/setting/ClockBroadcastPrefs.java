/*
 * Reads the hourly clock-broadcast settings from a private preference file, falling back to values
 * in ConfigManager's config when nothing is stored, and reports whether the broadcast master
 * switch is on.
 */
package qiku.xtime.ui.setting;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import qiku.xtime.logic.config.ConfigManager;
import qiku.xtime.logic.utils.AppState;
import qiku.xtime.ui.worldclock.clockbroadcast.ChimeController;

public class ClockBroadcastPrefs {
    public static String getClockBroadcastPref(String type) {
        Context context = AppState.getInstance().getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("qiku.xtime.clock_broadcast_pref", Context.MODE_PRIVATE);

        // When no entry is stored under the given key, this returns the config's time-broadcast
        // value.
        return pref.getString(type, ConfigManager.getInstance().getConfig().getTimeBroadcast());
    }

    public static boolean isEnabled() {
        // Only the exact string "1" counts as on; null or any other value counts as off.
        return "1".equals(ConfigManager.getInstance().getConfig().getTimeBroadcastTotalSwitch());
    }

    public static String getDefaultClockBroadcastText() {
        Calendar c = Calendar.getInstance(); // 获取当前的时间
        // Calendar.HOUR runs from 0 to 11, so hour ends up between 1 and 12. For example, at 14:30
        // HOUR is 2 and hour becomes 3.
        int hour = c.get(Calendar.HOUR);
        hour += 1;

        String info = ChimeController.getDefaultBroadcastText(hour);

        Context context = AppState.getInstance().getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences(
                "qiku.xtime.clock_broadcast_pref", Context.MODE_PRIVATE);

        // The key is built from the adjusted hour, such as clock_broadcast_3. ChimeController's
        // text is used only when that key is absent.
        return pref.getString("clock_broadcast_" + hour, info);
    }
}
