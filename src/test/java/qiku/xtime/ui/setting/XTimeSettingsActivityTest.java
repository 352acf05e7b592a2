package qiku.xtime.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.dalrira.android.widget.QkSlider;
import com.dalrira.android.widget.QkSwitch;
import com.dalrira.android.xtime.R;
import com.dalrira.serversdk.custom.AppConf;
import com.dalrira.serversdk.custom.standin.AppServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Calendar;

import qiku.xtime.logic.utils.AlarmNotificationHelper;
import qiku.xtime.ui.alarmclock.Alarm;
import qiku.xtime.ui.alarmclock.AlarmAlert;
import qiku.xtime.ui.alarmclock.AlarmHelper;
import qiku.xtime.ui.alarmclock.SelectRealSpeechVoice;
import qiku.xtime.ui.alarmclock.WanghongHistoryActivity;
import qiku.xtime.ui.showring.FakeMediaStore;
import qiku.xtime.ui.showring.RingManager;

/**
 * Every test lays the list out at a fixed size, so each row is a child view that row() can reach.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class XTimeSettingsActivityTest {
    private XTimeSettingsActivity activity;
    private ListView list;

    /**
     * FakeMediaStore is installed before the activity is built. Media queries then reach the fake,
     * and the ring singletons start fresh.
     */
    @Before
    public void setUp() throws Exception {
        FakeMediaStore.install();
        activity = Robolectric.buildActivity(XTimeSettingsActivity.class).setup().get();
        list = activity.findViewById(R.id.xtime_setting_list);
        layout();
    }

    /**
     * Idles, then forces measure and layout at 720 × 6000 px. The height keeps every row laid out
     * as a child, and calling it again re-binds rows whose value changed.
     */
    private void layout() {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 6000);
    }

    /**
     * Rows are matched by their SettingItem title. A row hidden in the current locale ends in an
     * AssertionError.
     */
    private int position(int titleRes) {
        String title = activity.getString(titleRes);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((SettingItem) list.getItemAtPosition(i)).title)) return i;
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Turns an adapter position into a child index. Only rows that are laid out can be returned.
     */
    private View row(int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * Depth first: returns the first ListView inside the dialog, or null.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void snoozeDurationChosenInTheListIsWhatTheAlertReads() {
        int pos = position(R.string.snooze_duration_title);
        // The row id passed is its position.
        list.performItemClick(row(pos), pos, pos);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView choices = findList(dialog.getWindow().getDecorView());
        assertEquals(6, choices.getCount());
        assertTrue(choices.isItemChecked(0)); // default 5 minutes
        // Choice 2 is stored as the string "15", which the row shows with the minute unit.
        choices.performItemClick(null, 2, 2);

        assertFalse(dialog.isShowing());
        assertEquals("15", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(AlarmAlert.SNOOZE_DURATION_KEY, null));
        layout();
        assertEquals("15 " + activity.getString(R.string.time_minute),
                ((TextView) row(pos).findViewById(R.id.text_widget)).getText().toString());
    }

    @Test
    public void volumeSliderStoresTheAlarmVolumeAndPlaysAShortPreview() {
        // ShadowMediaPlayer can only play a data source after media info is registered for it.
        // This one gives the default alarm tone a length of 5000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        QkSlider slider = null;
        // Takes the first laid-out row that holds a slider.
        for (int i = 0; i < list.getChildCount() && slider == null; i++) {
            slider = list.getChildAt(i).findViewById(R.id.qkslider);
        }
        assertNotNull(slider);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);

        long t = SystemClock.uptimeMillis();
        float x = slider.getWidth() / 2f, y = slider.getHeight() / 2f;
        // A tap at the middle of the slider must give a value strictly between 0 and the stream
        // maximum. That value is written straight to STREAM_ALARM.
        slider.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        int chosen = slider.getValue();
        assertTrue(chosen > 0 && chosen < max);
        assertEquals(chosen, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        ShadowLooper.idleMainLooper();
        assertTrue(RingManager.getInstance().getMediaPlayer().isPlaying());
        // The clip lasts 5000 ms but playback has stopped within 2000 ms. The stop therefore comes
        // from the preview limit, not from the end of the clip.
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(RingManager.getInstance().getMediaPlayer().isPlaying());
    }

    /** Waits for the background thread that AlarmNotificationHelper refreshes the notification on. */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void statusBarRowRemovesAndPostsTheAlarmNotification() throws Exception {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 30);
        // The alarm is set 30 minutes ahead, inside the hour that makes the next-alarm
        // notification appear.
        AlarmHelper.insertAlarm(activity, -1, true, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE),
                new Alarm.DaysOfWeek(0), 0, "", "", 7, 0, false, "", 1);
        // An enabled alarm within the hour: the next-alarm notification is up.
        await(() -> shadowOf(nm).getNotification(AlarmNotificationHelper.ALARM_NOTIFICATION_ID) != null);
        int pos = position(R.string.setting_alarm_notif_title);
        QkSwitch toggle = row(pos).findViewById(R.id.common_switch_button);
        assertTrue(toggle.isChecked());

        // Switching off stores "0" and removes the notification right away, with no wait.
        // Switching back on stores "1", but the notification is posted again from the background
        // thread, hence the await.
        toggle.performClick();
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(XTimeSettingsAdapter.KEY_STATUSBAR_NOTIFICATION, null));
        assertNull(shadowOf(nm).getNotification(AlarmNotificationHelper.ALARM_NOTIFICATION_ID));

        toggle.performClick();
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(XTimeSettingsAdapter.KEY_STATUSBAR_NOTIFICATION, null));
        await(() -> shadowOf(nm).getNotification(AlarmNotificationHelper.ALARM_NOTIFICATION_ID) != null);
        // The notification text must match formatAlarmTime for the alarm inserted above.
        assertEquals(AlarmNotificationHelper.formatAlarmTime(activity, at),
                shadowOf(nm).getNotification(AlarmNotificationHelper.ALARM_NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The rows of the Chinese edition: video-alarm history, voice picker and weather city. */
    @Test
    @Config(qualifiers = "zh-w360dp-h1600dp")
    public void videoHistoryAndVoiceRowsOpenTheirScreensAndTheVoiceComesBack() {
        // A method-level qualifier replaces the class one, so the screen size is repeated next to
        // zh.
        int pos = position(R.string.setting_wanghong_history_subtitle);
        list.performItemClick(row(pos), pos, pos);
        assertEquals(WanghongHistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        pos = position(R.string.voice_title);
        list.performItemClick(row(pos), pos, pos);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectRealSpeechVoice.class.getName(), picker.intent.getComponent().getClassName());
        // Request code 100, with the current voice passed in tts_type. The default voice is the
        // voice_putonghuanvsheng_voice string.
        assertEquals(100, picker.requestCode);
        assertEquals(activity.getString(R.string.voice_putonghuanvsheng_voice), picker.intent.getStringExtra("tts_type"));

        // What the picker stores when a voice is chosen; the row shows it once the picker returns.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("xtime_ttsname", "普通话男声").commit();
        // The result intent is empty. The row text comes only from the preference stored above.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        layout();
        assertEquals("普通话男声", ((TextView) row(position(R.string.voice_title))
                .findViewById(R.id.text_widget)).getText().toString());
    }

    @Test
    @Config(qualifiers = "zh-w360dp-h1600dp")
    public void weatherCityRowAsksForLocationThenShowsTheLocatedCity() throws Exception {
        AppServer server = AppServer.start(new File("src/test/resources/standin"));
        System.setProperty(AppConf.URL_PROPERTY, server.baseUrl());
        System.setProperty(AMapLocationClient.LOCATION_PROPERTY, "广东省|深圳市|南山区|440305|22.53|113.93");
        try {
            int pos = position(R.string.weathercity_title);
            list.performItemClick(row(pos), pos, pos);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The weather city row asks for location with request code 1065.
            assertEquals(1065, request.requestCode);

            // The grant is made in the shadow application before the callback, so any permission
            // check made after it sees both permissions granted.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            activity.onRequestPermissionsResult(1065, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            ShadowLooper.idleMainLooper();
            assertEquals("深圳市", PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString(XTimeSettingsAdapter.KEY_WEATHER_CITY, null));
            layout();
            assertEquals("深圳市", ((TextView) row(pos).findViewById(R.id.text_widget)).getText().toString());
            // The weather request goes out in the background. Its query carries the adcode 440305
            // from the location property.
            await(() -> !server.requests.isEmpty());
            assertTrue(server.requests.get(0).contains("adcode=440305"));
        } finally {
            System.clearProperty(AppConf.URL_PROPERTY);
            System.clearProperty(AMapLocationClient.LOCATION_PROPERTY);
            server.stop();
        }
    }
}
