package qiku.xtime.logic.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import qiku.xtime.logic.weather_appconf.WeatherDataUtil;

@RunWith(RobolectricTestRunner.class)
public class WeatherVoiceBuilderTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private static final int CLIP = 3 * 144; // each bundled placeholder clip: three silent frames

    private Application app;
    private TimeZone zone;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The tests replace the default zone, and tearDown restores this one.
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Moves the default zone so that the wall clock reads 7:05:30 now. */
    private static void wallClockAt0705() {
        long now = System.currentTimeMillis();
        // This is the offset that makes now + offset fall at 7:05:30 in the day. For example, now
        // % DAY = 3:00:00 (10,800,000) and target 25,530,000 give 14,730,000. Adding DAY before %
        // keeps the result non-negative.
        long offset = ((7 * 3600 + 5 * 60 + 30) * 1000L - now % DAY + DAY) % DAY;
        // Folded into ±12 h, so the offset looks like a real zone.
        if (offset > DAY / 2) {
            offset -= DAY;
        }
        // SimpleTimeZone with this constructor has no daylight saving, so the offset holds all
        // day.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    @Test
    public void bundledPackInstallsAndTheBuilderJoinsTimeAndWeather() throws Exception {
        new VoicePackInstaller(app).copyZipFromAssets();
        File clips = new File(app.getFilesDir(), "voice/putonghua_nvsheng");
        assertEquals(64, clips.list().length);

        wallClockAt0705();
        // The date is formatted after the zone change, so the forecast's date is today in the
        // moved zone.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        app.getSharedPreferences("weatherData", Context.MODE_PRIVATE).edit()
                .putString("weatherData", "{\"code\":0,\"data\":{\"LocalizedName\":\"深圳\",\"CurCondition\":{},"
                        + "\"DailyForecasts\":[{\"Date\":\"" + today + "T07:00:00+08:00\",\"TemMinValue\":\"16\","
                        + "\"TemMaxValue\":\"25\",\"DayIconPhrase\":\"多云\",\"DayIcon\":\"1\"}]}}")
                .putString("weatherDataSource", "360").commit();
        assertTrue(WeatherDataUtil.getWeatherData(app).first.contains(today));

        new WeatherVoiceBuilder(app).generate("putonghua_nvsheng");

        // Good morning, alarm, now it is, 7, o'clock, 0, 5, minutes, today, cloudy, temperature,
        // 10, 6, to, 2, 10, 5, degrees, have a nice day: 19 clips.
        File joined = new File(app.getFilesDir(), "putonghua_nvshengplay.mp3");
        // The joined file is the clips laid end to end, so its size is the clip count times CLIP.
        assertEquals(19 * CLIP, joined.length());
    }

    /** Plays the voice with an AudioPlayer as the voice screen does; true once it reports the end. */
    private boolean playerFinishes(String voice) throws Exception {
        VoiceItem item = new VoiceItem();
        item.setUrl(voice);
        final CountDownLatch finished = new CountDownLatch(1);
        AudioPlayer player = new AudioPlayer(item);
        player.init(app);
        player.setFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {
                finished.countDown();
            }
        });
        player.play();
        // The wait is at most 5 s. It returns false if the player never reports the end.
        return finished.await(5, TimeUnit.SECONDS);
    }

    @Test
    public void playerReportsTheEndWhenTheVoiceCannotBePlayed() throws Exception {
        // No clips of this voice: nothing is joined.
        assertTrue(playerFinishes("putonghua_nansheng"));

        // A joined file that cannot be prepared.
        new VoicePackInstaller(app).copyZipFromAssets();
        File joined = new File(app.getFilesDir(), "putonghua_nvshengplay.mp3");
        // An empty file exists, and the ShadowMediaPlayer exception makes preparing it throw
        // IOException.
        joined.createNewFile();
        ShadowMediaPlayer.addException(DataSource.toDataSource(joined.getAbsolutePath()), new IOException("corrupt"));
        assertTrue(playerFinishes("putonghua_nvsheng"));
    }

    @Test
    public void stoppedPlayerGivesUpTheAudioFocus() {
        VoiceItem item = new VoiceItem();
        item.setUrl("putonghua_nvsheng");
        AudioPlayer player = new AudioPlayer(item);
        player.init(app);
        player.stop();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The player itself is registered as the focus listener, so stop must abandon focus with
        // it.
        assertEquals(player, Shadows.shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
