/*
 * Holds one year's holiday calendar as a flat 372-slot table with 31 slots per month, where 1
 * marks a rest day, -10 a make-up working day and 0 any other day. The table is either passed in
 * or built from twelve per-month, comma-separated day lists by setHolidayDays. It is kept with the
 * year and an update timestamp.
 */
package qiku.xtime.logic.holiday;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;

public class HolidayJiaBanInfo {
    private int year;
    private long updateTime;
    private String[] restDays;
    private String[] workDays;
    private static final String TAG = "JiaInforBean";
    /**
     * Slot index is month0 * 31 + day - 1, so January 1 is slot 0 and December 31 is slot 371.
     * Slots for dates a month lacks, such as February 30, stay 0.
     */
    private final int[] dayTable;

    /**
     * Keeps the given array itself, so writes through getDayTable reach the caller's array too.
     */
    public HolidayJiaBanInfo(int year, long updateTime, int[] dayTable){
        this.year = year;
        this.updateTime = updateTime;
        this.dayTable = dayTable;
    }

    public HolidayJiaBanInfo(int year, int[] dayTable){
        this.year = year;
        this.updateTime = 0;
        this.dayTable = dayTable;
    }

    public HolidayJiaBanInfo(int year) {
        this.year = year;
        this.updateTime = 0;
        this.dayTable = new int[372];
        Arrays.fill(dayTable, 0);
    }

    public HolidayJiaBanInfo(int year, long updateTime, String[] rests, String[] works) {
        this.year = year;
        this.updateTime = updateTime;
        this.dayTable = new int[372];
        Arrays.fill(dayTable, 0);
        setHolidayDays(rests, works);
    }

    /**
     * Both arrays must hold exactly twelve month entries. Otherwise the table is left unchanged,
     * although the fields still take the new arrays.
     */
    public void setHolidayDays(String[] rests, String[] works) {
        restDays = rests;
        workDays = works;
        if (restDays == null || workDays == null) {
            Log.e(TAG, "mJiaInfor == null || mBanInfor == null");
            return;
        }
        int jia_size = restDays.length;
        int ban_size = workDays.length;
        if (jia_size != 12 || ban_size != 12) {
            Log.e(TAG, "not 12 months infor");
            return;
        }

        for (int i = 0; i < jia_size; i++) {
            if (!TextUtils.isEmpty(restDays[i])) {
                String[] aJid = restDays[i].split(",");
                for (int j = 0; j < aJid.length; j++) {
                    dayTable[i * 31 + Integer.parseInt(aJid[j]) - 1] = 1;
                }
            }
        }
        // Work days are marked after rest days, so a day listed in both ends as -10. For example,
        // "3,4" at index 1 (February) sets slots 33 and 34.
        for (int i = 0; i < workDays.length; i++) {
            if (!TextUtils.isEmpty(workDays[i])) {
                String[] aBid = workDays[i].split(",");
                for (int j = 0; j < aBid.length; j++) {
                    dayTable[i * 31 + Integer.parseInt(aBid[j]) - 1] = -10;
                }
            }
        }
    }

    @Override
    public String toString() {
        return year + ":" + updateTime + ":" + Arrays.toString(dayTable);
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getYear() {
        return year;
    }

    public int[] getDayTable() {
        return dayTable;
    }
}
