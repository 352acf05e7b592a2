package com.norrinix.common.b;

import com.norrinix.common.utils.Logger;

/**
 * Short-named log calls of ReaperLocalActiveChecker and ReaperViewManager, kept on the SDK's
 * Logger: a() for debug lines, b() for errors.
 */
public class i {
    public static void a(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void a(String msg) {
        Logger.debug(msg);
    }

    public static void b(String msg) {
        Logger.error(msg);
    }

    public static void b(String tag, String msg) {
        Logger.error(tag, msg);
    }
}
