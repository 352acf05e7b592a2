package qiku.xtime.ui.alarmclock;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.dalrira.android.xtime.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One row of the alarms table (see AlarmProvider), readable from a cursor over
 * {@link AlarmColumns#PROJECTION} and passed between components as a Parcel.
 */
public final class Alarm implements Parcelable {

    public static class AlarmColumns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.dalrira.xtime.alarmclock/alarm");

        /** The table's column order; AlarmHelper reads index 15 (skiponce) by position. */
        public static final String[] PROJECTION = {
                _ID, "hour", "minutes", "daysofweek", "alarmtime", "delayalarmtime", "enabled",
                "delayenabled", "vibrate", "message", "alert", "volume", "volumehover",
                "background", "alertway", "skiponce"};
    }

    /** AlarmProvider's name for the same columns. */
    public static final class Columns extends AlarmColumns {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        public Alarm createFromParcel(Parcel p) {
            return new Alarm(p);
        }

        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    public int id;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek;
    public long time;
    public long delayalerttime;
    public boolean enabled;
    public boolean delayenabled;
    public int vibrate;
    public String label;
    public Uri alert;
    public int volume;
    public int volumehover;
    public Uri background;
    public int alertway;
    public long skiponce;
    /** Not stored: the time AlarmHelper.getLatestAlarm found this alarm fires next. */
    public long latestalerttime;

    /**
     * Column indexes follow PROJECTION. A cursor with a different column order fills the wrong
     * fields. latestalerttime is not a column and stays 0 here.
     */
    public Alarm(Cursor c) {
        id = c.getInt(0);
        hour = c.getInt(1);
        minutes = c.getInt(2);
        daysOfWeek = new DaysOfWeek(c.getInt(3));
        time = c.getLong(4);
        delayalerttime = c.getLong(5);
        // Only a stored 1 counts as true; any other value is false.
        enabled = c.getInt(6) == 1;
        delayenabled = c.getInt(7) == 1;
        vibrate = c.getInt(8);
        label = c.getString(9);
        // A null label becomes empty, so a cursor-built alarm never has a null label. A
        // Parcel-built alarm can.
        if (label == null) {
            label = "";
        }
        // A null column still gives a non-null Uri here, unlike the Parcel constructor, which
        // keeps null.
        alert = Uri.parse(c.isNull(10) ? "" : c.getString(10));
        volume = c.getInt(11);
        volumehover = c.getInt(12);
        background = Uri.parse(c.isNull(13) ? "" : c.getString(13));
        alertway = c.getInt(14);
        skiponce = c.getLong(15);
    }

    /**
     * The order must match writeToParcel field for field. latestalerttime travels only through the
     * Parcel.
     */
    Alarm(Parcel p) {
        id = p.readInt();
        hour = p.readInt();
        minutes = p.readInt();
        daysOfWeek = new DaysOfWeek(p.readInt());
        time = p.readLong();
        delayalerttime = p.readLong();
        enabled = p.readInt() == 1;
        delayenabled = p.readInt() == 1;
        vibrate = p.readInt();
        label = p.readString();
        String s = p.readString();
        // A null string written by writeToParcel comes back as a null Uri.
        alert = s == null ? null : Uri.parse(s);
        volume = p.readInt();
        volumehover = p.readInt();
        s = p.readString();
        background = s == null ? null : Uri.parse(s);
        alertway = p.readInt();
        skiponce = p.readLong();
        latestalerttime = p.readLong();
    }

    /**
     * Keep this in step with Alarm(Parcel): a new field has to go into both at the same position.
     */
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeInt(hour);
        p.writeInt(minutes);
        p.writeInt(daysOfWeek.getBits());
        p.writeLong(time);
        p.writeLong(delayalerttime);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(delayenabled ? 1 : 0);
        p.writeInt(vibrate);
        p.writeString(label);
        p.writeString(alert == null ? null : alert.toString());
        p.writeInt(volume);
        p.writeInt(volumehover);
        p.writeString(background == null ? null : background.toString());
        p.writeInt(alertway);
        p.writeLong(skiponce);
        p.writeLong(latestalerttime);
    }

    public int describeContents() {
        return 0;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Both a null and an empty label fall back to the default text.
     */
    public String getLabelOrDefault(Context context) {
        if (label == null || label.length() == 0) {
            return context.getString(R.string.default_label);
        }
        return label;
    }

    @Override
    public String toString() {
        return "Alarm{id=" + id + ", " + hour + ":" + minutes + ", days=" + daysOfWeek.getBits()
                + ", time=" + time + ", enabled=" + enabled + ", delay=" + delayenabled + "/"
                + delayalerttime + ", vibrate=" + vibrate + ", label=" + label + ", alert=" + alert
                + ", volume=" + volume + "/" + volumehover + ", alertway=" + alertway
                + ", skiponce=" + skiponce + "}";
    }

    /**
     * Repeat days as a bit mask: bit 0 Monday ... bit 6 Sunday (127 every day, 31 weekdays).
     * 255 means "workdays by the holiday calendar": the holiday flags decide each day.
     */
    public static final class DaysOfWeek {
        /**
         * 255 also has all seven day bits set, so any bit test must check HOLIDAY first, as
         * ringsOn and describe do.
         */
        public static final int HOLIDAY = 255;
        private static final int EVERY_DAY = 0x7f;
        private static final int WEEKDAYS = 0x1f;
        /** Holiday flag values (HolidayPreferences): 1 a day off, -10 a make-up workday. */
        private static final int FLAG_REST = 1;
        private static final int FLAG_WORK = -10;
        private static final int[] DAY_NAMES = {R.string.monday, R.string.tuesday,
                R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday,
                R.string.sunday};

        private final int bits;

        public DaysOfWeek(int bits) {
            this.bits = bits;
        }

        public int getBits() {
            return bits;
        }

        /**
         * This is also true for HOLIDAY.
         */
        public boolean isRepeating() {
            return bits != 0;
        }

        public boolean isRepeatSet() {
            return bits != 0;
        }

        /** Day index of c: 0 Monday ... 6 Sunday. */
        private static int dayIndex(Calendar c) {
            // Calendar runs SUNDAY 1 to SATURDAY 7. Monday (2) gives (2+5)%7 = 0, and Sunday (1)
            // gives (1+5)%7 = 6.
            return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        }

        private boolean isSet(int day) {
            return (bits & (1 << day)) != 0;
        }

        /** Whether the alarm rings on the day {@code offset} days after c. */
        private boolean ringsOn(Calendar c, int offset, int[] holidays) {
            // A null or too-short holidays array counts as flag 0, which is an ordinary day.
            int day = (dayIndex(c) + offset) % 7;
            if (bits != HOLIDAY) {
                return isSet(day);
            }
            int flag = holidays != null && offset < holidays.length ? holidays[offset] : 0;
            if (flag == FLAG_WORK) {
                return true;
            }
            // With no flag, holiday mode rings Monday to Friday only.
            return flag != FLAG_REST && day < 5;
        }

        /**
         * Returns the offset of the (skip+1)-th ringing day, with c itself at offset 0. Example:
         * bits 1 (Monday only) with c on a Wednesday gives 5 for skip 0 and 12 for skip 1. It
         * returns 0 when nothing rings in the scanned window, which looks the same as ringing
         * today.
         */
        private int offset(Calendar c, int[] holidays, int skip) {
            if (bits == 0) {
                return 0;
            }
            // The window is 7*(skip+2) days: two weeks for skip 0, three weeks for skip 1.
            for (int i = 0; i < 7 * (skip + 2); i++) {
                // Because of the && short-circuit, skip is decremented only on ringing days, so it
                // counts ringing days.
                if (ringsOn(c, i, holidays) && skip-- == 0) {
                    return i;
                }
            }
            return 0;
        }

        /** Days from c's day to the first day the alarm rings on; 0 when not repeating. */
        public int daysUntilNext(Calendar c) {
            // Today counts: a repeat set for c's own weekday gives 0.
            return offset(c, null, 0);
        }

        /** Like daysUntilNext, but skips the next ringing day (skip once). */
        public int findSkipOffset(Calendar c) {
            return offset(c, null, 1);
        }

        /** Holiday-aware: skips the next workday, holidays[i] being the flag of day c + i. */
        public int findSkipOffset(Calendar c, int[] holidays) {
            return offset(c, holidays, 1);
        }

        /** Holiday-aware: days from c to the next workday, holidays[i] being the flag of c + i. */
        public int nextNonHolidayOffset(Calendar c, int[] holidays) {
            return offset(c, holidays, 0);
        }

        /** Short repeat text for list rows; hasYearHoliday tells whether the holiday data covers the year. */
        public String getRepeatText(Context context, boolean showNever, boolean hasYearHoliday) {
            return describe(context, showNever, hasYearHoliday, false);
        }

        public String format(Context context, boolean showNever) {
            return describe(context, showNever, true, false);
        }

        /** Repeat text with full day names, for the elder editor's summary. */
        public String getRepeatDescription(Context context, boolean showNever) {
            return describe(context, showNever, true, true);
        }

        private String describe(Context context, boolean showNever, boolean hasYearHoliday,
                boolean fullNames) {
            if (bits == 0) {
                return showNever ? context.getString(R.string.never) : "";
            }
            // Without holiday data for the year, the holiday mode shows the plain weekdays text.
            if (bits == HOLIDAY) {
                return context.getString(hasYearHoliday ? R.string.repeat_holiday_workdays
                        : R.string.weekdays);
            }
            if (bits == EVERY_DAY) {
                return context.getString(R.string.every_day);
            }
            if (bits == WEEKDAYS) {
                return context.getString(R.string.weekdays);
            }
            // getShortWeekdays is indexed by Calendar constants (SUNDAY 1 .. SATURDAY 7). So day
            // 0..5 maps to MONDAY+day and day 6 maps to SUNDAY.
            String[] shortNames = new DateFormatSymbols().getShortWeekdays();
            StringBuilder sb = new StringBuilder();
            // Days are always listed Monday first, whatever the locale's first weekday.
            for (int day = 0; day < 7; day++) {
                if (isSet(day)) {
                    if (sb.length() > 0) {
                        sb.append(context.getString(R.string.day_concat));
                    }
                    sb.append(fullNames ? context.getString(DAY_NAMES[day])
                            : shortNames[day == 6 ? Calendar.SUNDAY : Calendar.MONDAY + day]);
                }
            }
            return sb.toString();
        }
    }
}
