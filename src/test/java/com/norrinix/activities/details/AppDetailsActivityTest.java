package com.norrinix.activities.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.TextView;

import com.norrinix.ReaperTestHost;
import com.norrinix.ad.AdInfo2;
import com.norrinix.activities.details.fragment.MainFragment;
import com.norrinix.activities.details.fragment.ScreenShotFragment;
import com.norrinix.activities.details.widget.progressButton.ProgressButton;
import com.norrinix.aidl.AppDetails;
import com.norrinix.loader.AdInfo;
import com.norrinix.loader.R;
import com.norrinix.service.InstallApkService;
import com.norrinix.standin.ReaperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDetailsActivityTest {
    /**
     * Every number here is a string. A later test sends errno and total as bare numbers, so both
     * forms must parse.
     */
    private static final String DETAILS = "{\"errno\":\"0\",\"total\":\"1\",\"is_feedback\":\"0\","
            + "\"data\":[{\"single_word\":\"Notes in one tap\",\"brief\":\"A small notes app.\","
            + "\"download_times\":\"25000\",\"corp\":\"Acme Corp\",\"name\":\"Acme Notes\","
            + "\"size\":\"2097152\"}]}";

    private ReaperTestHost host;
    /**
     * 512 KiB served 8 KiB per 50 ms is 64 chunks, about 3.2 s. That is long enough to see
     * progress and to pause midway.
     */
    private final byte[] apk = new byte[512 * 1024];

    @Before
    public void setUp() throws Exception {
        Arrays.fill(apk, (byte) 7);
        host = ReaperTestHost.start();
        host.server.route("/Iservice/GetAppDetail", hit -> {
            // The 300 ms delay lets the test see the extras before the fetched details replace
            // them.
            Thread.sleep(300);
            return ReaperServer.Answer.json(DETAILS);
        });
        host.server.route("/files/notes.apk", hit -> new ReaperServer.Answer(200,
                "application/vnd.android.package-archive", apk).slowly(8192, 50));
        // Routes are set before init so any request the SDK makes while starting finds an answer.
        host.initSdk();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private AppDetailsActivity open(Intent intent) {
        ActivityController<AppDetailsActivity> controller =
                Robolectric.buildActivity(AppDetailsActivity.class, intent).setup();
        // Idle so UI work posted during setup has run before views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static String text(AppDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheExtrasThenTheFetchedDetails() throws Exception {
        AppDetails details = new AppDetails();
        details.setUuid("u-1");
        details.setPackageName("com.acme.notes");
        details.setAppName("Notes");
        details.setIntroduction("From the ad");
        Bundle extras = new Bundle();
        details.putValueToBundle(extras);
        final AppDetailsActivity activity = open(new Intent(host.app, AppDetailsActivity.class)
                .putExtras(extras));

        assertEquals("Notes", text(activity, R.id.top_app_name));
        // Until the fetch returns, the summary shows the introduction from the extras.
        assertEquals("From the ad", text(activity, R.id.text_summary_content));
        ReaperTestHost.idleUntil("details", () -> "Acme Corp".equals(
                text(activity, R.id.text_developer_content)), 5000);
        assertEquals("Acme Notes", text(activity, R.id.details_app_name));
        assertEquals("Notes in one tap", text(activity, R.id.details_app_one_word));
        // The fetched brief replaces the introduction from the extras.
        assertEquals("A small notes app.", text(activity, R.id.text_summary_content));
        ReaperServer.Hit hit = host.server.hits("/Iservice/GetAppDetail").get(0);
        // The fixed details host is routed to the test server; the package name travels in the
        // query.
        assertEquals("openbox.mobilem.360.cn", hit.host);
        assertTrue(hit.query.contains("pname=com.acme.notes"));
    }

    private Intent detailsIntent() {
        AppDetails details = new AppDetails();
        details.setUuid("u-1");
        details.setPackageName("com.acme.notes");
        details.setAppName("Notes");
        Bundle extras = new Bundle();
        details.putValueToBundle(extras);
        return new Intent(host.app, AppDetailsActivity.class).putExtras(extras);
    }

    @Test
    public void showsTheFetchedDetailsWhenTheServerSendsNumbers() throws Exception {
        host.server.route("/Iservice/GetAppDetail", hit -> ReaperServer.Answer.json(
                DETAILS.replace("\"0\"", "0").replace("\"1\"", "1")));
        final AppDetailsActivity activity = open(detailsIntent());
        ReaperTestHost.idleUntil("details", () -> "Acme Corp".equals(
                text(activity, R.id.text_developer_content)), 5000);
    }

    @Test
    public void recreatedPageHoldsOneMainAndOneScreenShotFragment() throws Exception {
        ActivityController<AppDetailsActivity> controller =
                Robolectric.buildActivity(AppDetailsActivity.class, detailsIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate the fragments come back from saved state. Adding them again in onCreate
        // would leave two of each.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = controller.get().getSupportFragmentManager().getFragments();
        assertEquals(1, fragments.stream().filter(f -> f instanceof MainFragment).count());
        assertEquals(1, fragments.stream().filter(f -> f instanceof ScreenShotFragment).count());
    }

    /** A download ad clicked in the app opens its details page, as the SDK does. */
    private AppDetailsActivity clickDownloadAd(boolean autoInstall) throws Exception {
        AdInfo2 ad = new AdInfo2();
        ad.setActionType(AdInfo2.ACTION_DOWNLOAD);
        ad.setAppPackageName("com.acme.notes");
        ad.setAppName("Notes");
        ad.setDownloadUrl(host.server.url() + "/files/notes.apk");
        ad.setAutoInstall(autoInstall);
        // Whatever the view and coordinates, the click must start AppDetailsActivity.
        new AdInfo(ad).onAdClicked(null, null, 1, 2, 3, 4);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AppDetailsActivity.class.getName(), started.getComponent().getClassName());
        final AppDetailsActivity activity = open(started);
        ReaperTestHost.idleUntil("details", () -> "Acme Corp".equals(
                text(activity, R.id.text_developer_content)), 5000);
        return activity;
    }

    private static Object state(ProgressButton button) {
        // The state is kept as a view tag. The values waited on here are 1 pending, 2 progress, 3
        // paused, 5 complete and 6 installing.
        return button.getTag(R.id.tag_progress_button_download_state);
    }

    /** Taps the button; on mobile data the confirm dialog comes first. */
    private static void tapDownload(ProgressButton button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric reports a mobile connection by default, so the confirm dialog is expected on
        // every tap. Without it getLatestDialog gives null and this line throws.
        Button confirm = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_confirm);
        confirm.performClick();
    }

    @Test
    public void downloadGoesPendingProgressCompleteAndOffersInstall() throws Exception {
        AppDetailsActivity activity = clickDownloadAd(false);
        final ProgressButton button = activity.findViewById(R.id.details_app_download_progress);
        // Before any download the button already reads "Install".
        assertEquals("Install", button.getContentDescription().toString());

        tapDownload(button);
        shadowOf(Looper.getMainLooper()).idle();
        // Pending right after the confirm, before any bytes arrive.
        assertEquals(1, state(button));
        ReaperTestHost.idleUntil("progress", () -> Integer.valueOf(2).equals(state(button)), 5000);
        // The throttled transfer takes about 3.2 s, hence the longer 10 s limit.
        ReaperTestHost.idleUntil("complete", () -> Integer.valueOf(5).equals(state(button)), 10000);
        assertEquals("Install", button.getContentDescription().toString());

        // Install: the apk is there, so the tap hands it to the installer at once.
        while (shadowOf(host.app).getNextStartedService() != null) {
            // drop the download-state updates
        }
        tapDownload(button);
        ReaperTestHost.idleUntil("installing", () -> Integer.valueOf(6).equals(state(button)),
                5000);
        // Other service starts can sit in the queue; skip to the install event.
        Intent install = shadowOf(host.app).getNextStartedService();
        while (install != null && install.getIntExtra(InstallApkService.EVENT_ACTION, 0)
                != InstallApkService.EVENT_NORMAL_INSTALL_APK) {
            install = shadowOf(host.app).getNextStartedService();
        }
        assertNotNull(install);
        // Robolectric does not run started services, so the install intent is fed to the service
        // by hand.
        Robolectric.buildService(InstallApkService.class, install).create().startCommand(0, 1);
        ReaperTestHost.idleUntil("installer", () -> {
            Intent next = shadowOf(host.app).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        }, 5000);
        Intent installer = shadowOf(host.app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // A content URI, not a file URI, since file URIs handed to another app throw on newer
        // Android.
        assertEquals("content", installer.getData().getScheme());
    }

    @Test
    public void pauseStopsTheDownload() throws Exception {
        // Auto-install is on, yet a pause must still stop everything.
        AppDetailsActivity activity = clickDownloadAd(true);
        final ProgressButton button = activity.findViewById(R.id.details_app_download_progress);
        tapDownload(button);
        ReaperTestHost.idleUntil("progress", () -> Integer.valueOf(2).equals(state(button)), 5000);

        // A tap while downloading pauses.
        button.performClick();
        ReaperTestHost.idleUntil("paused", () -> Integer.valueOf(3).equals(state(button)), 5000);
        assertEquals("Paused", button.getContentDescription().toString());
        // If the download were still running, the state would leave 3 within this second.
        ReaperTestHost.runFor(1000);
        assertEquals(3, state(button));
        // Only the partial download is there; no finished apk.
        String[] apks = host.app.getExternalFilesDir("reapers").list((dir, name) ->
                name.endsWith(".apk"));
        // The partial file must carry another name, so a paused download is never taken for a
        // finished apk.
        assertEquals(0, apks.length);
    }
}
