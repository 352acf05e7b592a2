package qiku.xtime.ui.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.xtime.R;
import com.dalrira.serversdk.custom.standin.AppServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import qiku.xtime.ui.wanghong.WangHongBean;
import qiku.xtime.ui.wanghong.WangHongDowanlodService;
import qiku.xtime.ui.wanghong.WangHongHelper;

// Video alarms ring only in the domestic (Chinese-locale) edition.
@Config(qualifiers = "zh-rCN")
@RunWith(RobolectricTestRunner.class)
public class WangHongAlarmActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static WangHongBean video(String startId, String name, boolean ad) {
        WangHongBean bean = new WangHongBean();
        bean.setName(name);
        bean.setImage("");
        bean.setVideo("http://127.0.0.1/" + startId + ".mp4");
        bean.setAvatar("");
        bean.setStart_id(startId);
        bean.setAd(ad);
        return bean;
    }

    /** A one-shot video alarm (alertway 3) due this minute, as stored by the provider. */
    private Alarm dueVideoAlarm() {
        // Hour and minute are taken from the current time so the alarm falls due in the minute it
        // is rung.
        Calendar now = Calendar.getInstance();
        ContentValues values = new ContentValues();
        values.put("hour", now.get(Calendar.HOUR_OF_DAY));
        values.put("minutes", now.get(Calendar.MINUTE));
        values.put("enabled", 1);
        values.put("alertway", 3);
        values.put("message", "Get up");
        values.put("alarmtime", System.currentTimeMillis());
        Uri uri = app.getContentResolver().insert(Alarm.AlarmColumns.CONTENT_URI, values);
        return row(uri);
    }

    private Alarm row(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, Alarm.AlarmColumns.PROJECTION, null, null, null)) {
            // The id URI selects exactly one row, so the first row is the alarm.
            c.moveToFirst();
            return new Alarm(c);
        }
    }

    /** The klaxon hands a video alarm to the video screen; the intent it starts it with. */
    private Intent ring(Alarm alarm) {
        // Flags 0 and start id 1 simulate one real start of the klaxon.
        Robolectric.buildService(AlarmKlaxon.class,
                new Intent(AlarmHelper.ACTION_ALARM_ALERT).putExtra(AlarmHelper.EXTRA_ALARM, alarm))
                .create().startCommand(0, 1);
        // The klaxon may start the screen only after posted work has run. This polls for up to 5 s
        // of wall time and advances the main looper 600 ms per pass.
        long end = System.currentTimeMillis() + 5000;
        Intent started;
        // Each getNextStartedActivity call consumes the intent, so the loop ends on the first
        // activity started.
        while ((started = shadowOf(app).getNextStartedActivity()) == null
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no screen started", started);
        assertEquals(WangHongAlarmActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static void swipeUp(View view, float distance) {
        long t = SystemClock.uptimeMillis();
        // Up means a falling y: a 400 px swipe goes from y=500 to y=100.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 500 - distance, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 500 - distance, 0));
    }

    @Test
    public void videoAlarmRingsOnTheVideoScreenSnoozesAndDismissesIntoHistory() {
        WangHongHelper.saveBean(app, video("1007", "Sunrise run", false));
        Alarm alarm = dueVideoAlarm();

        WangHongAlarmActivity screen = Robolectric.buildActivity(WangHongAlarmActivity.class, ring(alarm))
                .setup().get();
        assertEquals("Get up",
                ((TextView) screen.findViewById(R.id.tv_qichuang)).getText().toString());

        // Read before the click, so the snooze time can be no earlier than this plus 5 min
        // (300,000 ms).
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.snoozeView).performClick();
        assertTrue(screen.isFinishing());
        Alarm snoozed = row(ContentUris.withAppendedId(Alarm.AlarmColumns.CONTENT_URI, alarm.id));
        assertTrue(snoozed.delayenabled);
        assertTrue(snoozed.delayalerttime >= before + 5 * 60_000L);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The snooze must be scheduled at exactly the stored delay time, not merely somewhere near
        // it.
        assertTrue(alarms.getScheduledAlarms().stream()
                .anyMatch(a -> a.getTriggerAtMs() == snoozed.delayalerttime));

        // The snoozed alarm rings again; a swipe up dismisses it.
        screen = Robolectric.buildActivity(WangHongAlarmActivity.class, ring(snoozed)).setup().get();
        swipeUp(screen.findViewById(R.id.layout_moveview), 400);
        assertTrue(screen.isFinishing());
        assertEquals(false, row(ContentUris.withAppendedId(Alarm.AlarmColumns.CONTENT_URI, alarm.id)).delayenabled);
        // The next video is fetched after the alarm.
        Intent service;
        // Skips started services without a component until the explicit download service turns up.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service != null && service.getComponent() == null);
        assertNotNull(service);
        assertEquals(WangHongDowanlodService.class.getName(), service.getComponent().getClassName());

        ListView history = Robolectric.buildActivity(WanghongHistoryActivity.class).setup().get()
                .findViewById(R.id.history_list);
        // Snoozing and then dismissing the same alarm leaves a single history entry.
        assertEquals(1, history.getAdapter().getCount());
        View item = history.getAdapter().getView(0, null, history);
        assertEquals("Sunrise run", ((TextView) item.findViewById(R.id.history_name)).getText().toString());
    }

    @Test
    public void oneVolumeKeyPressSetToDismissDismissesOnce() {
        // Per this test's name, the stored value "2" makes a volume key dismiss the alarm.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(WangHongAlarmActivity.VOLUME_BUTTON_SETTING_KEY, "2").commit();
        WangHongHelper.saveBean(app, video("1007", "Sunrise run", false));
        WangHongAlarmActivity screen = Robolectric.buildActivity(WangHongAlarmActivity.class,
                ring(dueVideoAlarm())).setup().get();
        // A full press sends a down and an up event, yet the history still gains only one entry.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(screen.isFinishing());
        ListView history = Robolectric.buildActivity(WanghongHistoryActivity.class).setup().get()
                .findViewById(R.id.history_list);
        assertEquals(1, history.getAdapter().getCount());
    }

    @Test
    public void adEntryShowsItsTextReportsItsViewAndOpensItsLinkWithoutHistory() throws Exception {
        // A local server that serves from the test resources and records every request path.
        AppServer server = AppServer.start(new File("src/test/resources/standin"));
        try {
            WangHongBean ad = video("2008", "Coffee ad", true);
            ad.setAdText("Try the new roast");
            ad.setAdUrl("https://shop.example/roast");
            // The __OS__ and __MODEL__ placeholders must be filled in before the view report is
            // sent.
            ad.setViewUrl(server.baseUrl() + "view?os=__OS__&model=__MODEL__");
            WangHongHelper.saveBean(app, ad);
            Alarm alarm = dueVideoAlarm();

            WangHongAlarmActivity screen = Robolectric.buildActivity(WangHongAlarmActivity.class, ring(alarm))
                    .setup().get();
            TextView more = screen.findViewById(R.id.tv_show_more);
            assertEquals("Try the new roast", more.getText().toString());
            // The view report has already gone out once setup has finished.
            assertTrue(server.requests.get(0).startsWith("/view?os=0&model="));

            more.performClick();
            assertTrue(screen.isFinishing());
            Intent opened = shadowOf(screen).getNextStartedActivity();
            // Skips any other started activities until the one that opens the ad link.
            while (opened != null && !Intent.ACTION_VIEW.equals(opened.getAction())) {
                opened = shadowOf(screen).getNextStartedActivity();
            }
            assertNotNull(opened);
            assertEquals("https://shop.example/roast", opened.getDataString());
            ListView history = Robolectric.buildActivity(WanghongHistoryActivity.class).setup().get()
                    .findViewById(R.id.history_list);
            // Ads are not recorded, so the history list stays hidden.
            assertEquals(View.GONE, history.getVisibility());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    /** The data source of the player the screen starts once its video surface exists. */
    private DataSource playedSource(Alarm alarm) {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // ShadowMediaPlayer needs media info for every data source it opens. Here every source
        // lasts 1000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        WangHongAlarmActivity screen = Robolectric.buildActivity(WangHongAlarmActivity.class, ring(alarm))
                .setup().get();
        SurfaceView surface = screen.findViewById(R.id.surfaceview);
        SurfaceHolder holder = surface.getHolder();
        // The fake holder does not call surfaceCreated itself. The callbacks are invoked by hand
        // to start playback.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The most recently created player is the one the screen plays.
        return shadowOf(players.get(players.size() - 1)).getDataSource();
    }

    @Test
    public void theDownloadedVideoPlaysOnlyWhileItsAdIsValid() throws Exception {
        // Puts a bundled asset at the downloaded-video path, replacing any copy left there before.
        File formal = WangHongHelper.getDownloadFile(app, WangHongHelper.FORMAL_VIDEO_NAME);
        formal.getParentFile().mkdirs();
        Files.copy(new File("src/main/assets/meizi3.mp4").toPath(), formal.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Alarm alarm = dueVideoAlarm();
        WangHongHelper.saveBean(app, video("1007", "Sunrise run", false));
        // With a plain non-ad bean, the downloaded file is what plays.
        assertEquals(DataSource.toDataSource(formal.getPath()), playedSource(alarm));

        WangHongBean expired = video("2008", "Coffee ad", true);
        // The ad's window ends on 2020.01.02 23:59:59, so it has expired and the downloaded file
        // must not play.
        expired.setStartDate("2020.01.01");
        expired.setStartTime("00:00:00");
        expired.setEndDate("2020.01.02");
        expired.setEndTime("23:59:59");
        WangHongHelper.saveBean(app, expired);
        assertTrue(!DataSource.toDataSource(formal.getPath()).equals(playedSource(alarm)));
    }
}
