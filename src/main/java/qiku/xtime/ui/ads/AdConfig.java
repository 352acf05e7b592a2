package qiku.xtime.ui.ads;

/**
 * 广告相关配置信息
 */

public class AdConfig {
    /**
     * Every value here is a public compile-time constant, so callers may have these strings
     * inlined into their own class files.
     */
    public static final String appIdPrimary = "YOUR_APP_ID_PRIMARY";
    public static final String appIdSecondary = "YOUR_APP_ID_SECONDARY";
    public static final String appKey = "YOUR_APP_KEY";
    public static final String appSecret = "YOUR_APP_SECRET";
    public static final String channelName = "apk_360OS";
    /** Ad position of the page shown after an alarm is dismissed. */
    public static final String posIdAlarmDismiss = "YOUR_POS_ID_ALARM_DISMISS";
}
