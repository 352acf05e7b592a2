/*
 * Collects device, network and app details into a query string, gzips and encodes it, and appends
 * it to a base URL as the value of p. getResponse is the entry point: it checks its inputs and the
 * active network, asks buildRequestUrl for the full URL, and sends it through HttpOperation. If a
 * send throws, it retries on a backup host and then an IP host. buildRequestUrl gathers telephony
 * and build values, reads the app key from the manifest, appends the caller's map values, then
 * hands the string to encodeRequest and prepends getBaseUrl.
 */
package com.selrelia.android.weather.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Communicate {

    /**
     * Query fragments like this one do two jobs: callers use them as keys in the params map, and
     * buildRequestUrl writes the same text before each value it finds under that key.
     */
    public static final String cityParam = "&city=";
    public static final String langParam = "&Lan=";
    public static final String startParam = "&St=";
    public static final String endParam = "&Et=";
    /**
     * getLanguageCode turns each constant into the code sent as the Lan value.
     */
    public static enum SystemLanguage{
        CN,EN,TW
    }
    
    /**
     * Every URL constant ends in "?p=", so the encoded request becomes the value of p. getResponse
     * moves from this address to backupUrl1010 and then ipUrl1010 by plain text replacement, so a
     * request is only redirected if it contains this exact string.
     */
    public static final String weatherUrl1010 = "http://primary.api.example/1010/2.0/?p=";
    
    public static String extraParams = "";
    public static final String backupUrl1010 = "http://backup.api.example/1010/2.0/?p=";
    public static final String ipUrl1010 = "http://203.0.113.22/1010/2.0/?p=";
    public static final String backupUrl1020 = "http://backup.api.example/1020/2.0/?p=";
    public static final String testUrl1010 = "http://192.168.27.29:8080/1010/2.0/?p=";
       

    private static final String debugUrl1001 = "http://192.168.25.59:9009/1001/?p=";
    private static final String debugUrl1002 = "http://192.168.25.59:9009/1002/?p=";
    private static final String backupUrl1001 = "http://backup.api.example/1001/?p=";
    private static final String backupUrl1002 = "http://backup.api.example/1002/?p=";
    private static final String ipUrl1001 = "http://203.0.113.22/1001/?p=";
    private static final String ipUrl1002 = "http://203.0.113.22/1002/?p=";   
    private static final String testUrl1001 = "http://192.168.27.29:8080/1001/2.0/?p=";
    private static final String stagingUrl1001 = "http://203.0.113.101:7010/1001/2.0/?p=";
    
    private static final String requestPrefix = "PacType=1001&ProcCode=";
    
    private static final String zeroValue = "0";
    private static final int timeoutMillis = 20000;
    private static final String sdkVersion = "SDK20141120";
    private static final String emptyImei = "000000000000000";
    
    /**
     * Turns on the debug logging in getResponse and the printing of each built URL in
     * buildRequestUrl.
     */
    public static final boolean debugMode = true;
    public static final boolean cacheEnabled = true;
    
    public static final String procCodeKey = "ProcCode";
    public static final String serupTimeParam = "&seruptime=";
    public static final String cityQuery = "&city=";
    public static final String cityCodeParam = "&cityCode=";
    public static final String quesNumParam = "&quesnum=";
    public static final String hisDateParam = "&hisdate=";
    public static final String commentParam = "&comment=";
    public static final String pageNoParam = "&pageNo=";
    public static final String pageSizeParam = "&pageSize=";
    public static final String subjectParam = "&subject=";
    public static final String weatherCodeParam = "&weatherCode=";
    public static final String picTypeParam = "&picType=";
    public static final String paramParam = "&param=";
    public static final String isFreeParam = "&isfree=";
    public static final String flagParam = "&flag=";
    public static final String typeParam = "&type=";
    public static final String recParam = "&rec=";
    public static final String countParam = "&count=";
    public static final String chlParam = "&Chl=";
    public static final String firstParam = "&first=";
    public static final String themeIdParam = "&ThemeId=";
    public static final String totalCountParam = "&Count=";
    public static final String itemIdParam = "&Id=";
    public static final String statusParam = "&Status=";
    public static final String oldVerParam = "&OldVer=";
    public static final String newVerParam = "&NewVer=";
    //
    private static String cachedVersion;
    
    /**
     * Returns true whenever the system reports any active network; the connected state is not
     * checked.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null;
    }

    /**
     * 发起请求并返回响应，请求失败时依次换用备用地址重试
     */
    public static String getResponse(Context context, Map<String, String> paramsMap) {
        
        // Stays null unless a send succeeds, so null covers null inputs, no network, a missing app
        // key and every attempt failing.
        String response = null;
        try {
            if (paramsMap == null || context == null) {
                if (debugMode) {
                    int line = Thread.currentThread().getStackTrace()[2].getLineNumber();
                    Log.d("Communicate", line + "getResponse error :" + context + paramsMap);
                }
                return null;
            }

            boolean isNetOk = isNetworkAvailable(context);
            // 如果网络不存在 这里直接返回吧 不要再往下走了
            if (!isNetOk) {
                if (debugMode) {
                    int line = Thread.currentThread().getStackTrace()[2].getLineNumber();
                    Log.d("Communicate", line + "getResponse net error :");
                }
                
                // Waits a short moment before reporting failure when the network is down.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }

            // 拼接url
            String request = buildRequestUrl(context, paramsMap, false);
            if (request == null) {
                return null;
            }

            HttpOperation httpOperation = new HttpOperation(context);

            try {
                // 发起连接
                response = httpOperation.get(request);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // 第一次请求失败 第二次换用备用地址请求
                    if (request.contains(weatherUrl1010)) {
                        request = request.replace(weatherUrl1010, backupUrl1010);
                    }
                    response = httpOperation.get(request);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    try {
                        // After the second attempt the request normally holds backupUrl1010, so
                        // the else branch is what moves it to the IP host.
                        if (request.contains(weatherUrl1010)) {
                            request = request.replace(weatherUrl1010, ipUrl1010);
                        } else if (request.contains(backupUrl1010)) {
                            request = request.replace(backupUrl1010, ipUrl1010);
                        }
                        response = httpOperation.get(request);
                    } catch (Exception e11) {
                        e1.printStackTrace();
                    }
                }
                // Runs after the fallback chain, whether or not a later attempt worked, and logs
                // the first exception with the last URL tried.
                if (debugMode) {
                    int line = Thread.currentThread().getStackTrace()[2].getLineNumber();
                    Log.d("Communicate", line + "getResponse request error :" + e.getMessage()+ "--cause--"+ getStackTraceString(e)+"--url--"+request);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (debugMode) {
                int line = Thread.currentThread().getStackTrace()[2].getLineNumber();
                Log.d("Communicate", line + "getResponse request error :" + e.getMessage() + "--cause--"+ getStackTraceString(e));
            }
        }
        return response;
    }
    
    /**
     * Prints the trace of ex and then walks its cause chain, printing each cause into the same
     * writer. It returns an empty string if writing fails.
     */
    public static String getStackTraceString(Exception ex){
    	StringBuffer stackTrace = new StringBuffer();
    	StringWriter sw = null;
    	PrintWriter pw = null;
    	try {
    		sw = new StringWriter();
    		pw = new PrintWriter(sw);
    		ex.printStackTrace(pw);
    		Throwable cause = ex.getCause();
    		while (cause != null) {
    			cause.printStackTrace(pw);
    			cause = cause.getCause();
    		}
    		
    		if(pw != null){
    			pw.close();
    		}
    		stackTrace.append(sw.toString());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return stackTrace.toString();
    }
    
    /**
     * Field order is fixed. Example: a map {"&ProcCode=": "5", "&city=": "101"} yields
     * "ClientVer=01&Uid=…&IsAll=0&ProcCode=5&DevDensity=2&Lan=CH&city=101&Rw=2". That string is
     * then encoded and placed after the base URL.
     */
    public static String buildRequestUrl(Context context, Map<String, String> paramsMap, Boolean isAll) {

        StringBuilder requestStringBuilder = new StringBuilder();
        String brand = "";
        String phoneModel = "";
        int networkType = 0;
        String osVersion = "";
        String sdkVersion = "";
        String operator = "";
        String appKey = "";
        String devNo = "";

        //try get TelephonyManager
        TelephonyManager telephonyManager = null;

        // If anything in this block throws, for example a missing telephony service, the fields
        // not yet set keep their empty or zero defaults. The app key check below is then skipped,
        // and the request is still built.
        try {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            brand = Build.BRAND;
            if (TextUtils.isEmpty(brand)) {
                brand = "";
            }

            osVersion = Build.VERSION.RELEASE;
            if (TextUtils.isEmpty(osVersion)) {
                osVersion = "";
            }

            sdkVersion = Communicate.sdkVersion;

            // networkType stays 0 when reading it is refused.
            try {
                networkType = telephonyManager.getNetworkType();
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            operator = telephonyManager.getSimOperator();
            if (TextUtils.isEmpty(operator)) {
                operator = "";
            }

            // The same device id is sent as both Uid and DevNo.
            devNo = DeviceIdUtil.getDeviceId(context);
            if (TextUtils.isEmpty(devNo)) {
                devNo = "";
            }

            phoneModel = DeviceIdUtil.getDeviceModel();
            if (TextUtils.isEmpty(phoneModel)) {
                phoneModel = "";
            }

            appKey = getAppKey(context);  // 从 manifest 的 meta-data 读取 APPKEY
            Log.d("sdk_test","Uid" + devNo + "modle" + phoneModel + " APP_KEY:" + (TextUtils.isEmpty(appKey) ? "" : "***"));

            // A missing key stops the build, and getResponse then returns null without sending
            // anything.
            if (appKey.equals("")) {
                return null;  // 没有配置APPKEY
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // IsAll is always sent as zeroValue, and DevDensity is always "2".
        requestStringBuilder.append("ClientVer=").append("01");
        requestStringBuilder.append("&Uid=").append(devNo);
        requestStringBuilder.append("&Brand=").append(brand);
        requestStringBuilder.append("&DevName=").append(phoneModel);
        requestStringBuilder.append("&DevNo=").append(devNo);
        requestStringBuilder.append("&OSVer=").append(osVersion);
        requestStringBuilder.append("&SoftVer=").append(sdkVersion);
        requestStringBuilder.append("&NetType=").append(networkType);
        requestStringBuilder.append("&Operator=").append(operator);
        requestStringBuilder.append("&IsAll=").append(zeroValue);

        // Map keys must be the full fragment, leading "&" and trailing "=" included; a key such as
        // "ProcCode" alone is not found here.
        String procCodeValue = paramsMap.get("&ProcCode=");
        if (procCodeValue != null) {
            requestStringBuilder.append("&ProcCode=").append(procCodeValue);
        }
        requestStringBuilder.append("&DevDensity=").append("2");
        requestStringBuilder.append(langParam).append(getLanguageCode(context));

        String cityValue = paramsMap.get(Communicate.cityParam);
        if (cityValue != null) {
            requestStringBuilder.append(cityParam).append(cityValue);
        }

        String timeValue = paramsMap.get(serupTimeParam);
        if (timeValue != null) {
            requestStringBuilder.append(serupTimeParam).append(timeValue);
        }

        // Only whether "Rw" maps to a non-null value matters, and the value itself is ignored.
        // {"Rw": "x"} gives Rw=1, and a missing key gives Rw=2.
        String rw = paramsMap.get("Rw");
        if (rw != null) {
            requestStringBuilder.append("&Rw=");
            requestStringBuilder.append("1");
        } else {
            requestStringBuilder.append("&Rw=");
            requestStringBuilder.append("2");
        }

        String sourceId = paramsMap.get("&CtVer=");
        if (sourceId != null) {
            requestStringBuilder.append("&CtVer=");
            requestStringBuilder.append(sourceId);
        }

        String cityName = paramsMap.get("&CityName=");
        if (cityName != null) {
            requestStringBuilder.append("&CityName=");
            requestStringBuilder.append(cityName);
        }
        String reponseStr = requestStringBuilder.toString();
        Log.d("sdk_test","reponseStr: " + reponseStr);

        // gzipEncodeUrl catches its own failures and returns an empty string, so this check passes
        // in that case and the URL becomes the bare base address.
        String encodeString = encodeRequest(context, reponseStr);
        if (encodeString == null) {
            return null;
        }
        String temp = getBaseUrl(context) + encodeString;
        
        if (debugMode) {
            System.out.println(temp);
        }

        return temp;
    }
    
    /**
     * Maps CN to "CH", EN to "EN" and TW to "TW", with "CH" as the default. Because
     * getSystemLanguage returns CN, the result here is "CH".
     */
    public static String getLanguageCode(Context context) {
        String key = "CH";

        SystemLanguage code = getSystemLanguage(context);
        if (code == SystemLanguage.EN) {
            key = "EN";
        } else if (code == SystemLanguage.CN) {
            key = "CH";
        }else if (code == SystemLanguage.TW) {
            key = "TW";
        }

        return key;
    }

    // 语言判断结果未被使用，固定返回简体中文
    public static SystemLanguage getSystemLanguage(Context context) {
        // Falls back to Locale.CHINA when the configuration cannot be read. Only exact locale
        // matches are tested, so a locale such as en_AU matches none of them.
        SystemLanguage systemLanguage = SystemLanguage.CN;
        Locale currentLocale = Locale.CHINA;
        try {
            currentLocale = context.getResources().getConfiguration().locale;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Locale.UK.equals(currentLocale) || Locale.US.equals(currentLocale) || Locale.ENGLISH.equals(currentLocale)) {
            systemLanguage = SystemLanguage.EN;
        } else if (Locale.TAIWAN.equals(currentLocale) || Locale.TRADITIONAL_CHINESE.equals(currentLocale)) {
            systemLanguage = SystemLanguage.TW;
        } else if (Locale.CHINA.equals(currentLocale) || Locale.CHINESE.equals(currentLocale)) {
            systemLanguage = SystemLanguage.CN;
        }

        return SystemLanguage.CN;
    }

    /**
     * Returns an empty string when the package lookup fails or the version name is empty.
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageManager pm = context.getPackageManager();
            String name = context.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(name, PackageManager.GET_CONFIGURATIONS);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(version)) {
            version = "";
        }

        return version;
    }

    /**
     * 判断是否全是零
     */

    public static boolean isAllZeros(final String str) {

        if (str != null) {
            Pattern pattern = Pattern.compile("^(0)+$");
            Matcher isAllZeros = pattern.matcher(str);

            return isAllZeros.find();
        }
        return false;
    }

    /**
     * Turns any exception from gzipEncodeUrl into a null result.
     */
    private static String encodeRequest(Context context, String strRequest) {
        String encodeString = null;
        try {
            encodeString = gzipEncodeUrl(context,strRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encodeString;
    }
    
    
    
    /**
     * gzip 压缩后编码，再做 URL 编码
     * @param context
     * @param strEncode
     * @return
     */
    public static String gzipEncodeUrl(Context context, String strEncode) throws Exception {
        String encodeString="";
        byte[] bytes;
        try {
            // getBytes() uses the platform default charset.
            bytes =RequestEncoder.encode(GzipUtil.gzipCompress(strEncode.getBytes()));
            encodeString = new String(bytes, "utf-8");
            // The single-argument URLEncoder.encode uses the platform default charset.
            encodeString = URLEncoder.encode(encodeString);
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.e("request", "strEncodeGzip error"+exception.getMessage());
        }


        return encodeString;
    }
    
    
    /**
     * Reads the "ZUIMEI_APPKEY" string from the application meta-data. When the package lookup
     * fails, app stays null and the dereference below throws. That exception is caught, as is a
     * missing metaData bundle, and both lead to "".
     */
    private static String getAppKey(Context context) {
        ApplicationInfo app = null;
        try {
            app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        String APP_KEY = "";
        try {
            APP_KEY = app.metaData.getString("ZUIMEI_APPKEY");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(APP_KEY)) {
            APP_KEY = "";
        }

        return APP_KEY;
    }
    
    private static String getBaseUrl(Context context){
        
        String baseUrl = "";
        if (debugMode == true){
            baseUrl = weatherUrl1010;
        }
        // The result is the JVM system property selrelia.weather.url when it is set, and
        // weatherUrl1010 otherwise. The property value should end in "?p=" like the built-in
        // addresses.
        baseUrl = System.getProperty("selrelia.weather.url", weatherUrl1010);
        return baseUrl;

    }
}
