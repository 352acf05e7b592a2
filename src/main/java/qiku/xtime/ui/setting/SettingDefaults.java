/*
 * Holds string defaults for settings, written as text flags and counts such as "1", "0", "3" and
 * "5". Several constants share one value under different names, and nothing here reads or writes
 * preferences.
 */
package qiku.xtime.ui.setting;

public class SettingDefaults {

    public static final String VALUE_FIVE = "5";
    public static final String VALUE_THREE = "3";
    public static final String VALUE_ONE_GRADUAL = "1";
    public static final String VALUE_ONE_STATUS = "1";

    public static final String VALUE_THREE_SNOOZE = "3";

    public static final String VALUE_ONE_MUTE = "1";
    public static final String VALUE_ONE_ENABLED = "1";

    public static final String VALUE_ZERO_OTHER = "0";
    public static final String VALUE_ONE_EXPERIENCE = "1";
    public static final String VALUE_ONE_OTHER = "1";

    /**
     * VALUE_ZERO and VALUE_OFF both hold "0", the same text the settings adapter writes for an
     * unchecked switch.
     */
    public static final String VALUE_ZERO = "0";
    public static final String VALUE_ON = "1";
    public static final String VALUE_OFF = "0";
}
