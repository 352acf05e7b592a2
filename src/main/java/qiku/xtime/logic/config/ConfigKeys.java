/*
 * Names the XML elements that ConfigParser matches in the config file, gives the file's path, and
 * lists the hour1 to hour24 element names that feed HourFlags. The fields are public, static and
 * not final, so assigning one at runtime changes what the parser looks for.
 */
package qiku.xtime.logic.config;

public class ConfigKeys {


    /**
     * ConfigParser compares element names with equals, so each value must match the file's text
     * exactly, including case.
     */
    public static String timeBroadcastKey = "time_broadcast";
    public static String weatherBroadcastKey = "weather_broadcast";
    /**
     * Matched exactly as written against the file's element name.
     */
    public static String snoozeDurationKey = "snooze_dration";
    public static String alertEndTimeKey = "alert_end_time";
    public static String repeatTimeKey = "repeat_time";
    public static String sideKeyKey = "side_key";
    public static String gradualUpKey = "gradually_up";
    public static String alarmNotifKey = "alarm_notif";
    public static String alarmRingMuteKey = "alarm_ring_mute";
    public static String timeBroadcastTotalSwitchKey = "time_broadcast_total_switch";
    public static String isAnalogClockKey = "is_analog_clock";
    /**
     * Its element's text decides ClockConfig.isChinaTaiwanShown.
     */
    public static String showChinaForTaiwanKey = "show_china_for_taiwan";
    public static String isElderModeKey = "is_elder_mode";
    public static String xtimeOtherInfoKey = "xtime_other_info";


    public static String configRootKey = "config_root";
    public static String settingKey = "setting";


    public static String broadcastHourKey = "broadcasthour";
    /**
     * This path has no leading slash, so java.io.File resolves it against the process's working
     * directory.
     */
    public static String configFilePath = "system/etc/xtime_config.xml";

    /**
     * In parseHourFlags, each hourN name feeds the matching setHourNEnabled, so hour1Tag sets
     * hour1Enabled.
     */
    public static String hour1Tag = "hour1";
    public static String hour2Tag = "hour2";
    public static String hour3Tag = "hour3";
    public static String hour4Tag = "hour4";
    public static String hour5Tag = "hour5";
    public static String hour6Tag = "hour6";
    public static String hour7Tag = "hour7";
    public static String hour8Tag = "hour8";
    public static String hour9Tag = "hour9";
    public static String hour10Tag = "hour10";
    public static String hour11Tag = "hour11";
    public static String hour12Tag = "hour12";
    public static String hour13Tag = "hour13";
    public static String hour14Tag = "hour14";
    public static String hour15Tag = "hour15";
    public static String hour16Tag = "hour16";
    public static String hour17Tag = "hour17";
    public static String hour18Tag = "hour18";
    public static String hour19Tag = "hour19";
    public static String hour20Tag = "hour20";
    public static String hour21Tag = "hour21";
    public static String hour22Tag = "hour22";
    public static String hour23Tag = "hour23";
    public static String hour24Tag = "hour24";
}
