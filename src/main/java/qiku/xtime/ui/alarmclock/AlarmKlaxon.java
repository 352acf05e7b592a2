/*
 * Sounds a triggered alarm as a service. Each start intent carries an Alarm; onStartCommand
 * records it and runs startAlarmTask on a worker thread, which may first wait for storage, then
 * posts MSG_START_ALARM to handler. That message either launches WangHongAlarmActivity or plays
 * sound through playAlarm and shows AlarmAlert. playAlarm picks a tone, and startAlarmPlayback
 * takes audio focus, sets the volume or a fade, starts optional spoken weather and arms a timeout.
 * The timeout returns as an alarm_killed_elapsed broadcast carrying the flattened Alarm and a
 * per-instance token, which killReceiver checks before announcing the kill and stopping.
 * Call-state changes, a close broadcast and a do-not-disturb message can silence playback midway,
 * and stopAlarm undoes playback, focus, speech and vibration before each new play and in
 * onDestroy.
 */
package qiku.xtime.ui.alarmclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.iflytek.tts.TtsService.Tts;
import com.dalrira.android.xtime.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import qiku.xtime.logic.config.ConfigManager;
import qiku.xtime.logic.service.BaseService;
import qiku.xtime.logic.utils.AppUtils;
import qiku.xtime.logic.utils.RingtoneUtils;
import qiku.xtime.logic.utils.TtsWeatherUtils;
import qiku.xtime.logic.utils.WeakHandler;
import qiku.xtime.logic.utils.WeakHandler.WeakHandlerCallback;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.logic.voice.WeatherVoiceBuilder;
import qiku.xtime.logic.weather.WeatherInfo;
import qiku.xtime.logic.weather.WeatherXmlManager;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.wanghong.WangHongHelper;

/**
 * Implements OnInitListener so a TextToSpeech engine created in startAlarmPlayback reports back
 * through onInit, and WeakHandlerCallback so messages posted to handler are processed in
 * onMessageReceived.
 */
public class AlarmKlaxon extends BaseService implements OnInitListener, WeakHandlerCallback {

	/**
	 * Posted by MSG_TTS_SPEECH handling to end the alarm right after the spoken announcement is
	 * sent out.
	 */
	private static final int MSG_KILL_ALARM = 1000;
	/**
	 * Also posted as the literal sendEmptyMessage(1) when an alarm starts, which begins the volume
	 * fade loop; it then re-posts itself every 500 ms while fading.
	 */
	private static final int MSG_VOLUME_FADE = 1;
	/**
	 * Posted once, 2500 ms after the first in-call beep, to play a second beep.
	 */
	private static final int MSG_BEEP = 1001;

	private static final int MSG_TTS_SPEECH = 5;
	private static final int MSG_START_ALARM = 2000;

	private static final String STATE_TAG = "3";

	private AlarmManager alarmManager;

	/**
	 * Held in a field so stopAlarm can reach the instance created in speakWeatherText.
	 */
	private Tts tts;
	/**
	 * Value "1" turns on spoken weather; refreshed from the xtime_voice_alarm preference in both
	 * pickRandomRingtoneUri and startAlarmPlayback.
	 */
	private String ttsEnabled;

	/**
	 * Alarm from the latest start intent; startAlarmPlayback and the message cases read this field
	 * rather than a parameter.
	 */
	Alarm alarm = null;

	/**
	 * "1" means fade in; read in onCreate, and set back to "0" by stopAlarm after a play has run.
	 */
	private String gradualRing = "0";

	private Vibrator vibrator;
	private MediaPlayer mMediaPlayer;
	/**
	 * Separate player for the prerecorded voice file, so speech can play over the looping ringtone
	 * in mMediaPlayer.
	 */
	private MediaPlayer mRealSpeechMedia = null;

	/**
	 * Alarm that was playing before the latest start intent; used to detect a switch to another
	 * alarm and by the call listener.
	 */
	private Alarm mCurrentAlarm;

	/**
	 * 1 if the phone was idle when onCreate ran, otherwise 0.
	 */
	private static int phoneStateAtCreate;

	private SharedPreferences prefs;

	/**
	 * Set only after audio focus is granted; the speech tasks check it after their delays so they
	 * speak only while the alarm is still sounding.
	 */
	private boolean isPlaying = false;
	/**
	 * Gate read by realSpeechTask between steps; cleared by stopAlarm, the close broadcast, or
	 * when speech is not wanted.
	 */
	private boolean isRealSpeechPlaying = false;
	private boolean realSpeechStarted = false;
	/**
	 * Start of the current ring, used to round the elapsed minutes sent with kill broadcasts;
	 * reset on each switch and each new playback.
	 */
	private long alarmStartTime = System.currentTimeMillis();

	/**
	 * Voice name; "xunfei" selects xunfeiSpeechTask, and any other value also forms the name of
	 * the voice file played by realSpeechTask.
	 */
	private String ttsVoice = "putonghua_nvsheng";

	/**
	 * Set when the alarm's volume is -1; forces the ringtone player to volume 0 and suppresses
	 * speech.
	 */
	private boolean silentAlarm;
	/**
	 * Set from the key_wurao flag of message 1002; when true the ringtone is muted, the fade stops
	 * and speech is skipped.
	 */
	private boolean isInterrupted = false;



	private Context appContext;

	/**
	 * Filled from WangHongHelper queries in onCreate and cleared in onDestroy.
	 */
	String wanghongInfoA = "";
	String wanghongInfoB = "";
	public static final String SMART_SAFE_URI = "content://com.dalrira.android.safe.interrupiton.provider/Smart";
	public static final String REMINDER_SAFE_URI = "content://com.dalrira.android.safe.interrupiton.provider/Reminder";
	/**
	 * The first four paths are the pool chosen from at random when voice alarm is on; an alert
	 * containing the Mute path disables speech.
	 */
	private String FEELING_RINGTONE = "/system/media/audio/alarms/Feeling.ogg";
	private String PEACEFUL_MORNING_RINGTONE = "/system/media/audio/alarms/Peaceful_Morning.ogg";
	private String SEA_RINGTONE = "/system/media/audio/alarms/Sea.ogg";
	private String SUNSHINE_RINGTONE = "/system/media/audio/alarms/Sunshine.ogg";
	private String MUTE_RINGTONE = "/system/media/audio/alarms/Mute.ogg";

	public static final String COOL_SMART_SAFE_URI = "content://com.dalrira.android.coolsafe.interrupiton.provider/Smart";
	public static final String COOL_REMINDER_SAFE_URI = "content://com.dalrira.android.coolsafe.interrupiton.provider/Reminder";

	/**
	 * PendingIntent of the current timeout, kept so a reschedule or onDestroy can cancel it.
	 */
	public PendingIntent timeoutIntent = null;
	/**
	 * Random per service instance and placed in every timeout intent; killReceiver acts only when
	 * the token matches, so stray or foreign alarm_killed_elapsed broadcasts are ignored.
	 */
	private final String timeoutToken = UUID.randomUUID().toString();

	private final static float FULL_VOLUME = 1.0f;
	/**
	 * Player volume in the range 0 to 1, stepped by the fade loop.
	 */
	private float currentVolume = 0.0f;

	public Handler handler = new WeakHandler(this);

	/**
	 * Announces that an alarm ended, with how long it rang, both as an app-local broadcast and as
	 * a service start carrying the same intent.
	 */
	private void sendKillBroadcast(Alarm alarm) {
		
		// Elapsed time is rounded to whole minutes; for example 90,000 ms gives 1.5, which
		// Math.round makes 2, while 29,000 ms gives 0.
		int minutes =
				(int) Math.round((System.currentTimeMillis() - alarmStartTime) / 60000.0);
		Intent intent = new Intent("xtime_alarm_killed");
		intent.setPackage(getPackageName());
		Bundle bundle = new Bundle();
		bundle.putParcelable("intent.extra.alarm", alarm);
		bundle.putInt("alarm_killed_timeout", minutes);
		intent.putExtras(bundle);
		this.sendBroadcast(intent);

		// The same intent is also delivered as a service start, through startForegroundService on
		// API 26 and later.
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			this.startForegroundService(intent);
		} else {
			this.startService(intent);
		}
	}

	/**
	 * Used when a new alarm replaces the one still playing, so the old alarm is reported ended
	 * without the new one being torn down; the service start goes through the application context.
	 */
	private void sendKillBroadcastNoKlaxon(Alarm alarm, Boolean KillKlaxon) {
		
		int minutes =
				(int) Math.round((System.currentTimeMillis() - alarmStartTime) / 60000.0);
		Intent intent = new Intent("xtime_alarm_killed");
		intent.setPackage(getPackageName());
		Bundle bundle = new Bundle();
		bundle.putParcelable("intent.extra.alarm", alarm);
		// The KillKlaxon parameter is ignored. This method always sends false, which is how it
		// differs from sendKillBroadcast.
		bundle.putBoolean("isKillKlaxon", false);
		bundle.putInt("alarm_killed_timeout", minutes);
		intent.putExtras(bundle);
		this.sendBroadcast(intent);
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			appContext.startForegroundService(intent);
		} else {
			appContext.startService(intent);
		}
	}

	/**
	 * Receives the timeout broadcast armed by scheduleTimeout, rebuilds the Alarm from its raw
	 * bytes, announces the kill and stops the service.
	 */
	BroadcastReceiver killReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TraceLog.debug("onReceive killalarm for snooze");
			if (intent == null) {
				return;
			}

			if (intent.getAction().equals("alarm_killed_elapsed")) {
				Alarm tmpalarm = null;
				byte flattened[] = null;
				try {
					// Only a broadcast carrying this instance's token is unpacked; any other token
					// leaves flattened null.
					if (timeoutToken.equals(intent.getStringExtra("intent.extra.alarm_token"))) {
						flattened =
								intent.getByteArrayExtra("intent.extra.alarm_raw");
					}
				} catch (Exception e) {
				}
				// A missing, unreadable or unmatched extra leaves tmpalarm null, and the service
				// keeps running.
				if (flattened != null) {
					Parcel parcel = Parcel.obtain();
					// Reverses the marshalling in scheduleTimeout; the position must be rewound to
					// 0 before createFromParcel, or reading would start at the end of the data.
					parcel.unmarshall(flattened, 0, flattened.length);
					parcel.setDataPosition(0);
					tmpalarm = Alarm.CREATOR.createFromParcel(parcel);
				}

				if (tmpalarm != null) {
					sendKillBroadcast(tmpalarm);
					stopSelf();
				} else {
					TraceLog.debug("killalarm snooze alarm is null");
				}
			}
		}
	};

	/**
	 * Handles two actions: an external request to silence sound and vibration, and storage
	 * mounting, which releases startAlarmTask's wait.
	 */
	BroadcastReceiver controlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			if (intent.getAction().equals("qiku.alert.closeplayvibrate")) {
				TraceLog.debug("Screen_of ->qiku.alert.closeplayvibrate");
                XtimeUtils.cancelVibration(vibrator);
				TraceLog.warn("cancleVibrate -> alarm.vibrate:" + alarm.vibrate);

				if (mMediaPlayer != null) {
					// Volume goes to zero before stop so sound ends at once; each player is
					// released and nulled so later code finds no player to reuse.
					mMediaPlayer.setVolume(0, 0);
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
				}

				if (mRealSpeechMedia != null) {
					mRealSpeechMedia.setVolume(0, 0);
					mRealSpeechMedia.stop();
					mRealSpeechMedia.release();
					mRealSpeechMedia = null;
				}
				isRealSpeechPlaying = false;
			}
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				TraceLog.debug("intent is: android.intent.action.MEDIA_MOUNTED");
				// The latch count is one, so the first mount releases a waiting startAlarmTask and
				// later mounts have no further effect.
				mediaMountedLatch.countDown();
			}
		};
	};

	CountDownLatch mediaMountedLatch = new CountDownLatch(1);
	/**
	 * Runs off the main thread so that waiting on the mount latch does not block the service, then
	 * hands control back through handler.
	 */
	Runnable startAlarmTask = new Runnable() {
		public void run() {
			WangHongHelper.sendWuraoState(appContext, handler);

			// Only alerts stored under the sdcard path depend on storage; all other alerts skip
			// the wait.
			if (alarm != null && alarm.alert != null
					&& alarm.alert.toString().contains("file:///mnt/sdcard")) {
				TraceLog.debug("alarm.alert.toString(): "
						+ alarm.alert.toString());
				TraceLog.debug("Alarms.isBootAlert = "
						+ AlarmHelper.redioChangePending2);
				if (AlarmHelper.redioChangePending2) {// boot state
					try {
						// Waits at most three seconds; on timeout await returns false and the
						// alarm goes ahead anyway, possibly falling back to another tone in
						// playAlarm.
						mediaMountedLatch.await(3, TimeUnit.SECONDS);
					} catch (Exception localException) {
						TraceLog.debug("countDownLatch: Exception");
					}
				}
			}

			TraceLog.debug(" send  SENDMESSAGE to start lanch the alarmactivity ... ");
			Message msg = new Message();
			msg.what = MSG_START_ALARM;
			// 500 ms before starting, or 1000 ms when this start replaced another alarm, giving
			// the kill of the old one time to be handled first.
			int delay = 500;

			if (isAlarmSwitched) {
				delay = 1000;
			}
			handler.sendMessageDelayed(msg, delay);
		};
	};

	public AudioManager audioManager;

	public AssetManager assetManager;

	public AlarmKlaxon instance;

	/**
	 * On the first ringing or off-hook state it stops the alarm and reports it killed; when the
	 * call ends it broadcasts action.phone.disconnected so the alarm can be resumed elsewhere.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (phoneIsInUse()) {
				// alarmPausedForCall makes each transition act once; repeated call-state callbacks
				// during the same call only log.
				if (alarmPausedForCall) {
					TraceLog.debug("phoneIsInUse() = true && isNeedtoContinue:true");
				} else {
					TraceLog.debug("phoneIsInUse() = true && isNeedtoContinue:false");
					alarmPausedForCall = true;
					AlarmHelper.redioChangePending = true;
					// With no current alarm the pause flag is still set, so the disconnect
					// broadcast still goes out when the call ends.
					if (mCurrentAlarm == null) {
						TraceLog.debug("mCurrentAlarm : null");
						return;
					}
					AlarmHelper.alarmState = mCurrentAlarm.id;
					stopAlarm();
					sendKillBroadcast(mCurrentAlarm);
				}
			} else {
				if (alarmPausedForCall) {
					TraceLog.debug("phoneIsInUse() = false && isNeedtoContinue:true");
					alarmPausedForCall = false;
					Intent CallDisconnected =
							new Intent("action.phone.disconnected");
					// On API 26 and later the broadcast names its receiver class explicitly, as
					// the platform limits implicit broadcasts to manifest-declared receivers.
					if (android.os.Build.VERSION.SDK_INT >= 26) {
						CallDisconnected.setClassName(appContext,
								"qiku.xtime.ui.alarmclock.AlarmReceiver");
					}
					AlarmKlaxon.this
							.sendBroadcast(CallDisconnected);
				} else {
					TraceLog.debug("phoneIsInUse() = false && isNeedtoContinue:false");
				}
			}
		}
	};
	/**
	 * Set when a start intent replaces a different alarm; lengthens the start delay in
	 * startAlarmTask and is cleared in onDestroy.
	 */
	private boolean isAlarmSwitched = false;

	/**
	 * Reports true while a call is ringing or off-hook; a null manager or any exception gives
	 * false.
	 */
	public static boolean phoneIsInUse() {
		boolean phoneInUse = false;
		try {
			if (telephonyManager != null) {
				if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING
						|| telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
					phoneInUse = true;
				}
			} else {
				TraceLog.debug("QH_Xtime", "phone == null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TraceLog.debug("phoneIsInUse = " + phoneInUse);
		return phoneInUse;
	}
	/**
	 * Static so the static phoneIsInUse can read it; assigned in onCreate.
	 */
	static TelephonyManager telephonyManager;

	/**
	 * Static, so a call-paused state survives into the next service instance.
	 */
	static boolean alarmPausedForCall = false;

	WeatherInfo weatherInfo = null;

	public void setWeatherInfo(WeatherInfo info) {
		weatherInfo = info;
	}

	/**
	 * Looks up today's weather from WeatherXmlManager using the current date formatted as
	 * year-month-day, and stores it in weatherInfo.
	 */
	private void fetchWeatherInfo() {
		SimpleDateFormat sdf =
				new SimpleDateFormat(
						"yyyy-MM-dd",
						Locale.CHINESE);
		Date curDate = Calendar.getInstance().getTime();
		String curDateStr = sdf.format(curDate);
		WeatherXmlManager weatherXmlManager = new WeatherXmlManager();
		setWeatherInfo(weatherXmlManager.getWeatherByDate(this, curDateStr));
	}

	/**
	 * Replaces every occurrence of the weatherinfo_negative string with weatherinfo_lingxia; input
	 * must be non-null.
	 */
	private String replaceNegativeWeatherWord(String original) {
		String tempStr =
				original.replace(
						getString(R.string.weatherinfo_negative),
						getString(R.string.weatherinfo_lingxia));
		return tempStr;
	}

	/**
	 * Creates the Tts instance through Tts.a with handler and the base context, keeps it for
	 * stopAlarm, and hands it the text.
	 */
	private void speakWeatherText(String txt) {
		tts = Tts.a(handler,getBaseContext());
		tts.a(txt);
	}

	/**
	 * Copies the speech resource file in the background and records whether it succeeded in
	 * ttsResourceReady.
	 */
	Runnable copyTtsTask = new Runnable() {
		@Override
		public void run() {
			ttsResourceReady = copyTtsResource();
			TraceLog.debug("TTS init = " + ttsResourceReady);
		}
	};
	/**
	 * Starts true, so speech is not blocked before any copy has run; a failed copy sets it false.
	 */
	private boolean ttsResourceReady = true;

	/**
	 * Copies the bundled TtsResource.irf asset into private app storage in 16 KB chunks; returns
	 * true only when the whole copy finished.
	 */
	private boolean copyTtsResource() {
		boolean result = false;
		try {
			InputStream myInput = getAssets().open("TtsResource.irf");
			OutputStream myOutput =
					openFileOutput("TtsResource.irf", Context.MODE_PRIVATE);
			byte[] buffer = new byte[16 * 1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.close();
			result = true;
		} catch (IOException e) {
			// A failed copy deletes the partial file so no truncated resource is left behind.
			deleteFile("TtsResource.irf");
			e.printStackTrace();
		}
		return result;
	}

	TextToSpeech mTextToSpeech;

	/**
	 * Speaks the overseas weather text through the platform TextToSpeech engine, started from
	 * onInit once the engine exists.
	 */
	Runnable speakWeatherTask = new Runnable() {
		@Override
		public void run() {
			String weatherInfo =
					TtsWeatherUtils.buildOverseaWeatherSpeech(getApplicationContext());
			if (null != weatherInfo && ttsResourceReady) {
				try {
					// Waits five seconds so the ringtone sounds first; the isPlaying check after
					// the wait skips speech if the alarm was stopped meanwhile.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				TraceLog.debug("TTS  WeatherInfo = "
						+ weatherInfo + " mPlaying " + isPlaying);
				if (isPlaying) {
					try {
						HashMap<String, String> param =
								new HashMap<String, String>();
						// Speech goes to the alarm stream, and QUEUE_FLUSH drops anything already
						// queued.
						param.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
								String.valueOf(AudioManager.STREAM_ALARM));
						mTextToSpeech.speak(weatherInfo,
								TextToSpeech.QUEUE_FLUSH, param);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				TraceLog.debug("TTS WeatherInfo = "
						+ weatherInfo + " initTtsResRet = " + ttsResourceReady);
			}
		}
	};

	/**
	 * Loads voice and fade settings, registers the control, kill and call-state listeners,
	 * optionally starts the sensor service, and marks the alert as active.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		assetManager = this.getAssets();

		SharedPreferences ttsPrefs =
				AlarmKlaxon.this.getSharedPreferences("setting_voice_preferences",
						Context.MODE_PRIVATE);
		ttsVoice =
				ttsPrefs.getString("usedVoice",
						"putonghua_nvsheng");
		prefs = getSharedPreferences(PREFS_NAME, 0);
		// The preference takes precedence; the config value applies only when xtime_gradually_ring
		// was never saved.
		gradualRing = prefs.getString("xtime_gradually_ring",
				ConfigManager.getInstance().getConfig().getGradualUp());
		appContext = this.getApplicationContext();

		wanghongInfoA = WangHongHelper.querySmartSwitch(AlarmKlaxon.this);
		wanghongInfoB = WangHongHelper.queryReminderSwitch(AlarmKlaxon.this);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		} else {
			TraceLog.debug("TelephonyManager getSystemService = null");
		}
		phoneStateAtCreate = XtimeUtils.isPhoneIdle(telephonyManager) == true ? 1 : 0;
		TraceLog.debug("the phone state is " + phoneStateAtCreate
				+ " at the very beginning when the service is created!");
		// 初始化
		KlaxonTracker.attach(this);
		// Register the broadcast receiver
		IntentFilter filter = new IntentFilter();

		filter.addAction("qiku.alert.closeplayvibrate");
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);

		registerReceiver(controlReceiver, filter);

		IntentFilter filter2 = new IntentFilter();
		filter2.addAction("alarm_killed_elapsed");
		// On API 33 and later the kill receiver is not exported, so only broadcasts from this app,
		// such as the timeout PendingIntent, reach it.
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			registerReceiver(killReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(killReceiver, filter2);
		}

		String Setting = null;
		Setting =
				PreferenceManager.getDefaultSharedPreferences(this).getString(
						"sensor_button_setting", "0");
		// The preference must hold a decimal integer; any other text makes parseInt throw here.
		if (1 == Integer.parseInt(Setting)) {
			Intent intent = new Intent("com.example.xtime.SensorService");
			intent.setPackage(AlarmKlaxon.this.getPackageName());
			this.startService(intent);

		}

		AlarmAlert.setAlertActive(true);

	}

	/**
	 * Tears down in reverse: stops playback, cancels the timeout, resets shared alarm ids, stops
	 * the sensor service and unregisters every listener added in onCreate.
	 */
	@Override
	public void onDestroy() {
		TraceLog.debug("AlarmKlaxon--onDestroy...");
		stopAlarm();

		// The alert is marked inactive only when the shared ids still match, so the flag is left
		// alone when the ids differ.
		if (AlarmHelper.INVALID_ALARM_ID == AlarmAlert.currentAlarmId) {
			AlarmAlert.currentAlarmId = -1;
			AlarmAlert.setAlertActive(false);
		}

		if (timeoutIntent != null) {
			alarmManager.cancel(timeoutIntent);
		}

		AlarmHelper.INVALID_ALARM_ID = -1;
		
		wanghongInfoA = "";
		wanghongInfoB = "";
		
		isAlarmSwitched = false;

			Intent intentmSensorService = new Intent("com.example.xtime.SensorService");
			intentmSensorService.setPackage(AlarmKlaxon.this.getPackageName());
			AlarmKlaxon.this.stopService(intentmSensorService);

		unregisterReceiver(controlReceiver);
		unregisterReceiver(killReceiver);
		if (telephonyManager != null)
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		KlaxonTracker.detach();
		super.onDestroy();
	}


	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Reads the Alarm from the intent, reports any different alarm still playing as ended, and
	 * starts startAlarmTask on a new thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// A null intent, which the platform passes when restarting a sticky service, stops the
		// service instead of replaying an alarm.
		if (intent == null) {
			stopSelf();
			TraceLog.debug("AlarmKlaxon getIntent is null stop it self");
			return START_NOT_STICKY;
		}
		// Get the alarm from the intent
		try {
			alarm =
					(Alarm) intent.getParcelableExtra("intent.extra.alarm");
		} catch (Exception e) {
		}

		if (alarm == null) {
			TraceLog.debug("AlarmKlaxon failed to parse the alarm from the intent");
			stopSelf();
			return START_NOT_STICKY;
		}

		if (alarm.volume == -1) {
			silentAlarm = true;
		}

		// Same id means a repeated start of the current alarm; only a different id counts as a
		// switch.
		if (mCurrentAlarm != null && mCurrentAlarm.id != alarm.id) {
			AppUtils.alarmSwitched = true;
			isAlarmSwitched = true;
			sendKillBroadcastNoKlaxon(mCurrentAlarm, false);
			alarmStartTime = System.currentTimeMillis();
			TraceLog.debug("mCurrentAlarm.id:" + mCurrentAlarm.id);
			TraceLog.debug("mCurrentAlarm.id != alarm.id ->sendKillBroadcast(mCurrentAlarm)");
		}
		mCurrentAlarm = alarm;
		// Publishes the alarm id through AlarmHelper for onDestroy and other code to compare
		// against.
		AlarmHelper.INVALID_ALARM_ID = alarm.id;
		new Thread(startAlarmTask).start();

		// START_STICKY asks for a restart after the process is killed; that restart arrives with a
		// null intent and is stopped by the check above.
		return START_STICKY;
	}

	/**
	 * Runs each step of the alarm on the handler: starting, killing, fading, the drive-mode
	 * announcement, in-call beeps and do-not-disturb updates.
	 */
	@Override
	public void onMessageReceived(Message msg) {
		switch (msg.what) {

		case MSG_START_ALARM: {
			// Stops only when the boot flag is clear and no alarm was parsed; either condition
			// alone lets the start continue.
			if (!(AlarmHelper.redioChangePending2) && alarm == null) {
				TraceLog.debug("alarm start error ,isBootAlert = "
						+ AlarmHelper.redioChangePending2
						+ ",or alarm is null");
				stopSelf();
				AlarmHelper.redioChangePending2 = false;
				break;
			}
			// Message 1 is MSG_VOLUME_FADE, so the fade loop is started before playback begins.
			handler.sendEmptyMessage(1);
			// For voices other than "xunfei", a background thread regenerates the voice file for
			// the voice named in xtime_ttstype, which realSpeechTask later plays.
			if (!"xunfei".equals(ttsVoice)) {
			    new Thread() {
				    @Override
				    public void run() {
					    ttsVoice =
						 PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
							.getString("xtime_ttstype", "putonghua_nvsheng");
					    WeatherVoiceBuilder generator =
						 WeatherVoiceBuilder.getInstance(AlarmKlaxon.this
							.getBaseContext());
					    try {
						generator.generate(ttsVoice);
					    } catch (Exception e) {
						e.printStackTrace();
					    }
				    }
			    }.start();
		    }
			// alertway 3 hands the alarm to WangHongAlarmActivity when no call is active; during a
			// call it plays here instead.
			if (alarm.alertway == 3
					&& !XtimeUtils.isGlobalEdition()) {
				if (!phoneIsInUse()) {
					TraceLog.debug("ready to start WangHongAlarmActivity... ");
					stopAlarm();
					
					AppUtils.alarmSwitched = true;
					
					AlarmHelper.redioChangePending2 = false;
					Intent myIntent =
							new Intent(getBaseContext(),
									WangHongAlarmActivity.class);
					myIntent.putExtra("intent.extra.alarm", alarm);
					myIntent.putExtra("excep_rtc", "excep_rtc");
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					myIntent.setExtrasClassLoader(Alarm.class.getClassLoader());
					startActivity(myIntent);
				} else {
					playAlarm(alarm);
				}
				// The timeout is armed on both branches, so the alarm ends even when the activity
				// owns the alert.
				scheduleTimeout(alarm);
			} else {
				TraceLog.debug("start to play music... ");
				playAlarm(alarm);
				TraceLog.debug("ready to start AlarmAlert... ");
				Intent myIntent = new Intent(getBaseContext(), AlarmAlert.class);
				myIntent.putExtra("intent.extra.alarm", alarm);

				myIntent.putExtra("excep_rtc", "excep_rtc");
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				myIntent.setExtrasClassLoader(Alarm.class.getClassLoader());
				startActivity(myIntent);
			}
			break;
		}
		// msg.obj must be the Alarm to report; afterwards the service stops and onDestroy runs
		// stopAlarm.
		case MSG_KILL_ALARM:
			TraceLog.debug(
					"*********** Alarm killer triggered ***********");
			AlarmKlaxon.this
					.sendKillBroadcast((Alarm) msg.obj);
			stopSelf();
			break;
		case MSG_VOLUME_FADE: {
			if ("1".equals(gradualRing)) {// 1 for gradxally ring 0 for
											// immediately ring
				if (!shouldRingAlarm() || isInterrupted || silentAlarm) {
					return;
				}
				if (currentVolume < FULL_VOLUME) {
					// Each step adds 0.02 every 500 ms, so a fade from 0 reaches 1.0 after about
					// 50 steps, roughly 25 seconds.
					currentVolume += 0.02d;
					if (mMediaPlayer != null) {
						mMediaPlayer.setVolume(currentVolume, currentVolume);
					}
					if (mRealSpeechMedia != null) {
						mRealSpeechMedia.setVolume(currentVolume, currentVolume);
					}
					handler.sendEmptyMessageDelayed(MSG_VOLUME_FADE, 500L);
				} else {
					TraceLog.debug(" gradually over ---");
					if (mMediaPlayer != null) {
						mMediaPlayer.setVolume(currentVolume, currentVolume);
					}
					if (mRealSpeechMedia != null) {
						mRealSpeechMedia.setVolume(currentVolume, currentVolume);
					}
				}
			}
		}
			break;
		// Pauses the ringtone, broadcasts the spoken alarm time plus any label, then ends the
		// alarm at once.
		case MSG_TTS_SPEECH: {
			pauseAlarm();
			Resources res = getResources();
			String textTTs =
					res.getString(R.string.tts_tip)
							+ buildHourSpeech(alarm.hour, res)
							+ buildMinuteSpeech(alarm.minutes, res);
			String label = alarm.label;
			if (!TextUtils.isEmpty(label)) {
				textTTs += label;
			}
			Intent SpeechTexti = new Intent("android.qiku.action.TTS_SPEECH_TEXT");
			TraceLog.debug("bluetooth :" + textTTs);
			SpeechTexti.putExtra("text", textTTs);
			sendBroadcast(SpeechTexti);
			handler.sendEmptyMessage(MSG_KILL_ALARM);
			break;
		}

		case MSG_BEEP:
			playBeepForAlarm();
			break;

		// The bundle flag key_wurao decides whether the alarm is muted; a false value clears
		// isInterrupted but does not raise the volume again.
		case 1002: {// 　闹钟骚扰拦截状态广播消息处理
			Bundle b = msg.getData();
			boolean iswurao = b.getBoolean("key_wurao", false);

			isInterrupted = iswurao;

			TraceLog.debug("AlarmKlaxon handleMessage iswurao = "
					+ iswurao);

			if (iswurao) {
				// 　闹钟处于骚扰被拦截状态 关闭音乐播放
				if (mMediaPlayer != null) {
					mMediaPlayer.setVolume(0, 0);
				}
				if (vibrator != null && vibrator.hasVibrator()) {
                    XtimeUtils.cancelVibration(vibrator);
				}

			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Runs on a worker thread: checks the speech resource, fetches today's weather and speaks it
	 * through Tts if the alarm is still playing.
	 */
	Runnable xunfeiSpeechTask = new Runnable() {
		@Override
		public void run() {

			String savePath =
					getBaseContext().getFilesDir().getParent()
							+ "/files/TtsResource.irf";
			File file = new File(savePath);

			int len = (int) file.length();

			TraceLog.debug("TtsResource.irf file.length = "
					+ len);

			// Any file whose length is not exactly that expected size is deleted so it is copied
			// afresh.
			if (len != 4899456) {
				file.delete();
				TraceLog.warn("TtsResource.irf size is wrong size = "
						+ len);
			}

			boolean exists = file.exists();

			// The copy runs on yet another thread, so this pass may continue before the copy
			// completes, using the current ttsResourceReady value.
			if (!exists) {
				new Thread(copyTtsTask).start();
			}

			fetchWeatherInfo();
			String weatherInfo =
					TtsWeatherUtils.buildWeatherSpeech(getApplicationContext());

			if (null != weatherInfo && ttsResourceReady) {
				try {
					// A three second wait lets the ringtone start before speech; the nine second
					// sleep afterward keeps this thread alive while speech plays.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				TraceLog.debug("TTS" + "  WeatherInfo = "
						+ weatherInfo + " mPlaying " + isPlaying);
				if (isPlaying) {
					try {
						speakWeatherText(weatherInfo);
					} catch (Exception localException) {
					}
				}

				try {
					Thread.sleep(9000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} else {
				TraceLog.debug("TTS WeatherInfo = "
						+ weatherInfo + " initTtsResRet = "
						+ ttsResourceReady);
			}

		}
	};
	/**
	 * Waits, then plays the prerecorded voice file named after ttsVoice on the alarm stream,
	 * checking isRealSpeechPlaying after each step because stopAlarm or the close broadcast may
	 * clear it meanwhile.
	 */
	Runnable realSpeechTask = new Runnable() {
		@Override
		public void run() {
			TraceLog.debug(
					"mRunnableRealSpeech  mPlayingRealTTS is  "
							+ isRealSpeechPlaying);
			if (!isRealSpeechPlaying) {
				return;
			}
			int delayTime = 3500;
			// With fading on, speech waits 15 seconds instead of 3.5 so the ringtone has grown
			// louder first.
			if ("1".equals(gradualRing)) {
				delayTime = 15 * 1000;
			} else {
				delayTime = 3500;
			}
			try {
				Thread.sleep(delayTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String savePath =
					getBaseContext().getFilesDir().getAbsolutePath()
							+ "/" + ttsVoice + "play.mp3";
			File file = new File(savePath);
			mRealSpeechMedia = new MediaPlayer();
			// The new player is not released on this early return; it stays in mRealSpeechMedia.
			if (mRealSpeechMedia == null || !isRealSpeechPlaying) {
				return;
			}
			mRealSpeechMedia.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					TraceLog.warn("Error occurred while playing audio."
							+ what + "  " + extra);
					mp.stop();
					mp.release();
					mRealSpeechMedia = null;
					return true;
				}
			});
			// A missing voice file ends the task silently; the ringtone keeps playing.
			boolean exists = file.exists();
			if (!exists) {
				TraceLog.debug("TTS file is null ");
				return;
			}
			try {
				if (mRealSpeechMedia == null) {
					TraceLog.debug("mRealSpeechMedia is null");
					return;
				}
				TraceLog.debug(
						"mPlayingRealTTS is " + isRealSpeechPlaying);
				if (!isRealSpeechPlaying) {
					mRealSpeechMedia = null;
					return;
				}
				TraceLog.debug(
						"start to play mRealSpeechMedia!");
				mRealSpeechMedia
						.setAudioStreamType(AudioManager.STREAM_ALARM);
				mRealSpeechMedia.setDataSource(savePath);
				mRealSpeechMedia.prepare();
				// prepare is synchronous and runs on this worker thread, so the handler thread is
				// not blocked.
				realSpeechStarted = true;
				mRealSpeechMedia.start();
			} catch (IllegalArgumentException localIllegalArgumentException) {
				TraceLog.debug("error: "
						+ localIllegalArgumentException.getMessage());
			} catch (SecurityException localSecurityException) {
				TraceLog.debug("error: "
						+ localSecurityException.getMessage());
			} catch (IllegalStateException localIllegalStateException) {
				TraceLog.debug("error: "
						+ localIllegalStateException.getMessage());
			} catch (IOException localIOException) {
				TraceLog.debug("error: "
						+ localIOException.getMessage());
			}
		}
	};

	/**
	 * Chooses the speech path by ttsVoice: "xunfei" runs xunfeiSpeechTask, anything else plays the
	 * prerecorded file; both run on new threads.
	 */
	private void startSpeech() {
		if ("xunfei".equals(ttsVoice)) {
			new Thread(xunfeiSpeechTask).start();
		} else {
			new Thread(realSpeechTask).start();
		}
	}

	/**
	 * Does nothing unless playback started; pauses the ringtone and stops vibration but leaves the
	 * voice player running.
	 */
	private void pauseAlarm() {
		TraceLog.debug("AlarmKlaxon.pasue");
		if (!isPlaying) {
			return;
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}
		if (vibrator != null) {
			vibrator.cancel();
		}
	}

	/**
	 * Stops engine speech, both players if they are playing, vibration and pending kill messages,
	 * and gives back audio focus; safe to call repeatedly, as later calls find nothing to stop.
	 */
	public void stopAlarm() {
		TraceLog.debug("AlarmKlaxon.stop()");
		if (tts != null) {
			tts.a();
		}
		if (mTextToSpeech != null) {
			mTextToSpeech.stop();
			mTextToSpeech.shutdown();
		}

		try {
			// A player that is not currently playing is neither stopped nor released here, and the
			// field keeps it.
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}

		// Focus is abandoned only when a play had obtained it, using the same listener object
		// passed to requestAudioFocus.
		if (audioManager != null && isPlaying) {
			audioManager.abandonAudioFocus(audioFocusListener);
		}

		try {
			if (mRealSpeechMedia != null && mRealSpeechMedia.isPlaying()) {
				mRealSpeechMedia.stop();
				mRealSpeechMedia.release();
				mRealSpeechMedia = null;
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}

		// After a play has run, flags are cleared and gradualRing becomes "0", so later plays in
		// the same service instance start without fading.
		if (isPlaying) {
			isRealSpeechPlaying = false;
			isPlaying = false;
			realSpeechStarted = false;
		    gradualRing = "0"; 
		}

		// Stop vibrator
        if (vibrator != null && vibrator.hasVibrator()) {
            XtimeUtils.cancelVibration(vibrator);
        }

		cancelKillMessage();
	}

	public static final String PREFS_NAME = "com.dalrira.android.xtime_preferences";

	/**
	 * Arms an exact wake-up timer that sends the raw-marshalled alarm back to killReceiver when
	 * the configured ring duration ends; any earlier timer is cancelled first.
	 */
	private void scheduleTimeout(Alarm alarm) {
		String timeoutMinuties = null;
		timeoutMinuties =
				PreferenceManager.getDefaultSharedPreferences(this).getString(
						"diabolo_duration", ConfigManager.getInstance().getConfig().getAlertEndTime());
		// diabolo_duration must hold a decimal integer number of minutes, otherwise parseInt
		// throws.
		int outtime_duration = Integer.parseInt(timeoutMinuties);

		TraceLog.debug("ALARM_TIMEOUT_MINUTES:" + outtime_duration);
		// The timer fires two seconds before the full duration: 5 minutes gives 5 × 60 × 1000 −
		// 2000 = 298,000 ms.
		long clock = outtime_duration * 60 * 1000 - 2000;

		Intent sender = new Intent("alarm_killed_elapsed");
		Parcel out = Parcel.obtain();
		alarm.writeToParcel(out, 0);
		out.setDataPosition(0);
		sender.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
		// The Alarm is sent as raw parcel bytes rather than a Parcelable extra, and killReceiver
		// rebuilds it with Alarm.CREATOR.
		sender.putExtra("intent.extra.alarm_raw", out.marshall());
		sender.putExtra("intent.extra.alarm_token", timeoutToken);

		if (timeoutIntent != null) {
			alarmManager.cancel(timeoutIntent);
		}
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier timeout PendingIntent of
		// the same form.
		timeoutIntent =
				PendingIntent.getBroadcast(this, 0, sender,
						PendingIntent.FLAG_CANCEL_CURRENT);
		// Elapsed-realtime wake-up alarms are unaffected by wall-clock changes; from API 23 the
		// idle-allowed variant also fires during device idle.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + clock, timeoutIntent);
		} else {
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + clock, timeoutIntent);
		}


	}

	/**
	 * Removes pending kill-alarm messages.
	 */
	private void cancelKillMessage() {
		handler.removeMessages(MSG_KILL_ALARM);
	}

	/**
	 * Builds the spoken hour: a period word, then the hour digits or words, then tts_dian. For
	 * example 23 gives tts_pm, then 11 becomes tts_shi followed by "1"; 12 gives tts_zw, tts_shi,
	 * tts_er; 0 gives tts_lingchen and "0".
	 */
	private String buildHourSpeech(int hour, Resources res) {
		StringBuilder sb = new StringBuilder();
		if (hour == 0) {
			sb.append(res.getString(R.string.tts_lingchen));
		} else if (hour < 12) {
			sb.append(res.getString(R.string.tts_am));
		} else if (hour > 12) {
			sb.append(res.getString(R.string.tts_pm));
			hour -= 12;
		} else {
			sb.append(res.getString(R.string.tts_zw));
		}

		if (hour < 10) {
			sb.append(hour);
		} else if (hour == 12) {
			sb.append(res.getString(R.string.tts_shi));
			sb.append(res.getString(R.string.tts_er));
		} else {
			sb.append(res.getString(R.string.tts_shi));
			int shiwei = hour % 10;
			// Exactly 10 speaks only tts_shi; ones digits 1 to 9 follow it as numerals.
			sb.append(shiwei == 0 ? "" : shiwei);
		}
		sb.append(res.getString(R.string.tts_dian));
		return sb.toString();
	}

	/**
	 * Builds the spoken form of the minutes of the alarm time.
	 */
	private String buildMinuteSpeech(int minutes, Resources res) {
		StringBuilder sb = new StringBuilder();
		// Examples: 0 gives tts_zheng; 7 gives tts_ling, "7", tts_fen; 10 gives tts_shi, tts_fen;
		// 25 goes through buildTensMinuteSpeech and gives tts_ershi, "5", tts_fen.
		if (minutes == 0) {
			sb.append(res.getString(R.string.tts_zheng));
		} else if (minutes < 10) {
			sb.append(res.getString(R.string.tts_ling));
			sb.append(minutes);
			sb.append(res.getString(R.string.tts_fen));
		} else if (minutes > 10) {
			sb.append(buildTensMinuteSpeech(minutes, res));
			sb.append(res.getString(R.string.tts_fen));
		} else if (minutes == 10) {
			sb.append(res.getString(R.string.tts_shi));
			sb.append(res.getString(R.string.tts_fen));
		}
		return sb.toString();
	}

	/**
	 * Builds the spoken form of a minute value above ten.
	 */
	private String buildTensMinuteSpeech(int minutes, Resources res) {
		String speech = "";
		// Splits the minute into tens and ones; a ones digit of 2 uses tts_er, 0 adds nothing,
		// others are numerals, so 32 gives tts_sanshi plus tts_er. Only tens 1 to 5 produce words,
		// matching minutes up to 59.
		int shiwei = minutes / 10;
		int gewei = minutes % 10;
		String ge = "";
		if (gewei == 2) {
			ge = res.getString(R.string.tts_er);
		} else if (gewei == 0) {
			ge = "";
		} else {
			ge = String.valueOf(gewei);
		}

		switch (shiwei) {
		case 1:
			speech = res.getString(R.string.tts_shi) + ge;
			break;
		case 2:
			speech = res.getString(R.string.tts_ershi) + ge;
			break;
		case 3:
			speech = res.getString(R.string.tts_sanshi) + ge;
			break;
		case 4:
			speech = res.getString(R.string.tts_sishi) + ge;
			break;
		case 5:
			speech = res.getString(R.string.tts_wushi) + ge;
			break;
		}
		return speech;
	}

	/**
	 * Ringing is allowed when the ringer is in normal mode, or in any mode when the
	 * xtime_mute_ring preference is "1".
	 */
	private boolean shouldRingAlarm() {
		String phoneStateAtAlarmTriggered =
				XtimeUtils.getStringPreference(getBaseContext(), "xtime_mute_ring",
						ConfigManager.getInstance().getConfig().getAlarmRingMute());
		AudioManager audioManager =
				(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
				|| "1".equals(phoneStateAtAlarmTriggered);
	}

	private Uri pickAlbumAlarmUri(Uri albumAlert) {// Random ring
		List<Uri> albumAlarmList = new ArrayList<Uri>();
		int count = 0;
		if (albumAlert.toString().startsWith("file://")) {
			String albumPath =
					albumAlert.toString().replace("file://", "");
			TraceLog.debug("albumPath = " + albumPath);
			File albumDir = new File(albumPath);
			File files[] = albumDir.listFiles();
			if (files != null) {
				count = files.length;
				TraceLog.debug("files count = " + count);
				for (int i = 0; i < files.length; i++) {
					String musicStr = albumPath + "/"
							+ files[i].getName();
					TraceLog.debug("No." + i + " musicStr = " + musicStr);
					Uri music = RingtoneUtils.getUriFromPath(getBaseContext(), musicStr);
					TraceLog.debug("No." + i + " music = " + music);
					if (music.equals(RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_ALARM))) {
						// Excluded entries reduce count, keeping it equal to the list size so the
						// random index stays in range.
						count--;
					} else {
						albumAlarmList.add(music);
					}
				}
			}
		}
		if (0 == count) {
			albumAlert = pickRandomRingtoneUri();
		} else {
			int random = new Random().nextInt(count);
			albumAlert = albumAlarmList.get(random);
		}
		TraceLog.debug("randomAlarm URI = " + albumAlert);
		return albumAlert;
	}

	/**
	 * Picks a random system alarm tone; when voice alarm is on, it picks one of the four fixed
	 * paths instead, and with no tones it takes entry 0.
	 */
	private Uri pickRandomRingtoneUri() {// Random ring
		final RingtoneManager ringtoneManager =
				new RingtoneManager(this.getBaseContext());
		ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
		final Cursor cursor = ringtoneManager.getCursor();
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
		}
		ttsEnabled =
				XtimeUtils.getStringPreference(getBaseContext(), "xtime_voice_alarm",
						ConfigManager.getInstance().getConfig().getWeatherBroadcast());
		Uri uri;
		if (cursor == null || count == 0) {
			uri = ringtoneManager.getRingtoneUri(0);
		} else {

			if (ttsEnabled == null || !ttsEnabled.equals("1")) {
				List<Uri> alarm_list = new ArrayList<Uri>();
				for (int i = 0; i < count; i++) {
					alarm_list.add(ringtoneManager.getRingtoneUri(i));
				}
				int random = new Random().nextInt(count);
				uri = alarm_list.get(random);
			} else {
				// nextInt(4) yields 0 to 3, so one of the four cases always sets a path.
				int random = new Random().nextInt(4);
				String nowRingtone = null;
				switch (random) {
				case 0:
					nowRingtone = FEELING_RINGTONE;
					break;
				case 1:
					nowRingtone = PEACEFUL_MORNING_RINGTONE;
					break;
				case 2:
					nowRingtone = SEA_RINGTONE;
					break;
				case 3:
					nowRingtone = SUNSHINE_RINGTONE;
					break;
				default:
					break;
				}
				uri = Uri.parse(nowRingtone);
			}
		}
		Ringtone ring = RingtoneManager.getRingtone(getBaseContext(), uri);
		TraceLog.debug("randomAlarm URI = " + uri + "title ="
				+ ring.getTitle(getBaseContext()));
		return uri;
	}

	/**
	 * Stops any current playback, resolves the tone for the alarm's alertway, and either starts
	 * full playback or, during a call, plays short beeps; vibration follows both the normal and
	 * fallback paths.
	 */
	private void playAlarm(Alarm alarm) {
		TraceLog.debug("stop() before play() ");
		stopAlarm();
		TraceLog.debug("AlarmKlaxon.play(): " + alarm.id + " =====alert: "
				+ alarm.alert);
		Uri alarmTone = null;
		if (alarm.alertway == 0) {
			TraceLog.debug("Play random Alarm");
			alarmTone = pickRandomRingtoneUri();
		} else if (alarm.alertway == 2) {
			TraceLog.debug("Play ALBUMALERT Alarm");
			alarmTone = pickAlbumAlarmUri(alarm.alert);
		} else {
			TraceLog.debug("Play normal Alarm(not random)");
			if (alarm.alert != null) {
				String temmp = alarm.alert.toString();
				// % is escaped before # so the % introduced for # is not escaped twice: "a#b%"
				// becomes "a%23b%25".
				temmp = temmp.replace("%", "%25");
				temmp = temmp.replace("#", "%23");
				alarm.alert = Uri.parse(temmp);
			}
			alarmTone = alarm.alert;
		}
		// If there is no ringtone for the alarm, use the default ringtone.
		if (alarmTone == null) {
			alarmTone =
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			TraceLog.debug("Using default alarm: "
					+ alarmTone);
		} else {
			TraceLog.debug(
					"The alarm path: " + alarmTone);
		}

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				TraceLog.warn("Error occurred while playing audio."
						+ what + "  " + extra);
				mp.stop();
				mp.release();
				mMediaPlayer = null;
				return true;
			}
		});

		try {
			// With the phone idle the tone plays normally; otherwise two in-call beeps play, 2500
			// ms apart, and vibration setup is skipped by the early return.
			if (XtimeUtils.isPhoneIdle(telephonyManager)) {
				AlarmHelper.redioChangePending = false;
				mMediaPlayer.setDataSource(this, alarmTone);
				startAlarmPlayback(mMediaPlayer);
			} else {
				AlarmHelper.redioChangePending = true;
				AlarmHelper.alarmState = mCurrentAlarm.id;
				TraceLog.warn("Using the in-call alarm");
				playBeepForAlarm();
				Message msg = new Message();
				msg.what = MSG_BEEP;
				handler.sendMessageDelayed(msg, 2500);
				scheduleTimeout(alarm);
				alarmStartTime = System.currentTimeMillis();
				return;
			}
		} catch (Exception ex) {
			// Any failure setting or starting the chosen tone resets the player and retries with
			// the URI from XtimeUtils.getAlarmAlertUri.
			TraceLog.debug("Using the fallback ringtone");
			try {
				mMediaPlayer.reset();
				Uri finalUri =
						XtimeUtils.getAlarmAlertUri(getApplicationContext());
				mMediaPlayer.setDataSource(this, finalUri);
				startAlarmPlayback(mMediaPlayer);
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
		XtimeUtils.handleAlarmVibration(this, alarm, vibrator, telephonyManager,
				isInterrupted);
	}

	/**
	 * The listener ignores all focus changes, so losing focus does not stop the alarm; the same
	 * instance is needed to abandon focus later.
	 */
	private OnAudioFocusChangeListener audioFocusListener =
			new OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {

				}
			};

	/**
	 * Plays the bundled in-call sound once on the alarm stream at full volume, reusing
	 * mMediaPlayer when it exists; playback starts asynchronously when preparation finishes.
	 */
	private void playBeepForAlarm() {
		try {
			TraceLog.debug("playBeepForAlarm");
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}
			// reset returns a used player to its idle state so a new data source can be set.
			mMediaPlayer.reset();
			mMediaPlayer.setVolume(FULL_VOLUME, FULL_VOLUME);
			setRawResourceSource(getResources(), mMediaPlayer, R.raw.in_call_alarm);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.prepareAsync();

			mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer arg0) {
					mMediaPlayer.start();
				}
			});

			mMediaPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					mMediaPlayer = null;
					return false;
				}
			});
		} catch (IOException e) {
			TraceLog.debug("playBeepForAlarm Exception");
		}
	}

	/**
	 * Requests audio focus and starts the given player for the current alarm.
	 */
	private void startAlarmPlayback(MediaPlayer p) throws IOException,
			IllegalArgumentException, IllegalStateException {
		// Transient focus is requested on the alarm stream and retried up to ten more times, 300
		// ms apart, so this call can block for about three seconds.
		int result =
				audioManager.requestAudioFocus(audioFocusListener,
						AudioManager.STREAM_ALARM,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		TraceLog.debug("startAlarm: result = " + result);
		TraceLog.debug("startAlarm iswurao = " + isInterrupted);
		int num = 0;
		while (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED && num < 10) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result =
					audioManager.requestAudioFocus(audioFocusListener,
							AudioManager.STREAM_ALARM,
							AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			num++;
			TraceLog.debug("startAlarm enter again,num："
					+ num);
		}
		// Without focus the method returns before starting sound, setting flags or arming the
		// timeout.
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			return;
		}
		isPlaying = true;
		isRealSpeechPlaying = true;
		// Only vibrate values 0 and 1 play sound; any other value skips the player but still arms
		// the timeout and the drive-mode check.
		if (alarm.vibrate == 0 || alarm.vibrate == 1) {
			p.setAudioStreamType(AudioManager.STREAM_ALARM);
			p.setLooping(true);

			if (silentAlarm) {
				currentVolume = 0.f;
			} else {
				currentVolume = FULL_VOLUME;
			}

			TraceLog.warn("klaxon volumetempe"
					+ currentVolume);
			// With fading on, the start volume is 0 and the fade loop raises it; without fading it
			// is set straight to currentVolume.
			if (shouldRingAlarm() && !isInterrupted) {
				if ("1".equals(gradualRing)) {
					TraceLog.debug("isGraduallyRing = "
							+ gradualRing);
					currentVolume = 0.0f;
				} else {
					p.setVolume(currentVolume, currentVolume);
				}
			} else {
				TraceLog.debug(" do not ring bell or wurao ,setVolume to 0 ");
				p.setVolume(0, 0);
			}
			if (silentAlarm) {
				p.setVolume(0, 0);
			}

			ttsEnabled =
					XtimeUtils.getStringPreference(getBaseContext(), "xtime_voice_alarm",
							ConfigManager.getInstance().getConfig().getWeatherBroadcast());
			boolean isEasyModel = XtimeUtils.isGlobalEdition();
			TraceLog.debug("ttsOnOffFlag = "
					+ ttsEnabled + ";isEasyModel = " + isEasyModel);
			// Speech needs voice alarm on, an alert other than the Mute tone, and no
			// do-not-disturb block; ringing must also be allowed and the alarm not silent.
			if (("1".equals(ttsEnabled) && (!alarm.alert.toString().contains(MUTE_RINGTONE))
					&& !isInterrupted)) {
				TraceLog.debug("TTs is on and not isEasyModel !");
				TraceLog.debug("TTs is on and not mute uri !");

				if (shouldRingAlarm() && !silentAlarm) {
					if (!isEasyModel && !XtimeUtils.isAbroadBuild()) {
						isRealSpeechPlaying = true;
						startSpeech();
					}
					if (XtimeUtils.isVoiceAvailable() && "1".equals(ttsEnabled)) {
						TraceLog.debug(
								"TTs is isOverSeaVersion and english,and BroadcastTotalSwtich is on ...");
						try {
							// The TextToSpeech engine reports back through onInit, which then
							// starts speakWeatherTask.
							mTextToSpeech =
									new TextToSpeech(
											getApplicationContext(), this,
											"com.google.android.tts");
							mTextToSpeech.setLanguage(Locale.ENGLISH);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			} else {
				isRealSpeechPlaying = false;
				TraceLog.debug("TTs is off or Oversea !");
			}

			// prepare is synchronous, so any failure in it or in start throws out to playAlarm's
			// fallback handling.
			p.prepare();
			p.start();
		} else {
			TraceLog.debug("no ring mode");
		}

		// Rescheduling cancels any earlier timeout, so the full duration counts from this playback
		// start.
		scheduleTimeout(alarm);
		alarmStartTime = System.currentTimeMillis();

		int mode =
				android.provider.Settings.System.getInt(
						AlarmKlaxon.this
								.getContentResolver(),
						"drive_mode_switch_key", 0);
		int alarmTts =
				android.provider.Settings.System.getInt(
						AlarmKlaxon.this
								.getContentResolver(),
						"drive_mode_alarm_clock_key", 1);

		boolean isCarMode =
				XtimeUtils.isCarModeActive(this.getBaseContext());

		TraceLog.debug("qichemoshi: " + mode);
		TraceLog.debug("isCarMode AlarmKlaxon: " + isCarMode);
		TraceLog.debug("alarm_tts: "
				+ alarmTts);
		// When drive mode is on or car mode is active, and the alarm-clock setting is 1, the time
		// is announced and the alarm then ends.
		if ((mode == 1 || isCarMode) && alarmTts == 1) {
			handler.sendEmptyMessage(MSG_TTS_SPEECH);
		}
	}

	/**
	 * Plays a raw resource through its file descriptor with offset and length, as the resource is
	 * stored inside the app package; the descriptor is closed once the player has its source.
	 */
	private void setRawResourceSource(Resources resources,
			MediaPlayer mediaPlayer, int rawResId) throws IOException {
		AssetFileDescriptor afd = resources.openRawResourceFd(rawResId);
		if (afd != null) {
			mediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
		}
	}

	@Override
	public void onInit(int status) {
		if (mTextToSpeech != null) {
			new Thread(speakWeatherTask).start();
		}
	}

}
