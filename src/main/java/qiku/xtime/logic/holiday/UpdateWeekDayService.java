/*
 * Runs a background service that downloads holiday data when the network is up and then rebuilds
 * the app's shared holiday cache. On each start command a worker thread reads the stored update
 * time for the current and next year, sends the current year's time in one request, and parses the
 * reply once for each year. A year is written only when its downloaded timestamp is not older than
 * the stored one, and cacheYearTable must run before savePreferences for that year. The running
 * flag is false while a download is in progress, and the service stops itself once the rebuild is
 * done.
 */
package qiku.xtime.logic.holiday;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;

import qiku.xtime.logic.b.HolidayClient;
import com.norrinix.util.NetworkUtils;
import qiku.xtime.logic.service.BaseService;

public class UpdateWeekDayService extends BaseService {

    private static final String TAG = "WeekDayService ";
    private Context appContext;
    /**
     * Cleared only while loadHolidays runs on the worker thread; a start command that arrives
     * meanwhile starts no second download and goes to stopSelf instead.
     */
    private boolean running;
    /**
     * Set only in the constructor; stopIfDone needs both flags to be true.
     */
    private boolean finished;

    public UpdateWeekDayService() {
        running = true;
        finished = true;
    }

    public void stopIfDone() {
        if (running && finished) {
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Log.d(TAG, "DownLoadRunnable");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // With no network, or with a download already running, the service stops at once.
        boolean netAvalible = NetworkUtils.isNetworkAvailable(appContext);
        if (netAvalible && running) {
            Log.d(TAG, "DownLoadRunnable");
            (new Thread(null, new DownloadRunnable(), "DownLoadRunnable")).start();
        } else {
            stopSelf();
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    class DownloadRunnable implements Runnable {
        private boolean enabled;
        HolidayPreferences holidayCache;
        HolidayInfo currentYearData;
        HolidayInfo nextYearData;
        ArrayList<Integer> pendingYears;
        SharedPreferences prefs;
        HolidayJiaBanInfo currentYearInfo;
        HolidayJiaBanInfo nextYearInfo;

        DownloadRunnable() {

            enabled = true;
            currentYearData = null;
            nextYearData = null;
            pendingYears = null;
        }

        @Override
        public void run() {
            // Cleared before downloading and restored afterwards, so onStartCommand won't start a
            // second worker while this one runs.
            running = false;
            loadHolidays();
            running = true;
            // The cache is rebuilt even when loadHolidays failed, so the shared cache always
            // reflects what the preferences hold after this run.
            HolidayUtils.createHolidayCache(appContext);
            stopIfDone();
        }

        private void loadHolidays() {
            Time time = new Time();
            time.set(System.currentTimeMillis());
            int year = time.year;

            prefs = getApplicationContext().getSharedPreferences(
                    "com.dalrira.android.xtime_holiday_preference",
                    Context.MODE_PRIVATE);
            try {
                holidayCache = new HolidayPreferences(prefs);
                // The stored update time for each year serves both as the request parameter and as
                // the threshold for accepting new data.
                currentYearInfo = holidayCache.loadHolidayInfo(year);
                nextYearInfo = holidayCache.loadHolidayInfo(year + 1);
                String holidayRes = null;
                // A single response, requested with the current year's update time, is parsed once
                // for the current year and once for the next.
                holidayRes = HolidayClient.fetchHoliday(year,
                        currentYearInfo.getUpdateTime(), getApplicationContext());
                currentYearData = HolidayPreferences.parseHolidayJson(holidayRes,
                        year, currentYearInfo.getUpdateTime());
                nextYearData = HolidayPreferences.parseHolidayJson(holidayRes,
                        year + 1, nextYearInfo.getUpdateTime());
                // check if we should cache this year.
                if (currentYearData.getTimestamp() >= currentYearInfo.getUpdateTime()) {
                    HolidayPreferences.cacheYearTable(year,
                            currentYearData.getFestivals(),
                            currentYearData.getSolarTerms());
                    // savePreferences reads holidayTable for the year just filled by
                    // cacheYearTable, so the two calls must stay in this order.
                    holidayCache.savePreferences(year, currentYearData.getTimestamp(),
                            (int[]) HolidayPreferences.holidayTable.get(currentYearInfo.getYear()),
                            false, new int[0]);

                }
                // check if we should cache next year.
                if (nextYearData.getTimestamp() >= nextYearInfo.getUpdateTime()) {
                    HolidayPreferences.cacheYearTable(year + 1,
                            nextYearData.getFestivals(),
                            nextYearData.getSolarTerms());
                    holidayCache.savePreferences(year + 1, nextYearData.getTimestamp(),
                            (int[]) HolidayPreferences.holidayTable.get(nextYearInfo.getYear()),
                            false, new int[0]);
                }
            } catch (JSONException e) {
                Log.d(TAG, "mRunnable : run() -- JSONException");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }
}
