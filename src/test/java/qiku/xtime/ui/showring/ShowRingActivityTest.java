package qiku.xtime.ui.showring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShowRingActivityTest {
    private File alarms;

    @Before
    public void setUp() throws Exception {
        FakeMediaStore.install();
        alarms = new File(Environment.getExternalStorageDirectory(), "alarms");
    }

    /** Opens the picker the way SetAlarm does and waits for the system rings to load. */
    private ShowRingActivity open(Uri existing, int rings) throws Exception {
        Intent intent = new Intent().putExtra("ring_key", 9).putExtra("alertway", 1)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);
        ShowRingActivity activity = Robolectric.buildActivity(ShowRingActivity.class, intent).setup().get();
        FakeMediaStore.waitFor(() -> activity.fragment.getAdapter() != null
                && activity.fragment.getAdapter().getCount() == 3 + rings);
        return activity;
    }

    private View row(ShowRingActivity activity, int position) {
        ListView list = activity.findViewById(R.id.base_listview);
        return activity.fragment.getAdapter().getView(position, null, list);
    }

    @Test
    public void choosingASystemRingReturnsItsUri() throws Exception {
        FakeMediaStore.addAudio(true, alarms, "Dawn.ogg", "<unknown>");
        String bell = FakeMediaStore.addAudio(true, alarms, "Bell.ogg", "Composer");
        ShowRingActivity activity = open(null, 2);
        assertEquals(activity.getString(R.string.choose_wanghong),
                ((TextView) row(activity, 0).findViewById(R.id.ring_name)).getText().toString());
        assertEquals("Bell", ((TextView) row(activity, 4).findViewById(R.id.ring_name)).getText().toString());

        row(activity, 4).findViewById(R.id.click_play).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri picked = shadowOf(activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        assertEquals(Uri.parse("file://" + bell), picked);
    }

    @Test
    public void pickedRingIsMarkedOnReopening() throws Exception {
        String dawn = FakeMediaStore.addAudio(true, alarms, "Dawn.ogg", "<unknown>");
        FakeMediaStore.addAudio(true, alarms, "Bell.ogg", "Composer");
        ShowRingActivity activity = open(Uri.parse("file://" + dawn), 2);
        assertNotNull(((ImageView) row(activity, 3).findViewById(R.id.download_state_text)).getDrawable());
        assertNull(((ImageView) row(activity, 4).findViewById(R.id.download_state_text)).getDrawable());
    }

    @Test
    public void musicRowOpensTheMusicListAndForwardsItsChoice() throws Exception {
        ShowRingActivity activity = open(null, 0);
        row(activity, 1).findViewById(R.id.click_play).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicRecordList.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("music_or_record", -1));

        Uri song = Uri.parse("file:///sdcard/Music/a.mp3");
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, song).putExtra("music_or_record", 0));
        assertEquals(song, shadowOf(activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("alarmFlag", -1));
    }
}
