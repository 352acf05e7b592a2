/*
 * Supplies the shared helpers for holiday data: reading the make-up workday list from a bundled
 * asset, checking free space under /data, finding year starts and day offsets, and building the
 * holiday cache that the whole app shares. The cache is a HolidayPreferences kept on the
 * AlarmApplication object. getHolidayCache reuses that object when it exists, while
 * createHolidayCache always builds a new one and replaces it. Both build the same way: they wrap
 * the holiday SharedPreferences, store the bundled data for the current year, load every year that
 * getCachedYears reports, and only then publish the result.
 */
package qiku.xtime.logic.holiday;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.text.format.Time;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import qiku.xtime.ui.alarmclock.AlarmApplication;

/**
 * Utility functions for holiday data: the bundled make-up workday list,
 * a storage check, year start dates and the shared holiday cache.
 */
public class HolidayUtils {
    private static final String JIABAN_FILE = "jiabanterm.txt";
    private static final String FESTIVAL_FILE = "festival.txt";
    private static final String SOLARTERM_FILE = "solarterm.txt";
    private static final String ALMANAC_FILE = "almance.txt";
    /**
     * Asset bytes are decoded with this charset, so the asset text must be saved in GBK.
     */
    private static final String TEXT_CHARSET = "GBK";
    /**
     * The *_REGEX forms escape '|' and '*' because String.split takes a regular expression, while
     * the plain marker forms are used with indexOf, which matches literally.
     */
    private static final String BIG_MARKER_REGEX = "\\|\\*big\\*\\|";
    private static final String SEPARATE_MARKER = "|*separate*|";
    private static final String SEPARATE_MARKER_REGEX = "\\|\\*separate\\*\\|";
    private static final String LOWER_MARKER = "|*lower*|";
    private static final String LOWER_MARKER_REGEX = "\\|\\*lower\\*\\|";
    private static final String SMALL_MARKER = "|*small*|";
    private static final String SMALL_MARKER_REGEX = "\\|\\*small\\*\\|";

    private static final String DOUBLE_BAR_REGEX = "\\|\\|";
    private static final int NUMBER_3 = 3;
    private static final int NUMBER_4 = 4;
    private static final int NUMBER_5 = 5;
    private static final int NUMBER_6 = 6;
    private static final int NUMBER_7 = 7;
    private static final int NUMBER_8 = 8;
    private static final int NUMBER_9 = 9;
    private static final int NUMBER_10 = 10;
    private static final int NUMBER_11 = 11;
    private static final int NUMBER_12 = 12;
    private static final int NUMBER_13 = 13;
    private static final int NUMBER_14 = 14;
    private static final int NUMBER_15 = 15;
    private static final int NUMBER_16 = 16;
    private static final int NUMBER_17 = 17;

    /**
     * Load the list of make-up workdays from the bundled asset file.
     *
     * @return list of make-up workdays, or null if the file could not be read
     */
    public static ArrayList<String> loadJiaBanList(Context context) {
        // Stays empty when the content has no lower marker, so callers can tell an empty list
        // (read, nothing found) from null (read failed).
        ArrayList<String> jiaBanList = new ArrayList<String>();
        InputStream is = null;
        String content = null;
        try {
            // 从此应用的资源中open文件，没有写的权限
            is = context.getResources().getAssets().open(JIABAN_FILE);

            // The whole asset is read with one read call into a buffer sized by available(), then
            // decoded as GBK.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            content = new String(buffer, TEXT_CHARSET);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (content == null) {
            return null;
        }

        // Each chunk between lower markers that holds a small marker adds the trimmed text after
        // its first small marker; for example "A|*small*| 0101 |*lower*|B|*small*|0102" gives
        // ["0101", "0102"].
        if (-1 != content.indexOf(LOWER_MARKER)) {
            final String[] CITY = content.split(LOWER_MARKER_REGEX);
            for (String city : CITY) {
                if (city == null) {
                    continue;
                }
                int index = city.indexOf(SMALL_MARKER);
                if (index != -1) {
                    // Text must follow the small marker, because split drops trailing empty
                    // strings and split[1] would then throw ArrayIndexOutOfBoundsException.
                    String[] split = city.split(SMALL_MARKER_REGEX);
                    city = split[1];
                    city = city.trim();
                    jiaBanList.add(city);
                }
            }
        }
        return jiaBanList;
    }

    /**
     * Returns true if and only if more than 10 MB of storage
     * is available under /data.
     *
     * @return true if more than 10 MB of storage is available.
     */
    public static boolean hasEnoughStorage() {
        File rootDir = new File("/data");
        StatFs stat = new StatFs(rootDir.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // The product is taken in long, so large volumes don't overflow int.
        long availableStorage = availableBlocks * blockSize;
        // The limit is 10485760 bytes and the test is strict: 2560 free blocks of 4096 bytes is
        // exactly the limit and returns false.
        return availableStorage > 10 * 1024 * 1024;
    }

    /**
     * Return the number of whole days between the start of the current
     * year and the given calendar.
     *
     * @param calendar the day to get the value for
     * @return the zero based day offset from the start of the current year.
     */
    public static int dayOfYear(Calendar calendar) {

        // The base is January 1 of the current year, not of the calendar's year, so a date in
        // another year gives a negative count or a count above 365.
        Date ytd = currentYearStart();

        Calendar cal = Calendar.getInstance();

        cal.setTime(ytd);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // Dividing the millisecond difference by 3600000 and then by 24 gives whole days,
        // truncated toward zero; for example 1 day 10 hours after the year start is 122400000 ms,
        // which gives 1.
        int n = (int) ((calendar.getTimeInMillis() - cal.getTimeInMillis())
                / 60L / 60L / 1000L / 24L);

        return n;
    }

    /**
     * The year is read from the current time in the default time zone.
     */
    public static Date currentYearStart() {

        Calendar cal = Calendar.getInstance();
        return yearStart(cal.get(Calendar.YEAR));
    }

    public static Date yearStart(int year) {

        Calendar cal = Calendar.getInstance();
        // clear() unsets every field, so once the year is set the others fall back to January 1,
        // 00:00:00.000 in the default time zone.
        cal.clear();
        cal.set(Calendar.YEAR, year);
        return cal.getTime();
    }

    public static int[] getHolidayFlags(HolidayPreferences holidayCache,
                                         Calendar calendar) {
        // With no cache, the result is a 10-element array of zeros.
        if (holidayCache == null) {
            return new int[10];
        } else {
            Time time = new Time();
            time.set(System.currentTimeMillis());
            // The year passed on comes from the current time, not from the calendar argument.
            int year = time.year;

            return holidayCache.getUpcomingDays(year, calendar);
        }
    }

    public static HolidayPreferences getHolidayCache(Context context) {
        // The cast requires the application context to be an AlarmApplication; any other type
        // throws ClassCastException.
        AlarmApplication alarmApp = (AlarmApplication) context.getApplicationContext();
        HolidayPreferences holidayCache = alarmApp.getHolidayManager();

        // The cache is built only on the first call, or after it has been cleared on the
        // application; later calls return the same instance.
        if (holidayCache == null) {

            SharedPreferences prefs = context.getSharedPreferences(
                    "com.dalrira.android.xtime_holiday_preference",
                    Context.MODE_PRIVATE);
            holidayCache = new HolidayPreferences(prefs);

            Time time = new Time();
            time.set(System.currentTimeMillis());
            int year = time.year;

            // The bundled data for the current year is stored before getCachedYears is read, so
            // loading starts from what that step wrote.
            holidayCache.storeBundledHolidays(context.getApplicationContext(), year);
            // call loadHolidayInfo to cache the table
            ArrayList<Integer> mCachedYears = holidayCache.getCachedYears();
            for (int i = 0; i < mCachedYears.size(); i++) {
                int value = mCachedYears.get(i);
                holidayCache.loadHolidayInfo(value);
            }

            // The cache is published only after every cached year is loaded, so later callers get
            // a filled cache.
            alarmApp.setHolidayManager(holidayCache);
        }

        return holidayCache;
    }

    /**
     * Unlike getHolidayCache, this always builds a new cache and replaces the shared one;
     * UpdateWeekDayService calls it after a download so that fresh preference data is reloaded.
     */
    public static HolidayPreferences createHolidayCache(Context context) {
        AlarmApplication alarmApp = (AlarmApplication) context.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("com.dalrira.android.xtime_holiday_preference",
                Context.MODE_PRIVATE);
        HolidayPreferences holidayCache = new HolidayPreferences(prefs);
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // store the holiday information for this year
        holidayCache.storeBundledHolidays(context.getApplicationContext(), year);
        // call loadHolidayInfo to cache the table
        ArrayList<Integer> mCachedYears = holidayCache.getCachedYears();
        for (int i = 0; i < mCachedYears.size(); i++) {
            int value = mCachedYears.get(i);
            holidayCache.loadHolidayInfo(value);
        }
        // Cache the holiday cache in a global variable
        alarmApp.setHolidayManager(holidayCache);
        return holidayCache;
    }

}
