package qiku.xtime.ui.worldclock.clockbroadcast;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Calendar;
import java.util.Locale;

import qiku.xtime.logic.service.BaseService;
import qiku.xtime.ui.main.TraceLog;

/**
 * Announces the hour of the chime (extra clock_time) with the Google TTS engine: the text saved
 * for that hour (1..12) in "qiku.xtime.clock_broadcast_pref", else the default text. Stops itself
 * when the speech is done.
 */
public class ZhengdianBroadcastService extends BaseService implements TextToSpeech.OnInitListener {
    private static final String UTTERANCE_ID = "zhengdian";

    private TextToSpeech textToSpeech;
    private String text;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without clock_time, stops the service without speaking.
        long time = intent == null ? -1L : intent.getLongExtra(ChimeController.EXTRA_CLOCK_TIME, -1L);
        if (time <= 0) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // Calendar.HOUR runs from 0 to 11, so noon and midnight both use key "clock_broadcast_12",
        // and 13:00 uses "clock_broadcast_1".
        int hour = cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR);
        text = getSharedPreferences("qiku.xtime.clock_broadcast_pref", Context.MODE_PRIVATE)
                .getString("clock_broadcast_" + hour, ChimeController.getDefaultBroadcastText(hour));
        TraceLog.debug("ZhengdianBroadcastService: " + text);
        // The first start speaks from onInit once the engine is ready. Later starts reuse the
        // engine and speak at once.
        if (textToSpeech == null) {
            textToSpeech = new TextToSpeech(this, this, "com.google.android.tts");
        } else {
            speak();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            stopSelf();
            return;
        }
        textToSpeech.setLanguage(Locale.getDefault());
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // Done or failed, the service ends after one announcement.
                stopSelf();
            }

            @Override
            public void onError(String utteranceId) {
                stopSelf();
            }
        });
        speak();
    }

    private void speak() {
        Bundle params = new Bundle();
        // Played on the alarm stream, so the alarm volume applies.
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM);
        // QUEUE_FLUSH drops any announcement still being spoken.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, UTTERANCE_ID);
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            // Releases the engine so the next start creates a new one.
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        super.onDestroy();
    }
}
