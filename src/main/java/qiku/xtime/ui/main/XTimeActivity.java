/*
 * Runs the app's main tabbed screen. On creation it either hands off to a separate alarm clock
 * activity in one display mode, or builds a four-page pager of alarm, world clock, stopwatch and
 * countdown fragments. The starting page comes from intent extras or from saved stopwatch and
 * countdown state. Background threads load typefaces and holiday data and copy a voice pack. The
 * weather alarm, location request and week-day service run at once, or only after the user agrees
 * to a disclaimer whose answer is stored in a preference. A broadcast receiver lets other
 * components close this activity.
 */
package qiku.xtime.ui.main;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrira.android.app.QKAlertDialog;
import com.dalrira.android.qkcommon.qktab.TabPageIndicator;
import com.dalrira.android.xtime.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import qiku.xtime.logic.config.ConfigManager;
import qiku.xtime.logic.holiday.HolidayPreferences;
import qiku.xtime.logic.holiday.HolidayUtils;
import qiku.xtime.logic.holiday.UpdateWeekDayService;
import qiku.xtime.logic.c.WeatherProviderFactory;
import qiku.xtime.logic.utils.AppUtils;
import qiku.xtime.logic.utils.DisplayModeController;
import qiku.xtime.logic.utils.LockScreenHelper;
import qiku.xtime.logic.utils.StatisticsHelper;
import qiku.xtime.logic.utils.UserLicenseAndPolicy;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.logic.voice.VoicePackInstaller;
import qiku.xtime.ui.alarmclock.AlarmApplication;
import qiku.xtime.ui.alarmclock.AlarmClockFragment;
import qiku.xtime.ui.alarmclock.AnnouncActivity;
import qiku.xtime.ui.analogworldclock.AnalogWorldClockFragment;
import qiku.xtime.ui.countdown.CountDownImageRotateFragment;
import qiku.xtime.ui.showring.WangHongPreviewActivity;
import qiku.xtime.ui.stopwatch.StopWatchFiveFragment;
import qiku.xtime.ui.wanghong.WangHongDowanlodService;
import qiku.xtime.ui.wanghong.WangHongHelper;
import qiku.xtime.ui.worldclock.WorldTimeFragment;
import qiku.xtime.ui.worldclock.clockbroadcast.ChimeController;

public class XTimeActivity extends FragmentActivity implements
        PartialScrollView.PartialScrollViewAdapter {
    /**
     * onActivityResult switches only on the result code, so the two result codes below decide the
     * outcome whatever request produced them.
     */
    private static final int REQUEST_ANNOUNCE = 1004;
    private static final int RESULT_DISCLAIMER_ACCEPTED = 1005;
    private static final int RESULT_EXIT = 1006;
    /**
     * Bound to the looper of the thread that constructs the activity; initTabs uses it to defer
     * raising the pager's offscreen limit.
     */
    private Handler mHandler = new Handler();
    private ViewPager mViewpager;
    private TabPageIndicator mIndicator;
    private TabPagerAdapter mAdapter;
    private WorldTimeFragment mWorldFragment;
    private AnalogWorldClockFragment mWorldFragmentAnalog;
    private AlarmClockFragment mAlarmFragment;
    private StopWatchFiveFragment mStopWatchFragment;
    private CountDownImageRotateFragment mCountDownFragment;
    /**
     * Written by background threads (copyHolidayData or the cache-loading thread in initTabs) and
     * read on the main thread, so that read can still find it null.
     */
    private HolidayPreferences mHoliday;
    private AlarmApplication mHolidayApp;
    private BroadcastReceiver mKillReceiver;

    public static final String ACTION_ALARM_WEATHER = "alarm_weather";
    /**
     * Used as a case label in onRequestPermissionsResult, which requires a compile-time constant,
     * hence final.
     */
    final int permissionRequestCode = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the mode check, so it also runs on the path that finishes the activity at
        // once.
        AlarmApplication.setUserExperience(true);
        // On this path no content view, tabs or receiver are set up; the null checks in onDestroy
        // cover that.
        if (XtimeUtils.isOldManMode()) {
            openOldAlarmClock();
            return;
        }
        setContentView(R.layout.xtime_viewpager);
        mHolidayApp = (AlarmApplication) getApplicationContext();
        // API 26 is Android O; only from there are the navigation bar color and light style
        // applied.
        if (Build.VERSION.SDK_INT >= 26) {
            LockScreenHelper.setNavigationBarColorCompat(this, -1);
            LockScreenHelper.setLightNavigationBar(this, true);
        }
        initTabs();
        registerKillReceiver();

        // Set last, so only the normal launch path marks the main activity as launched.
        AppUtils.mainActivityLaunched = true;
    }

    /**
     * Registered here and unregistered in onDestroy. The broadcast sent after registering uses a
     * different action, so this instance is not closed by its own broadcast.
     */
    private void registerKillReceiver() {
        mKillReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                // The filter admits only this action, so other actions never reach this check.
                if (action.equals("kill_main_activity_action")) {
                    XTimeActivity.this.finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("kill_main_activity_action");
        registerReceiver(mKillReceiver, filter);
        sendBroadcast(new Intent("kill_old_activity_action"));
    }

    private void openOldAlarmClock() {
        Intent intent = new Intent();
        intent.setAction("com.dalrira.android.alarmclock.AlarmClock.old");
        startActivity(intent);
        // Zero animations make the hand-off to the other activity look instant, and finish keeps
        // Back from returning to this empty screen.
        overridePendingTransition(0, 0);
        finish();
    }

    private void initTabs() {
        // Without a launch intent nothing in this method runs: no pager, no startup tasks, no
        // holiday loading.
        if (getIntent() == null)
            return;
        DisplayModeController.translationDistance = getResources()
                .getDimensionPixelSize(
                        R.dimen.countdown_digitaltime_translation_new);
        ArrayList<Fragment> list = new ArrayList<Fragment>();
        mAlarmFragment = new AlarmClockFragment();
        mStopWatchFragment = new StopWatchFiveFragment();
        mCountDownFragment = new CountDownImageRotateFragment();
        // Fragments are added in the order alarm, world clock, stopwatch, countdown, which must
        // match tabTitleIds because getPageTitle indexes that array by raw position.
        list.add(mAlarmFragment);

        // A config value of exactly "1" selects the analog world clock; any other value selects
        // the list-style one. Either way the list holds four pages.
        if (ConfigManager.getInstance().getConfig().getAnalogClock().equals("1")) {
            mWorldFragmentAnalog = new AnalogWorldClockFragment();
            list.add(mWorldFragmentAnalog);
        } else {
            mWorldFragment = new WorldTimeFragment();
            list.add(mWorldFragment);
        }
        list.add(mStopWatchFragment);
        list.add(mCountDownFragment);
        mViewpager = (ViewPager) findViewById(R.id.tab_pager);
        // Only neighbouring pages are built at startup. The posted runnables below raise the limit
        // to 3, which with four pages keeps every page alive.
        mViewpager.setOffscreenPageLimit(1);
        mAdapter = new TabPagerAdapter(getSupportFragmentManager(), list);
        mViewpager.setAdapter(mAdapter);
        mIndicator = (TabPageIndicator) findViewById(R.id.tabpageindicator);
        mIndicator.setViewPager(mViewpager);
        int index = getStartTabIndex();
        // The index goes through XtimeUtils.identityValue, the same mapping the adapter's getItem
        // applies, so both use one position scheme.
        int pos = XtimeUtils.identityValue(index);
        mViewpager.setCurrentItem(pos);

        boolean autoTimer = getIntent().getBooleanExtra("auto_timer", false);
        // The countdown fragment was created above, so the null check always passes here. The flag
        // asks the fragment to start on its own.
        if (autoTimer && mCountDownFragment != null) {
            mCountDownFragment.autoStartPending = autoTimer;
        }
        // Posting to the decor view and then to the handler delays the limit change until after
        // the first layout work queued for this view.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mViewpager.setOffscreenPageLimit(3);
                        mViewpager.requestLayout();
                    }
                });
            }
        });
        preloadTypefaces();
        if (index == 0) {
            currentTabIndex = 0;
        }

        // A true result means a disclaimer screen is showing, and runStartupTasks is then left to
        // the dialog's agree button.
        boolean isDisclaimer = checkDisclaimer();
        if (!isDisclaimer) {
            runStartupTasks();
        }

        if (!XtimeUtils.isGlobalEdition()) {
            // The flag is unset on first launch, so bundled holiday data is copied then; the
            // worker thread writes it as the string "true" once copying ends.
            final boolean copyHoliday = !XtimeUtils.getBooleanPreference(this, "Holiday_State");
            if (copyHoliday) {
                TraceLog.debug("copy holiday data to preference ...");
                Thread thread = new Thread();
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                new Thread() {
                    @Override
                    public void run() {
                        copyHolidayData();
                        XtimeUtils.putStringPreference(XTimeActivity.this,
                                "Holiday_State", "true");
                        mHolidayApp.setHolidayManager(mHoliday);
                    }
                }.start();
            }
            // When this runs, the copy thread above may still be filling mHoliday. Only one of the
            // two loading threads is started; getHolidayCache hands its result to the application
            // itself.
            if (mHoliday != null) {
                mHolidayApp.setHolidayManager(mHoliday);
            }
            // On later launches the holiday cache is loaded on a minimum-priority thread instead
            // of being copied again.
            if (!copyHoliday) {
                Thread backgroundThread = new Thread();
                backgroundThread.setDaemon(true);
                Thread to = new Thread() {
                    @Override
                    public void run() {
                        mHoliday = HolidayUtils
                                .getHolidayCache(getBaseContext());
                    }
                };
                to.setPriority(Thread.MIN_PRIORITY);
                to.start();
            }
            String oldPath = getFilesDir().getAbsolutePath()
                    + "/voice/putonghua_nvsheng.zip";
            // The voice zip is copied only when the file is absent. The copy waits 3 seconds, runs
            // at minimum priority, and on IOException only logs.
            File oldVoice = new File(oldPath);
            if (!(oldVoice.exists())) {
                final VoicePackInstaller voicePackInstaller = new VoicePackInstaller(
                        getApplicationContext());
                Thread copy = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3 * 1000);
                        } catch (InterruptedException e1) {
                        }
                        try {
                            TraceLog.debug("start copy putonghuanvsheng ... ");
                            voicePackInstaller.copyZipFromAssets();
                        } catch (IOException e) {
                            TraceLog.debug("copy putonghuanvsheng error : "
                                    + e.getMessage());
                        }
                    }
                };
                copy.setPriority(Thread.MIN_PRIORITY);
                copy.start();
            }
        }
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Stores the display width in pixels as the current display mode.
        DisplayModeController.currentMode = size.x;
    }

    /**
     * Re-checks the mode because an existing instance can receive new intents after the mode has
     * changed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (XtimeUtils.isOldManMode()) {
            openOldAlarmClock();
            return;
        }
        super.onNewIntent(intent);
        int index = -1;
        boolean autoTimer = false;
        // Any exception while reading extras leaves the defaults: index -1 keeps the current page,
        // and the timer is not auto-started.
        try {
            index = intent.getIntExtra("start_index", -1);
            autoTimer = intent.getBooleanExtra("auto_timer", false);
        } catch (Exception e) {

        }

        if (index != -1) {
            int pos = XtimeUtils.identityValue(index);
            mViewpager.setCurrentItem(pos);
        }

        if (autoTimer && mCountDownFragment != null) {
            mCountDownFragment.autoStartPending = autoTimer;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsHelper.trackPause(getApplication());
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsHelper.trackResume(getApplication());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the holiday manager from the application so it no longer holds data loaded by
        // this activity.
        if (mHolidayApp != null) {
            mHolidayApp.setHolidayManager((HolidayPreferences) null);
        }
        if (disclaimerDialog != null){
            disclaimerDialog.dismiss();
        }
        // Any exception from unregistering is swallowed, and a null receiver is skipped, as on the
        // mode hand-off path where none was registered.
        try {
            if (mKillReceiver != null)
                unregisterReceiver(mKillReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * FragmentPagerAdapter calls getItem only when a page's fragment is not already in the
     * fragment manager. Positions are mapped through identityValue, while titles use the raw
     * position.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragmentList;

        public TabPagerAdapter(FragmentManager fm,
                               ArrayList<Fragment> fragments) {
            super(fm);
            mFragmentList = fragments;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public Fragment getItem(int arg0) {
            int pos = XtimeUtils.identityValue(arg0);
            return mFragmentList.get(pos);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(tabTitleIds[position]);
        }
    }

    private int currentTabIndex = 0;
    private int[] tabTitleIds = new int[] { R.string.timehelper_alarmclock,
            R.string.timehelper_worldclock, R.string.timehelper_stopwatch,
            R.string.timehelper_countdown, };

    public int getCurrentTabIndex() {
        return currentTabIndex;
    }

    /**
     * Always allows pulling in PartialScrollView, whatever page is shown.
     */
    @Override
    public boolean canPull() {
        return true;
    }

    /**
     * The alarm wakes the device about 500 ms from now and then every 4 × 3600 × 1000 = 14,400,000
     * ms, that is, every four hours. Request code 0 and flags 0 give an equal PendingIntent on
     * each call, so scheduling again replaces the existing alarm.
     */
    private void scheduleWeatherAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_ALARM_WEATHER);
        // From API 26, implicit broadcasts no longer reach manifest-declared receivers, so the
        // receiver class is named explicitly.
        if (Build.VERSION.SDK_INT >= 26) {
            intent.setClassName(getApplicationContext(),
                    "qiku.xtime.logic.weather.WeatherDataReceiver");
        }
        PendingIntent p = PendingIntent.getBroadcast(this, 0, intent, 0);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500,
                4 * 3600 * 1000, p);
    }

    private void requestLocationPermission() {
        // With no network connection, neither permission nor location is requested.
        if (!XtimeUtils.isNetworkConnected(this))
            return;
        TraceLog.debug(" start loacting...");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查是否已经授予Gps权限
            int permissionLocation_Fine = ActivityCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionLocation_Coarse = ActivityCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_COARSE_LOCATION);
            // Both fine and coarse location must be granted; if either is missing, both are
            // requested and location waits for onRequestPermissionsResult.
            if (permissionLocation_Fine != PackageManager.PERMISSION_GRANTED
                    || permissionLocation_Coarse != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[] {
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION },
                                permissionRequestCode);
                return;
            }
            startGaodeLocation();
        } else {
            startGaodeLocation();
        }
    }

    /**
     * The provider key is a fixed non-empty string, so the factory always creates a provider and
     * starts locating.
     */
    private void startGaodeLocation() {
        String provider = "gaode";
        if (!TextUtils.isEmpty(provider)) {
            WeatherProviderFactory factory = new WeatherProviderFactory();
            factory.createProvider(provider).startLocation();
        }
    }

    CheckBox disclaimerCheckBox;
    /**
     * Returns true only when the Disclaimer_State preference is unset and a disclaimer screen is
     * shown. An unset preference in default mode with the express dialog disabled returns false,
     * and startup tasks run without any agreement.
     */
    private boolean checkDisclaimer() {
        boolean disclaimerState = XtimeUtils.getBooleanPreference(this,
                "Disclaimer_State");
        if (!disclaimerState) {
            if ("QK_Xtime".equals("QK_XtimeAbroad")) {
                openAnnouncement();
                return true;
            }
            if (!XtimeUtils.isDefaultMode()
                    || XtimeUtils.isExpressDialogEnabled()) {
                TraceLog.debug("isDisclaimer == false ,to initDisclaimerRemind");
                showDisclaimerDialog();
                return true;
            }
        }
        return false;
    }

    private void startWeekDayService() {
        // From API 26, startService throws IllegalStateException when the app is in the
        // background; that case is only logged.
        Intent intent = new Intent(getApplicationContext(),
                UpdateWeekDayService.class);
        try {
            startService(intent);
        } catch (IllegalStateException e) {
            TraceLog.debug("Not allowed to start UpdateWorkDayService for background");
        }
    }

    /**
     * Runs on a worker thread. It stores the bundled holidays for the current year, then loads the
     * info for every year the preferences report as cached.
     */
    private void copyHolidayData() {
        Time time = new Time();
        time.set(System.currentTimeMillis());
        int currentYear = time.year;
        SharedPreferences sp = getSharedPreferences("com.dalrira.android.xtime_holiday_preference",
                Context.MODE_PRIVATE);
        mHoliday = new HolidayPreferences(sp);
        mHoliday.storeBundledHolidays(getApplicationContext(), currentYear);
        ArrayList<Integer> years = mHoliday.getCachedYears();
        for (int i = 0; i < years.size(); i++) {
            mHoliday.loadHolidayInfo(years.get(i));
        }
    }

    /**
     * An explicit start_index wins. Otherwise the priority is: running stopwatch (page 2), running
     * countdown (3), stopped stopwatch (2), stopped countdown (3), else page 0.
     */
    private int getStartTabIndex() {
        SharedPreferences sharedpre = getSharedPreferences(
                "com.dalrira.android.xtime_stopwatch", Context.MODE_PRIVATE);
        int swtState = sharedpre.getInt("sw_state", 0);
        long swtStartTime = sharedpre.getLong("sw_start_time", 0);
        long swtAccumTime = sharedpre.getLong("sw_accum_time", 0);
        // state 1: running, state 2: stopped; anything else counts as no elapsed time
        float swtTime = (swtState == 1) ? (swtAccumTime + SystemClock
                        .elapsedRealtime() - swtStartTime) / 1000.0F
                : (swtState == 2) ? swtAccumTime / 1000.0F
                        : -1;
        // A stopwatch with no positive elapsed time, such as a stopped one with accum 0, is
        // treated as idle and never selects page 2.
        if (swtTime <= 0)
            swtState = -1;
        SharedPreferences sharedpres = getSharedPreferences(
                "com.dalrira.android.xtime_countdown", Context.MODE_PRIVATE);
        int cdtState = sharedpres.getInt("state", -1);
        int index = getIntent().getIntExtra("start_index", -1);
        if (index != -1) {
            return index;
        } else if (swtState == 1) {
            return 2;
        } else if (cdtState == 1) {
            return 3;
        } else if (swtState == 2) {
            return 2;
        } else if (cdtState == 2) {
            return 3;
        }
        return 0;
    }

    private void startWangHongService() {
        // The download service starts only when auto-download is on and some network is connected.
        if (WangHongHelper.isAutoDownload(this)) {
            if (!XtimeUtils.isAnyNetworkConnected(this))
                return;
            startService(new Intent(this, WangHongDowanlodService.class));
        }
    }

    /**
     * Called either from initTabs or from the disclaimer's agree button, so these tasks wait until
     * the user agrees when a disclaimer is pending.
     */
    private void runStartupTasks() {
        if (!XtimeUtils.isGlobalEdition()) {
            showBootPagerIfNeeded();
            startWeekDayService();
        }

        if (!XtimeUtils.isGlobalEdition() || XtimeUtils.isVoiceAvailable()) {
            scheduleWeatherAlarm();
            Intent intent = getIntent();
            // An is_test extra of true skips the location request but still schedules the weather
            // alarm.
            if (intent != null && !intent.getBooleanExtra("is_test", false)) {
                requestLocationPermission();
            }
        }
        ChimeController.init();
    }

    private void preloadTypefaces() {
        // Fills the shared typeface fields off the main thread. Each is created only while null,
        // so later launches reuse fonts already loaded.
        new Thread() {
            @Override
            public void run() {
                if (AppUtils.typefaceThin == null) {
                    AppUtils.typefaceThin = Typeface.create("sans-serif-thin",
                            Typeface.NORMAL);
                }
                if (AppUtils.typefaceRegular == null) {
                    AppUtils.typefaceRegular = Typeface.create("sans-serif",
                            Typeface.NORMAL);
                }
                if (AppUtils.typefaceMedium == null) {
                    AppUtils.typefaceMedium = Typeface.create("sans-serif-medium",
                            Typeface.NORMAL);
                }
                if (AppUtils.typefaceLight == null) {
                    AppUtils.typefaceLight = Typeface.create("sans-serif-light",
                            Typeface.NORMAL);
                }
                if (AppUtils.typefaceCustom == null) {
                    AppUtils.typefaceCustom = AppUtils
                            .loadCustomTypeface(XTimeActivity.this);
                }
            }
        }.start();
    }

    private void showBootPagerIfNeeded() {
        if (XtimeUtils.isGlobalEdition()) {
            return;
        }
        if (XtimeUtils.isAbroadBuild()) {
            return;
        }
        boolean isBoot = XtimeUtils.getBooleanPreference(this,
                "bootpager_state");
        TraceLog.debug("BOOTPAGER_STATE= " + isBoot);

        // This method never writes bootpager_state, so the preview keeps opening until something
        // else sets it.
        if (!isBoot) {
            Intent it = new Intent(this, WangHongPreviewActivity.class);
            it.putExtra("isBootPager", true);
            startActivity(it);
        }
    }

    private void showDisclaimerText(TextView textView) {
        String content = getString(R.string.disclaimer_message);
        String str_user_license = getString(R.string.str_dialog_user_license);
        String str_privacy_policy = getString(R.string.str_dialog_privacy_policy);
        // The short message is used on every device that isSpecialDevice rejects.
        if (!XtimeUtils.isSpecialDevice()) {
            content = getString(R.string.disclaimer_message_short);
        }
        // If the chosen text lacks either link phrase, the TextView keeps whatever text the layout
        // gave it.
        if (!content.contains(str_user_license) || !content.contains(str_privacy_policy)) {
            return;
        }
        SpannableStringBuilder actions = UserLicenseAndPolicy.buildDualLinkText(content, str_user_license,
                str_privacy_policy, 0, 1);
        // The movement method lets the clickable spans built above respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(actions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                // Only the first result, fine location (requested first), is checked. On grant the
                // request method runs again, finds the permissions granted and starts location.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationPermission();
                } else {
                    Toast.makeText(this, R.string.denied_required_permission,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    QKAlertDialog.Builder disclaimerDialog;

    private void showDisclaimerDialog() {
        LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View disclaimView = inflate.inflate(R.layout.disclaimer_checkbox, null);
        TextView text = (TextView) disclaimView.findViewById(R.id.security_content);
        showDisclaimerText(text);

        disclaimerDialog = new QKAlertDialog.Builder(this);
        // Not cancelable, so Back or an outside tap cannot close the dialog without a choice.
        disclaimerDialog.setCancelable(false);
        disclaimerDialog.setTitle(getString(R.string.disclaimer_title));
        disclaimerDialog.setView(disclaimView);
        disclaimerCheckBox = (CheckBox) disclaimView
                .findViewById(R.id.disclaimer_checkbox);
        disclaimerCheckBox.setChecked(true);
        disclaimerDialog.setIcon(0);
        disclaimerDialog.setPositiveButton(
                getString(R.string.disclaimer_agree),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        boolean isCheck = disclaimerCheckBox.isChecked();
                        TraceLog.debug("onClick():isCheck=" + isCheck);
                        // Unchecking the box still runs startup tasks this time, but leaves the
                        // preference unset, so the dialog appears again on the next launch.
                        if (isCheck) {
                            XtimeUtils.putStringPreference(XTimeActivity.this, "Disclaimer_State", "true");
                        }
                        runStartupTasks();
                    }
                });
        disclaimerDialog.setNegativeButton(
                getString(R.string.message_box_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Declining closes the whole activity, so startup tasks never run.
                        XTimeActivity.this.finish();
                    }
                });
        disclaimerDialog.create();
        disclaimerDialog.show();
    }

    private void openAnnouncement() {
        Intent intent = new Intent();
        intent.setClass(this, AnnouncActivity.class);
        startActivityForResult(intent, REQUEST_ANNOUNCE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_DISCLAIMER_ACCEPTED saves agreement, and RESULT_EXIT closes the activity. Any
        // other code, including a plain cancel, changes nothing.
        switch (resultCode) {
            case RESULT_DISCLAIMER_ACCEPTED:
                XtimeUtils.putStringPreference(this, "Disclaimer_State",
                        "true");
                break;
            case RESULT_EXIT:
                finish();
                break;
            default:
                break;
        }
    }
}
