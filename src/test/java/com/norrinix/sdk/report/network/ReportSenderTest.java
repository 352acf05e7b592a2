package com.norrinix.sdk.report.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.norrinix.sdk.report.QHStatAgent;
import com.norrinix.sdk.report.common.CollectorStandIn;
import com.norrinix.sdk.report.common.KeyValueStore;
import com.norrinix.sdk.report.common.ReportConfig;
import com.norrinix.sdk.report.storage.DataStorage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import qiku.xtime.ui.alarmclock.AlarmClockFragment;
import qiku.xtime.ui.alarmclock.AlarmJobsTest;
import qiku.xtime.ui.main.XTimeActivity;

@RunWith(RobolectricTestRunner.class)
public class ReportSenderTest {
    /**
     * Read when the class loads, before any test repoints ReportConfig, so tearDown can restore
     * the real address.
     */
    private static final String DEFAULT_URL = ReportConfig.mainUrl;
    private Context context;
    private CollectorStandIn collector;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        collector = new CollectorStandIn();
        pointAt(collector.url());
        DataStorage.init(context);
        // Records left by earlier tests would otherwise be sent along with this test's records and
        // break the counts.
        DataStorage.deleteAll(context);
        // One process has one application; each test has a fresh one, so the sender starts anew.
        Field protocols = ReportSender.class.getDeclaredField("protocols");
        protocols.setAccessible(true);
        ((List<?>) protocols.get(null)).clear();
        // The static list is cleared first, so it holds only what initProtocols adds for this
        // test's application.
        ReportSender.initProtocols(context);
    }

    @After
    public void tearDown() {
        collector.stop();
        // Later tests' app calls send too: not to this collector's port, which another server may get.
        pointAt(DEFAULT_URL);
    }

    private static void pointAt(String url) {
        // Both addresses are set, so a switch to the secondary URL still stays on the test's
        // target.
        ReportConfig.mainUrl = url;
        ReportConfig.secondaryUrl = url;
    }

    private void store(String event) throws Exception {
        DataStorage.save(context, new JSONObject().put("event", event), false,
                QHStatAgent.DataUploadLevel.L5);
    }

    /** The names of the records the collector got, waiting until it has the given one. */
    private List<String> receivedUntil(String last) throws Exception {
        List<String> names = new ArrayList<>();
        // This polls up to 500 times at 10 ms, about 5 s. If `last` never arrives, it returns what
        // did arrive so the caller's assert shows it.
        for (int i = 0; i < 500 && !names.contains(last); i++) {
            Thread.sleep(10);
            // The list is rebuilt on each pass because the collector adds records from its own
            // thread.
            names.clear();
            for (String record : collector.records) {
                names.add(new JSONObject(record).getString("name"));
            }
        }
        return names;
    }

    @Test
    public void mainScreenStatisticsReachTheCollector() throws Exception {
        // The app's own calls: the main screen opens on the alarm list, then the user leaves it.
        ActivityController<XTimeActivity> main = Robolectric.buildActivity(XTimeActivity.class).setup();
        // This runs the posted main-thread work, including the page-start event, before the screen
        // is paused.
        ShadowLooper.idleMainLooper();
        main.pause().stop();

        List<String> names = receivedUntil("onPause");
        assertTrue(names.toString(), names.containsAll(List.of("onResume", "onPageStart", "onPageEnd", "onPause")));
        // names is built from collector.records in order, so an index in one is the same record in
        // the other.
        JSONObject pageStart = new JSONObject(collector.records.get(names.indexOf("onPageStart")));
        assertEquals(AlarmClockFragment.class.getName(), pageStart.getString("page"));
        assertEquals(context.getPackageName(), pageStart.getJSONObject("header").getString("k"));
        AlarmJobsTest.finishListThreads();
    }

    @Test
    public void keepsRecordsWhileCollectorIsDownAndReportsTheFailureLater() throws Exception {
        int deadPort;
        // Bind and release a free port, so the collector address refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        pointAt("http://127.0.0.1:" + deadPort + "/sdk");
        store("kept1");
        store("kept2");

        // The asserts that follow rely on flushStored finishing its sends before it returns.
        ReportSender.flushStored();

        assertTrue(collector.records.isEmpty());
        assertTrue(new String(DataStorage.readNext(context), "UTF-8").contains("kept1"));
        // One failed flush of two stored records leaves the counter at 1, not 2.
        assertEquals(1L, KeyValueStore.getLong(context, "Network_PP", 0L));

        // Back up: both records go out, the first one naming the failed channel, then pp is cleared.
        pointAt(collector.url());
        ReportSender.flushStored();

        assertEquals(2, collector.records.size());
        JSONObject header = new JSONObject(collector.records.get(0)).getJSONObject("header");
        assertEquals(1, header.getInt("pp"));
        assertTrue(header.has("er"));
        // pp goes only on the first record after the failure.
        assertFalse(new JSONObject(collector.records.get(1)).getJSONObject("header").has("pp"));
        assertEquals(0L, KeyValueStore.getLong(context, "Network_PP", 0L));
    }

    private static void startSurvivalService() throws InterruptedException {
        SurvivalService service = Robolectric.buildService(SurvivalService.class).create().get();
        // This waits up to 300 × 10 ms for the service to stop itself after its work.
        for (int i = 0; i < 300 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void survivalServiceUploadsHeaderOrStoresItOncePerDay() throws Exception {
        startSurvivalService();
        assertEquals(1, collector.records.size());
        JSONObject sent = new JSONObject(collector.records.get(0));
        assertEquals(1, sent.getInt("type"));
        assertEquals(context.getPackageName(), sent.getJSONObject("header").getString("k"));
        // After a successful upload nothing is kept in storage.
        assertEquals(0, DataStorage.readNext(context).length);

        collector.stop();
        // Two runs on the same day with the collector down store the header once. After one record
        // is deleted, none remain.
        startSurvivalService();
        startSurvivalService();
        assertTrue(new String(DataStorage.readNext(context), "UTF-8").contains("\"k\""));
        DataStorage.deleteCurrent(context);
        assertEquals("stored once a day", 0, DataStorage.readNext(context).length);
    }
}
