package qiku.xtime.ui.showring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dalrira.android.xtime.R;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import qiku.xtime.ui.alarmclock.Alarm;

/**
 * Covers the video preview in its guide mode (isBootPager true) and in its picker mode.
 */
@RunWith(RobolectricTestRunner.class)
public class WangHongPreviewActivityTest {

    @Before
    public void setUp() {
        // Every clip the player is given plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static Activity open(boolean bootPager) {
        return Robolectric.buildActivity(WangHongPreviewActivity.class,
                new Intent().putExtra("isBootPager", bootPager)).setup().get();
    }

    /** The surface appears (the player starts on it) and the clip plays to its end. */
    private static void playToEnd(Activity activity) {
        SurfaceView surface = activity.findViewById(R.id.surfaceview);
        assertEquals(View.VISIBLE, surface.getVisibility());
        SurfaceHolder holder = surface.getHolder();
        // The fake surface is never created by itself. Calling each registered callback is what
        // lets the player start on it.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Two seconds is twice the one-second clip, so the completion callback has fired by the
        // time this returns.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private static SharedPreferences appPrefs(Context context) {
        // The app's default preference file.
        return context.getSharedPreferences("com.dalrira.android.xtime_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void guideUseAfterPreviewMakesMorningAlarmsVideoAlarms() {
        Activity activity = open(true);
        // Guide mode records bootpager_state as the string "true" when it opens.
        assertEquals("true", appPrefs(activity).getString("bootpager_state", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_preview).getVisibility());

        activity.findViewById(R.id.btn_preview).performClick();
        playToEnd(activity);
        // Once the clip has ended, guide mode shows the use / do-not-use bar and keeps the confirm
        // button hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.liner_usedview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_queding).getVisibility());

        activity.findViewById(R.id.btn_use).performClick();
        // "key_last_wanghong" in music_path marks the video as the ring.
        assertEquals("key_last_wanghong", appPrefs(activity).getString("music_path", null));
        // The seeded 7:00 alarm now rings with the video.
        try (Cursor c = activity.getContentResolver().query(Alarm.AlarmColumns.CONTENT_URI,
                Alarm.AlarmColumns.PROJECTION, "hour=7", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(3, new Alarm(c).alertway);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guideDoNotUseKeepsTheRing() {
        Activity activity = open(true);
        activity.findViewById(R.id.btn_donotuse).performClick();
        // Declining leaves music_path unset.
        assertNull(appPrefs(activity).getString("music_path", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickerPreviewConfirmReturnsTheVideoRingFlag() {
        Activity activity = open(false);
        // The confirm button stays hidden until the clip has played to its end.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_queding).getVisibility());
        playToEnd(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_queding).getVisibility());

        activity.findViewById(R.id.btn_queding).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default of 0 makes a missing extra fail the check.
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("alarmFlag", 0));
    }
}
