package qiku.xtime.ui.worldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrira.android.xtime.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import qiku.xtime.ui.alarmclock.AlarmApplication;

/**
 * Covers sorting, text filtering and the zone index of the city list.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectTimeZoneActivityTest {
    private SelectTimeZoneActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        // The shared world-clock list is reset so every test starts from the same state.
        AlarmApplication.setWorldClocks(null);
        activity = Robolectric.buildActivity(SelectTimeZoneActivity.class).setup().get();
        list = activity.findViewById(R.id.listView);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((CityInfo) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /** The filter runs on its own thread and publishes through the main looper. */
    private List<String> type(String text, int expectedRows) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.city_search)).setText(text);
        // Waits up to 100 × 10 ms, about one second, for the filter thread to publish the expected
        // row count.
        for (int i = 0; i < 100 && list.getAdapter().getCount() != expectedRows; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return names();
    }

    @Test
    public void sortsByZoneThenByNameFromThePopup() {
        List<String> byZone = names();
        // 63 cities in zone order, west to east: New Delhi (+5:30) comes before Kathmandu (+5:45).
        assertEquals(63, byZone.size());
        assertEquals("Pago Pago", byZone.get(0));
        assertEquals("Kiritimati", byZone.get(byZone.size() - 1));
        assertTrue(byZone.indexOf("New Delhi") < byZone.indexOf("Kathmandu"));

        activity.findViewById(R.id.menuview_btn).performClick();
        activity.sortPopup.getContentView().findViewById(R.id.tv_sort_name).performClick();
        ShadowLooper.idleMainLooper();
        List<String> byName = names();
        assertEquals(63, byName.size());
        assertEquals("Adelaide", byName.get(0));
        assertEquals("Yangon", byName.get(byName.size() - 1));
    }

    @Test
    public void filtersByTypedTextAndShowsNoResult() throws Exception {
        View noResult = activity.findViewById(R.id.no_result);
        // Matching ignores case and finds the text anywhere in the name. The current zone order is
        // kept: Toronto, Stockholm, Tokyo.
        assertEquals(List.of("Toronto", "Stockholm", "Tokyo"), type("to", 3));
        assertEquals(List.of("Tokyo"), type("tok", 1));
        assertEquals(List.of("Toronto", "Stockholm", "Tokyo"), type("To", 3));
        // When no city matches, the list is hidden and no_result is shown; clearing the text
        // reverses both.
        assertEquals(0, type("zzz", 0).size());
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(63, type("", 63).size());
        assertEquals(View.GONE, noResult.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void clearingTheSearchInNameSortShowsAllCities() throws Exception {
        activity.findViewById(R.id.menuview_btn).performClick();
        activity.sortPopup.getContentView().findViewById(R.id.tv_sort_name).performClick();
        ShadowLooper.idleMainLooper();
        // In name sort the filtered rows are alphabetical, and clearing the text restores all 63
        // in name order.
        assertEquals(List.of("Stockholm", "Tokyo", "Toronto"), type("to", 3));
        List<String> all = type("", 63);
        assertEquals(63, all.size());
        assertEquals("Adelaide", all.get(0));
    }

    @Test
    public void zoneIndexJumpsToTheFirstCityOfThatHour() {
        View index = activity.findViewById(R.id.rightCharacterListView);
        // entry 16 of -11..14 is "+5"
        float y = index.getHeight() * (16.5f / 26);
        long now = SystemClock.uptimeMillis();
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Laying out again makes the list reflect the jump before the position is probed.
        list.layout(0, 0, list.getWidth(), list.getHeight());
        // the target row sits 5 px below the top edge
        int top = list.pointToPosition(list.getWidth() / 2, 10);
        // Karachi is the first city in the +5 group.
        assertEquals("Karachi", ((CityInfo) list.getAdapter().getItem(top)).name);
    }
}
