/*
 * Hosts the alarm screen for the mode that XtimeUtils.isOldManMode reports; when that check fails
 * in onCreate or onNewIntent, the activity starts XTimeActivity and finishes. On creation it
 * builds a tabbed ViewPager over a one-fragment list and picks the start page from an intent extra
 * or the saved stopwatch and countdown state. It also starts city location when no city code is
 * stored, and registers a receiver so a broadcast can finish it. The permission result callback
 * either re-enters the location step or finishes the activity.
 */
package qiku.xtime.ui.main;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalrira.android.app.QKAlertDialog;
import com.dalrira.android.qkcommon.qktab.TabPageIndicator;
import com.dalrira.android.xtime.R;

import java.util.ArrayList;

import qiku.xtime.logic.location.LocationProviderFactory;
import qiku.xtime.logic.utils.AppUtils;
import qiku.xtime.logic.utils.DisplayModeController;
import qiku.xtime.logic.utils.StatisticsHelper;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.logic.weather.WeatherPrefs;
import qiku.xtime.ui.alarmclock.AlarmApplication;
import qiku.xtime.ui.alarmclock.AlarmClockFragmentOld;

public class XTimeActivityOld extends FragmentActivity implements PartialScrollView.PartialScrollViewAdapter {

    private ViewPager pager;
    private TabPageIndicator tabIndicator;
    private AlarmApplication app;
    private TabPagerAdapter pagerAdapter;
    private AlarmClockFragmentOld alarmFragment;
    /**
     * Titles are indexed by page position; the adapter reads only as many entries as it has
     * fragments, so with one fragment only the first is used.
     */
    private int[] titleResIds = {R.string.app_name_old,
            R.string.timehelper_worldclock, R.string.timehelper_stopwatch,
            R.string.timehelper_countdown};
    private BroadcastReceiver killReceiver;
    QKAlertDialog.Builder alertDialog;

    /**
     * Request code passed to requestPermissions in locateCity and matched again in
     * onRequestPermissionsResult.
     */
    final int LOCATION_PERMISSION_REQUEST = 201;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the mode check, so it applies even when this activity immediately redirects.
        AlarmApplication.setUserExperience(true);
        if (!XtimeUtils.isOldManMode()) {
            // Returning here leaves app, pager and killReceiver null, which the null checks in
            // onDestroy allow for.
            redirectToNewActivity();
            return;
        }
        setContentView(R.layout.xtime_viewpager_old);
        app = (AlarmApplication) getApplicationContext();
        initViewPager();
        locateCity();
        registerKillReceiver();
        // Reached only when the activity stays in this mode, after the receiver is registered.
        AppUtils.oldActivityStarted = true;
    }

    private void registerKillReceiver() {
        // Finishes this instance when a kill_old_activity_action broadcast arrives; the receiver
        // is unregistered in onDestroy.
        killReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("kill_old_activity_action")) {
                    XTimeActivityOld.this.finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("kill_old_activity_action");
        registerReceiver(killReceiver, filter);
        Log.e("devuser","fa song le!!");
        // Uses a different action from the one just registered, so this activity's own receiver
        // does not react to it.
        sendBroadcast(new Intent("kill_main_activity_action"));
    }

    private void redirectToNewActivity() {
        Intent intent = new Intent(this, XTimeActivity.class);
        startActivity(intent);
        finish();
    }

    private void initViewPager() {
        // Without an intent, the pager, adapter and indicator are never set up.
        if (getIntent() == null) {
            return;
        }
        ArrayList<Fragment> fragmentArray = new ArrayList<>();
        alarmFragment = new AlarmClockFragmentOld();
        fragmentArray.add(alarmFragment);
        pager = (ViewPager) findViewById(R.id.tab_pager);
        // Starts by keeping only one neighbour page alive; the posted Runnable raises the limit to
        // 3 after 500 ms and requests a new layout so further pages are built then.
        pager.setOffscreenPageLimit(1);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragmentArray);
        pager.setAdapter(pagerAdapter);
        tabIndicator = (TabPageIndicator) findViewById(R.id.tabpageindicator);
        tabIndicator.setViewPager(pager);
        // If the resulting index is past the last page, ViewPager clamps it to the last page,
        // which with one fragment is page 0.
        int startTab = XtimeUtils.identityValue(resolveStartTab());
        pager.setCurrentItem(startTab);
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                pager.setOffscreenPageLimit(3);
                pager.requestLayout();
            }
        }, 500);
        // Typeface creation runs on its own thread, so view setup does not wait for it.
        preloadTypefaces();
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Stores the display width in pixels as the current display mode.
        DisplayModeController.currentMode = size.x;
    }

    /**
     * Serves pages from a fixed fragment list; the page count equals the list size, and titles
     * come from titleResIds by position.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragments;

        public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override public int getCount() {
            return fragments.size();
        }

        @Override public Fragment getItem(int position) {
            // The position goes through XtimeUtils.identityValue before indexing, so its result
            // must stay within the list's bounds.
            int oldPosition = XtimeUtils.identityValue(position);
            return fragments.get(oldPosition);
        }

        @Override public CharSequence getPageTitle(int position) {
            // Relies on the position being below titleResIds.length, which holds while the list
            // has at most four fragments.
            return getString(titleResIds[position]);
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        // The mode is checked again before super, so if it changed since creation the activity is
        // replaced by XTimeActivity instead of handling the intent.
        if (!XtimeUtils.isOldManMode()) {
            redirectToNewActivity();
            return;
        }
        super.onNewIntent(intent);
        int startIndex = -1;
        boolean isFromAutoTimer = false;
        // Extras that fail to read are ignored and keep the defaults, so -1 means the current page
        // is left unchanged.
        try {
            startIndex = intent.getIntExtra("start_index", -1);
            isFromAutoTimer = intent.getBooleanExtra("auto_timer", false);
        } catch (Exception ignored) {
        }
        if (startIndex != -1) {
            int startTab = XtimeUtils.identityValue(startIndex);
            pager.setCurrentItem(startTab);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        StatisticsHelper.trackPause(getApplication());
    }

    @Override protected void onResume() {
        super.onResume();
        StatisticsHelper.trackResume(getApplication());
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (app != null) {
            // Clears the application's holiday manager only when setup reached the point where app
            // was assigned.
            app.setHolidayManager(null);
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        // The receiver is null after a redirect, and any exception from unregistering is
        // swallowed.
        try {
            if (killReceiver != null) unregisterReceiver(killReceiver);
        } catch (Exception ignored) {

        }
    }

    /**
     * Does nothing when a city code is already stored or there is no network. On API 23 and later
     * it requests both location permissions if either is missing, and the answer arrives in
     * onRequestPermissionsResult; otherwise it starts location right away.
     */
    private void locateCity() {
        String cityId = WeatherPrefs.getLbsPref(this, "CityCode");
        if (cityId == null || "".equals(cityId)) {
            TraceLog.debug("cityId is null...");
            if (XtimeUtils.isNetworkConnected(this)) {
                TraceLog.debug(" start loacting...");
                if (Build.VERSION.SDK_INT >= 23) {
                    int hasFineLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    int hasCoarseLocationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED ||
                            hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                        String[] permissions = new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        };
                        ActivityCompat.requestPermissions(this, permissions, LOCATION_PERMISSION_REQUEST);
                    } else {
                        startGaodeLocation();
                    }
                } else {
                    startGaodeLocation();
                }
            }
        }
    }

    private void startGaodeLocation() {
        if (!TextUtils.isEmpty("gaode")) {
            // Creates a new provider from LocationProviderFactory for the gaode key on each call
            // and starts it.
            new LocationProviderFactory().createProvider("gaode").startLocation();
        }
    }

    /**
     * Returns the page to open first. An explicit start_index extra wins, even though the
     * preferences are read before it. Otherwise the order is running stopwatch (2), countdown
     * state 1 (3), paused stopwatch (2), countdown state 2 (3), then the alarm clock (0).
     */
    private int resolveStartTab() {
        int swState = -1;
        SharedPreferences prefSw = getSharedPreferences("com.dalrira.android.xtime_stopwatch", Context.MODE_PRIVATE);
        swState = prefSw.getInt("sw_state", 0);
        long swStartTime = prefSw.getLong("sw_start_time", 0);
        long swAccumTime = prefSw.getLong("sw_accum_time", 0);
        float swSeconds = -1;
        // state 1: running, state 2: paused
        if (swState == 1) {
            // Example: a start time of 10000 ms, a current time of 25000 ms and 5000 ms
            // accumulated give (25000 - 10000 + 5000) / 1000 = 20 seconds.
            swSeconds = (SystemClock.elapsedRealtime() - swStartTime + swAccumTime) / 1000f;
        } else if (swState == 2) {
            swSeconds = swAccumTime / 1000f;
        }
        // A stopwatch with no elapsed time, or in any state other than 1 or 2, is treated as
        // absent and cannot select the stopwatch tab.
        if (swSeconds <= 0) {
            swState = -1;
        }
        int cdState = -1;
        SharedPreferences prefCd = getSharedPreferences("com.dalrira.android.xtime_countdown", Context.MODE_PRIVATE);
        // A missing countdown state reads as -1, which matches none of the branches below.
        cdState = prefCd.getInt("state", -1);

        int startIndex = getIntent().getIntExtra("start_index", -1);
        if (startIndex != -1) {
            return startIndex;
        }

        // tab 2: stopwatch, tab 3: countdown, tab 0: alarm clock
        if (swState == 1) {
            return 2;
        } else if (cdState == 1) {
            return 3;
        } else if (swState == 2) {
            return 2;
        } else if (cdState == 2) {
            return 3;
        } else {
            return 0;
        }
    }

    private void preloadTypefaces() {
        new Thread() {
            public void run() {
                // Each shared typeface in AppUtils is created only while it is still null, so
                // values loaded earlier are kept.
                if (AppUtils.thinTypeface == null) {
                    AppUtils.thinTypeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
                }
                if (AppUtils.regularTypeface == null) {
                    AppUtils.regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
                }
                if (AppUtils.mediumTypeface == null) {
                    AppUtils.mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                }
                if (AppUtils.lightTypeface == null) {
                    AppUtils.lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
                }
                if (AppUtils.defaultTypeface == null) {
                    AppUtils.defaultTypeface = AppUtils.loadDefaultTypeface(XTimeActivityOld.this);
                }
            }
        }.start();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array ends the activity instead of asking again.
        if (grantResults.length <= 0) {
            // If user interaction was interrupted, the permission request is cancelled and you
            // receive empty arrays.
            finish();
            return;
        }
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST:
                // Only the first result, the fine location grant, is checked; locateCity then runs
                // its own checks again, including the coarse permission.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locateCity();
                } else {
                    // Permission request was denied.
                    Toast.makeText(XTimeActivityOld.this, R.string.denied_required_permission, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                // Request codes other than the location one go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Tells PartialScrollView that pulling is allowed, unconditionally.
     */
    @Override public boolean canPull() {
        return true;
    }
}
