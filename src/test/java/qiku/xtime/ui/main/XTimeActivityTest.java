package qiku.xtime.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import qiku.xtime.logic.holiday.UpdateWeekDayService;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.alarmclock.AlarmApplication;
import qiku.xtime.ui.alarmclock.AlarmJobsTest;
import qiku.xtime.ui.alarmclock.AlarmClockFragment;
import qiku.xtime.ui.alarmclock.AlarmClockFragmentOld;
import qiku.xtime.ui.countdown.CountDownImageRotateFragment;
import qiku.xtime.ui.showring.WangHongPreviewActivity;
import qiku.xtime.ui.stopwatch.StopWatchFiveFragment;

/** The main screen as the launcher starts it: tabs, start tab, first-run consent, elder mode. */
@RunWith(RobolectricTestRunner.class)
public class XTimeActivityTest {

    /**
     * Runs before each test because the cursor is static and would otherwise hold rows from the
     * previous test's application.
     */
    @Before
    public void freshAlarmCursor() {
        // The shared alarm cursor is static: drop the one an earlier test's app left behind.
        AlarmApplication.setCursor(null);
    }

    @After
    public void finishListThreads() throws InterruptedException {
        AlarmJobsTest.finishListThreads();
    }

    /**
     * setup() takes the activity through create, start, resume and visible. Idling the main looper
     * then runs work posted during start-up, so the tabs and pages are in place before any
     * assertion.
     */
    private static XTimeActivity launch(Intent intent) {
        XTimeActivity activity = Robolectric.buildActivity(XTimeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static List<String> tabTitles(Activity activity) {
        List<String> titles = new ArrayList<>();
        collectTexts(activity.findViewById(R.id.tabpageindicator), titles);
        return titles;
    }

    /**
     * Walks depth first, so titles come out in view order. Every TextView under the view is
     * collected, nested ones included.
     */
    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:<pager id>:<item id>". This lookup
     * relies on the item id being the page position, and it returns null for a page that has not
     * been created yet.
     */
    private static Fragment currentPage(XTimeActivity activity) {
        ViewPager pager = activity.findViewById(R.id.tab_pager);
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.tab_pager + ":" + pager.getCurrentItem());
    }

    @Test
    public void consentGivenShowsFourTabsAndTheAlarmList() {
        XTimeActivity activity = launch(new Intent());
        assertFalse(activity.isFinishing());
        assertEquals(List.of("Alarm", "World clock", "Stopwatch", "Countdown"), tabTitles(activity));
        assertTrue(currentPage(activity) instanceof AlarmClockFragment);
        ListView alarms = currentPage(activity).getView().findViewById(R.id.alarms_list);
        assertEquals(3, alarms.getAdapter().getCount());

        // Tapping a tab title turns the pager to that page.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabpageindicator)).getChildAt(0);
        // Child 0 of the indicator is the strip of tabs. Child 2 there is the third title,
        // "Stopwatch".
        tabs.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(currentPage(activity) instanceof StopWatchFiveFragment);
    }

    @Test
    public void startIndexThreeOpensTheCountdownTab() {
        // Index 3 is the fourth tab, Countdown, in the order the first test asserts.
        XTimeActivity activity = launch(new Intent().putExtra("start_index", 3).putExtra("auto_timer", true));
        assertTrue(currentPage(activity) instanceof CountDownImageRotateFragment);
        // auto_timer hands the countdown its pending auto start (it starts once its views settle).
        assertTrue(((CountDownImageRotateFragment) currentPage(activity)).autoStartPending);
    }

    @Test
    public void aRunningStopwatchBeatsARunningCountdownAndANewIntentTurnsThePage() {
        // State 1 in both stores marks the countdown and the stopwatch as running. The stopwatch
        // was started 5000 ms ago on the elapsed-realtime clock.
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.dalrira.android.xtime_countdown", Context.MODE_PRIVATE).edit()
                .putInt("state", 1).commit();
        app.getSharedPreferences("com.dalrira.android.xtime_stopwatch", Context.MODE_PRIVATE).edit()
                .putInt("sw_state", 1).putLong("sw_start_time", SystemClock.elapsedRealtime() - 5000)
                .commit();
        ActivityController<XTimeActivity> controller =
                Robolectric.buildActivity(XTimeActivity.class, new Intent()).setup();
        XTimeActivity activity = controller.get();
        // With both running, the pager opens on the stopwatch (2), not the countdown (3).
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.tab_pager)).getCurrentItem());

        // newIntent goes to the same activity instance, and its start_index 1 turns the pager to
        // World clock.
        controller.newIntent(new Intent().putExtra("start_index", 1));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.tab_pager)).getCurrentItem());
    }

    /**
     * Shows the consent dialog, checks that nothing was started before the answer, then clicks the
     * given button and idles so the answer's effects land.
     */
    private static XTimeActivity launchFirstRunAndAnswer(int button) {
        // The consent dialog comes up outside the default mode or when the express dialog is on.
        ShadowSystemProperties.override("persist.qiku.express.dialog", "1");
        XTimeActivity activity = launch(new Intent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Application app = RuntimeEnvironment.getApplication();
        // peek leaves the queue as it is, so the tests after the answer still see the first
        // service started.
        assertNull(shadowOf(app).peekNextStartedService());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Checks only the first scheduled alarm whose PendingIntent carries ACTION_ALARM_WEATHER. It
     * must repeat every 4 × 3600 × 1000 = 14,400,000 ms (4 hours) as RTC_WAKEUP, and the result is
     * false when no such alarm exists.
     */
    private static boolean weatherAlarmScheduled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && XTimeActivity.ACTION_ALARM_WEATHER
                    .equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.interval == 4 * 3600 * 1000L && alarm.type == AlarmManager.RTC_WAKEUP;
            }
        }
        return false;
    }

    @Test
    @Config(qualifiers = "zh")
    public void decliningConsentFinishesWithoutTheStartUp() {
        XTimeActivity activity = launchFirstRunAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(weatherAlarmScheduled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The consent flag must not be stored as true once the user declines.
        assertFalse(XtimeUtils.getBooleanPreference(activity, "Disclaimer_State"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void acceptingConsentRunsTheStartUp() {
        XTimeActivity activity = launchFirstRunAndAnswer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        assertTrue(XtimeUtils.getBooleanPreference(activity, "Disclaimer_State"));
        assertTrue(weatherAlarmScheduled());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateWeekDayService.class.getName(), service.getComponent().getClassName());
        // The first-run video-alarm guide opens, and location permission is asked for.
        Intent guide = null;
        boolean locationAsked = false;
        // Drains every started activity without assuming their order. guide stays null if the
        // video-alarm guide is not among them, and then the check below fails on the null.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null
                    && WangHongPreviewActivity.class.getName().equals(i.getComponent().getClassName())) {
                guide = i;
            }
            // requestPermissions starts an activity with this platform action, which is how a
            // permission request shows up here.
            locationAsked |= "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction());
        }
        assertTrue(guide.getBooleanExtra("isBootPager", false));
        assertTrue(locationAsked);
    }

    @Test
    public void elderModeOpensTheOldMainScreen() {
        ShadowSystemProperties.override("persist.qiku.oldman.mode", "1");
        // Only create() is run: the activity finishes there and forwards to the elder screen by
        // action.
        XTimeActivity main = Robolectric.buildActivity(XTimeActivity.class, new Intent()).create().get();
        assertTrue(main.isFinishing());
        Intent old = shadowOf(main).getNextStartedActivity();
        assertEquals("com.dalrira.android.alarmclock.AlarmClock.old", old.getAction());

        Application app = RuntimeEnvironment.getApplication();
        // The action has to resolve through the manifest to XTimeActivityOld, or the forward would
        // lead nowhere.
        assertEquals(XTimeActivityOld.class.getName(),
                app.getPackageManager().resolveActivity(old, 0).activityInfo.name);
        XTimeActivityOld elder = Robolectric.buildActivity(XTimeActivityOld.class, old).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(elder.isFinishing());
        assertEquals(List.of("Alarm"), tabTitles(elder));
        // The elder screen has a single tab, so its first fragment is the alarm page.
        Fragment page = elder.getSupportFragmentManager().getFragments().get(0);
        assertTrue(page instanceof AlarmClockFragmentOld);
        assertNotNull(page.getView().findViewById(R.id.alarms_list));
        // With no city stored yet, the elder screen asks for location.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(elder).getNextStartedActivity().getAction());
    }
}
