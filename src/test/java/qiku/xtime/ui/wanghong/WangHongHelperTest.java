package qiku.xtime.ui.wanghong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qiku.xtime.ui.alarmclock.Alarm;

/**
 * Covers pickBean selection, ad validity windows and saving or loading the bean.
 */
@RunWith(RobolectricTestRunner.class)
public class WangHongHelperTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Today shifted by whole days, in the yyyy.MM.dd form the beans carry. For example, -1 is
     * yesterday.
     */
    private static String date(long offsetDays) {
        return new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() + offsetDays * DAY));
    }

    /**
     * Start and end times span the whole day, so only the dates decide an ad's window.
     */
    private static WangHongBean bean(String startId, boolean ad, String startDate, String endDate) {
        WangHongBean bean = new WangHongBean();
        bean.setName("Video " + startId);
        bean.setImage("");
        bean.setVideo("http://127.0.0.1/" + startId + ".mp4");
        bean.setAvatar("");
        bean.setStart_id(startId);
        bean.setAd(ad);
        bean.setStartDate(startDate);
        bean.setStartTime("00:00:00");
        bean.setEndDate(endDate);
        bean.setEndTime("23:59:59");
        return bean;
    }

    private static ArrayList<WangHongBean> list(WangHongBean... beans) {
        return new ArrayList<WangHongBean>(Arrays.asList(beans));
    }

    /** An enabled every-day video alarm (alertway 3), so its next ring is within a day. */
    private void enableVideoAlarm() {
        ContentValues values = new ContentValues();
        values.put("hour", 6);
        values.put("minutes", 30);
        // 127 sets all seven day bits (0b1111111), so the alarm repeats every day.
        values.put("daysofweek", 127);
        values.put("enabled", 1);
        values.put("alertway", 3);
        context.getContentResolver().insert(Alarm.AlarmColumns.CONTENT_URI, values);
    }

    @Test
    public void pickBeanWithAnEmptyListOrOnlyTheStoredVideoGivesNothing() {
        // An empty list yields null.
        assertNull(WangHongHelper.pickBean(context, new ArrayList<WangHongBean>()));

        WangHongBean stored = bean("1007", false, "", "");
        WangHongHelper.saveBean(context, stored);
        // A list holding only the stored start_id yields null. Any other id is returned as the
        // same instance.
        assertNull(WangHongHelper.pickBean(context, list(bean("1007", false, "", ""))));
        WangHongBean other = bean("1008", false, "", "");
        assertSame(other, WangHongHelper.pickBean(context, list(bean("1007", false, "", ""), other)));
    }

    @Test
    public void withOnlyAdsAnAdIsPickedWhenItsWindowCoversTheNextVideoAlarm() {
        // The window runs from yesterday to two days from now.
        WangHongBean ad = bean("2001", true, date(-1), date(2));
        // No video alarm is set: an ad is never a random pick.
        assertNull(WangHongHelper.pickBean(context, list(ad)));

        enableVideoAlarm();
        assertSame(ad, WangHongHelper.pickBean(context, list(ad)));
        // A phone list without this model rejects the ad.
        ad.setPhone("Other phone 1,Other phone 2");
        assertNull(WangHongHelper.pickBean(context, list(ad)));
    }

    @Test
    public void anExpiredAdIsSkippedAndOutsideItsValidPeriod() {
        enableVideoAlarm();
        // This window ended yesterday, so the non-ad video is picked instead.
        WangHongBean expired = bean("2001", true, date(-3), date(-1));
        WangHongBean video = bean("1007", false, "", "");
        assertSame(video, WangHongHelper.pickBean(context, list(expired, video)));

        assertTrue(WangHongHelper.isOutsideValidPeriod(expired));
        assertFalse(WangHongHelper.isOutsideValidPeriod(bean("2002", true, date(-1), date(1))));
        // A non-ad with empty dates is never outside its period.
        assertFalse(WangHongHelper.isOutsideValidPeriod(video));
    }

    @Test
    public void aSavedBeanRoundTripsAndAnUnreadableOneGivesTheDefault() {
        WangHongBean saved = bean("1007", true, date(0), date(1));
        saved.setName("Sunrise run");
        saved.setAdText("Try it");
        WangHongHelper.saveBean(context, saved);
        WangHongBean loaded = WangHongHelper.loadBean(context);
        assertEquals("Sunrise run", loaded.getName());
        assertEquals("Try it", loaded.getAdText());
        assertEquals(date(1), loaded.getEndDate());

        // Truncated JSON under the stored key makes loadBean fall back to the default bean, whose
        // start_id is "0".
        context.getSharedPreferences("key_wanghong", Context.MODE_PRIVATE).edit()
                .putString(WangHongHelper.KEY_WANGHONG_DATE, "{\"name\":\"half\"}").commit();
        assertEquals("0", WangHongHelper.loadBean(context).getStart_id());
    }
}
