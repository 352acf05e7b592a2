package qiku.xtime.ui.worldclock;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qiku.xtime.db.worldclock.WorldClockDao;

@RunWith(RobolectricTestRunner.class)
public class WorldClockRulesTest {

    @Test
    public void gmtOffsetTextKeepsHalfAndQuarterHours() {
        // The dao form writes minutes after the dot, not decimal hours: "+5.30" is 5 h 30 min.
        assertEquals("+5.30", WorldClockDao.getGmtOffsetString("Asia/Kolkata"));
        assertEquals("+5.45", WorldClockDao.getGmtOffsetString("Asia/Kathmandu"));
        assertEquals("-9.30", WorldClockDao.getGmtOffsetString("Pacific/Marquesas"));
        CityInfo delhi = new CityInfo("1", "New Delhi", "Asia/Kolkata");
        CityInfo marquesas = new CityInfo("2", "Marquesas", "Pacific/Marquesas");
        // CityInfo keeps both forms: gmtText as hours and minutes, gmtOffset as decimal hours, so
        // "+5.30" becomes 5.5.
        assertEquals("GMT+05:30", delhi.gmtText);
        assertEquals(5.5f, Float.parseFloat(delhi.gmtOffset), 0f);
        assertEquals("GMT-09:30", marquesas.gmtText);
        // The sign covers the whole offset: -9 h 30 min is -9.5, not -8.5.
        assertEquals(-9.5f, Float.parseFloat(marquesas.gmtOffset), 0f);
    }

    /**
     * The array is copied, so each comparator sorts the same input; only names are returned so the
     * order reads as a plain list.
     */
    private static List<String> sorted(java.util.Comparator<CityInfo> comparator, CityInfo... cities) {
        List<CityInfo> list = new ArrayList<>(Arrays.asList(cities));
        Collections.sort(list, comparator);
        List<String> names = new ArrayList<>();
        for (CityInfo city : list) {
            names.add(city.name);
        }
        return names;
    }

    @Test
    public void comparatorsOrderByOffsetThenNameAndByName() {
        CityInfo[] cities = {
                new CityInfo("1", "Tokyo", "Asia/Tokyo"),
                new CityInfo("2", "Dhaka", "Asia/Dhaka"),
                new CityInfo("3", "Kathmandu", "Asia/Kathmandu"),
                new CityInfo("4", "Seoul", "Asia/Seoul"),
                new CityInfo("5", "New Delhi", "Asia/Kolkata"),
                new CityInfo("6", "Marquesas", "Pacific/Marquesas"),
        };
        // By offset: -9.5, 5.5, 5.75, 6, 9, 9; Seoul and Tokyo share +9 and fall back to name
        // order.
        assertEquals(Arrays.asList("Marquesas", "New Delhi", "Kathmandu", "Dhaka", "Seoul", "Tokyo"),
                sorted(new ZoneComparator(), cities));
        assertEquals(Arrays.asList("Dhaka", "Kathmandu", "Marquesas", "New Delhi", "Seoul", "Tokyo"),
                sorted(new NameComparator(), cities));
    }

    @Test
    public void indexBarOffersLettersOrWholeGmtHours() {
        LetterIndexerAnimView index = new LetterIndexerAnimView(RuntimeEnvironment.getApplication(), null);
        final List<String> touched = new ArrayList<>();
        index.setOnTouchingLetterChangedListener(new LetterIndexerAnimView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                touched.add(letter);
            }

            @Override
            public String getCurrentLetter() {
                return null;
            }
        });
        // A fixed 40 by 520 px size maps the touch points to fixed slots: y 1 is the top, 270 the
        // middle, 519 the bottom.
        index.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(520, View.MeasureSpec.EXACTLY));
        index.layout(0, 0, 40, 520);
        // A to Z and -11 to 14 both have 26 entries, so y 270 of 520 lands in slot 13: N, and -11
        // + 13 = 2.
        for (int type = 1; type <= 2; type++) {
            index.setRightViewType(type);
            for (float y : new float[] {1, 270, 519}) {
                long now = SystemClock.uptimeMillis();
                // Each tap is a DOWN and UP pair, so every y starts a fresh gesture.
                index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
                index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
            }
        }
        assertEquals(Arrays.asList("A", "N", "Z", "-11", "2", "14"), touched);
    }
}
