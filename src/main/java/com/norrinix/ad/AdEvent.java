package com.norrinix.ad;

/**
 * Event codes of an ad's life, as the wrappers report them to their networks.
 */
public class AdEvent {
    public static final int SHOW = 0;
    public static final int CLICK = 1;
    public static final int CLOSE = 2;
    /**
     * The codes are not contiguous; 3 to 9, 13, 14, 17 and 20 have no name. Changing a value
     * changes the code passed to the event sink.
     */
    public static final int DOWNLOAD_START = 10;
    public static final int DOWNLOAD_PROGRESS = 11;
    public static final int DOWNLOAD_COMPLETE = 12;
    public static final int INSTALL_START = 15;
    public static final int INSTALLED = 16;
    public static final int ACTIVATED = 18;
    public static final int OPEN = 19;
    public static final int VIDEO_START = 21;
    public static final int VIDEO_PAUSE = 22;
    public static final int VIDEO_RESUME = 23;
    public static final int VIDEO_MID_POINT = 24;
    public static final int VIDEO_COMPLETE = 25;
    public static final int VIDEO_SKIP = 26;
    public static final int VIDEO_CLOSE = 27;

    /**
     * Unknown codes give "event_" plus the number, e.g. "event_13", so this never returns null.
     */
    public static String nameOf(int event) {
        switch (event) {
            case SHOW: return "show";
            case CLICK: return "click";
            case CLOSE: return "close";
            case DOWNLOAD_START: return "download_start";
            case DOWNLOAD_PROGRESS: return "download_progress";
            case DOWNLOAD_COMPLETE: return "download_complete";
            case INSTALL_START: return "install_start";
            case INSTALLED: return "installed";
            case ACTIVATED: return "activated";
            case OPEN: return "open";
            case VIDEO_START: return "video_start";
            case VIDEO_PAUSE: return "video_pause";
            case VIDEO_RESUME: return "video_resume";
            case VIDEO_MID_POINT: return "video_mid_point";
            case VIDEO_COMPLETE: return "video_complete";
            case VIDEO_SKIP: return "video_skip";
            case VIDEO_CLOSE: return "video_close";
            default: return "event_" + event;
        }
    }

    /**
     * Same result as nameOf.
     */
    public static String getName(int event) {
        return nameOf(event);
    }

    /**
     * Same result as nameOf.
     */
    public static String getEventName(int event) {
        return nameOf(event);
    }
}
