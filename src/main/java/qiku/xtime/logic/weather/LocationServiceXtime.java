/*
 * Short-lived service that, when a network is connected, asks the provider created for "gaode" to
 * start locating, then stops itself half a second later.
 */
package qiku.xtime.logic.weather;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import qiku.xtime.logic.c.WeatherProviderFactory;
import qiku.xtime.logic.service.BaseService;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;

public class LocationServiceXtime extends BaseService {

    public LocationServiceXtime() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent ends the service at once; START_NOT_STICKY keeps the system from
        // recreating it after it is killed.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (XtimeUtils.isNetworkConnected(this)) {
            TraceLog.debug("onStartCommand: start loacting...");
            String serviceprovider = "gaode";
            if (!TextUtils.isEmpty(serviceprovider)) {
                new WeatherProviderFactory().createProvider(serviceprovider).startLocation();
            }
        }

        // The stop is scheduled whether or not locating started. It runs on the main looper, which
        // is the thread onStartCommand runs on.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 500);

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
