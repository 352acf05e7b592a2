package qiku.xtime.ui.wanghong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.dalrira.serversdk.custom.AppConf;
import com.dalrira.serversdk.custom.standin.AppServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WangHongDowanlodServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start(new File("src/test/resources/standin"), new File("src/main/assets"));
        // AppConf takes its base URL from this system property. tearDown clears it so the setting
        // does not leak into other tests.
        System.setProperty(AppConf.URL_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(AppConf.URL_PROPERTY);
        server.stop();
    }

    /**
     * Polls for up to 5 s, idling the main looper each round so work posted to it runs between
     * checks.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private ServiceController<WangHongDowanlodService> start() {
        // Start flags 0, start id 1.
        return Robolectric.buildService(WangHongDowanlodService.class).create().startCommand(0, 1);
    }

    /** The one download the service asked for, after the fetch from the stand-in answered. */
    private long awaitRequest() throws Exception {
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        await(() -> downloads.getRequestCount() == 1);
        // The unfiltered query returns every download; only one exists, so the first row is it.
        try (Cursor c = app.getSystemService(DownloadManager.class).query(new DownloadManager.Query())) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        }
    }

    @Test
    public void fetchedVideoIsDownloadedToFormalMp4AndItsEntrySaved() throws Exception {
        ServiceController<WangHongDowanlodService> service = start();
        long id = awaitRequest();
        // The first call to the server asks for api=getWanghongVideoData.
        assertTrue(server.requests.get(0).contains("api=getWanghongVideoData"));
        DownloadManager.Request request =
                shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id);
        ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
        // wanghong_autoupdate unset (0): Wi-Fi only.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadow.getAllowedNetworkTypes());

        // The system's download service: fetch the url into the requested file, then report.
        File temp = new File(shadow.getDestination().getPath());
        // The download goes to the temporary name first; completion moves it to the formal name.
        assertEquals(WangHongHelper.TEMP_VIDEO_NAME, temp.getName());
        try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
            // The test does the system download service's job and copies the URL into the
            // requested file.
            Files.copy(in, temp.toPath());
        }
        // The status is set before the broadcast, so a status query made on completion reads
        // success.
        shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();

        File formal = WangHongHelper.getDownloadFile(app, WangHongHelper.FORMAL_VIDEO_NAME);
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/meizi3.mp4").toPath()),
                Files.readAllBytes(formal.toPath()));
        assertFalse(temp.exists());
        WangHongBean saved = WangHongHelper.loadBean(app);
        assertEquals("1007", saved.getStart_id());
        assertEquals("Sunrise run", saved.getName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anyNetworkSettingLiftsTheWifiLimit() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("wanghong_autoupdate", 1).commit();
        start();
        long id = awaitRequest();
        DownloadManager.Request request =
                shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id);
        // Any value other than 0 allows more networks than Wi-Fi alone.
        assertTrue(shadowOf(request).getAllowedNetworkTypes() != DownloadManager.Request.NETWORK_WIFI);
    }

    @Test
    public void failedFetchDownloadsNothingAndStops() throws Exception {
        // When the fetch fails, nothing is enqueued, the saved bean keeps the default start_id
        // "0", and the service still stops itself.
        server.setFailing(true);
        ServiceController<WangHongDowanlodService> service = start();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        assertEquals("0", WangHongHelper.loadBean(app).getStart_id());
    }
}
