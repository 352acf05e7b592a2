package qiku.xtime.ui.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dalrira.android.xtime.R;
import com.norrinix.ReaperTestHost;
import com.norrinix.activities.ReaperWebViewActivity;
import com.norrinix.standin.ReaperNetworks;
import com.norrinix.standin.ReaperServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import qiku.xtime.ui.ads.AdConfig;
import qiku.xtime.ui.ads.AdHelper;

/** The ad page after an alarm: a splash ad from the SDK, unless ads are turned off. */
@RunWith(RobolectricTestRunner.class)
public class AdAlarmAlertActivityTest {
    /**
     * One position, for the alarm-dismiss slot: a full-screen 1080x1920 open-app splash with a
     * single ad source at priority 1.
     */
    private static final String CONFIG = "{\"positions\":[{\"pos_id\":\""
            + AdConfig.posIdAlarmDismiss + "\",\"adv_exposure\":\"first\",\"ad_type\":"
            + "\"openapp_adv\",\"width\":1080,\"height\":1920,\"senses\":[{\"ads_name\":\"tanx\","
            + "\"app_id\":\"app-tanx\",\"pos_id\":\"pos-tanx-splash\",\"priority\":1}]}]}";

    private ReaperTestHost host;

    @Before
    public void setUp() throws Exception {
        host = ReaperTestHost.start();
        host.server.route("/api/reaper/config", hit -> ReaperServer.Answer.json(CONFIG));
        new ReaperNetworks(host.server);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void showsTheSplashAdAndReportsShowAndClick() throws Exception {
        final AdAlarmAlertActivity activity = Robolectric.buildActivity(
                AdAlarmAlertActivity.class).setup().get();
        final ViewGroup container = activity.findViewById(R.id.ad_container);
        // The ad counts as shown only once its view is in the container and its impression has
        // been reported.
        ReaperTestHost.idleUntil("ad shown", () -> container.getChildCount() == 1
                && !host.server.hits("/track/tanx/imp").isEmpty(), 5000);
        assertFalse(activity.isFinishing());
        View ad = container.getChildAt(0);
        assertEquals(View.VISIBLE, ad.findViewById(com.norrinix.loader.R.id.id_splash_image)
                .getVisibility());
        // The ad itself is fetched through /api, apart from the config request.
        assertTrue(host.server.hits().stream().anyMatch(h -> "/api".equals(h.path)));

        ad.performClick();
        ReaperTestHost.idleUntil("click reported", () ->
                !host.server.hits("/track/tanx/clk").isEmpty(), 5000);
        ReaperTestHost.idleUntil("landing page", () ->
                shadowOf(host.app).peekNextStartedActivity() != null, 5000);
        Intent landing = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ReaperWebViewActivity.class.getName(), landing.getComponent().getClassName());
        // The landing page gets a listener binder in its extras.
        assertNotNull(landing.getExtras().getBinder(ReaperWebViewActivity.BINDER_LISTENER_KEY));
    }

    @Test
    public void adThatComesAfterTheTimeoutIsNotShown() throws Exception {
        final CountDownLatch late = new CountDownLatch(1);
        final ReaperNetworks networks = new ReaperNetworks(host.server);
        // /api holds its answer for up to 10 s, so the ad arrives after the activity has given up
        // waiting.
        host.server.route("/api", hit -> {
            late.await(10, TimeUnit.SECONDS);
            return networks.answer(hit);
        });
        final AdAlarmAlertActivity activity = Robolectric.buildActivity(
                AdAlarmAlertActivity.class).setup().get();
        // With no ad in time, the activity finishes by itself.
        ReaperTestHost.idleUntil("time out", activity::isFinishing, 10000);
        // The held answer is released and given 2 s, and the late ad must still not enter the
        // container.
        late.countDown();
        ReaperTestHost.runFor(2000);
        ViewGroup container = activity.findViewById(R.id.ad_container);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void closesAtOnceWhenAdsAreTurnedOff() throws Exception {
        // Called with true, this turns ads off. The activity then finishes during setup, and no
        // /api request follows within 200 ms.
        AdHelper.applyVisibility(true, host.app);
        AdAlarmAlertActivity activity = Robolectric.buildActivity(AdAlarmAlertActivity.class)
                .setup().get();
        assertTrue(activity.isFinishing());
        ReaperTestHost.runFor(200);
        assertTrue(host.server.hits().stream().noneMatch(h -> "/api".equals(h.path)));
    }
}
