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

@RunWith(RobolectricTestRunner.class)
public class WeatherRefreshTest {
    private Application app;
    private AppServer server;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        server = AppServer.start(new File("src/test/resources/standin"));
        System.setProperty(AppConf.URL_PROPERTY, server.baseUrl());
        System.setProperty(AMapLocationClient.LOCATION_PROPERTY, "广东省|深圳市|南山区|440305|22.53|113.93");
    }

    @After
    public void tearDown() {
        System.clearProperty(AppConf.URL_PROPERTY);
        System.clearProperty(AMapLocationClient.LOCATION_PROPERTY);
        server.stop();
        Locale.setDefault(locale);
    }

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
        return info != null && info.getCityName() != null && !info.getCityName().isEmpty() ? info : null;
    }

    @Test
    public void weatherAlarmStoresTheWeatherOfTheLocatedCity() throws Exception {
        app.sendBroadcast(new Intent(WeatherDataReceiver.ACTION_ALARM_WEATHER).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationServiceXtime.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(LocationServiceXtime.class, started).create().startCommand(0, 1);
        await(() -> stored() != null);

        assertTrue(server.requests.get(0).startsWith("/r/weather/inland?"));
        assertTrue(server.requests.get(0).contains("adcode=440305"));
        assertEquals("深圳市", PreferenceManager.getDefaultSharedPreferences(app).getString("xtime_weather_city", null));
        WeatherInfo today = stored();
        assertEquals("多云", today.getDayWeatherType());
        assertEquals("16", today.getTempLow());
        assertEquals("25", today.getTempHigh());
        assertEquals("NanShanQu", today.getCityName());
    }

    @Test
    public void failedRequestKeepsTheStoredRecord() throws Exception {
        WeatherManager manager = WeatherManager.getInstance(app);
        manager.requestWeatherJson("广东省", "深圳市", "南山区", "440305", 22.53, 113.93);
        await(() -> stored() != null);
        String stored = WeatherDataUtil.getWeatherData(app).first;

        server.setFailing(true);
        manager.requestWeatherJson("北京市", "北京市", "", "110000", 39.9, 116.4);
        await(() -> server.requests.size() == 2);
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();

        assertEquals(stored, WeatherDataUtil.getWeatherData(app).first);
        assertEquals("NanShanQu", stored().getCityName());
    }
}
