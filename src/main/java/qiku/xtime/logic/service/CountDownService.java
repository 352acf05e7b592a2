/*
 * Plays the countdown alert as looping sound, vibration or both, chosen by the
 * "countdown_alarm_kind" extra, for at most 60 seconds. onStartCommand resolves the ring URI from
 * the settings preferences, falling back to a fixed system alarm file, and sets shouldRing and
 * shouldVibrate. startAlarm then clears any earlier playback, plays through MediaPlayer with
 * fallbacks, starts vibration and schedules a self-stop. The kill timer or a change in call state
 * ends the service, and onDestroy stops playback, unregisters the call listener and releases
 * CountDownReceiver's wake lock.
 */
package qiku.xtime.logic.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dalrira.android.xtime.R;

import java.io.File;
import java.io.IOException;

import qiku.xtime.logic.receiver.CountDownReceiver;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;

public class CountDownService extends BaseService {

    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;
    private TelephonyManager telephonyManager;
    private AudioManager audioManager;
    /**
     * Volume for both channels, an eighth of full, used for the in-call tone so it stays quiet
     * during a call.
     */
    private static final float QUIET_VOLUME = 0.125f;
    private static final int KILL_MESSAGE_WHAT = 1000;
    private static final int MAX_RING_SECONDS = 60;
    private boolean shouldRing = false;
    private boolean shouldVibrate = false;
    /**
     * Holds the call state when the alert started and is refreshed in startAlarm. The listener
     * ignores states equal to it, so a repeat of the starting state does not stop the alert.
     */
    private int initialCallState;
    private Uri ringUri;
    private String alarmKind;
    private SharedPreferences prefs = null;
    /**
     * Created on the thread that builds the service, which is the main thread, so stopSelf runs
     * there after the delay; only KILL_MESSAGE_WHAT is handled.
     */
    private Handler killHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == KILL_MESSAGE_WHAT) {
                TraceLog.warn("*********** countDownAlarm killer triggered ***********");
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        initialCallState = telephonyManager.getCallState();
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        prefs = getSharedPreferences("qiku.xtime.ui.main.XTimeSettingActivity",
                Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means a sticky restart with no alert to play, so the service stops before
        // any setup.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        super.onStartCommand(intent, flags, startId);
        String ringPath = "";
        try {
            ringPath = prefs.getString("countdown_ring",
                    "file:///system/media/audio/alarms/Calculagraph.ogg");
            alarmKind = intent.getStringExtra("countdown_alarm_kind");
        } catch (Exception e) {
        }
        if (ringPath != null) {
            File tmp = new File(ringPath.replaceFirst("file://", ""));
            if (!tmp.exists()) {
                ringPath = "file:///system/media/audio/alarms/Calculagraph.ogg";
            }
            ringUri = Uri.parse(ringPath);
        } else {
            File tmp = new File(("file:///system/media/audio/alarms/Calculagraph.ogg")
                    .replaceFirst("file://", ""));
            if (!tmp.exists()) {
                ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
            ringUri = Uri.parse("file:///system/media/audio/alarms/Calculagraph.ogg");
            TraceLog.warn("Using default alarm: " + ringUri.toString());
        }
        // Kind "1" rings and vibrates, "2" only rings and "3" only vibrates; null or any other
        // value does both.
        if ("1".equals(alarmKind)) {
            shouldRing = true;
            shouldVibrate = true;
        } else if ("2".equals(alarmKind)) {
            shouldRing = true;
            shouldVibrate = false;
        } else if ("3".equals(alarmKind)) {
            shouldRing = false;
            shouldVibrate = true;
        } else {
            shouldRing = true;
            shouldVibrate = true;
            TraceLog.warn("CountDownService: mAlarmWay is wrong!");
        }
        TraceLog.debug("the ring way(1：ring and vibrator;2：ring；3：vibrator)："
                + alarmKind);
        startAlarm();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayback();
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        CountDownReceiver.releaseWakeLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each part is null-checked, so it can run again after a partial stop. It also drops any
     * pending kill message, so a caller that keeps the alert going must schedule a new one.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(mAudioListener);
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        cancelKill();
    }

    private void startAlarm() {
        // Clears any player, vibration and kill timer left by an earlier start command, so a
        // repeated start runs with a single timer.
        stopPlayback();
        if (ringUri == null) {
            ringUri = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_ALARM);
            TraceLog.warn("Using default alarm: " + ringUri.toString());
        } else {
            TraceLog.debug("The ring path: " + ringUri.toString());
        }
        mediaPlayer = new MediaPlayer();
        // On a playback error the player is released and the field is set to null, so stopPlayback
        // will not touch a released player.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                TraceLog.warn("Error occurred while playing audio.");
                mp.stop();
                mp.release();
                mediaPlayer = null;
                return true;
            }
        });
        try {
            initialCallState = telephonyManager.getCallState();
            if (initialCallState != TelephonyManager.CALL_STATE_IDLE) {
                TraceLog.warn("Using the in-call alarm");
                mediaPlayer.setVolume(QUIET_VOLUME, QUIET_VOLUME);
                setRawResourceSource(getResources(), mediaPlayer, R.raw.in_call_alarm);
            } else {
                if (ringUri != null) {
                    ringUri = Uri.parse(ringUri.toString().replace("%", "%25").replace("#", "%23"));
                }
                mediaPlayer.setDataSource(this, ringUri);
            }
            startPlaying(mediaPlayer);
        } catch (Exception ex) {
            // Any failure above resets the player and tries the system default alarm sound. If
            // that also fails, only a log is written, and vibration and the kill timer still
            // follow.
            TraceLog.warn("Using the fallback ringtone");
            try {
                mediaPlayer.reset();
                ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                mediaPlayer.setDataSource(this, ringUri);
                startPlaying(mediaPlayer);
            } catch (Exception ex2) {
                TraceLog.warn("Failed to play fallback ringtone");
            }
        }
        if (shouldVibrate) {
            XtimeUtils.startVibration(vibrator);
        }
        // Scheduled even when nothing plays, so the service stops within 60 seconds unless a call
        // change or destroy comes first.
        scheduleKill();
    }

    /**
     * Audio focus is requested on every call. Sound starts only when shouldRing is set, focus is
     * granted, the alarm stream volume is above zero and the ringer is not silent. Otherwise the
     * player stays unprepared and the method returns quietly, which is how kind "3" stays silent.
     */
    private void startPlaying(MediaPlayer mediaPlayer) throws IOException,
            IllegalArgumentException, IllegalStateException {
        int result = audioManager.requestAudioFocus(mAudioListener,
                AudioManager.STREAM_ALARM,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (shouldRing && result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if ((audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
                && (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        }
    }

    private void setRawResourceSource(Resources resources,
            MediaPlayer mediaPlayer, int resId) throws IOException {
        // A raw resource lives inside the APK, so the descriptor's start offset and length select
        // its bytes, and the descriptor is closed once the player has its source. A null
        // descriptor leaves the player with no source.
        AssetFileDescriptor afd = resources.openRawResourceFd(resId);
        if (afd != null) {
            mediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    private void scheduleKill() {
        killHandler.sendMessageDelayed(
                killHandler.obtainMessage(KILL_MESSAGE_WHAT),
                MAX_RING_SECONDS * 1000);
    }

    private void cancelKill() {
        killHandler.removeMessages(KILL_MESSAGE_WHAT);
    }

    private void sendKillBroadcast() {
        Intent intent = new Intent("countdown_kill");
        sendBroadcast(intent);
    }

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            TraceLog.debug("PhoneStateListener state: " + state);
            // A non-idle call state that differs from the one at start stops the alert and closes
            // its UI through "countdown_kill".
            if (state != TelephonyManager.CALL_STATE_IDLE && state != initialCallState) {
                TraceLog.warn("No TelephonyManager.CALL_STATE_IDLE");
                sendKillBroadcast();
                stopSelf();
            }
        }
    };

    /**
     * Focus changes are ignored; this object only pairs requestAudioFocus with abandonAudioFocus,
     * and playback keeps running if focus is lost.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };
}
