package qiku.xtime.ui.analogworldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import qiku.xtime.logic.utils.DisplayModeController;
import qiku.xtime.ui.alarmclock.AlarmApplication;

@RunWith(RobolectricTestRunner.class)
public class AnalogWorldClockFragmentTest {
    /**
     * Captured when the test is constructed so the default zone changed below is restored after
     * every test.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void analogTabShowsTheDialOverTheSavedCitiesAndFollowsTheDisplayMode() {
        // A fixed local zone makes the header's main city "Beijing" on any host.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // The static world-clock list is reset before the saved cities are written.
        AlarmApplication.setWorldClocks(null);
        // Paris is entry 27 of R.array.city_ids
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dalrira.android.xtime_worldclock",
                Context.MODE_PRIVATE).edit().putString("cities", "27").commit();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AnalogWorldClockFragment fragment = new AnalogWorldClockFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // Runs posted work so the header and the city list are built.
        ShadowLooper.idleMainLooper();

        // The header is read from a static field. It must be bound to this activity, not a
        // leftover one.
        WorldTimeTopViewAnalog header = (WorldTimeTopViewAnalog) DisplayModeController.worldClockView;
        assertSame(activity, header.getContext());
        assertEquals(View.VISIBLE, header.getAnalogClock().getVisibility());
        assertEquals("Beijing", header.getMainCountry_tv().getText().toString());
        ListView list = fragment.getView().findViewById(R.id.worldclock_city_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Paris", ((TextView) row.findViewById(R.id.worldclock_item_name)).getText().toString());

        // Digital mode hides the dial and shows the digital clock fully opaque. Turning it off
        // brings the dial back.
        DisplayModeController.setMode(true);
        assertEquals(View.GONE, header.getAnalogClock().getVisibility());
        assertEquals(1f, header.getDigitalClock().getAlpha(), 0f);
        DisplayModeController.setMode(false);
        assertEquals(View.VISIBLE, header.getAnalogClock().getVisibility());
    }
}
