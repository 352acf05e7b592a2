package com.norrinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.norrinix.standin.ReaperServer;
import com.norrinix.service.AppDetailService;
import com.norrinix.service.InstallApkService;
import com.norrinix.wrapper.AdOkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import qiku.xtime.ui.ads.AdHelper;

/**
 * What the device gives the ad SDK in a test: the stand-in server as its network, the bound
 * services of the manifest (AppDetailService and FileDownloader's service), and fresh SDK
 * singletons for each test's application.
 */
public final class ReaperTestHost {
    /**
     * The config served at /api/reaper/config: a single splash position and no senses.
     */
    public static final String CONFIG = "{\"positions\":[{\"pos_id\":\"splash_pos\","
            + "\"adv_exposure\":\"first\",\"ad_type\":\"openapp_adv\",\"width\":1080,"
            + "\"height\":1920,\"senses\":[]}]}";

    /**
     * Static because runStartedServices is static. Cleared in each new host so no test reuses
     * another test's service.
     */
    private static ServiceController<InstallApkService> installService;

    public final ReaperServer server;
    public final Application app;

    private ReaperTestHost() throws Exception {
        // Must run before anything creates SDK objects, or the old singletons would be picked up
        // again.
        resetSdk();
        installService = null;
        server = new ReaperServer();
        server.route("/api/reaper/config", hit -> ReaperServer.Answer.json(CONFIG));
        server.route("/api/reaper/event", hit -> ReaperServer.Answer.json("{}"));
        // The SDK's HTTP client takes its server base URL from this property; stop() clears it.
        System.setProperty(AdOkHttpClient.SERVER_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        // Free space on the storage the downloads go to.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
        // Cache directory too, with the same free-space figures.
        ShadowStatFs.registerStats(app.getCacheDir(), 100000, 100000, 100000);
        // create() runs onCreate before the binder is taken.
        bind(AppDetailService.class, Robolectric.buildService(AppDetailService.class).create()
                .get().onBind(new Intent()));
        // The same intent is used to build the service and to bind it.
        Intent fd = new Intent(app, FileDownloadService.SeparateProcessService.class);
        bind(FileDownloadService.SeparateProcessService.class,
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class, fd)
                        .create().get().onBind(fd));
        // Service and app share one process here: the service must not take the app's side of
        // FileDownloader's message flow.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    public static ReaperTestHost start() throws Exception {
        return new ReaperTestHost();
    }

    /** Starts the SDK as the app does. */
    public ReaperTestHost initSdk() {
        AdHelper.initReaper(app);
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    public void stop() throws Exception {
        // The download service goes with the test's application; the next test binds anew.
        // FileDownloader's hand-over to the main thread must be empty by then, or it waits
        // forever on a message the next test's looper never had.
        FileDownloader.getImpl().pauseAll();
        runFor(300);
        // Unbinding only after the drain, as the comment above requires.
        FileDownloader.getImpl().unBindService();
        server.stop();
        System.clearProperty(AdOkHttpClient.SERVER_PROPERTY);
    }

    /**
     * Answers binds made by explicit component with the given binder.
     */
    private void bind(Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, service), new ComponentName(app, service), binder);
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void idleUntil(String what, Callable<Boolean> condition, long timeoutMs)
            throws Exception {
        // The timeout is measured in wall time, while the looper clock moves 10 ms per round.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Clock time passes too: FileDownloader hands its callbacks over in 10 ms batches.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            runStartedServices();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the timeout, so a result from the last round still
            // counts.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Lets the app run for a while: main looper, started services and the clock. */
    public static void runFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The looper clock moves 10 ms per round and each round also sleeps 10 ms, so the looper
        // clock advances by at most about ms.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            runStartedServices();
            Thread.sleep(10);
        }
    }

    /**
     * Runs the download-state updates the SDK sent to InstallApkService, as the system would;
     * install requests and other started services stay queued for the test.
     */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Other intents are started again only after the loop. Putting them back inside it would
        // return them again and never end.
        List<Intent> others = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!InstallApkService.class.getName().equals(intent.getComponent().getClassName())
                    || intent.getIntExtra(InstallApkService.EVENT_ACTION, 0)
                    != InstallApkService.EVENT_UPDATE_DOWNLOAD_PROGRESS) {
                others.add(intent);
                continue;
            }
            // One running service, as on a device: its one thread keeps the updates in order.
            if (installService == null) {
                installService = Robolectric.buildService(InstallApkService.class, intent)
                        .create();
            }
            // Delivered with flags 0 and start id 1.
            installService.withIntent(intent).startCommand(0, 1);
        }
        for (Intent other : others) {
            app.startService(other);
        }
    }

    /** The SDK keeps process-wide singletons; each test's application gets new ones. */
    private static void resetSdk() throws Exception {
        // Each entry is a static field (class, field name). Setting it to null makes the next
        // access build a new instance. A missing class or field fails the test.
        String[][] fields = {
                {"com.norrinix.core.ReaperCore", "instance"},
                {"com.norrinix.cache.AdCacheManager", "instance"},
                {"com.norrinix.activities.details.cache.AdInfoCache", "instance"},
                {"com.norrinix.cache.downloader.AdCacheFileDownloadManager", "instance"},
                {"com.norrinix.aidl.InterfaceContext", "mInstance"},
                {"com.norrinix.aidl.AppDetailInterface", "mInstance"},
                {"com.norrinix.aidl.AppDetailInterfaceRegister", "mInstance"},
                {"com.norrinix.loader.ReaperInit", "sApi"},
                {"com.norrinix.loader.view.AdView", "mReaperApi"},
                {"com.norrinix.loader.view.AdViewCreator", "instance"},
                {"com.norrinix.config.db.ReaperConfigDB", "instance"},
                {"com.norrinix.cache.downloader.ApkInstaller", "instance"},
                {"com.norrinix.cache.ApkInstaller", "instance"},
                {"com.norrinix.cache.downloader.DownloadRetryScheduler", "instance"},
                {"com.norrinix.common.utils.StatusNotifier", "instance"},
        };
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
