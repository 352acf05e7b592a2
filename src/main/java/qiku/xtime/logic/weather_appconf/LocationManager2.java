/*
 * Obtains one device location fix through the AMap location client and turns it into a weather
 * request. The constructor builds the client with the application context from AppState, registers
 * this object as its listener and prepares the options. startLocation and refresh start a request,
 * and the result arrives in onLocationChanged. On success the city is stored in weather
 * preferences, the registered callback is told, and WeatherManager is asked for weather at that
 * place and those coordinates. Every result, whether it succeeds or not, ends with cancel, which
 * releases the client and clears both fields under lock.
 */
package qiku.xtime.logic.weather_appconf;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import qiku.xtime.logic.c.WeatherProvider;
import qiku.xtime.logic.utils.AppState;
import qiku.xtime.logic.weather.WeatherPrefs;
import qiku.xtime.ui.main.TraceLog;

public class LocationManager2 implements AMapLocationListener, WeatherProvider {
    Context context = null;

    // 高德定位
    //声明AMapLocationClient类对象
    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption clientOption = null;

    private WeatherProvider.Callback listener;

    private Object lock = new Object();

    private static class InstanceHolder {
        /**
         * Created the first time getInstance runs, through the holder class's lazy initialization,
         * so every getInstance caller shares this one object.
         */
        private static LocationManager2 instance = new LocationManager2();
    }

    public LocationManager2() {
        context = AppState.getInstance().getApplicationContext();
        locationClient = new AMapLocationClient(context);
        locationClient.a(this);
        clientOption = createClientOption();
    }

    /**
     * The context argument is not used; the shared instance keeps the application context it took
     * from AppState in its constructor.
     */
    public static LocationManager2 getInstance(Context context) {
        return InstanceHolder.instance;
    }

    // 初始化高德定位参数
    private AMapLocationClientOption createClientOption() {
        AMapLocationClientOption clientOption = new AMapLocationClientOption();

        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        clientOption.f(false);

        clientOption.b(30000L);
        clientOption.a(2000L);
        clientOption.c(true);
        clientOption.b(true);
        clientOption.i(false);

        clientOption.h(false);

        return clientOption;
    }

    @Override
    public void cancel() {
        // Holding lock keeps two concurrent cancels from both passing the null check and releasing
        // the same client twice.
        synchronized (lock) {
            if (null != locationClient) {
                locationClient.h();
                locationClient = null;
                clientOption = null;
            }
        }
    }

    @Override
    public void setCallback(Callback callback) {
        listener = callback;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {

        TraceLog.debug(" Amap onLocationChanged ...");
        // A null location is only logged, but it still falls through to the cancel call at the
        // end.
        if (null != location) {

            StringBuffer sb = new StringBuffer();
            //errCode等于0代表定位成功，其他的为定位失败
            if (location.getErrorCode() == 0) {
                sb.append("定位成功" + "\n");
                sb.append("国    家    : " + location.getCountry() + "\n");
                sb.append("省            : " + location.getProvince() + "\n");
                sb.append("市            : " + location.getCity() + "\n");
                sb.append("城市编码 : " + location.getCityCode() + "\n");
                sb.append("区            : " + location.getDistrict() + "\n");
                sb.append("区域 码   : " + location.getAdCode() + "\n");

                // The city name is stored under the key xtime_weather_city before the callback is
                // told of the update.
                WeatherPrefs.putDefaultPref(context, "xtime_weather_city", location.getCity());

                if (null != listener) {
                    listener.onUpdate();
                }

                // Passes province, city, district, ad code and coordinates; WeatherManager picks
                // the inland or oversea service from the build type and from whether the ad code
                // is empty.
                WeatherManager.getInstance(context).requestWeatherJson(location.getProvince(), location.getCity(), location.getDistrict(),
                        location.getAdCode(), location.getLatitude(), location.getLongitude());

            } else {
                //定位失败
                sb.append("定位失败" + "\n");
                sb.append("错误码:" + location.getErrorCode() + "\n");
                sb.append("错误信息:" + location.getErrorInfo() + "\n");
                sb.append("错误描述:" + location.getLocationDetail() + "\n");
            }

        } else {
            TraceLog.debug("location is null");
        }

        // Runs after every callback, successful, failed or null, so each client has at most one
        // result handled here before it is released.
        cancel();
    }

    @Override
    public void startLocation() {
        // Starting a location request and refreshing it are the same operation.
        refresh();
    }

    @Override
    public void refresh() {
        TraceLog.debug(" Amap getLocation() ...");
        try {
            locationClient.a();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
