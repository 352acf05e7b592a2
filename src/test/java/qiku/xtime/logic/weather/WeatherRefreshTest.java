package qiku.xtime.logic.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.amap.api.location.AMapLocationClient;
import com.dalrira.serversdk.custom.AppConf;
import com.dalrira.serversdk.custom.standin.AppServer;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import qiku.xtime.logic.weather_appconf.WeatherDataUtil;
import qiku.xtime.logic.weather_appconf.WeatherInfo;
import qiku.xtime.logic.weather_appconf.WeatherManager;

/**
 * Runs the weather refresh end to end: alarm broadcast, location service, the local test server's
 * inland weather row, then the stored record.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherRefreshTest {
    private Application app;
    private AppServer server;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The locale is saved here and restored in tearDown; every test runs under Locale.CHINA
        // because the asserted city and weather texts are Chinese.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        server = AppServer.start(new File("src/test/resources/standin"));
        // The server URL reaches the weather code only through this system property, so tearDown
        // clears it before the server stops.
        System.setProperty(AppConf.URL_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(AppConf.URL_PROPERTY);
        // weatherAlarm sets this property; clearing it keeps one test's place out of the next.
        System.clearProperty(AMapLocationClient.LOCATION_PROPERTY);
        server.stop();
        Locale.setDefault(locale);
    }

    /**
     * Polls for up to 5000 ms, draining the main looper every 10 ms, and fails with "timed out"
     * after a false answer past the deadline.
     */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Today's weather once both the response and the city are stored, else null. */
    private WeatherInfo stored() {
        WeatherInfo info = WeatherManager.getInstance(app).getLastWeatherData();
        // A record with a null or empty city name counts as not stored yet.
        return info != null && info.getCityName() != null && !info.getCityName().isEmpty() ? info : null;
    }

    /** Rings the weather alarm with the location stand-in at the given place, until its request. */
    private void weatherAlarm(String place, int requests) throws Exception {
        // Fields are '|'-separated in the order requestWeatherJson takes them: province, city,
        // district, adcode, latitude, longitude.
        System.setProperty(AMapLocationClient.LOCATION_PROPERTY, place);
        app.sendBroadcast(new Intent(WeatherDataReceiver.ACTION_ALARM_WEATHER).setClass(app, WeatherDataReceiver.class));
        ShadowLooper.idleMainLooper();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationServiceXtime.class.getName(), started.getComponent().getClassName());

        // Robolectric records the service start but does not run it, so the service is created and
        // started here.
        Robolectric.buildService(LocationServiceXtime.class, started).create().startCommand(0, 1);
        // The requests count is cumulative over the test, so the calls pass 1, 2, then 3.
        await(() -> server.requests.size() == requests);
        assertTrue(server.requests.get(requests - 1).startsWith("/r/weather/inland?"));
    }

    @Test
    public void weatherAlarmStoresTheWeatherOfTheLocatedCity() throws Exception {
        weatherAlarm("北京市|北京市|东城区|110000|39.93|116.42", 1);
        await(() -> stored() != null && "北京市".equals(stored().getLocationText()));
        assertTrue(server.requests.get(0).contains("adcode=110000"));
        assertEquals("北京市", PreferenceManager.getDefaultSharedPreferences(app).getString("xtime_weather_city", null));
        WeatherInfo beijing = stored();
        assertEquals("晴", beijing.getDayWeatherType());
        assertEquals("-6", beijing.getTempLow());
        assertEquals("5", beijing.getTempHigh());

        weatherAlarm("四川省|成都市|武侯区|510100|30.64|104.04", 2);
        await(() -> stored() != null && "成都市".equals(stored().getLocationText()));
        assertTrue(server.requests.get(1).contains("adcode=510100"));
        WeatherInfo chengdu = stored();
        assertEquals("小雨", chengdu.getDayWeatherType());
        assertEquals("7", chengdu.getTempLow());
        assertEquals("12", chengdu.getTempHigh());

        // A place the weather API has no row for: nothing is stored, the Chengdu record stays.
        String record = WeatherDataUtil.getWeatherData(app).first;
        weatherAlarm("西藏自治区|阿里地区|改则县|542526|32.30|84.06", 3);
        // Nothing signals that an unanswered place was handled, so the test waits briefly and
        // drains the looper before comparing.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        assertEquals(record, WeatherDataUtil.getWeatherData(app).first);
        assertEquals("成都市", stored().getLocationText());
    }

    @Test
    public void failedRequestKeepsTheStoredRecord() throws Exception {
        WeatherManager manager = WeatherManager.getInstance(app);
        // A first successful request gives the record that the failing request must leave
        // untouched.
        manager.requestWeatherJson("广东省", "深圳市", "南山区", "440305", 22.53, 113.93);
        await(() -> stored() != null);
        String record = WeatherDataUtil.getWeatherData(app).first;

        server.setFailing(true);
        manager.requestWeatherJson("北京市", "北京市", "", "110000", 39.9, 116.4);
        await(() -> server.requests.size() == 2);
        // The failure may be handled after the request is counted, so the test pauses and idles
        // before checking.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();

        assertEquals(record, WeatherDataUtil.getWeatherData(app).first);
        // The stored city name is in pinyin form, so it still reads Nanshan after the Beijing
        // request fails.
        assertEquals("NanShanQu", stored().getCityName());
    }
}
