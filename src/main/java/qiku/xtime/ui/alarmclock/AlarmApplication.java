package qiku.xtime.ui.alarmclock;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import qiku.xtime.logic.config.ConfigManager;
import qiku.xtime.logic.holiday.HolidayPreferences;
import qiku.xtime.logic.utils.AppState;
import qiku.xtime.logic.utils.StatisticsHelper;
import qiku.xtime.ui.ads.AdHelper;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.worldclock.CityInfo;

/**
 * The app's Application: process start-up, plus the state the screens share (the alarm list
 * cursor, the world-clock list, the holiday cache).
 */
public class AlarmApplication extends Application {

    /**
     * Set in onCreate; before that, getCursor returns null.
     */
    private static Context appContext;
    /** All alarms, shared by the alarm list screens; closed when the last of them goes. */
    private static Cursor cursor;
    private static int activityCount;
    private static ArrayList<CityInfo> worldClocks;
    private static boolean userExperience;

    /**
     * Per instance, and null until setHolidayManager is called.
     */
    private HolidayPreferences holidayManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AppState.setApplicationContext(this);
        qiku.xtime.ui.showring.AppState.init(appContext);
        ConfigManager.getInstance().init(appContext);
        StatisticsHelper.initStatistics(this);
        // The ImageLoader singleton is process-wide; it is configured only if no configuration is
        // set yet.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(appContext));
        }
        AdHelper.initReaper(this);
        TraceLog.debug("AlarmApplication created");
    }

    public HolidayPreferences getHolidayManager() {
        return holidayManager;
    }

    public void setHolidayManager(HolidayPreferences holidayManager) {
        this.holidayManager = holidayManager;
    }

    public static boolean isUserExperience() {
        return userExperience;
    }

    public static void setUserExperience(boolean value) {
        userExperience = value;
    }

    /**
     * The alarms are queried lazily, in the PROJECTION order that Alarm(Cursor) relies on. The
     * result is still null if called before onCreate or if the query gives null.
     */
    public static synchronized Cursor getCursor() {
        if (cursor == null && appContext != null) {
            cursor = appContext.getContentResolver().query(Alarm.AlarmColumns.CONTENT_URI,
                    Alarm.AlarmColumns.PROJECTION, null, null, null);
        }
        return cursor;
    }

    public static synchronized void setCursor(Cursor c) {
        cursor = c;
    }

    /** Re-reads the shared cursor so the lists show the saved alarms. */
    @SuppressWarnings("deprecation")
    public static synchronized void refreshCursor() {
        // A closed cursor cannot be requeried, so it is dropped and queried anew.
        if (cursor == null || cursor.isClosed()) {
            cursor = null;
            getCursor();
        } else {
            // requery refreshes the cursor in place, so every screen holding this same object sees
            // the saved rows.
            cursor.requery();
        }
    }

    public static synchronized void incrementActivityCount() {
        activityCount++;
    }

    public static synchronized void decrementActivityCount() {
        // The count floors at 0, so an extra decrement cannot leave a negative count that hides
        // later activities.
        if (activityCount > 0) {
            activityCount--;
        }
    }

    public static synchronized boolean hasActiveActivities() {
        return activityCount > 0;
    }

    /**
     * Returns the same list as getWorldClocks.
     */
    public static ArrayList<CityInfo> getEntries() {
        return worldClocks;
    }

    public static ArrayList<CityInfo> getWorldClocks() {
        return worldClocks;
    }

    public static void setWorldClocks(ArrayList<CityInfo> list) {
        worldClocks = list;
    }
}
