package qiku.xtime.logic.holiday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import qiku.xtime.ui.alarmclock.Alarm;
import qiku.xtime.ui.alarmclock.AlarmApplication;
import qiku.xtime.logic.holiday.standin.HolidayApiServer;

@RunWith(RobolectricTestRunner.class)
public class HolidayTest {
    private Context context;
    private HolidayApiServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // holidayTable is static and would otherwise carry days loaded by an earlier test.
        HolidayPreferences.holidayTable.clear();
        data = File.createTempFile("holidays", ".json");
    }

    @After
    public void tearDown() {
        // Only the service test creates a server.
        if (server != null) server.stop();
        System.clearProperty("xtime.holiday.url");
        data.delete();
    }

    @Test
    public void bundledFileGivesRestWorkAndNormalDays() {
        HolidayUtils.getHolidayCache(context);
        assertNotNull(((AlarmApplication) context).getHolidayManager());
        // Months here are 1-based, unlike the Calendar months below. 1 is rest, -10 is a make-up
        // workday, and 0 is a normal day.
        assertEquals(1, HolidayPreferences.getDayState(2026, 2, 16));   // Spring Festival
        assertEquals(-10, HolidayPreferences.getDayState(2026, 2, 14)); // make-up Saturday
        assertEquals(0, HolidayPreferences.getDayState(2026, 3, 3));
        assertEquals(1, HolidayPreferences.getDayState(2027, 10, 1));
    }

    @Test
    public void holidayAwareRepeatSkipsHolidaysAndRingsOnMakeUpDays() {
        HolidayPreferences cache = HolidayUtils.getHolidayCache(context);
        Alarm.DaysOfWeek holidayAware = new Alarm.DaysOfWeek(Alarm.DaysOfWeek.HOLIDAY);
        // from National Day, Thursday October 1: the next ring is Thursday October 8, the first workday
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.OCTOBER, 1, 7, 0, 0);
        // October 1 to October 8 is 7 days.
        assertEquals(7, holidayAware.nextNonHolidayOffset(day, HolidayUtils.getHolidayFlags(cache, day)));
        // on the make-up Saturday October 10 itself: it rings that day
        day.set(2026, Calendar.OCTOBER, 10, 7, 0, 0);
        assertEquals(0, holidayAware.nextNonHolidayOffset(day, HolidayUtils.getHolidayFlags(cache, day)));
        assertEquals(2, new Alarm.DaysOfWeek(31).daysUntilNext(day));
    }

    @Test
    public void holidayFlagsRunIntoTheNextMonthAfterAShortMonth() {
        HolidayPreferences cache = HolidayUtils.getHolidayCache(context);
        // skipping Thursday April 30 passes over Labour Day (May 1-5): the next ring is Wednesday May 6
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.APRIL, 30, 7, 0, 0);
        // April 30 to May 6 is 6 days. The flags must cover May even though April ends on day 30.
        assertEquals(6, new Alarm.DaysOfWeek(Alarm.DaysOfWeek.HOLIDAY).findSkipOffset(day, HolidayUtils.getHolidayFlags(cache, day)));
    }

    @Test
    public void serviceStoresNewerYearAndKeepsCacheWhenServerFails() throws Exception {
        int year = currentYear();
        // The time stamp is stored as given under "updatetime" + year. The next year's data marks
        // day 4 of month 1 as work and days 1 and 2 as rest.
        Files.write(data.toPath(), ("{\"time\":\"1900000000000\",\"data\":["
                + "{\"year\":" + year + ",\"holiday\":[{\"month\":3,\"rest\":\"3\",\"work\":\"\"}]},"
                + "{\"year\":" + (year + 1) + ",\"holiday\":[{\"month\":1,\"rest\":\"1,2\",\"work\":\"4\"}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        server = new HolidayApiServer(data);
        System.setProperty("xtime.holiday.url", server.url());
        // The bundled data is loaded first, so the service's result is compared against an
        // existing cache.
        HolidayUtils.getHolidayCache(context);
        runService();
        SharedPreferences prefs = prefs();
        assertEquals(1900000000000L, prefs.getLong("updatetime" + (year + 1), 0));
        assertEquals(-10, HolidayPreferences.getDayState(year + 1, 1, 4));
        assertEquals(1, HolidayPreferences.getDayState(year, 3, 3));

        // Without the file the server cannot serve data, so the stored string and the day state
        // must stay as they were.
        data.delete();
        String before = prefs.getString("jiaandban" + year, "");
        runService();
        assertEquals(before, prefs().getString("jiaandban" + year, ""));
        assertEquals(1, HolidayPreferences.getDayState(year, 3, 3));
    }

    private void runService() throws InterruptedException {
        ServiceController<UpdateWeekDayService> controller = Robolectric.buildService(UpdateWeekDayService.class);
        // the download runs on its own thread; it rebuilds the application's cache when done
        ((AlarmApplication) context).setHolidayManager(null);
        controller.create().startCommand(0, 1);
        for (int i = 0; i < 100 && ((AlarmApplication) context).getHolidayManager() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(((AlarmApplication) context).getHolidayManager());
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("com.dalrira.android.xtime_holiday_preference", Context.MODE_PRIVATE);
    }

    private static int currentYear() {
        // Time uses the default zone, so the year agrees with the one the service sees.
        Time time = new Time();
        time.set(System.currentTimeMillis());
        return time.year;
    }
}
