/*
 * Persists per-year holiday tables in SharedPreferences and keeps a static in-memory cache keyed
 * by year for day lookups. Data arrives as JSON through parseHolidayJson, as per-month rest and
 * work lists, or from a bundled list through storeBundledHolidays. Each year is stored under three
 * keys, with its 372-slot table saved as Arrays.toString text. Within this class the cache is
 * filled by loadHolidayInfo and cacheYearTable. getDayState, getUpcomingDays, hasYearData and
 * hasCurrentYearData read only the cache, so they see a year only after one of those has run for
 * it.
 */
package qiku.xtime.logic.holiday;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qiku.xtime.ui.main.TraceLog;

public class HolidayPreferences {
    private static final String TAG = "HolidayPreferences";
    private static final int MONTHS_PER_YEAR = 12;
    private static final String KEY_UPDATE_TIME = "updatetime";
    private static final String KEY_YEAR = "year";
    private static final String KEY_JIA = "jia";
    private static final String KEY_BAN = "ban";
    private static final String KEY_JIA_AND_BAN = "jiaandban";
    /**
     * Shared by every instance and by the static methods. Saving to preferences does not update
     * it.
     */
    public static final SparseArray<int[]> holidayTable = new SparseArray<>(3);
    public SharedPreferences prefs;

    public HolidayPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Stores the year under three keys formed by appending it to a prefix, e.g. year2024,
     * updatetime2024 and jiaandban2024. When needdel is true, delyears must be non-null, and each
     * listed year's keys are removed in the same synchronous commit.
     */
    public synchronized void savePreferences(int year, long updatetime, int[] data, boolean needdel, int[] delyears) {
        Log.d(TAG, "saveJiaBanPreferences begin.");
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_YEAR + year, year);
            editor.putLong(KEY_UPDATE_TIME + year, updatetime);
            editor.putString(KEY_JIA_AND_BAN + year, Arrays.toString(data));
            if (needdel) {
                for (int i = 0; i < delyears.length; i++) {
                    editor.remove(KEY_YEAR + delyears[i]);
                    editor.remove(KEY_UPDATE_TIME + delyears[i]);
                    editor.remove(KEY_JIA_AND_BAN + delyears[i]);
                }
            }
            editor.commit();
        }
        Log.d(TAG, "saveJiaBanPreferences end.");
    }

    public synchronized void savePreferences(HolidayJiaBanInfo info, boolean needdel, int[] delyears) {
        savePreferences(info.getYear(), info.getUpdateTime(), info.getDayTable(), needdel, delyears);
    }

    /**
     * Returns an all-zero table for the year when nothing is stored, when the text is too short,
     * or when an index error occurs. On success it also replaces the cached table for that year.
     */
    public synchronized HolidayJiaBanInfo loadHolidayInfo(int year) {
        if (prefs != null) {
            try {
                int yearFromPref = prefs.getInt(KEY_YEAR + year, 0);
                if (0 == yearFromPref) {
                    Log.e(TAG, "yearFromPref == 0");
                } else {
                    long updatetime = prefs.getLong(KEY_UPDATE_TIME + year, 0);
                    String holidayInfor = prefs.getString(KEY_JIA_AND_BAN + year, "");
                    if (!TextUtils.isEmpty(holidayInfor)) {
                        // Requires at least three characters, so that stripping the brackets of
                        // "[0, 1, ...]" leaves something to parse.
                        if (holidayInfor.length() - 1 > 1) {
                            holidayInfor = holidayInfor.substring(1, holidayInfor.length() - 1);
                            if (!TextUtils.isEmpty(holidayInfor)) {
                                int[] infor = parseDayList(holidayInfor, 372);
                                holidayTable.remove(year);
                                holidayTable.put(year, infor);
                                return new HolidayJiaBanInfo(yearFromPref, updatetime, infor);
                            }
                        }
                    } else {
                        Log.e(TAG, "TextUtils.isEmpty(holidayInfor)");
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                TraceLog.debug(e.getMessage());
            }
        }
        return new HolidayJiaBanInfo(year);
    }

    /**
     * Splits on the comma-space separator that Arrays.toString writes. Entries beyond flagsize are
     * dropped, missing ones stay 0, and a non-numeric entry throws to the caller.
     */
    public int[] parseDayList(String data, int flagsize) throws NumberFormatException{
        int[] list = new int[flagsize];

        String sublist[] = data.split(", ");
        int sublen = sublist.length;
        if (sublen > flagsize) {
            sublen = flagsize;
        }
        for (int i = 0; i < sublen; i++) {
            list[i] = Integer.parseInt(sublist[i]);
        }
        return list;
    }

    public synchronized HolidayJiaBanInfo createHolidayInfo(int year, long updatetime, int[] daytable) {
        return new HolidayJiaBanInfo(year, updatetime, daytable);
    }

    public synchronized HolidayJiaBanInfo createHolidayInfoFromMonths(int year, long updatetime, String[] rests, String[] works) {
        return new HolidayJiaBanInfo(year, updatetime, rests, works);
    }

    /**
     * Month is 1-based here. For example, March 8 reads slot 2*31+7 = 69. The result is 0 when the
     * year is not cached.
     */
    public static int getDayState(int year, int month, int day){
        int state = 0;
        int[] daysList = holidayTable.get(year);
        if (daysList != null) {
            state = daysList[(month -1) * 31 + day - 1];
        }

        return state;
    }

    /**
     * Returns null on empty input, a missing brace, a false result flag, no entry for yearnow, an
     * empty holiday list or any exception. The updatetime argument is replaced by the response's
     * list.time value.
     */
    public static HolidayInfo parseHolidayJson(String data, int yearnow, long updatetime) {
        Log.d(TAG, "getDataforMaps: " + data);
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        int dataYear;
        String s_jia[] = new String[MONTHS_PER_YEAR];
        String s_ban[] = new String[MONTHS_PER_YEAR];

        Arrays.fill(s_jia, "");
        Arrays.fill(s_ban, "");
        if (data != null){
            int index = data.indexOf("{");
            if (index < 0) {
                return null;
            }
            data = data.substring(index);
        }
        try {
            int year = yearnow;
            JSONObject jsonResult = new JSONObject(data);
            Boolean result = jsonResult.getBoolean("result");
            if (result != true) {
                Log.e(TAG, "请求失败 不需要更新");
                return null;
            }
            JSONObject json_result = jsonResult.getJSONObject("list");
            updatetime = Long.parseLong(json_result.getString("time"));
            JSONArray jsonList = json_result.getJSONArray("data");
            Log.d(TAG, "data.len = " + jsonList.length());
            if (0 == jsonList.length()) {
                return null;
            }

            // Finds the first entry whose year equals yearnow: iind advances past each mismatch
            // and then keeps re-reading the match. For example, years [2023, 2024] with yearnow
            // 2024 give iind 1, and with no match iind reaches the array length.
            int iind = 0;
            for (int i = 0; i < jsonList.length(); i++) {
                year = jsonList.getJSONObject(iind).getInt("year");
                if (year != yearnow) {
                    iind++;
                }
            }
            if (iind >= jsonList.length()) {
                result = false;
                Log.e(TAG, "不需要更新");
                return null;
            }
            JSONArray jsonholidayList = jsonList.getJSONObject(iind).getJSONArray("holiday");
            Log.d(TAG, "holiday.len = " + jsonholidayList.length());
            if (0 == jsonholidayList.length()) {
                return null;
            }
            // year holds the last value read, which equals yearnow once a match was found.
            dataYear = year;
            Log.d(TAG, "更新中");

            String s_rests = "";
            String s_works = "";
            int s_month = 0;
            for (int i = 0; i < jsonholidayList.length(); i++) {
                JSONObject json_data = jsonholidayList.getJSONObject(i);
                s_month = json_data.getInt("month");
                s_rests = json_data.getString("rest");
                s_works = json_data.getString("work");
                // Months are 1-based in the JSON. Months absent from the list keep an empty
                // string.
                int index = s_month-1;
                s_jia[index] = s_rests;
                s_ban[index] = s_works;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }

        return new HolidayInfo(dataYear, updatetime, s_jia, s_ban);
    }

    /**
     * Builds the same encoding as HolidayJiaBanInfo.setHolidayDays and puts it only in the static
     * cache, replacing any earlier table for that year.
     */
    public static void cacheYearTable(int year, String[] jia, String[] ban) {
        int jia_size = jia.length;
        int ban_size = ban.length;
        if (jia_size != MONTHS_PER_YEAR || ban_size != MONTHS_PER_YEAR) {
            Log.e(TAG, "not 12 months infor");
            return;
        }

        int[] yearTable = new int[372];
        Arrays.fill(yearTable, 0);
        for (int i = 0; i < jia_size; i++) {
            if (!TextUtils.isEmpty(jia[i])) {
                String[] aJid = jia[i].split(",");
                for (int j = 0; j < aJid.length; j++) {
                    yearTable[i * 31 + Integer.parseInt(aJid[j]) - 1] = 1;
                }
            }
        }
        // Runs after the rest pass, so -10 wins over 1 on a day listed in both.
        for (int i = 0; i < ban_size; i++) {
            if (!TextUtils.isEmpty(ban[i])) {
                String[] aBid = ban[i].split(",");
                for (int j = 0; j < aBid.length; j++) {
                    yearTable[i * 31 + Integer.parseInt(aBid[j]) - 1] = -10;
                }
            }
        }
        holidayTable.put(year, yearTable);
    }

    /**
     * Takes keys whose first four characters are the year prefix and reads the next four as the
     * year, e.g. year2024 gives 2024. The updatetime and jiaandban keys differ in their first four
     * characters.
     */
    public synchronized  ArrayList<Integer> getCachedYears() {
        Iterator iter = ((HashMap) prefs.getAll()).entrySet().iterator();
        ArrayList<Integer> cachedYears = new ArrayList<Integer>();
        while (iter.hasNext()) {
            Map.Entry<String, Boolean> entry = (Map.Entry) iter.next();
            String key = entry.getKey();
            String headerkey = key.substring(0, 4);
            if (headerkey.equals(KEY_YEAR)) {
                int value = Integer.parseInt(key.substring(4, 8));
                cachedYears.add(value);
            }
        }
        return cachedYears;
    }

    /**
     * Does nothing when the current year is already stored. Otherwise it reads the bundled list as
     * consecutive triples of year, update time and table text, and writes a triple only when its
     * year is absent or its stored update time is older.
     */
    public void storeBundledHolidays(Context context, int currentYear) {
        if (null == prefs) {
            return;
        }

        if (0 != prefs.getInt(KEY_YEAR + currentYear, 0)) {
            return;
        }

        ArrayList<String> yearsHolidaysStr = HolidayUtils.loadJiaBanList(context);
        for(int i = 0 ; i < yearsHolidaysStr.size(); i+=3){
            int year = Integer.parseInt(yearsHolidaysStr.get(i));
            long updateTime = Long.parseLong(yearsHolidaysStr.get(i+1));
            if ((prefs.getInt(KEY_YEAR + year, 0) == 0) || (prefs.getLong(KEY_UPDATE_TIME + year, 0) < updateTime)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(KEY_YEAR + year, year);
                editor.putLong(KEY_UPDATE_TIME + year, updateTime);
                // The text is stored as given, so loadHolidayInfo can parse it only if it has the
                // bracketed, comma-space form.
                editor.putString(KEY_JIA_AND_BAN + year, yearsHolidaysStr.get(i+2));
                editor.apply();
            }
        }
    }

    /**
     * Fills a 30-slot array starting at the calendar's date. Unfilled slots stay 0, and the whole
     * array is 0 when the current year is not cached.
     */
    public int[] getUpcomingDays(int numdays, Calendar calendar) {
        int[] daysList = new int[30];
        int startday = (calendar.get(Calendar.MONTH) * 31);
        startday = startday + calendar.get(Calendar.DAY_OF_MONTH) - 1;
        int currentyear = calendar.get(Calendar.YEAR);
        if (null == holidayTable) {
            return null;
        }
        try {
            int[] hdays = holidayTable.get(currentyear);
            int[] hdays1 = holidayTable.get(currentyear + 1);
            if (hdays != null) {
                int dayflagsize = hdays.length;
                int listindex = 0;
                // Slot 363 is December 23, the last start whose nine-day run stays within
                // December.
                if (startday <= 363) {
                    // Walks a clone so the caller's calendar is not moved. Stepping by real dates
                    // skips unused slots: from February 28 in a non-leap year, the next read is
                    // March 1, slot 62.
                    Calendar day = (Calendar) calendar.clone();
                    for (int i = 0; i < 9; i++) {
                        daysList[i] = hdays[day.get(Calendar.MONTH) * 31 + day.get(Calendar.DAY_OF_MONTH) - 1];
                        day.add(Calendar.DAY_OF_MONTH, 1);
                    }
                } else {
                    // For December 24 to 31, the rest of this year's slots are copied. For
                    // example, startday 364 gives remainday 7 and eight slots, then January 1 to 3
                    // of next year follow when that year is cached.
                    int remainday = dayflagsize - 1 - startday;
                    for (int i = 0; i <= remainday; i++) {
                        daysList[listindex] = hdays[startday + i];
                        listindex++;
                    }
                    // continue with the first days of the following year
                    if (hdays1 != null && hdays1.length > 0) {
                        for (int i = 0; i < 3; i++) {
                            daysList[listindex] = hdays1[i];
                            listindex++;
                        }
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            TraceLog.debug(e.getMessage());
        }

        return daysList;
    }

    /**
     * True when the cache holds a non-empty table for the year. Stored preferences are not
     * consulted.
     */
    public boolean hasYearData(int year) {
        boolean bHas = false;
        Time now = new Time();
        now.set(System.currentTimeMillis());
        int currentyear = now.year;
        if (null == holidayTable) {
            return false;
        }
        try {
            int[] hdays;
            hdays = holidayTable.get(year);
            if (hdays != null && hdays.length != 0) {
                bHas = true;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return bHas;
    }

    /**
     * Same cache check as hasYearData, for the year of the system clock.
     */
    public boolean hasCurrentYearData() {
        boolean bHas = false;
        Time now = new Time();
        now.set(System.currentTimeMillis());
        int currentyear = now.year;
        try {
            int[] hdays = holidayTable.get(currentyear);
            if (hdays != null && hdays.length != 0) {
                bHas = true;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            TraceLog.debug(e.getMessage());
        }

        return bHas;
    }
}
