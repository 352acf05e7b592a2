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
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalrira.android.xtime.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MusicRecordListTest {
    private File music;

    @Before
    public void setUp() throws Exception {
        FakeMediaStore.install();
        // Music files live under the external storage directory, on the external volume of the
        // fake store.
        music = new File(Environment.getExternalStorageDirectory(), "Music");
    }

    /**
     * The existing URI decides which row is marked as chosen. The adapter is set only after the
     * background load, and waitFor does not fail, so a slow load shows up as a null adapter in the
     * caller.
     */
    private MusicRecordList open(int musicOrRecord, Uri existing) throws Exception {
        Intent intent = new Intent().putExtra("music_or_record", musicOrRecord).putExtra("ring_key", 9)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);
        MusicRecordList activity = Robolectric.buildActivity(MusicRecordList.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.base_listview);
        FakeMediaStore.waitFor(() -> list.getAdapter() != null);
        return activity;
    }

    @Test
    public void choosingAMusicFileReturnsIt() throws Exception {
        String song = FakeMediaStore.addAudio(false, music, "Morning.mp3", "Singer");
        FakeMediaStore.addAudio(false, music, "Evening.mp3", "<unknown>");
        MusicRecordList activity = open(0, null);
        ListView list = activity.findViewById(R.id.base_listview);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());

        // Rows are built straight from the adapter with no convertView, so no list layout is
        // needed.
        View row = adapter.getView(0, null, list);
        // Tapping click_play on a row picks it and sets the activity result.
        row.findViewById(R.id.click_play).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Uri.parse("file://" + song), result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
        assertEquals(0, result.getIntExtra("music_or_record", -1));
        // the row shows its name without the extension and is marked as the chosen one
        View again = adapter.getView(0, null, list);
        assertEquals("Morning", ((android.widget.TextView) again.findViewById(R.id.ring_name)).getText().toString());
        assertNotNull(((ImageView) again.findViewById(R.id.download_state_text)).getDrawable());
        assertNull(((ImageView) adapter.getView(1, null, list).findViewById(R.id.download_state_text)).getDrawable());
    }

    @Test
    public void emptyMusicListShowsTheNoContentView() throws Exception {
        // No audio was added, so the list is empty.
        MusicRecordList activity = open(0, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.base_listview).getVisibility());
    }

    @Test
    public void pickedRecordingIsMarkedOnReopening() throws Exception {
        File records = new File(Environment.getExternalStorageDirectory(), "recordings");
        // Recordings are added with no artist.
        FakeMediaStore.addAudio(false, records, "Memo 1.amr", null);
        String memo2 = FakeMediaStore.addAudio(false, records, "Memo 2.amr", null);
        // Reopening with the second memo as the existing URI marks only that row.
        MusicRecordList activity = open(1, Uri.parse("file://" + memo2));
        ListView list = activity.findViewById(R.id.base_listview);
        ListAdapter adapter = list.getAdapter();
        assertNull(((ImageView) adapter.getView(0, null, list).findViewById(R.id.download_state_text)).getDrawable());
        assertNotNull(((ImageView) adapter.getView(1, null, list).findViewById(R.id.download_state_text)).getDrawable());
    }
}
