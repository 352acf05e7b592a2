package qiku.xtime.ui.worldclock;

import java.util.Locale;
import java.util.TimeZone;

/**
 * A world-clock city: its index in the city_ids array (1-based), name and time zone, with the
 * keys the city picker sorts and indexes by.
 */
public class CityInfo {
    public int index;
    public String name;
    public String timeZoneId;
    /** Offset from GMT in hours now, e.g. "8.0" or "-3.5"; the zone index parses it as a float. */
    public String gmtOffset;
    /** e.g. "GMT+08:00". */
    public String gmtText;
    /** Upper-case name, for the A-Z index. */
    public String sortKey;

    public CityInfo(String id, String name, String timeZoneId) {
        // A non-numeric id throws NumberFormatException.
        this.index = Integer.parseInt(id);
        this.name = name;
        this.timeZoneId = timeZoneId;
        // The offset is taken once, at construction, for the current instant, including any
        // daylight saving then in force.
        int offsetMinutes = TimeZone.getTimeZone(timeZoneId).getOffset(System.currentTimeMillis()) / 60000;
        // For example, +330 minutes gives gmtOffset "5.5" and gmtText "GMT+05:30". −210 minutes
        // gives "-3.5" and "GMT-03:30".
        this.gmtOffset = String.valueOf(offsetMinutes / 60f);
        int abs = Math.abs(offsetMinutes);
        this.gmtText = String.format(Locale.ENGLISH, "GMT%s%02d:%02d", offsetMinutes < 0 ? "-" : "+",
                abs / 60, abs % 60);
        this.sortKey = name.toUpperCase(Locale.getDefault());
    }
}
