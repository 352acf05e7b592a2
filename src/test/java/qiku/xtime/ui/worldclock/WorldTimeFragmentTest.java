package qiku.xtime.ui.worldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import qiku.xtime.logic.utils.DisplayModeController;
import qiku.xtime.ui.alarmclock.AlarmApplication;
import qiku.xtime.ui.view.WorldTimeTopView;

/**
 * Runs the world clock list and the city picker together, hosted in a plain FragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldTimeFragmentTest {

    @Before
    public void setUp() {
        // Clears the cached city list, so each fragment reads the saved cities rather than state
        // left by another test.
        AlarmApplication.setWorldClocks(null);
        // The 24-hour setting makes rows show HH:mm, the same format tokyoTime() builds.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.TIME_12_24, "24");
    }

    static ActivityController<FragmentActivity> host(WorldTimeFragment fragment) {
        ActivityController<FragmentActivity> controller =
                Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static List<String> rows(WorldTimeFragment fragment, int id) {
        ListView list = fragment.getView().findViewById(R.id.worldclock_city_list);
        List<String> texts = new ArrayList<>();
        // Rows are built with no recycled view, independent of the ListView's own layout.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void cityPickedInPickerShowsWithItsZoneTimeAndSurvivesRestart() {
        WorldTimeFragment fragment = new WorldTimeFragment();
        ActivityController<FragmentActivity> controller = host(fragment);
        FragmentActivity activity = controller.get();

        fragment.getView().findViewById(R.id.worldclock_add_city).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectTimeZoneActivity.class.getName(), started.intent.getComponent().getClassName());

        SelectTimeZoneActivity picker =
                Robolectric.buildActivity(SelectTimeZoneActivity.class, started.intent).setup().get();
        ListView cities = picker.findViewById(R.id.listView);
        int tokyo = -1;
        for (int i = 0; i < cities.getAdapter().getCount(); i++) {
            if ("Tokyo".equals(((CityInfo) cities.getAdapter().getItem(i)).name)) {
                tokyo = i;
            }
        }
        // The row position is passed as its id too.
        cities.performItemClick(null, tokyo, tokyo);
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Asia/Tokyo", result.getStringExtra("time_zone_id"));

        // The times taken before and after delivery bracket it, so crossing a minute boundary
        // during the call still passes.
        String before = tokyoTime();
        // Hands the picker's result to the host as the framework would when the picker returns.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        String after = tokyoTime();
        assertEquals(List.of("Tokyo"), rows(fragment, R.id.worldclock_item_name));
        String shown = rows(fragment, R.id.worldclock_item_time).get(0);
        assertTrue(shown, shown.equals(before) || shown.equals(after));
        assertEquals(List.of("GMT+09:00"), rows(fragment, R.id.worldclock_item_gmt));

        // Destroying the host and clearing the cache makes the second fragment load the city from
        // storage, which proves the pick was saved.
        controller.pause().stop().destroy();
        AlarmApplication.setWorldClocks(null);
        WorldTimeFragment again = new WorldTimeFragment();
        host(again);
        assertEquals(List.of("Tokyo"), rows(again, R.id.worldclock_item_name));
    }

    @Test
    public void tappedRowIsReplacedByThePickedCity() {
        // entries 57 and 27 of R.array.city_ids: Tokyo and Paris
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dalrira.android.xtime_worldclock", 0)
                .edit().putString("cities", "57").commit();
        WorldTimeFragment fragment = new WorldTimeFragment();
        FragmentActivity activity = host(fragment).get();
        ListView list = fragment.getView().findViewById(R.id.worldclock_city_list);
        // Tapping a row, unlike the add button, sends that row's zone to the picker.
        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("Asia/Tokyo", started.intent.getStringExtra("time_zone_id"));

        SelectTimeZoneActivity picker =
                Robolectric.buildActivity(SelectTimeZoneActivity.class, started.intent).setup().get();
        ListView cities = picker.findViewById(R.id.listView);
        for (int i = 0; i < cities.getAdapter().getCount(); i++) {
            if ("Paris".equals(((CityInfo) cities.getAdapter().getItem(i)).name)) {
                cities.performItemClick(null, i, i);
            }
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Only one row remains: Paris replaced Tokyo rather than being added.
        assertEquals(List.of("Paris"), rows(fragment, R.id.worldclock_item_name));
    }

    @Test
    public void timeChangedFlagRefreshesTheHeaderOnResume() {
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            ActivityController<FragmentActivity> controller = host(new WorldTimeFragment());
            // The header is reached through a static field, so it is the view built by this host.
            WorldTimeTopView header = (WorldTimeTopView) DisplayModeController.worldClockView;
            assertEquals("New Delhi", header.getMainCountry_tv().getText().toString());

            // Pausing and then resuming replays onResume, which is where the flag is read.
            controller.pause();
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            // The flag is static; the assertion below checks that the resume resets it, or it
            // would leak into other tests.
            WorldTimeFragment.timeChanged = true;
            controller.resume();
            assertEquals("Tokyo", header.getMainCountry_tv().getText().toString());
            assertFalse(WorldTimeFragment.timeChanged);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    private static String tokyoTime() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return format.format(new Date());
    }
}
