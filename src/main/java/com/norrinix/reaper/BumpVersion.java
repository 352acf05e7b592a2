/*
 * Reports the library version string, with a suffix appended in server test mode.
 */
package com.norrinix.reaper;

import com.norrinix.config.ReaperConfigFetcher;

public class BumpVersion {
    public static final String VERSION = "2.3.0";
    public static final String SUFFIX = "-beta";

    /**
     * Returns "2.3.0-beta" when SERVER_TEST_MODE is set, and "2.3.0" otherwise.
     */
    public static String value() {
        if (ReaperConfigFetcher.SERVER_TEST_MODE) {
            return VERSION + SUFFIX;
        }
        return VERSION;
    }
}
