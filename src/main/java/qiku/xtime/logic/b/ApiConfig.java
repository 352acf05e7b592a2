/*
 * Holds fixed constants: three server endpoints for fetching a list and posting records or
 * success, plus the required app name and banner feature name.
 */
package qiku.xtime.logic.b;

/**
 * default config
 * 
 */
public class ApiConfig {
	
	// Api
	public static final String listUrl = "http://bgcenter.vendor-cloud.example/activate/api/getlist";
	public static final String putRecordUrl = "http://bgcenter.vendor-cloud.example/activate/server/putrecord";
	public static final String putSuccessUrl = "http://bgcenter.vendor-cloud.example/activate/server/putsuccess";
	
	
	
	// 应用名称，用于区分应用类型，必填项
	public static final String appName = "QK_Calendar";
	// 功能名称，用于标识功能版，必填项
	public static final String bannerFeature = "QK_CalendarUI_banner";
}
