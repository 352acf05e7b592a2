package qiku.xtime.ui.showring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import qiku.xtime.ui.alarmclock.Alarm;
import qiku.xtime.ui.alarmclock.SetAlarm;

/**
 * Drives the ring picker under Robolectric, with FakeMediaStore standing in for the system's audio
 * provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowRingActivityTest {
    private File alarms;

    @Before
    public void setUp() throws Exception {
        // The fake store is installed before any activity is built, so the picker's ring query
        // runs against it.
        FakeMediaStore.install();
        // Audio added under this folder is what the picker lists as system rings.
        alarms = new File(Environment.getExternalStorageDirectory(), "alarms");
    }

    /** Opens the picker the way SetAlarm does and waits for the system rings to load. */
    private ShowRingActivity open(Uri existing, int rings) throws Exception {
        Intent intent = new Intent().putExtra("ring_key", 9).putExtra("alertway", 1)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);
        ShowRingActivity activity = Robolectric.buildActivity(ShowRingActivity.class, intent).setup().get();
        // Three fixed rows sit above the rings, so two rings give a count of five and the first
        // ring is at position 3; the wait covers rings that load after setup().
        FakeMediaStore.waitFor(() -> activity.fragment.getAdapter() != null
                && activity.fragment.getAdapter().getCount() == 3 + rings);
        return activity;
    }

    /**
     * Passing no convertView inflates a fresh row on every call, so each call returns a separate
     * view.
     */
    private View row(ShowRingActivity activity, int position) {
        ListView list = activity.findViewById(R.id.base_listview);
        return activity.fragment.getAdapter().getView(position, null, list);
    }

    @Test
    public void choosingASystemRingReturnsItsUri() throws Exception {
        // Rings keep the order they were added in: Dawn at position 3, Bell at 4.
        FakeMediaStore.addAudio(true, alarms, "Dawn.ogg", "<unknown>");
        String bell = FakeMediaStore.addAudio(true, alarms, "Bell.ogg", "Composer");
        ShowRingActivity activity = open(null, 2);
        assertEquals(activity.getString(R.string.choose_wanghong),
                ((TextView) row(activity, 0).findViewById(R.id.ring_name)).getText().toString());
        // A ring row shows the file name without its extension.
        assertEquals("Bell", ((TextView) row(activity, 4).findViewById(R.id.ring_name)).getText().toString());

        View bellRow = row(activity, 4);
        // One tap on a ring row both sets the picker's result and starts the preview.
        bellRow.findViewById(R.id.click_play).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri picked = shadowOf(activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        assertEquals(Uri.parse("file://" + bell), picked);
        // The tap also previews the ring on RingManager's shared player; a second tap stops it.
        ShadowLooper.idleMainLooper();
        RingPlayer player = RingManager.getInstance().getMediaPlayer();
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(bell), shadowOf(player).getDataSource());
        bellRow.findViewById(R.id.click_play).performClick();
        assertFalse(player.isPlaying());
    }

    @Test
    public void pickedRingIsMarkedOnReopening() throws Exception {
        String dawn = FakeMediaStore.addAudio(true, alarms, "Dawn.ogg", "<unknown>");
        FakeMediaStore.addAudio(true, alarms, "Bell.ogg", "Composer");
        ShowRingActivity activity = open(Uri.parse("file://" + dawn), 2);
        // download_state_text carries the check mark; only the row matching the existing URI has a
        // drawable.
        assertNotNull(((ImageView) row(activity, 3).findViewById(R.id.download_state_text)).getDrawable());
        assertNull(((ImageView) row(activity, 4).findViewById(R.id.download_state_text)).getDrawable());
    }

    @Test
    public void musicRowOpensTheMusicListAndForwardsItsChoice() throws Exception {
        ShowRingActivity activity = open(null, 0);
        // Row 1 is the music row; music_or_record 0 asks MusicRecordList for music rather than
        // recordings.
        row(activity, 1).findViewById(R.id.click_play).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicRecordList.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("music_or_record", -1));

        Uri song = Uri.parse("file:///sdcard/Music/a.mp3");
        // The music list's choice is forwarded as the picker's own result, with alarmFlag 0.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, song).putExtra("music_or_record", 0));
        assertEquals(song, shadowOf(activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("alarmFlag", -1));
    }

    @Test
    public void videoRowOpensThePreviewAndReturnsTheVideoRingFlag() throws Exception {
        ShowRingActivity activity = open(null, 0);
        // Row 0 is the video row; its preview is started for a result with request code 101.
        row(activity, 0).findViewById(R.id.click_play).performClick();
        ShadowActivity.IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WangHongPreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(101, preview.requestCode);

        // The preview's alarmFlag is passed through unchanged, and the picker finishes.
        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK, new Intent().putExtra("alarmFlag", 3));
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("alarmFlag", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoRowReusingARingRowSelectsNoRing() throws Exception {
        FakeMediaStore.addAudio(true, alarms, "Dawn.ogg", "<unknown>");
        FakeMediaStore.addAudio(true, alarms, "Bell.ogg", "Composer");
        ShowRingActivity activity = open(null, 2);
        ListView list = activity.findViewById(R.id.base_listview);
        // Scrolled back to the top: the list hands the Bell row's view to the video row.
        View videoRow = activity.fragment.getAdapter().getView(0, row(activity, 4), list);
        videoRow.findViewById(R.id.download_state_text).performClick();
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void recreatedPickerShowsOneRingList() throws Exception {
        Intent intent = new Intent().putExtra("ring_key", 9).putExtra("alertway", 1);
        // After recreate(), the container still holds one child, and activity.fragment is the
        // fragment the manager restored.
        ShowRingActivity activity = Robolectric.buildActivity(ShowRingActivity.class, intent)
                .setup().recreate().get();
        ViewGroup container = activity.findViewById(R.id.container);
        assertEquals(1, container.getChildCount());
        assertSame(activity.fragment, activity.getFragmentManager().findFragmentById(R.id.container));
    }

    @Test
    public void ringChosenForAnAlarmIsSavedAsItsAlert() throws Exception {
        String bell = FakeMediaStore.addAudio(true, alarms, "Bell.ogg", "Composer");
        // alarm_id -1 opens the editor for a new alarm.
        SetAlarm editor = Robolectric.buildActivity(SetAlarm.class, new Intent().putExtra("alarm_id", -1)).setup().get();
        editor.findViewById(R.id.alert__music_choose).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ShowRingActivity.class.getName(), request.intent.getComponent().getClassName());

        // The global edition (this locale) hides the video row: music, recordings, then Bell.
        ShowRingActivity picker = Robolectric.buildActivity(ShowRingActivity.class, request.intent).setup().get();
        // With one ring and no video row, the list has three rows and Bell sits at position 2.
        FakeMediaStore.waitFor(() -> picker.fragment.getAdapter().getCount() == 3);
        row(picker, 2).findViewById(R.id.click_play).performClick();
        // The picker's result code and intent are handed back to the editor, the way the framework
        // returns a result.
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());

        // Saving stores the picked file URI in the alarm's alert column.
        editor.findViewById(R.id.tv_ok).performClick();
        try (Cursor c = editor.getContentResolver().query(Alarm.AlarmColumns.CONTENT_URI,
                Alarm.AlarmColumns.PROJECTION, "alert=?", new String[]{"file://" + bell}, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
