package qiku.xtime.ui.worldclock.clockbroadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import qiku.xtime.logic.config.ConfigManager;
import qiku.xtime.logic.config.HourFlags;

@RunWith(RobolectricTestRunner.class)
public class ChimeTest {

    /**
     * Seconds and milliseconds are zeroed in the default zone, so at(15, 0) is an exact hour for
     * the controller.
     */
    private static long at(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.MAY, 4, hour, minute, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static String spokenFor(Intent intent) {
        // Starts the service with flags 0 and start id 1.
        Robolectric.buildService(ZhengdianBroadcastService.class, intent).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        // Speech requested after init is posted, so the looper must run before the spoken text is
        // read.
        ShadowLooper.idleMainLooper();
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void chimeAnnouncesTheHourWithTheSavedOrDefaultText() {
        Application app = RuntimeEnvironment.getApplication();
        long threePm = at(15, 0);
        // Nothing is saved for this hour yet, so the default sentence is spoken.
        assertEquals("It is 3 o'clock", spokenFor(new Intent(app, ZhengdianBroadcastService.class)
                .putExtra(ChimeController.EXTRA_CLOCK_TIME, threePm)));

        // 15:00 reads the key for hour 3, so saved texts are keyed by the 12-hour value.
        app.getSharedPreferences("qiku.xtime.clock_broadcast_pref", Context.MODE_PRIVATE).edit()
                .putString("clock_broadcast_3", "Tea time").commit();
        assertEquals("Tea time", spokenFor(new Intent(app, ZhengdianBroadcastService.class)
                .putExtra(ChimeController.EXTRA_CLOCK_TIME, threePm)));
    }

    @Test
    public void onlyWholeEnabledHoursAreChimeTimes() {
        HourFlags flags = new HourFlags();
        flags.setHour15Enabled(true);
        flags.setHour24Enabled(true);
        // The singleton's flags are replaced directly, so only hours 15 and 24 are enabled; hour
        // 24 stands for midnight, which at(0, 0) checks.
        ReflectionHelpers.setField(ConfigManager.getInstance(), "hourFlags", flags);

        assertTrue(ChimeController.isChimeTime(at(15, 0)));
        assertTrue(ChimeController.isChimeTime(at(0, 0)));
        // Inside an enabled hour but not on the hour, so no chime.
        assertFalse(ChimeController.isChimeTime(at(15, 30)));
        assertFalse(ChimeController.isChimeTime(at(16, 0)));
        // A negative time is never a chime time.
        assertFalse(ChimeController.isChimeTime(-1L));
    }

    @Test
    public void noChimeIsScheduledWithoutVoiceBroadcast() {
        // The domestic build has no voice broadcast (XtimeUtils.isVoiceAvailable), so the chime
        // alarm is never set.
        Application app = RuntimeEnvironment.getApplication();
        ChimeController.init();
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
