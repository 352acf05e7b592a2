/*
 * Turns a vendor name and that vendor's error code into a readable message. The public describe
 * method calls find, which builds a static two-level table on first use through initTables and
 * then looks up the vendor's table and the code within it. A hit is rendered with toString, and a
 * miss becomes an "unknown error code" string. Each add method creates one per-vendor map and
 * registers it in the shared errorTables map, so every one of them must run after initTables has
 * created that map. Codes are scoped per vendor, so the same code string can carry different text
 * under different vendors.
 */
package com.norrinix.wrapper;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The three instance fields are assigned only in the constructor here, so a table entry shared by
 * all callers prints the same text each time.
 */
public class ErrorMessage {
    /**
     * The outer key is the vendor name passed to describe and the inner key is that vendor's code
     * string. It stays null until the first find, then holds every registered vendor, including
     * those whose inner map is empty. Lookups are exact string matches, so "0" and "00" are
     * different codes.
     */
    private static Map<String/* vendorName*/, Map<String /*errorCode*/, ErrorMessage>> errorTables;
    /**
     * Used only in toString; every table entry passes the same string as its map key, so the
     * printed code matches the one that was looked up.
     */
    private String errorCode;
    private String description;
    /**
     * Left empty in many entries; toString then prints a fixed placeholder in its place.
     */
    private String suggest;


    /**
     * Stores the three strings as given, without checks, so a null errorCode or description shows
     * up as null in toString output, while a null suggest gets the placeholder.
     */
    public ErrorMessage(final String errorCode, final String description, final String suggest) {
        this.errorCode = errorCode;
        this.description = description;
        this.suggest = suggest;
    }

    @Override
    public String toString() {
        // Builds one line in a fixed order of code, description and suggestion; for example new
        // ErrorMessage("7", "d", "") gives Error Message:[errorCode=7,description=d,suggest=no
        // suggest.].
        final StringBuffer sb = new StringBuffer("Error Message:");
        sb.append("[");
        sb.append("errorCode=" + errorCode).append(",");
        sb.append("description=" + description).append(",");
        // TextUtils.isEmpty treats both null and "" as empty, so either case prints no suggest.
        sb.append("suggest=" + (TextUtils.isEmpty(suggest) ? "no suggest." : suggest));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Never returns null: a hit yields toString's text and a miss yields a fallback naming the
     * code and the vendor. For example describe("foo", "42") gives unknown error code:42, need to
     * ask foo. An empty or null vendor also reaches the fallback, and a null vendor is printed as
     * null by string concatenation.
     */
    public static String describe(final String adVendorName, final String thirdVendorErrorCode) {
        ErrorMessage em = find(adVendorName, thirdVendorErrorCode);
        return em == null ? "unknown error code:" + thirdVendorErrorCode + ", need to ask " + adVendorName : em.toString();
    }

    /**
     * Returns null for any miss: an empty or null vendor or code, a vendor with no table, or a
     * code absent from that vendor's table.
     */
    private static ErrorMessage find(final String adVendorName, final String thirdVendorErrorCode) {
        // Runs before the argument check, so the tables exist after the first call even when that
        // call gets empty input.
        initTables();
        if (TextUtils.isEmpty(adVendorName) || TextUtils.isEmpty(thirdVendorErrorCode)) {
            return null;
        }

        // Several vendors are registered with empty tables; for those this returns a non-null map,
        // the code lookup then returns null, and the result matches an unknown vendor.
        Map<String, ErrorMessage> errorTable = errorTables.get(adVendorName);
        // The ternary keeps an unregistered vendor from causing a call on a null map; HashMap.get
        // on an absent code returns null.
        return errorTable != null ? errorTable.get(thirdVendorErrorCode) : null;

    }

    private static void initTables() {
        // The null check means the build happens once; later calls find the map already set and
        // return at once.
        if (errorTables == null) {
            // Assigned before the add methods run, because each of them calls put on errorTables
            // and would otherwise hit a null map.
            errorTables = new HashMap<String, Map<String, ErrorMessage>>();
            // Each add method writes a different vendor key, so the order of these calls does not
            // change any lookup result.
            addGdtErrors();
            addBaiduErrors();
            addJxErrors();
            addHuayiErrors();
            addBaxinErrors();
            addHuzhongErrors();
            addToutiaoErrors();
            addAiclkErrors();
            addTanxErrors();
            addIflytekErrors();
            addInmobiErrors();
            //添加广点通SDK的错误.
            addGdtSdkErrors();
        }
    }

    private static void addGdtErrors() {
        Map<String /*errorCode*/, ErrorMessage> errorTable = new HashMap<>();
        // The map is registered before it is filled; the later puts still show up in lookups
        // because errorTables holds this same map object.
        errorTables.put("gdt", errorTable);
        // Code 0 marks success here, yet describe still renders it in the Error Message format
        // like any failure.
        errorTable.put("0", new ErrorMessage("0", "请求广告成功", "继续解析广告数据"));
        errorTable.put("102006", new ErrorMessage("102006", "请求合法，但当前上下文环境（包括用户特征、广告位、时间、地理位置、设备特征等一系列条件的组合）未匹配到合适的广告", "禁止重试，否则可能影响系统对您流量的评价从而影响变现效果"));
        errorTable.put("109506", new ErrorMessage("109506", "该广告位处于流量测试期，且达到日请求量上限，因此未返回广告。对新上线的广告位和最近流量大幅波动的广告位会返回该返回码。", "请明天再发起请求(由于数据延迟问题,建议第二天的 00:30 之后再发起请求)"));
        errorTable.put("109507", new ErrorMessage("109507", "该广告位处于流量测试期，且达到当前小时的请求量上限，因此未返回广告。对新上线的广告位和最近流量大幅波动的广告位会返回该返回码。", "请下一小时再发起请求"));


        errorTable.put("100001", new ErrorMessage("100001", "解析请求失败,常见原因是请求参数值没有正确进行 url 编码", "参考广告请求参数说明,并对每一个参数值进行 url 编码"));
        errorTable.put("107027", new ErrorMessage("107027", "pos 无效", "参考 pos 参数填写逻辑，并进行 url编码"));
        errorTable.put("100007", new ErrorMessage("100007", "广告位 ID 无效", "参考“联盟平台”中生成的广告位ID 进行填写"));

        errorTable.put("100133", new ErrorMessage("100133", "广告位 ID 无效", "参考“联盟平台”中生成的广告位ID 进行填写"));
        errorTable.put("100135", new ErrorMessage("100135", "广告位被联盟后台封禁或违规暂停", "请自查数据上报是否异常，并联系商务人员"));
        // Keys are kept as exact strings, so this seven-digit key matches only that exact text and
        // not a shorter code with the same digits.
        errorTable.put("1000012", new ErrorMessage("1000012", "广告位 width 无效", "参考 width 参数填写逻辑"));
        errorTable.put("100125", new ErrorMessage("100125", "广告位 width 或者 height无效", "参考 width 或者 height 参数填写逻辑"));
        errorTable.put("1000014", new ErrorMessage("1000014", "广告位 height 无效", "参考 height 参数填写逻辑"));

        errorTable.put("107023", new ErrorMessage("107023", "support_full_screen_interstitial 无效", "参考support_full_screen_interstitial参数填写逻辑"));
        errorTable.put("100303", new ErrorMessage("100303", "ad_count 无效", "参考 ad_count 参数填写逻辑"));
        errorTable.put("100351", new ErrorMessage("100351", "need_rendered_ad 无效", "参考 need_rendered_ad 参数填写逻辑"));
        errorTable.put("107028", new ErrorMessage("107028", "media 无效", "参考 media 参数填写逻辑，并进行url 编码"));


        errorTable.put("107005", new ErrorMessage("107005", "app_id 无效", "参考 app_id 参数填写逻辑"));
        errorTable.put("107006", new ErrorMessage("107006", "app_bundle_id 无效", "参考 app_bundle_id 参数填写逻辑"));
        errorTable.put("107030", new ErrorMessage("107030", "app_bundle_id 无效", "参考 app_bundle_id 参数填写逻辑"));

        errorTable.put("107012", new ErrorMessage("107012", "device 无效", "参考 device 参数填写逻辑，并进行url 编码"));
        errorTable.put("107002", new ErrorMessage("107002", "os 无效", "参考 os 参数填写逻辑"));
        errorTable.put("107024", new ErrorMessage("107024", "os_version 无效", "参考 os_version 参数填写逻辑"));
        errorTable.put("107016", new ErrorMessage("107016", "model 无效", "参考 model 参数填写逻辑"));
        errorTable.put("107031", new ErrorMessage("107031", "manufacturer 无效", "参考 manufacturer 参数填写逻辑"));
        errorTable.put("107032", new ErrorMessage("107032", "device_type 无效", "参考 device_type 参数填写逻辑"));
        errorTable.put("107017", new ErrorMessage("107017", "orientation 无效", "参考 orientation 参数填写逻辑"));
        errorTable.put("104015", new ErrorMessage("104015", "imei_md5 无效", "参考 imei_md5 参数填写逻辑"));
        errorTable.put("104017", new ErrorMessage("104017", "android_id_md5 无效", "参考 android_id_md5 参数填写逻辑"));
        errorTable.put("104018", new ErrorMessage("104018", "android_ad_id 无效", "参考 android_ad_id 参数填写逻辑"));
        errorTable.put("104014", new ErrorMessage("104014", "idfa 无效", "参考 idfa 参数填写逻辑"));
        errorTable.put("107033", new ErrorMessage("107033", "缺少有效的设备标识（对安卓是 imei或 imei_md5 或 android_id或android_id_md5；对 ios 是 idfa）", "如果能获取到有效设备标识，请获取有效设备标识后重试；否则，禁止重试。"));
        errorTable.put("107025", new ErrorMessage("107025", "screen_width 无效", "参考 screen_width 参数填写逻辑"));
        errorTable.put("107026", new ErrorMessage("107026", "screen_height 无效", "参考 screen_height 参数填写逻辑"));

        errorTable.put("107014", new ErrorMessage("107014", "network 无效", "参考 network 参数填写逻辑，并进行url 编码"));
        errorTable.put("107018", new ErrorMessage("107018", "connect_type 无效", "参考 connect_type 参数填写逻辑"));
        errorTable.put("107019", new ErrorMessage("107019", "carrier 无效", "参考 carrier 参数填写逻辑"));
        errorTable.put("107015", new ErrorMessage("107015", "geo 无效", "参考 geo 参数填写逻辑，并进行 url编码"));
        errorTable.put("107020", new ErrorMessage("107020", "lat 无效", "参考 lat 参数填写逻辑"));
        errorTable.put("107021", new ErrorMessage("107021", "lng 无效", "参考 lng 参数填写逻辑"));
        errorTable.put("107022", new ErrorMessage("107022", "location_accuracy 无效", "参考 location_accuracy 参数填写逻辑"));

    }

    private static void addBaiduErrors() {
        Map<String /*errorCode*/, ErrorMessage> errorTable = new HashMap<>();
        // Registers an empty table, so every code under this vendor resolves through find to null
        // and describe returns its unknown-code text.
        errorTables.put("baidu", errorTable);
    }

    private static void addJxErrors() {

        // Unlike most add methods, this one fills the map first and registers it at the end; both
        // orders give the same lookups once initTables returns.
        Map<String /*errorCode*/, ErrorMessage> errorTable = new HashMap<>();
        // The suggestion holds embedded newlines, so toString output for this code spans several
        // lines.
        errorTable.put("11000001",
                new ErrorMessage("11000001", "获取360广告失败。请求成功，但服务端返回error数据。" +
                        " 5（竞价失败）" +
                        "6（参数异常）",
                        "5（竞价失败）:\n" +
                                "1、更换测试设备 \n" +
                                "2、更换测试网络 \n" +
                                "3、与商业化部门确认广告位是否存在广告主投放\n" +
                                "4、广告位是否设置媒体二审并且未审核通过任何创意\n" +
                                "6（参数异常）:\n" +
                                "检查包名（packageName）、广告位ID，是否与商业化平台注册信息一致"));
        errorTable.put("11000002", new ErrorMessage("11000002", "360广告请求加密失败", ""));
        errorTable.put("11000003", new ErrorMessage("11000003", "360广告请求解密失败", ""));
        errorTable.put("11000004", new ErrorMessage("11000004", "360开屏广告请求时网络未连接", ""));
        errorTable.put("11000005", new ErrorMessage("11000005", "解析后广告个数为空", ""));
        errorTable.put("11000006", new ErrorMessage("11000006", "360单条广告数据JSON解析异常（开发者不可见）", ""));
        errorTable.put("11000007", new ErrorMessage("11000007", "360广告数据JSON解析异常", ""));
        errorTable.put("11000008", new ErrorMessage("11000008", "360广告数据JSON结构非法", ""));
        errorTable.put("11000009", new ErrorMessage("11000009", "离线广告为空", ""));
        errorTable.put("11000010", new ErrorMessage("11000010", "离线广告资源错误 image", ""));
        errorTable.put("11000011", new ErrorMessage("11000011", "离线广告资源错误 video", ""));
        errorTable.put("11000012", new ErrorMessage("11000012", "离线广告解析异常", ""));
        errorTable.put("11020006", new ErrorMessage("11020006", "获取广点通广告失败，请求成功，但服务端返回error数据", ""));
        errorTable.put("11020007", new ErrorMessage("11020007", "广点通解析后广告个数为空", ""));
        errorTable.put("11020003", new ErrorMessage("11020003", "广点通单条广告数据JSON解析异常（开发者不可见）", ""));
        errorTable.put("11020004", new ErrorMessage("11020004", "广点通广告数据JSON解析异常", ""));
        errorTable.put("11020005", new ErrorMessage("11020005", "广点通广告数据JSON结构非法", ""));

        errorTable.put("11030001", new ErrorMessage("11030001", "获取InMobi广告失败，请求成功，但服务端返回error数据", ""));
        errorTable.put("11030002", new ErrorMessage("11030002", "InMobi广告Json格式非法", ""));
        errorTable.put("11030006", new ErrorMessage("11030006", "InMobi广告Json解析异常", ""));
        errorTable.put("11030004", new ErrorMessage("11030004", "InMobi解析后广告个数为空", ""));
        errorTable.put("11030005", new ErrorMessage("11030005", "InMobi 单条广告解析异常（开发者不可见）", ""));

        // The description covers a range of codes, but lookup is exact, so only the string
        // 11041000 finds this entry; a code such as 11041404 returns null from find.
        errorTable.put("11041000", new ErrorMessage("11041000", "广告请求网络错误:11041xxx，xxx为http错误码", ""));
        errorTable.put("11040000", new ErrorMessage("11040000", "广告请求网络发生异常", ""));
        errorTable.put("11040001", new ErrorMessage("11040001", "所有平台获取广告均失败", ""));
        errorTable.put("11040002", new ErrorMessage("11040002", "SDK不支持当前请求平台", ""));
        errorTable.put("11040003", new ErrorMessage("11040003", "构建广告后得到实体为空", ""));
        errorTable.put("11040004", new ErrorMessage("11040004", "广告构建时得到的原始数据为空", ""));

        errorTables.put("jx", errorTable);
    }

    private static void addHuayiErrors() {
        Map<String /*errorCode*/, ErrorMessage> errorTable = new HashMap<>();
        // These single-digit codes overlap those in the table built by addTanxErrors. Code 1 here
        // and code 1 there give different messages, since each vendor has its own inner map.
        errorTable.put("1", new ErrorMessage("1", "协议错误", "联系华屹人员确定协议"));
        errorTable.put("2", new ErrorMessage("2", "程序错误", "联系华屹人员确定协议"));
        errorTable.put("3", new ErrorMessage("3", "没有找到返回结果", ""));
        errorTable.put("4", new ErrorMessage("4", "设备在黑名单中", "联系华屹人员加白或者换台手机"));
        errorTables.put("huayi", errorTable);
    }

    private static void addBaxinErrors() {
        Map<String /*errorCode*/, ErrorMessage> errorTable = new HashMap<>();
        // Also registered empty; every lookup under this vendor ends in describe's fallback text.
        errorTables.put("baxin", errorTable);
    }

    private static void addHuzhongErrors() {
        Map<String /*errorCode*/, ErrorMessage> errorTable = new HashMap<>();
        errorTables.put("huzhong", errorTable);
    }

    private static void addToutiaoErrors() {
        Map<String /*errorCode*/, ErrorMessage> errorTable = new HashMap<>();
        errorTables.put("toutiao", errorTable);

        errorTable.put("20000", new ErrorMessage("20000", "成功", ""));
        errorTable.put("20001", new ErrorMessage("20001", "没有广告", "如果错误码是202，是头条内部打包问题，请联系头条处理"));

        errorTable.put("40000", new ErrorMessage("40000", "http conent_type 错误", ""));
        errorTable.put("40001", new ErrorMessage("40001", "http request pb 错误", ""));
        errorTable.put("40002", new ErrorMessage("40002", "source_type='app', 请求 app 不能为空", ""));
        errorTable.put("40003", new ErrorMessage("40003", "source_type='wap', 请求 wap 不能为空", ""));
        errorTable.put("40004", new ErrorMessage("40004", "广告位不能为空", ""));
        errorTable.put("40005", new ErrorMessage("40005", "广告位尺寸不能为空", ""));
        errorTable.put("40006", new ErrorMessage("40006", "广告位 ID 不合法", ""));
        errorTable.put("40007", new ErrorMessage("40007", "广告数量错误", ""));

        errorTable.put("50001", new ErrorMessage("50001", "服务器错误", ""));

        errorTable.put("60001", new ErrorMessage("60001", "show event 处理错误", ""));
        errorTable.put("60002", new ErrorMessage("60002", "click event 处理错误", ""));
    }

    private static void addAiclkErrors() {
        Map<String /*errorCode*/, ErrorMessage> errorTable = new HashMap<>();
        errorTables.put("aiclk", errorTable);
    }

    private static void addTanxErrors() {
        Map<String /*errorCode*/, ErrorMessage> errorTable = new HashMap<>();
        errorTables.put("tanx", errorTable);
        errorTable.put("0", new ErrorMessage("0", "返回广告 OK", ""));
        errorTable.put("1", new ErrorMessage("1", "无广告返回", ""));
        errorTable.put("1001", new ErrorMessage("1001", "请求中缺少pid", ""));
        errorTable.put("1002", new ErrorMessage("1002", "请求中pid无效", ""));
        errorTable.put("1003", new ErrorMessage("1003", "请求中impid错误", ""));
        errorTable.put("1005", new ErrorMessage("1005", "开屏请求中的日期无效", ""));
        errorTable.put("1006", new ErrorMessage("1006", "开屏请求中的尺寸未配置对应模版", ""));
        errorTable.put("1007", new ErrorMessage("1007", "该广告位类型不支持campaign_date", ""));
        errorTable.put("1008", new ErrorMessage("1008", "开屏广告请求中未填写尺寸", ""));
        errorTable.put("1101", new ErrorMessage("1101", "请求的Protocol Buffer数据解析失败", ""));
    }

    private static void addIflytekErrors() {
        Map<String /*errorCode*/, ErrorMessage> errorTable = new HashMap<>();
        errorTables.put("iflytek", errorTable);

        // Holds a single code; any other code under this vendor falls back to the unknown-code
        // text.
        errorTable.put("70204", new ErrorMessage("70204", "no fill", ""));
    }

    private static void addInmobiErrors() {
        Map<String /*errorCode*/, ErrorMessage> errorTable = new HashMap<>();
        errorTables.put("inmobi", errorTable);

    }

    private static void addGdtSdkErrors() {
        Map<String /*errorCode*/, ErrorMessage> errorTable = new HashMap<>();
        // Kept under its own vendor key, separate from the table built by addGdtErrors. A code is
        // looked up only in the table for the name passed in, so callers must pass the key
        // matching where the code came from.
        errorTables.put("gdt_sdk", errorTable);

        errorTable.put("2001", new ErrorMessage("2001", "初始化错误", "反馈给广点通商务，请把提供错误码和错误信息"));
        errorTable.put("2002", new ErrorMessage("2002", "内部错误", "反馈给广点通商务，请把提供错误码和错误信息"));

        errorTable.put("3001", new ErrorMessage("3001", "网络异常", "检查网络状态并重试"));
        errorTable.put("3002", new ErrorMessage("3002", "网络类型错误", "检查网络状态并重试"));

        // Every entry in the 4000 group shares the same suggestion text, pointing to the Logcat
        // message for the detail.
        errorTable.put("4001", new ErrorMessage("4001", "传入的参数有错误", "根据Logcat中的错误信息提示修改嵌入代码"));
        errorTable.put("4002", new ErrorMessage("4002", "请检查Manifest文件中的Activity/Service/Permission的声明是否正确", "根据Logcat中的错误信息提示修改嵌入代码"));
        errorTable.put("4003", new ErrorMessage("4003", "广告位错误", "根据Logcat中的错误信息提示修改嵌入代码"));
        errorTable.put("4004", new ErrorMessage("4004", "开屏广告容器不可见", "根据Logcat中的错误信息提示修改嵌入代码"));
        errorTable.put("4005", new ErrorMessage("4005", "开屏广告容器的高度低于400dp", "根据Logcat中的错误信息提示修改嵌入代码"));
        errorTable.put("4006", new ErrorMessage("4006", "原生广告接口调用顺序错误，调用点击接口前未调用曝光接口", "根据Logcat中的错误信息提示修改嵌入代码"));
        errorTable.put("4008", new ErrorMessage("4008", "设备方向不适合展示广告", "根据Logcat中的错误信息提示修改嵌入代码"));
        errorTable.put("4009", new ErrorMessage("4009", "开屏广告的自定义跳过按钮尺寸低于3x3dp", "根据Logcat中的错误信息提示修改嵌入代码"));
        errorTable.put("4011", new ErrorMessage("4011", "开屏广告拉取超时", "根据Logcat中的错误信息提示修改嵌入代码"));
        errorTable.put("4012", new ErrorMessage("4012", "内容广告接口调用顺序错误，调用点击接口前未调用曝光接口", "根据Logcat中的错误信息提示修改嵌入代码"));

        errorTable.put("4013", new ErrorMessage("4013", "在旧版的SDK上使用了模板视频的广告位，需要升级SDK", "根据Logcat中的错误信息提示修改嵌入代码"));
        errorTable.put("5001", new ErrorMessage("5001", "服务端数据错误", "建议稍后重试，如果重试仍然有错误，请反馈给广点通商务"));
        errorTable.put("5002", new ErrorMessage("5002", "视频素材下载错误", "建议稍后重试，如果重试仍然有错误，请反馈给广点通商务"));
        errorTable.put("5003", new ErrorMessage("5003", "视频素材播放错误", "建议稍后重试，如果重试仍然有错误，请反馈给广点通商务"));
        errorTable.put("5004", new ErrorMessage("5004", "没有广告", "建议稍后重试，注意控制频次"));
        errorTable.put("5005", new ErrorMessage("5005", "广告请求量或者消耗等超过日限额，请明天再请求广告", "建议稍后重试，注意控制频次"));
        errorTable.put("5006", new ErrorMessage("5006", "包名校验错误，当前App的包名和广点通官网注册媒体时填写的包名不一致，因此无广告返回", "请检查接入广点通SDK的App包名是否和注册时填写的一致，否则将影响您的收益"));

        errorTable.put("5007", new ErrorMessage("5007", "资源加载错误", "建议稍后重试，如果重试仍然有错误，请反馈给广点通商务"));
        errorTable.put("5008", new ErrorMessage("5008", "图片加载错误", "建议稍后重试，如果重试仍然有错误，请反馈给广点通商务"));
        errorTable.put("5009", new ErrorMessage("5009", "广告请求量或者消耗等超过小时限额，请一小时后再请求广告", "建议稍后重试，如果重试仍然有错误，请反馈给广点通商务"));
        errorTable.put("5010", new ErrorMessage("5010", "广告样式校验失败，请检查广告位与接口使用是否一致", "请检查使用的广告位与调用的SDK接口是否一致，例如banner广告位只能使用用BannerView接口"));

        //未知错误
        errorTable.put("6000", new ErrorMessage("6000", "未知错误", "请把问题反馈给广点通商务排查，提供错误码和错误信息"));

    }
}
