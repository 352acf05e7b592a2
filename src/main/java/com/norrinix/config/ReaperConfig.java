package com.norrinix.config;

/**
 * SDK-wide constants, and the settings one ReaperApi runs with.
 */
public class ReaperConfig {
    /** Connect timeout of the SDK's own HTTP clients, in ms. */
    public static final long NET_CONNECT_TIMEOUT = 15 * 1000L;

    /** Files the activation check keeps; and the keys and values of its JSON. */
    public static final String REAPER_ACTION_FILENAME = "reaper_action";
    /**
     * Reset flags are stored as the strings "0" and "1", not as booleans.
     */
    public static final String REAPER_ACTIVATE_FILENAME = "reaper_activate";
    public static final String TIME_STAMP = "time_stamp";
    public static final String RESET_FLAG = "reset_flag";
    public static final String NO_RESET = "0";
    public static final String IS_RESET = "1";
}
