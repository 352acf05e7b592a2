package qiku.xtime.ui.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalrira.android.xtime.R;
import com.dalrira.serversdk.custom.AppConf;
import com.dalrira.serversdk.custom.standin.AppServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SelectRealSpeechVoiceTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppServer.start(new File("src/test/resources/standin"), new File("src/main/assets"));
        System.setProperty(AppConf.URL_PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        // Clear the property so later tests don't reach the stopped server.
        System.clearProperty(AppConf.URL_PROPERTY);
        server.stop();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Poll for up to 5 s, idling the main looper on each pass so posted UI work runs.
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** The grid item of the voice with that name, as the adapter builds it. */
    private static View item(GridView grid, String name) {
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing no recycled view builds a fresh item on every call.
            View view = adapter.getView(i, null, grid);
            if (name.equals(((TextView) view.findViewById(R.id.sound_type_txt)).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no voice " + name);
    }

    @Test
    public void serverVoiceIsListedDownloadedInBlocksUnzippedAndSelected() throws Exception {
        Activity activity = Robolectric.buildActivity(SelectRealSpeechVoice.class,
                new Intent().putExtra("tts_type", "putonghua_nvsheng")).setup().get();
        GridView grid = activity.findViewById(R.id.select_voice_view);
        // The voice list loads asynchronously. The first server request fetches it.
        await(() -> grid.getAdapter().getCount() == 2);
        assertTrue(server.requests.get(0).contains("api=getVoicesData"));

        // The first click on a voice not yet downloaded starts its download; the preference turns
        // to 1 when the download is done.
        item(grid, "普通话男声").findViewById(R.id.select_button).performClick();
        android.content.SharedPreferences voicePrefs =
                activity.getSharedPreferences("setting_voice_preferences", Context.MODE_PRIVATE);
        await(() -> voicePrefs.getInt("putonghua_nansheng", 0) == 1);

        List<String> ranges = new ArrayList<>();
        for (String request : server.requests) {
            // Each logged request is the path, a space, then the Range value.
            if (request.startsWith("/files/putonghua_nvsheng.zip ")) {
                ranges.add(request.substring(request.indexOf(' ') + 1));
            }
        }
        long size = new File("src/main/assets/putonghua_nvsheng.zip").length();
        // The file is fetched in two blocks, rounded up. Example: 1001 bytes gives block 501, so
        // the ranges are 0-500 and 501-1001.
        long block = (size + 1) / 2;
        assertEquals(2, ranges.size());
        assertTrue(ranges.contains("bytes=0-" + (block - 1)));
        assertTrue(ranges.contains("bytes=" + block + "-" + (2 * block - 1)));
        String[] clips = new File(activity.getFilesDir(), "voice/putonghua_nansheng").list();
        // The unzipped voice folder holds 64 clips.
        assertEquals(64, clips.length);

        // A second click on a downloaded voice selects it. It is stored in both preference files
        // and returned in the result.
        item(grid, "普通话男声").findViewById(R.id.select_button).performClick();
        assertEquals("putonghua_nansheng", voicePrefs.getString("usedVoice", null));
        assertEquals("putonghua_nansheng",
                PreferenceManager.getDefaultSharedPreferences(activity).getString("xtime_ttstype", null));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("putonghua_nansheng", result.getStringExtra("ttstype"));
        assertEquals("普通话男声", result.getStringExtra("ttsName"));
    }

    @Test
    public void storedVoiceDataWithAnEmptyListOpensAnEmptyGrid() {
        // The server fails, so only the stored jsonData can fill the grid.
        server.setFailing(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("setting_voice_preferences", Context.MODE_PRIVATE)
                .edit().putInt("time", 1).putString("jsonData", "{\"list\":{\"time\":1,\"data\":[]}}").commit();
        Activity activity = Robolectric.buildActivity(SelectRealSpeechVoice.class,
                new Intent().putExtra("tts_type", "putonghua_nvsheng")).setup().get();
        GridView grid = activity.findViewById(R.id.select_voice_view);
        // An empty data list gives an empty grid rather than an error.
        assertEquals(0, grid.getAdapter().getCount());
    }
}
