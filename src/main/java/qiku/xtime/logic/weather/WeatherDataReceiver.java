/*
 * Reacts to broadcasts by starting LocationServiceXtime from a background thread, once the
 * edition, mode and disclaimer checks allow network use. A connectivity-change broadcast starts it
 * only if four hours have passed since the time stored under KEY_WEATHER_TIME. The alarm_weather
 * broadcast starts it whenever a network is connected.
 */
package qiku.xtime.logic.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;

public class WeatherDataReceiver extends BroadcastReceiver {

    public static final String ACTION_ALARM_WEATHER = "alarm_weather";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null || intent.getAction() == null || "".equals(intent.getAction())) {
            return;
        }

        if(XtimeUtils.isGlobalEdition()){
            TraceLog.debug("isEasyModel,do not access the network!");
            return;
        }

        // Continues only when XtimeUtils reports default mode with the express dialog disabled, or
        // when the Disclaimer_State preference is true; otherwise it returns without touching the
        // network.
        if (!(XtimeUtils.isDefaultMode() && !XtimeUtils.isExpressDialogEnabled()) && !XtimeUtils.getBooleanPreference(context, "Disclaimer_State")) {
            TraceLog.debug("show dialog,and not DISCLAIMER_STATE =false!");
            return;
        }else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateWeatherData(context, intent);
                }
            }).start();
        }
    }

    private void updateWeatherData(Context context, Intent intent) {
        String action = intent.getAction();

        // Update the weather data 4 hours once.
        long curTime = System.currentTimeMillis();
        String prevUpdateTime = WeatherPrefs.getXtimePref(context, WeatherPrefs.KEY_WEATHER_TIME);
        // getXtimePref returns "" for a missing key, which counts as due. Otherwise the value is
        // parsed as a millisecond time and compared with 4 * 60 * 60 * 1000 = 14,400,000 ms, so an
        // update stored 3 hours ago leaves updateWeather false.
        boolean updateWeather = prevUpdateTime == null || prevUpdateTime.equals("") || curTime - Long.parseLong(prevUpdateTime) >= 4 * 60 * 60 * 1000;// 4 hour

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && updateWeather && isNetworkConnected(context)) {
            //Update the data from gaode
            context.startService(new Intent(context, LocationServiceXtime.class));
        }

        if (action.equals(ACTION_ALARM_WEATHER) && isNetworkConnected(context) ) {//update data each 4h.
            TraceLog.debug("update data by ALARM_WEATHER: 4 hour once...");
            Intent serviceintent = new Intent(context, LocationServiceXtime.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceintent);
            } else {
                context.startService(serviceintent);
            }
        }
    }

    private boolean isNetworkConnected(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworkInfo = connectMgr.getAllNetworkInfo();
        if (allNetworkInfo == null) return false;
        // Returns true as soon as any reported network is CONNECTED; a null array or no connected
        // entry gives false.
        for (NetworkInfo info : allNetworkInfo) {
            if (info != null && info.getState() != null && info.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

}
