/*
 * Writes debug and warning messages to the Android Log, prefixing each with the calling code's
 * file, method and line taken from the current stack trace. A static initializer measures how deep
 * TraceLog's own frame sits, so captureCallerInfo can pick the caller's frame. A shared level then
 * decides which calls actually log.
 */
package qiku.xtime.ui.main;

import android.util.Log;

public final class TraceLog {

    /**
     * The levels are ordered: LEVEL_NONE silences both methods, LEVEL_WARN allows warnings only,
     * and LEVEL_DEBUG allows both.
     */
    public static final int LEVEL_NONE = 0x00000000;
    public static final int LEVEL_WARN = 0x00000001;
    public static final int LEVEL_DEBUG = 0x00000002;

    /**
     * Scratch fields shared by all calls; each logging method fills them through captureCallerInfo
     * and reads them straight back.
     */
    private static String callerFileName;
    private static String callerMethodName;
    private static int callerLineNumber;
    private static int stackDepth;
    public static String TAG;
    private static int logLevel;

    static {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        for (int i = 0; i < sts.length; i++) {
            StackTraceElement ste = sts[i];
            if (TraceLog.class.getName().equals(ste.getClassName())) {
                // Here i is the index of TraceLog's own frame as seen from the initializer.
                // captureCallerInfo sits at the same depth when debug or warn calls it, so i + 1
                // is that public method and i + 2 is its caller.
                stackDepth = i + 2;
                break;
            }
        }
        TAG = "QH_Xtime";
        logLevel = LEVEL_DEBUG;
    }

    private static void captureCallerInfo() {
        Thread t = Thread.currentThread();
        callerFileName = t.getStackTrace()[stackDepth].getFileName();
        callerMethodName = t.getStackTrace()[stackDepth].getMethodName();
        callerLineNumber = t.getStackTrace()[stackDepth].getLineNumber();
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int debug(String msg) {
        // Returns 0 without logging when suppressed; otherwise it returns what Log.d returns.
        if (logLevel < LEVEL_DEBUG) {
            return 0;
        }
        captureCallerInfo();
        return Log.d(TAG, "[" + "F:" + callerFileName + " M:" + callerMethodName
                + " L:" + callerLineNumber + "] " + msg);
    }

    /**
     * Same as debug(msg), but logs under the given tag instead of TAG.
     */
    public static int debug(String tag, String msg) {
        if (logLevel < LEVEL_DEBUG) {
            return 0;
        }
        captureCallerInfo();
        return Log.d(tag, "[" + "F:" + callerFileName + " M:" + callerMethodName
                + " L:" + callerLineNumber + "] " + msg);
    }

    public static int warn(String msg) {
        if (logLevel < LEVEL_WARN) {
            return 0;
        }
        captureCallerInfo();
        return Log.w(TAG, "[" + "F:" + callerFileName + " M:" + callerMethodName
                + " L:" + callerLineNumber + "] " + msg);
    }

    public static int warn(String tag, String msg) {
        if (logLevel < LEVEL_WARN) {
            return 0;
        }
        captureCallerInfo();
        return Log.w(tag, "[" + "F:" + callerFileName + " M:" + callerMethodName
                + " L:" + callerLineNumber + "] " + msg);
    }
}
