package com.dalrira.lib.webdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.dalrira.lib.webdownloader.common.State;
import com.dalrira.lib.webdownloader.inter.ConfigUpdater;
import com.dalrira.lib.webdownloader.inter.Counselor;
import com.dalrira.lib.webdownloader.service.WebDownloadService;
import com.dalrira.lib.webdownloader.standin.ApkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebDownloaderManagerTest {
    private static final String APK = "application/vnd.android.package-archive";
    private final byte[] apkBytes = {'P', 'K', 3, 4, 1, 2};
    /**
     * State callbacks may arrive on other threads while the test reads these lists, hence the
     * synchronized lists.
     */
    private final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<HashMap> maps = Collections.synchronizedList(new ArrayList<HashMap>());
    private Application app;
    private ApkServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApkServer.start(apkBytes);
        // The manager binds the declared service by its action; hand Robolectric the service's binder.
        Intent bind = new Intent(app, WebDownloadService.class).setAction("com.dalrira.lib.webdownloader.download");
        WebDownloadService service = Robolectric.setupService(WebDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, WebDownloadService.class), service.onBind(bind));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Request listening() {
        return new Request().setStateChangedListener((url, pkg, code, name, map) -> {
            codes.add(code);
            maps.add(map);
        });
    }

    /**
     * Waits up to 10 s for the code, idling the main looper so posted state callbacks run.
     */
    private void awaitCode(int code) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!codes.contains(code) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("state " + code + " in " + codes, codes.contains(code));
    }

    @Test
    public void enqueueDownloadsFromServerAndOffersInstallThroughProvider() throws Exception {
        WebDownloaderManager manager = WebDownloaderManager.getInstance("download");
        manager.init(app, listening());

        assertTrue(manager.enqueue(app, new DownloadTask(server.url("/files/clock.apk"), APK, null, apkBytes.length)));
        // Once this state has arrived, the earlier states are checked as already reported.
        awaitCode(State.STATE_NORMAL_CARRY_START);

        // Enqueue is always the first state reported.
        assertEquals(Integer.valueOf(State.STATE_DOWNLOAD_ENQUEUE), codes.get(0));
        assertTrue(codes.containsAll(java.util.Arrays.asList(State.STATE_DOWNLOAD_START, State.STATE_DOWNLOAD_SUCCESS,
                State.STATE_INSTALLING)));
        // The file lands in files/webdownloader under the URL's last path segment.
        File file = new File(app.getFilesDir(), "webdownloader/clock.apk");
        assertArrayEquals(apkBytes, Files.readAllBytes(file.toPath()));

        Intent install = null;
        // The install activity may start after the state callbacks, so this polls for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; install == null && System.currentTimeMillis() < end; ) {
            install = shadowOf(app).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        Uri uri = install.getData();
        // Install goes through a content URI from the provider authority with a read grant.
        // NEW_TASK is needed because the activity is started from a non-activity context.
        assertEquals("content", uri.getScheme());
        assertEquals("com.dalrira.android.xtime.pkginstall.provider", uri.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void failedDownloadIsReportedAndNothingInstalls() throws Exception {
        WebDownloaderManager manager = WebDownloaderManager.getInstance("failing");
        manager.init(app, listening());

        // The path is not served, so the download must end in STATE_DOWNLOAD_FAILED.
        assertTrue(manager.enqueue(app, new DownloadTask(server.url("/missing.apk"), APK, null, 0)));
        awaitCode(State.STATE_DOWNLOAD_FAILED);

        assertFalse(codes.contains(State.STATE_INSTALLING));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noNetworkReportsCancelAndAsksTheCounselor() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the manager sees that there is no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebDownloaderManager manager = WebDownloaderManager.getInstance("offline");
        manager.init(app, listening());
        final boolean[] asked = {false};
        // This counselor never answers its callback, so the task stays cancelled.
        Counselor counselor = callback -> asked[0] = true;

        assertTrue(manager.enqueue(app, new DownloadTask(server.url("/clock.apk"), APK, null, 6).setNoNetCounselor(counselor)));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(asked[0]);
        // Exactly two states, enqueue then cancel. The cancel's map carries the reason.
        assertEquals(java.util.Arrays.asList(State.STATE_DOWNLOAD_ENQUEUE, State.STATE_DOWNLOAD_CANCEL), codes);
        assertEquals("NoNet", maps.get(1).get("Reason"));
        // Offline, the manager must not bind the download service at all.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Without a counselor the caller is told the task was not taken.
        assertFalse(manager.enqueue(app, new DownloadTask(server.url("/clock.apk"), APK, null, 6)));
    }

    @Test
    public void remoteWhiteListLimitsUrlsAndNamesTheirOwner() {
        // Answers synchronously. The reply holds result true and, under the api key, one data
        // bundle with a host white list and a JSON map from host to owner.
        ConfigUpdater updater = (appName, version, api, params, callback) -> {
            Bundle data = new Bundle();
            data.putStringArray("whiteList", new String[]{"127.0.0.1"});
            data.putString("whiteListOwners", "{\"127.0.0.1\":\"owner.pkg\"}");
            Bundle config = new Bundle();
            config.putParcelableArray("data", new Bundle[]{data});
            Bundle reply = new Bundle();
            reply.putBoolean("result", true);
            reply.putBundle(api, config);
            callback.onConfigUpdate(reply);
        };
        final List<String> owners = new ArrayList<>();
        WebDownloaderManager manager = WebDownloaderManager.getInstance("whitelist");
        manager.init(app, new Request().setConfigUpdater(updater)
                .setStateChangedListener((url, pkg, code, name, map) -> owners.add(pkg)));
        // The updater replies at once, so the white list applies to the next enqueue.
        manager.tryRequestConfig(app, true);

        // A host outside the white list is refused before any state is reported.
        assertFalse(manager.enqueue(app, new DownloadTask("http://elsewhere.example/a.apk", APK, null, 1)));
        assertTrue(owners.isEmpty());
        assertTrue(manager.enqueue(app, new DownloadTask(server.url("/clock.apk"), APK, null, 6)));
        // The listener's pkg argument is the owner mapped to the URL's host.
        assertEquals("owner.pkg", owners.get(0));
    }
}
