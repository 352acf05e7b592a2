/*
 * Builds a weather request for a list of city keys, sends it through Communicate.getResponse and
 * turns the JSON reply into a ResponseBean holding one CityWeatherInfoBean per returned city. The
 * two requestWeather overloads choose a style: style 0 sends getExtraPart values under ProcCode
 * 0001 with refresh type "1", and style 1 sends join() values under ProcCode 2015 with the
 * caller's refresh type. requestWeatherByStyle joins the keys and their timestamps, strips line
 * breaks from the reply and hands it to parseResponse. parseResponse fills each city's live, air
 * and forecast data in separate try blocks, so one broken section does not lose the others, and
 * maps weather codes to names through WeatherDescHelper.
 */
package com.selrelia.android.weather.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.selrelia.android.weather.bean.ActualBean;
import com.selrelia.android.weather.bean.CityWeatherInfoBean;
import com.selrelia.android.weather.bean.DelimitedKeyBean;
import com.selrelia.android.weather.bean.ForecastBean;
import com.selrelia.android.weather.bean.PmBean;
import com.selrelia.android.weather.bean.ResponseBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class WeatherInfoFetcher {
    private static final int INVALID_INDEX = -1;

    /**
     * Returns true whenever getActiveNetworkInfo yields any object, whatever that network's
     * connection state is.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null;
    }

    /**
     * Uses style 0, which sends each key's getExtraPart and always passes "1" as the refresh type.
     */
    public ResponseBean requestWeather(Context context, ArrayList<DelimitedKeyBean> cityIds) {
        if (cityIds == null || context == null) {
            Log.d("haozi", "getInfomation param error");
            return null;
        }
        return requestWeatherByStyle(context, cityIds, 0, "1");
    }

    /**
     * Uses style 1, which sends each key's join() value and passes refreshType through unchanged.
     */
    public ResponseBean requestWeather(Context context, ArrayList<DelimitedKeyBean> cityIds, String refreshType) {
        if (cityIds == null || context == null) {
            Log.d("haozi", "getInfomation param error");
            return null;
        }
        return requestWeatherByStyle(context, cityIds, 1, refreshType);
    }

    /**
     * Returns null only when the arguments are rejected. Otherwise it returns a ResponseBean,
     * which is the freshly created empty one when no reply arrives and the parsed one when a reply
     * does.
     */
    private ResponseBean requestWeatherByStyle(Context context, ArrayList<DelimitedKeyBean> cityBeans, int nGetInfoStyle,
            String refreshType) {
        // An empty list is rejected as well as a null one, and the style must be 0 or 1, so the
        // branch for any other style in the loop below cannot be reached.
        if (cityBeans == null || cityBeans.size() <= 0 || context == null || nGetInfoStyle < 0 || nGetInfoStyle > 1) {
            Log.d("haozi", "getInfomationEx param error");
            return null;
        }
        try {
            // Index 2 of the stack trace is the caller of this method. Reading the first key for
            // the log is wrapped in its own try so a logging failure cannot stop the request.
            Log.d("icmweather", ""
                    + Thread.currentThread().getStackTrace()[2].getLineNumber()
                    + "getInfomationEx nGetInfoStyle: " + nGetInfoStyle
                    + " refreshType: " + refreshType
                    + " cityBeans:" + cityBeans.get(0).join()
                    + " cityID:" + cityBeans.get(0).getExtraPart());
        } catch(Exception e) {e.printStackTrace();}

        // Local City Info
        CityWeatherInfoBean localCityBean = new CityWeatherInfoBean();
        // Stays the returned value when getResponse yields null, so callers get an empty bean
        // instead of null in that case.
        ResponseBean responseBean = new ResponseBean();
        StringBuffer serviceResult = new StringBuffer();
        boolean ret = false;
        try {
            serviceResult.append(cityBeans);
            Log.d("icmweather", ""
                    + Thread.currentThread().getStackTrace()[2].getLineNumber()
                    + "request single weather info: " + cityBeans
                    + "download: ");
            Log.d("haozi", "getInfomation : " + cityBeans);
            // Each key carries the '&' and '=' of its query fragment, and each value holds the
            // text that follows it.
            Map<String, String> urlMap = new HashMap<String, String>();
            TextUtils.isEmpty("0");

            StringBuffer cityId = new StringBuffer();
            StringBuffer timestamp = new StringBuffer();
            // Builds two comma-separated lists in the same order, so the nth timestamp belongs to
            // the nth city. For example, keys A (t1) and B (t2) give "A,B" and "t1,t2". A comma is
            // added only once the buffer already holds text.
            for (DelimitedKeyBean citybean : cityBeans) {
                if (nGetInfoStyle == 1) {
                    if (!TextUtils.isEmpty(cityId.toString()))
                        cityId.append(",");
                    cityId.append(citybean.join());
                    if (!TextUtils.isEmpty(timestamp.toString()))
                        timestamp.append(",");
                    timestamp.append(citybean.getTimeStamp());
                } else if (nGetInfoStyle == 0) {
                    if (!TextUtils.isEmpty(cityId.toString()))
                        cityId.append(",");
                    cityId.append(citybean.getExtraPart());
                    if (!TextUtils.isEmpty(timestamp.toString()))
                        timestamp.append(",");
                    timestamp.append(citybean.getTimeStamp());
                } else {
                    Log.d("haozi", "getInfomation nGetInfoStyle: " + nGetInfoStyle);
                    return null;
                }
            }

            urlMap.clear();
            // Timestamps are sent in both styles, while the parameter name for the city list
            // depends on the style.
            urlMap.put("&seruptime=", timestamp.toString());
            if (nGetInfoStyle == 0) {
                urlMap.put("&ProcCode=", "0001");
                urlMap.put("&city=", cityId.toString());
            } else if (nGetInfoStyle == 1) {
                urlMap.put("&ProcCode=", "2015");
                urlMap.put("&CityName=", cityId.toString());
            }
            urlMap.put("&Rw=", refreshType);
            // A null result means no reply; the method then skips parsing and returns the empty
            // bean.
            String result = Communicate.getResponse(context, urlMap);
            if (result != null) {
                // Line breaks and tabs are removed before parsing, including any inside JSON
                // string values.
                result = stripLineBreaks(result);
                try {
                    // parseResponse catches its own JSON errors, so it hands back a bean whose
                    // result code is -1 or the server's rtnCode instead of throwing.
                    responseBean = parseResponse(result);
                    ret = true;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (responseBean != null) {
                    // The server date is set on every parsed bean. The result code is the server's
                    // rtnCode, so 0 does not mean that any city was parsed.
                    responseBean.setmServerDate(System.currentTimeMillis());
                    try {
                        // Keeps the first parsed city; an empty list throws here, which is caught,
                        // and localCityBean does not leave this method.
                        localCityBean = responseBean.getmCityWeatherList().get(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    ret = false;
                }
            }
        } catch (Exception e) {
            // Any failure while building or sending the request leaves responseBean as it was last
            // assigned, and that value is still returned.
            e.printStackTrace();
            Log.d("external", "" + Thread.currentThread().getStackTrace()[2].getLineNumber() + "getInfomation list :" + e.getMessage());

        }
        serviceResult.append("--").append(ret);
        return responseBean;
    }

    /**
     * strip the response string from [\n\t\r] before parser
     */
    public static String stripLineBreaks(String result) {
        // Null or empty input is returned unchanged. Example: "a\r\n\tb" becomes "ab".
        if (TextUtils.isEmpty(result)) return result;

        String standard1 = "\n";
        String standard2 = "\t";
        String standard3 = "\r";

        String newStr = result.replace(standard1, "");
        newStr = newStr.replace(standard2, "");
        newStr = newStr.replace(standard3, "");

        return newStr;
    }

    /**
     * parse the JSON response string into a {@link ResponseBean}
     */
    private ResponseBean parseResponse(String reponse)
            throws XmlPullParserException, IOException {

        // Parses the reply in order: rtnCode, then serverDate, then the data array, and finally
        // each city's sections.
        ResponseBean result = new ResponseBean();
        // A reply without a readable rtnCode keeps this failure code.
        result.setResultCode(-1);
        ArrayList<CityWeatherInfoBean> citys = new ArrayList<CityWeatherInfoBean>();
        try {
            JSONObject jsObject = new JSONObject(reponse);
            //JSON 的基本字段
            int rtnCode = jsObject.getInt("rtnCode");
            result.setResultCode(rtnCode);
            String rtnMsg = jsObject.optString("rtnMsg");
            // serverDate is required and is copied into every city bean built below.
            long serverDate = jsObject.getLong("serverDate");

            //数据
            JSONArray dataArray = jsObject.getJSONArray("data");
            // Every entry of data yields a city bean that is added to the list, even when all of
            // its sections fail to parse.
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject cityObject = dataArray.getJSONObject(i);
                CityWeatherInfoBean cityWeatherInfoBean = new CityWeatherInfoBean();

                //城市
                String cityCode = cityObject.optString("cityCode");
                cityWeatherInfoBean.setmCityId(cityCode);
                cityWeatherInfoBean.setmServerDate(serverDate);
                String cityName = "";
                try {
                    cityName = cityObject.optString("cityName");
                    if (!TextUtils.isEmpty(cityName)) {
                        // Keeps only the text after the last '-', e.g. "A-B-C" becomes "C". A name
                        // made only of dashes splits into an empty array, so the index throws, the
                        // exception is caught, and the name stays unset.
                        String[] cityArr = cityName.split("-");
                        if (cityArr != null) {
                            cityName = cityArr[cityArr.length - 1];
                            cityWeatherInfoBean.setmCityName(cityName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The flag feeds only the log line written after each city.
                boolean updateCity = false;
                //处理实况数据
                try {
                    // The live section maps short JSON keys onto ActualBean fields; note that low
                    // goes to extend1, high to extend2 and ftv to display.
                    if (cityObject.has("actual")) {
                        JSONObject actualObject = cityObject.getJSONObject("actual");
                        if (actualObject != null) {
                            ActualBean actualBean = new ActualBean();
                            actualBean.setActual_city_id(cityCode);

                            String actPtm = actualObject.optString("PTm");
                            actualBean.setActual_date(actPtm);

                            String actWea = actualObject.optString("wea");
                            actualBean.setActual_weather_type(actWea);

                            String actTmp = actualObject.optString("tmp");
                            actualBean.setActual_temp_curr(actTmp);

                            String actWd = actualObject.optString("wd");
                            actualBean.setActual_wind_degree(actWd);

                            String actWp = actualObject.optString("wp");
                            actualBean.setActual_wind_power(actWp);

                            String actWs = actualObject.optString("ws");
                            actualBean.setActual_wind_vane(actWs);

                            String actWeek = actualObject.optString("week");
                            actualBean.setActual_week(actWeek);

                            String actLow = actualObject.optString("low");
                            actualBean.setActual_extend1(actLow);

                            String actHigh = actualObject.optString("high");
                            actualBean.setActual_extend2(actHigh);

                            String actLdt = actualObject.optString("ldt");
                            actualBean.setActual_lunar_calendar(actLdt);

                            String actFtv = actualObject.optString("ftv");
                            actualBean.setActual_display(actFtv);

                            String actHum = actualObject.optString("hum");
                            actualBean.setActual_humidity(actHum);

                            String actVis = actualObject.optString("vis");
                            actualBean.setActual_vis(actVis);

                            String actFeelT = actualObject.optString("feelT");
                            actualBean.setActual_fell_temp(actFeelT);

                            try {
                                // The weather code is turned into a name here; an unparseable code
                                // or an index outside the table is caught so the rest of the live
                                // data is still kept.
                                if (!TextUtils.isEmpty(actWea)) {
                                    String weatherDes = WeatherDescHelper.describeWeather(actWea);
                                    actualBean.setActual_weather_desc_cn(weatherDes);
                                }
                            } catch(Exception innerE) {
                                innerE.printStackTrace();
                            }

                            actualObject.optString("pre");

                            cityWeatherInfoBean.setmActualBean(actualBean);
                            // A live section counts as an update only when its wea value is
                            // non-empty.
                            if (!TextUtils.isEmpty(actualBean.getActual_weather_type())) {
                                updateCity = true;
                            }

                        }
                    }
                } catch (Exception innerE) {
                    innerE.printStackTrace();
                    Log.e("parse weather ", "parse error: " + innerE.getMessage());
                }

                //处理空气质量
                try {
                    // The air section is stored as a PmBean; desc is written twice, once as the
                    // note and once as extend1, and aqigrad goes to the guard field.
                    if (cityObject.has("air")) {
                        JSONObject airObject = cityObject.getJSONObject("air");
                        if (airObject != null) {
                            PmBean pmBean = new PmBean();

                            String pm10 = airObject.optString("pm10");
                            pmBean.setPm_10(pm10);

                            String pm2 = airObject.optString("pm2");
                            pmBean.setPm_2(pm2);

                            String aqi = airObject.optString("aqi");
                            pmBean.setPm_aqi(aqi);

                            pmBean.setPm_city_id(cityCode);

                            String co = airObject.optString("co");
                            pmBean.setPm_co(co);

                            String aqigrad = airObject.optString("aqigrad");
                            pmBean.setPm_guard(aqigrad);

                            String lv = airObject.optString("lv");
                            pmBean.setPm_lv(lv);

                            String no2 = airObject.optString("no2");
                            pmBean.setPm_no2(no2);

                            String desc = airObject.optString("desc");
                            pmBean.setPm_note(desc);

                            String o3 = airObject.optString("o3");
                            pmBean.setPm_o3(o3);

                            String so2 = airObject.optString("so2");
                            pmBean.setPm_so2(so2);

                            String ptime = airObject.optString("PTm");
                            pmBean.setPm_time(ptime);

                            String airDesc = airObject.optString("desc");
                            pmBean.setPm_extend1(airDesc);

                            String airSugg = airObject.optString("sugg");
                            pmBean.setPm_extend2(airSugg);

                            cityWeatherInfoBean.setmPmBean(pmBean);

                        }
                    }
                } catch (Exception innerE) {
                    innerE.printStackTrace();
                    Log.e("parse weather ", "parse error: " + innerE.getMessage());
                }

                //处理预报数据
                try {
                    if (cityObject.has("forecast")) {
                        JSONArray forcastArray = cityObject.getJSONArray("forecast");
                        if (forcastArray != null) {
                            ArrayList<ForecastBean> forecastBeans = new ArrayList<ForecastBean>();
                            // Each element is cast to JSONObject; an element of another type
                            // throws, and because setmForecastBeans runs only after the loop, the
                            // whole forecast list of that city is lost.
                            for (int index = 0; index < forcastArray.length(); index++) {

                                JSONObject forObject = (JSONObject)forcastArray.get(index);
                                ForecastBean weatherForecast = new ForecastBean();
                                // optString returns "" for a missing key rather than null, so the
                                // isEmpty checks below skip the setters and leave those
                                // ForecastBean fields at their defaults.
                                String fDate=null, fHigh=null, fLdt=null, fLow=null, fWs=null, fWd=null;
                                String fWea=null, fWp=null, fFtv=null, fWeek=null;
                                try{
                                    fWp = forObject.optString("wp");
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                try{
                                    fLdt = forObject.optString("ldt");
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                try{
                                    fHigh = forObject.optString("high");
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                try{
                                    fWs = forObject.optString("ws","");
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                try{
                                    fWd = forObject.optString("wd");
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                try{
                                    fLow = forObject.optString("low");
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                try{
                                    fDate = forObject.optString("date");
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                try{
                                    fWea = forObject.optString("wea");
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                try{
                                    fFtv = forObject.optString("ftv");
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                                try{
                                    fWeek = forObject.optString("week");
                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                                if (!TextUtils.isEmpty(cityCode)) {
                                    weatherForecast.setForecast_city_id(cityCode);
                                }
                                if (!TextUtils.isEmpty(fWp)) {
                                    weatherForecast.setForecast_wind_power(fWp);
                                }

                                if (!TextUtils.isEmpty(fHigh)) {
                                    weatherForecast.setForecast_temp_high(fHigh);
                                }
                                if (!TextUtils.isEmpty(fLdt)) {
                                    weatherForecast.setForecast_lunar_calendar(fLdt);
                                }
                                if (!TextUtils.isEmpty(fWs)) {
                                    weatherForecast.setForecast_wind_vane(fWs);
                                }
                                if (!TextUtils.isEmpty(fWd)) {
                                    weatherForecast.setForecast_wind_degree(fWd);
                                }
                                if (!TextUtils.isEmpty(fLow)) {
                                    weatherForecast.setForecast_temp_low(fLow);
                                }
                                if (!TextUtils.isEmpty(fDate)) {
                                    weatherForecast.setForecast_time(fDate);
                                }
                                // The weather code is stored through setForecast_vis and is also
                                // translated to a name; a failed translation is caught and the
                                // code is still kept.
                                if (!TextUtils.isEmpty(fWea)) {
                                    weatherForecast.setForecast_vis(fWea);
                                    try {
                                        String weatherDesc = WeatherDescHelper
                                                .describeWeather(fWea);
                                        weatherForecast.setForecast_weather_desc_cn(weatherDesc);
                                    } catch (Exception innerE) {
                                        innerE.printStackTrace();
                                    }
                                }
                                if (!TextUtils.isEmpty(fFtv)) {
                                    weatherForecast.setForecast_extend1(fFtv);
                                }

                                if (!TextUtils.isEmpty(fWeek)) {
                                    weatherForecast.setForecast_week(fWeek);
                                }

                                // Every forecast element that is read marks the city as updated,
                                // even one with all fields empty.
                                forecastBeans.add(weatherForecast);
                                updateCity = true;

                            }
                            cityWeatherInfoBean.setmForecastBeans(forecastBeans);
                        }

                    }
                } catch (Exception innerE) {
                    innerE.printStackTrace();
                    Log.e("parse weather ", "parse error: " + innerE.getMessage());
                }

                Log.e("parse over", "update city : " + cityCode
                        + "/ flag: " + updateCity);
                citys.add(cityWeatherInfoBean);
            }

            // The list is set only if the whole data loop finishes; an error outside the
            // per-section try blocks, such as a data entry that is not an object, leaves the
            // result with only its code set.
            result.setmCityWeatherList(citys);

        } catch (Exception e) {
            // The log includes the full reply text, which helps trace which field broke the parse.
            e.printStackTrace();
            Log.e("parse weather", "parse error: " + e.getMessage() + "-result-" + reponse);
        }
        return result;
    }
}
