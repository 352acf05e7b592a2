package com.selrelia.android.weather.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.selrelia.android.weather.bean.CityWeatherInfoBean;
import com.selrelia.android.weather.bean.DelimitedKeyBean;
import com.selrelia.android.weather.bean.ResponseBean;
import com.selrelia.android.weather.standin.WeatherServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class WeatherInfoFetcherTest {
    private Application app;
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = WeatherServer.start();
        System.setProperty("selrelia.weather.url", server.baseUrl());
        // A device's wifi network carries its type name; the SDK's proxy check reads it.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    @After
    public void tearDown() {
        System.clearProperty("selrelia.weather.url");
        server.stop();
    }

    private void setAppKey(String key) throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("ZUIMEI_APPKEY", key);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    private static DelimitedKeyBean city(String code, long timestamp) {
        DelimitedKeyBean bean = new DelimitedKeyBean();
        bean.setExtraPart(code);
        bean.setTimeStamp(timestamp);
        return bean;
    }

    @Test
    public void requestRoundTripsThroughTheServer() throws Exception {
        setAppKey("key");
        ArrayList<DelimitedKeyBean> cities = new ArrayList<>();
        cities.add(city("101010100", 5L));
        cities.add(city("101020100", 6L));

        ResponseBean response = new WeatherInfoFetcher().requestWeather(app, cities);

        String query = server.lastQuery();
        assertEquals("0001", WeatherServer.param(query, "ProcCode"));
        assertEquals("101010100,101020100", WeatherServer.param(query, "city"));
        assertEquals("5,6", WeatherServer.param(query, "seruptime"));
        assertEquals(2, response.getmCityWeatherList().size());
        CityWeatherInfoBean beijing = response.getmCityWeatherList().get(0);
        assertEquals("北京", beijing.getmCityName());
        assertEquals("21", beijing.getmActualBean().getActual_temp_curr());
        assertEquals("25", beijing.getmForecastBeans().get(0).getForecast_temp_high());
    }

    @Test
    public void anErrorReplyKeepsTheServersResultCode() throws Exception {
        setAppKey("key");
        byte[] body = GzipUtil.gzipCompress("{\"rtnCode\":3,\"rtnMsg\":\"bad key\"}".getBytes("UTF-8"));
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        System.setProperty("selrelia.weather.url", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/?p=");
        ArrayList<DelimitedKeyBean> cities = new ArrayList<>();
        cities.add(city("101010100", 5L));
        try {
            assertEquals(3, new WeatherInfoFetcher().requestWeather(app, cities).getResultCode());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void aFailedRequestDoesNotStopTheNextOneOnTheSameOperation() throws Exception {
        setAppKey("key");
        HashMap<String, String> params = new HashMap<>();
        params.put("&city=", "101010100");
        String request = Communicate.buildRequestUrl(app, params, false);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpOperation operation = new HttpOperation(app);
        try {
            operation.get("http://127.0.0.1:" + closedPort + "/");
        } catch (Exception expected) {
        }

        assertTrue(operation.get(request).contains("\"cityCode\":\"101010100\""));
    }

    @Test
    public void withoutAnAppKeyNoRequestIsMade() throws Exception {
        setAppKey("");
        HashMap<String, String> params = new HashMap<>();
        params.put("&city=", "101010100");

        assertNull(Communicate.getResponse(app, params));
        assertNull(server.lastQuery());
        assertTrue(new WeatherInfoFetcher().requestWeather(app, new ArrayList<DelimitedKeyBean>()) == null);
    }
}
