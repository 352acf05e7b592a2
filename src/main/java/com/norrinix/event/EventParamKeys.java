package com.norrinix.event;

/**
 * 存放事件埋点参数key
 */
public class EventParamKeys {
    // 各事件私有的参数key
    /**
     * packageSize 包大小
     */
    public static final String PACKAGE_SIZE = "packageSize";
    /**
     * isDeepLink 是否是deep link广告
     */
    public static final String IS_DEEP_LINK = "isDeepLink";
    /**
     * deepLinkUrl deep link地址
     */
    public static final String DEEP_LINK_URL = "deepLinkUrl";
    /**
     * isOpenAppDetailPage 是否打开应用详情页
     */
    public static final String IS_OPEN_APP_DETAIL_PAGE = "isOpenAppDetailPage";
    /**
     * isAppDetailPageAutoDownload 应用详情页是否自动下载
     */
    public static final String IS_APP_DETAIL_PAGE_AUTO_DOWNLOAD = "isAppDetailPageAutoDownload";
    /**
     * hasComponent 是否有指定的component
     */
    public static final String HAS_COMPONENT = "hasComponent";
    /**
     * componentName 组件名称
     */
    public static final String COMPONENT_NAME = "componentName";
    /**
     * act_type 操作类型
     */
    public static final String ACT_TYPE = "act_type";
    /**
     * reason 失败原因
     */
    public static final String REASON = "reason";
    /**
     * download_app_pkg 下载的应用包名
     */
    public static final String DOWNLOAD_APP_PKG = "download_app_pkg";
    /**
     * download_app_name 下载的应用名称
     */
    public static final String DOWNLOAD_APP_NAME = "download_app_name";
    /**
     * download_url 下载地址
     */
    public static final String DOWNLOAD_URL = "download_url";

    /**
     * click_pos 点击位置
     */
    public static final String CLICK_POS = "click_pos";

    /**
     * result 展示结果
     */
    public static final String DISPLAY_RESULT = "result";
    /**
     * reason 展示失败原因
     */
    public static final String DISPLAY_REASON = "reason";

    /**
     * act_type 上报类型
     */
    public static final String REPORT_ACT_TYPE = "act_type";
    /**
     * result 上报结果
     */
    public static final String REPORT_RESULT = "result";
    /**
     * reason 上报失败原因
     */
    public static final String REPORT_REASON = "reason";
    /**
     * result 下载结果
     */
    public static final String DOWNLOAD_RESULT = "result";
    /**
     * reason 下载失败原因
     */
    public static final String DOWNLOAD_REASON = "reason";
    /**
     * result 请求结果
     */
    public static final String REQUEST_RESULT = "result";
    /**
     * reason 请求失败原因
     */
    public static final String REQUEST_REASON = "reason";

    /**
     * result 更新配置结果
     */
    public static final String UPDATE_CONFIG_RESULT = "result";
    /**
     * reason 更新配置失败原因
     */
    public static final String UPDATE_CONFIG_REASON = "reason";

    /**
     * result 应用详情请求结果
     */
    public static final String APP_DETAIL_RESULT = "result";
    /**
     * package_name 上报包包名
     */
    public static final String APP_DETAIL_PACKAGE_NAME = "package_name";
    /**
     * reason 应用详情请求失败原因
     */
    public static final String APP_DETAIL_REASON = "reason";

    /**
     * result 设备状态请求结果
     */
    public final static String DEVICE_STATUS_RESULT = "result";
    /**
     * reason 设备状态请求失败原因
     */
    public final static String DEVICE_STATUS_REASON = "reason";

    // 各事件公共的参数key
    /**
     * app_pkg 包名
     */
    public static final String APP_PKG = "app_pkg";
    /**
     * ad_appid 广告应用 ID
     */
    public static final String AD_APP_ID = "ad_appid";
    /**
     * ad_action_type 广告动作类型
     */
    public static final String AD_ACTION_TYPE = "ad_action_type";
    /**
     * ad_posid 广告位 ID
     */
    public static final String AD_POS_ID = "ad_posid";
    /**
     * ad_source 广告来源
     */
    public static final String AD_SOURCE = "ad_source";
    /**
     * adsense_posid adsense 广告位 ID
     */
    public static final String ADSENSE_POS_ID = "adsense_posid";
    /**
     * ad_silent_i 是否静默安装
     */
    public static final String AD_SILENT_I = "ad_silent_i";
    /**
     * ad_silent_o 是否静默打开
     */
    public static final String AD_SILENT_O = "ad_silent_o";
    /**
     * ad_request_id 广告请求 ID
     */
    public static final String AD_REQUEST_ID = "ad_request_id";
    /**
     * ad_uuid 广告 ID
     */
    public static final String AD_UUID = "ad_uuid";
    /**
     * ad_type 广告类型
     */
    public final static String AD_TYPE = "ad_type";
    /**
     * ad_num 请求广告数量
     */
    public static final String AD_NUM = "ad_num";

    /**
     * title 广告标题
     */
    public static final String TITLE = "title";
    /**
     * desc 广告内容
     */
    public static final String DESC = "desc";
    /**
     * ad_choices_text AdChoices 文本
     */
    public static final String AD_CHOICES_TEXT = "ad_choices_text";
    /**
     * imgurl 大图 url
     */
    public static final String IMG_URL = "imgurl";
    /**
     * icon 应用图标
     */
    public static final String ICON = "icon";
    /**
     * ad_flag 广告标记
     */
    public static final String AD_FLAG = "ad_flag";
    /**
     * ad_choices_url AdChoices 地址
     */
    public static final String AD_CHOICES_URL = "ad_choices_url";
    /**
     * btntext 按钮文案
     */
    public static final String BTN_TEXT = "btntext";
    /**
     * btnurl 按钮地址
     */
    public static final String BTN_URL = "btnurl";
    /**
     * brandName 品牌名称
     */
    public static final String BRAND_NAME = "brandName";
    /**
     * reserved1 保留字段
     */
    public static final String RESERVED_1 = "reserved1";
    /**
     * reserved2 保留字段
     */
    public static final String RESERVED_2 = "reserved2";
    /**
     * packageName 包名
     */
    public static final String PACKAGE_NAME = "packageName";
    /**
     * versionCode 版本号
     */
    public static final String VERSION_CODE = "versionCode";
}
