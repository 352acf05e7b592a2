/*
 * Shows the full-screen ringing screen for one alarm and turns the user's response into a snooze
 * or a dismissal. onCreate gives up at once if a phone call is active or the intent carries no
 * Alarm. Otherwise it records the start time, dims a manually set brightness, loads today's
 * weather, sets the lock-screen window flags and builds the layout. It then registers its
 * receivers and disables other alarms that share the same trigger time. The response can come from
 * an upward swipe, the snooze view, the side keys, a fingerprint long press, the Home key or
 * broadcasts. Snoozing reschedules the alarm through AlarmHelper.delayAlarm, posts an ongoing
 * notification and stops the alert service; dismissing clears the alarm's delay columns. The
 * static alertActive flag and currentAlarmId publish the screen's state to other classes, and
 * onDestroy resets both.
 */
package qiku.xtime.ui.alarmclock;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrira.android.xtime.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import qiku.xtime.carrier.DeviceSettings;
import qiku.xtime.logic.config.ConfigManager;
import qiku.xtime.logic.utils.AlarmNotificationHelper;
import qiku.xtime.logic.utils.AppUtils;
import qiku.xtime.logic.utils.InCallButtionDrag;
import qiku.xtime.logic.utils.LockScreenHelper;
import qiku.xtime.logic.utils.NotificationBuilderHelper;
import qiku.xtime.logic.utils.StatisticsHelper;
import qiku.xtime.logic.utils.TypefaceManager;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.logic.weather.WeatherInfo;
import qiku.xtime.logic.weather.WeatherXmlManager;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.view.XtimeDigitalClock;
import qiku.xtime.ui.wanghong.WangHongHelper;

/**
 * Holds one Alarm at a time in the alarm field; every snooze and dismiss path reads alarm.id, so
 * those paths run only after onCreate or onNewIntent has stored a non-null alarm.
 */
public class AlarmAlert extends Activity implements OnClickListener {
	/**
	 * Whatever WeatherXmlManager.getWeatherByDate returned for today's date, stored by loadWeather
	 * through the setter below.
	 */
	WeatherInfo weatherInfo = null;
	private ImageView backgroundImage;

	public void setWeatherInfo(WeatherInfo info){
		weatherInfo = info;
	}
    /**
     * Set to the shown alarm's id in onResume and put back to -1 in onDestroy, so -1 means no
     * alert screen is in the resumed-to-destroyed span.
     */
    public static int currentAlarmId = -1;
	/**
	 * Parsed from the side-key preference; 1 makes volume and power keys snooze, 2 makes them
	 * dismiss, and any other value leaves those keys to default handling.
	 */
	private int volumeButtonSetting;
	public static final String SNOOZE_DURATION_KEY = "snooze_duration";
	private static final String HOMEKEY_REASON = "homekey";
	private static final String REASON_EXTRA = "reason";
	/**
	 * Assigned to otherInfoFlag on global, non-abroad builds; only the value "1" makes a
	 * swipe-dismiss open AdAlarmAlertActivity.
	 */
	private static final String OFF_FLAG = "0";
	private static final String ACTION_FINGERPRINT_LONG_PRESS = "android.intent.action.FINGERPRINT_LONG_PRESS";
    static final String VOLUME_BUTTON_SETTING_KEY = "volume_button_setting";
    /**
     * Set true in onCreate and set false on every snooze and dismiss path and in onDestroy; other
     * classes read it through isAlertActive.
     */
    private static boolean alertActive = false;
    private LinearLayout snoozeView;
	private LayoutInflater inflater;
	private View digitalClockView;
	private TextView snoozeTextView;
	private TextView snoozeTimeView;
	private View currentClockView;
	TextView moveTextView;
	/**
	 * Read only when a swipe dismisses the alarm; filled at the end of initLayout, either with
	 * OFF_FLAG or with the stored preference.
	 */
	private String otherInfoFlag;

	public static boolean isAlertActive() {
		return alertActive;
	}

	/**
	 * Static and synchronized, so the lock is the class itself; the getter above reads the field
	 * without taking that lock.
	 */
	public static synchronized void setAlertActive(boolean isAlertActive) {
		alertActive = isAlertActive;
	}

	/**
	 * Lays content out under the status bar; on KitKat and later it also makes the status bar
	 * translucent so the wallpaper background shows through it.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setupStatusBar() {
		getWindow()
				.getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//透明状态栏
			getWindow().addFlags(	WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			TraceLog.debug("test", "VERSION.SDK_INT =" + Build.VERSION.SDK_INT);
		} else {
			TraceLog.debug("test", "SDK 小于19不设置状态栏透明效果");
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // During a call the screen closes before any state is set up, and two static flags record
        // that the alert ended because of the call.
        if(AlarmKlaxon.phoneIsInUse()){
        	TraceLog.warn("alarmAlert getCallstate and finish!");
        	AppUtils.alarmFinishedByCall = true;
        	finish();
        	AlarmKlaxon.alarmPausedForCall = true;
        	return ;
        }
        // Get the alarm from the intent
        try {
        	// A failing extra lookup is only logged, which leaves alarm null and takes the early
        	// return below.
        	alarm = getIntent().getParcelableExtra("intent.extra.alarm");
        } catch (Exception e) {
        	TraceLog.debug("mAlarm = " + e.getMessage());
        }
		// Returning here skips setContentView and all receiver registration, so
		// receiversRegistered stays false and onDestroy skips the unregister calls.
		if (alarm == null) {
			TraceLog.debug("mAlarm = null,then return ");
			return;
		}
        
        setAlertActive(true);
        // Start of the ringing period; onDestroy turns the gap since this value into the
        // playingTime statistic, and a value of 0 makes it skip that entry.
        alarmStartTime = System.currentTimeMillis();
        saveBrightnessSettings();

        TypefaceManager.getInstance().applyDefaultTypeface();
        loadWeather();
        // Integer.parseInt throws NumberFormatException if the stored side-key value is not a
        // number; dispatchKeyEvent parses it again on every key.
        volumeButtonSetting = Integer.parseInt(XtimeUtils.getStringPreference(this, VOLUME_BUTTON_SETTING_KEY, ConfigManager.getInstance().getConfig().getSideKey()));

        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // On carrier 2 with a DM flag of "1" no lock-screen flags are added and the small keyguard
        // is not hidden; every other case shows the screen over the lock screen, keeps it on,
        // wakes it and asks onResume to hide the small keyguard.
        if (DeviceSettings.getIntProperty("carrier") == 2) {
			String mCardType = DeviceSettings.getDmFlag();      
			if ("1".equals(mCardType)) {
				hideSmallKeyguard = false;
			}else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    			hideSmallKeyguard = true;
			}
		}else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
	                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
	                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			hideSmallKeyguard = true;
		}
        
        
        // initLayout calls setContentView, so it must come after requestWindowFeature above, which
        // throws once content has been set.
        initLayout();

        // Register to get the alarm killed/snooze/dismiss intent.
        IntentFilter filter = new IntentFilter("xtime_alarm_killed");
        // One receiver takes three actions; mAlarmReceiver checks for the fingerprint and
        // close-dialogs actions first and treats anything else as the alarm-killed case.
        filter.addAction(ACTION_FINGERPRINT_LONG_PRESS);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mAlarmReceiver, filter);
        registerReceiver(mFinishReceiver, new IntentFilter(
                "finishTestAlarmClockTest"));
        registerReceiver(mSnoozeReceiver, new IntentFilter(
                "com.dalrira.android.deskclock.ALARM_SNOOZE"));
        registerReceiver(mDsimissReceiver, new IntentFilter(
                "com.dalrira.android.deskclock.ALARM_DISMISS"));

        // The drag helper is a shared singleton: starting a drag dismisses the alarm and ending
        // one snoozes it, and both close this screen.
        InCallButtionDrag.getInstance().setDragCallback(new InCallButtionDrag.DragCallback() {
            @Override
            public void onDragStart() {
                dismissAlarm(false);
                setAlertActive(false);
                finish();
            }

            @Override
            public void onDragEnd() {
                snoozeAlarm();
                setAlertActive(false);
                finish();
            }
        });
         
		// Runs after the layout is built, so the alarm that is ringing now also disables any other
		// alarm set for the same instant.
		cancelConflictingAlarms(alarm);

        setAlertActive(true);
		TraceLog.debug("isCoverMute "+Settings.System.getInt(getContentResolver(),"isCoverMute", 0));

        // Set only after all four registerReceiver calls above succeed; mHideKeyguardReceiver is
        // left out because onResume and onPause register and unregister it.
        receiversRegistered = true;

        setupStatusBar();
        // Pads the layout for the navigation bar, so it needs alarmClockLayout, which initLayout
        // has already set.
        LockScreenHelper.adaptLayoutForNavBar(this, alarmClockLayout);
        // Any volume key that dispatchKeyEvent passes on changes the alarm stream rather than the
        // ringer volume.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
    }

	/**
	 * If the brightness-mode setting is missing, the exception skips the brightness read as well,
	 * both fields stay -1, and the manual check below fails. In manual mode a saved brightness of
	 * 200 becomes 100, which setScreenBrightness turns into about 0.39 for this window only; the
	 * system setting is not written.
	 */
	private void saveBrightnessSettings() {
		ContentResolver resolver = getContentResolver();
		try {
			savedBrightnessMode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
			// 125 is used when the brightness setting is absent.
			savedBrightness = Settings.System.getInt(resolver,Settings.System.SCREEN_BRIGHTNESS, 125);
		} catch (Settings.SettingNotFoundException e) {
			TraceLog.debug("error:--SettingNotFoundException: " + e.getMessage());
		}
		if (savedBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
			setScreenBrightness(savedBrightness / 2);
		}
	}


    @Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * Expects the layout to contain the Time_Lable container; the title view is looked up inside
	 * it using a resource id from another R class, and a missing title view is simply skipped.
	 */
	private void updateAlarmLabel(){
	    String txt = alarm.getLabelOrDefault(this);
	    LinearLayout timeLableView = (LinearLayout) findViewById(R.id.Time_Lable);
	    TextView tv = (TextView) timeLableView.findViewById(com.norrinix.loader.R.id.alertTitle);
	    if (tv != null) {
	      tv.setText(txt);
	    }
	}

    /**
     * Formats today's date as year-month-day with hyphens under a fixed locale, so the key passed
     * to getWeatherByDate does not depend on the device's locale.
     */
    private void loadWeather() {
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        String aDate = df.format(currentTime);
        WeatherXmlManager weatherXmlManager = new WeatherXmlManager();
        WeatherInfo weatherInfo = weatherXmlManager
                .getWeatherByDate(this, aDate);
        setWeatherInfo(weatherInfo);
    }

	/**
	 * Inflates with no parent, so the root's layout_ attributes are not resolved here;
	 * setContentView sizes the view afterwards.
	 */
	protected View inflateContent(LayoutInflater flateInflater, int tag) {
		return flateInflater.inflate(tag, null);
	}

    /**
     * Decides whether onResume broadcasts a request to hide the small keyguard; onCreate sets it
     * from the carrier check.
     */
    private boolean hideSmallKeyguard = false;
    /**
     * Each onResume registers mHideKeyguardReceiver and each onPause unregisters it, so a request
     * to hide the keyguard is answered only while the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        StatisticsHelper.trackPageResume(getApplication(), this.getClass().getName());
        StatisticsHelper.trackEvent(this.getApplicationContext(), "do_AlarmAlert");
        if(alarm != null) {
        	currentAlarmId = alarm.id;
        }
        registerReceiver(mHideKeyguardReceiver, new IntentFilter(
                        "qiku.intent.action.REQUEST_HIDE_SMALL_KEYGUARD_STATE"));
        if (hideSmallKeyguard) {
            sendHideSmallKeyguard(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsHelper.trackPageSuspend(getApplication(), this.getClass().getName());
        unregisterReceiver(mHideKeyguardReceiver);
        // A test alarm is recognised by its label and alert value together and is deleted from the
        // store as soon as the screen leaves the foreground.
        if(alarm != null && alarm.label.equals("Start Alarm Test")&&alarm.alert.toString().equals("1q2w_AlarmTest")){
        	AlarmHelper.deleteAlarm(this, alarm.id);
        }
    }
    
    /**
     * Moved by the touch handler and the three animations below; a translationY of 0 is its
     * resting place.
     */
    RelativeLayout alarmClockLayout;
    private Alarm alarm = null;
  /**
   * Raw screen coordinates of the latest move and of the initial press, in pixels; ACTION_UP
   * compares them to tell a tap from a swipe.
   */
  private float moveRawY;
  private float downRawY;
  private float moveRawX;
  private float downRawX;
  private long downTime ;
  private ImageView arrowView;
  /**
   * The current lift animation; it is replaced on every press and cancelled by moves, taps and
   * restoreLayoutPosition.
   */
  ObjectAnimator translationAnimator;
  /**
   * True only between the lift animation's start and its end or cancel callback, not during its
   * 200 ms start delay.
   */
  boolean animationRunning = false;
  boolean tapped = false;
  private long alarmStartTime = 0 ;

  /**
   * Builds the whole screen: the content view, the current-time clock with AM/PM labels, the
   * snooze view with its duration, the wallpaper background and the touch handler. It then sets
   * the label and the arrow animation and finally otherInfoFlag.
   */
  private void initLayout() { 
	    TraceLog.debug("updateLayout.... ");
		inflater = LayoutInflater.from(this);
		setContentView(inflateContent(inflater,R.layout.alarmclock_alert));
		alarmClockLayout = (RelativeLayout) findViewById(R.id.alarmclocklayout);
		snoozeView = (LinearLayout) findViewById(R.id.snoozeView);
		TraceLog.debug("the normal view");
	    alarmClockLayout.setVisibility(View.VISIBLE);
		backgroundImage = (ImageView) findViewById(R.id.imgback);
		ViewGroup clockView = (ViewGroup) findViewById(R.id.clockView);
        inflater.inflate(R.layout.alarmclock_digital_clock_current, clockView);
        currentClockView = findViewById(R.id.currentclock);
        DateFormatSymbols dfs = new DateFormatSymbols();
        // The default-locale AM/PM strings, with index 0 for AM and index 1 for PM.
        String amString = dfs.getAmPmStrings()[0];
        String pmString = dfs.getAmPmStrings()[1];
        TextView am=(TextView)currentClockView.findViewById(R.id.am);
        TextView pm=(TextView)currentClockView.findViewById(R.id.pm);
        am.setText(amString);
        pm.setText(pmString);
        snoozeTextView = (TextView) findViewById(R.id.tv_soonze_text);
    	snoozeTimeView = (TextView) findViewById(R.id.tv_soonze_time);
    	try {
    		// A snooze preference that is not a number throws here; the catch then leaves both
    		// snooze text views with their layout text.
    		int snoozeDelay = Integer.valueOf(PreferenceManager
			.getDefaultSharedPreferences(this).getString(SNOOZE_DURATION_KEY,    ConfigManager.getInstance().getConfig().getSnoozeDuration()));
    		String mSnoozeDelayText = null ;
    		// Every branch builds the same text, the minutes string with the number filled in; a
    		// value of 10, for example, fills in "10".
    		switch (snoozeDelay) {
			case 5:
				mSnoozeDelayText = String.format(getString(R.string.minutes),  ""+snoozeDelay);
				break;
    		case 10:
    			mSnoozeDelayText = String.format(getString(R.string.minutes),  ""+snoozeDelay);
				break;
    		case 15:
    			mSnoozeDelayText = String.format(getString(R.string.minutes),  ""+snoozeDelay);
				break;
    		case 20:
    			mSnoozeDelayText = String.format(getString(R.string.minutes),  ""+snoozeDelay);
				break;
    		case 25:
    			mSnoozeDelayText = String.format(getString(R.string.minutes),  ""+snoozeDelay);
				break;
    		case 30:
    			mSnoozeDelayText = String.format(getString(R.string.minutes),  ""+snoozeDelay);
				break;
    		case 60:
    			mSnoozeDelayText = String.format(getString(R.string.minutes),  ""+snoozeDelay);
				break;
    		default:
    			mSnoozeDelayText = String.format(getString(R.string.minutes),  ""+snoozeDelay);
				break;
			}
    		snoozeTextView.setText(R.string.alert_snooze_shutdown_text);
    		snoozeTimeView.setText(mSnoozeDelayText);
    	} catch (Exception e) {
    		e.printStackTrace();
    		getString(R.string.alarm_alert_snooze_text);
    	}
    	// A tap on the snooze view snoozes, clears the active flag and closes the screen, the same
    	// steps onClick takes for this id.
    	snoozeView.setVisibility(View.VISIBLE);
    	snoozeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Snooze this alarm when the user touches it
		        snoozeAlarm();
		        setAlertActive(false);
		        finish();
			}
		});
        if (backgroundImage != null) {
        	// The wallpaper is used only when both storage permissions are granted; otherwise, or
        	// when there is no wallpaper drawable, the background becomes opaque black.
        	boolean readStoragePermission = (PackageManager.PERMISSION_GRANTED ==  ActivityCompat.checkSelfPermission(
					this, Manifest.permission.READ_EXTERNAL_STORAGE));
			boolean writeStoragePermission = (PackageManager.PERMISSION_GRANTED ==  ActivityCompat.checkSelfPermission(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
			if (readStoragePermission && writeStoragePermission) {
				WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                Drawable drawable = wallpaperManager.getDrawable();
                if (drawable == null) {
                    backgroundImage.setBackgroundColor(0xFF000000);
                } else {
                    backgroundImage.setBackground(drawable);
                }
            } else {
                TraceLog.debug("not have readStoragePermission or writeStoragePermission");
                backgroundImage.setBackgroundColor(0xFF000000);
            }
        }
        TraceLog.debug("AlarmAlert updateLayout");
        
        moveTextView = (TextView) findViewById(R.id.move_textview);
        // Returns true for every event, so the layout keeps the whole gesture. A press starts the
        // lift animation. A move of more than 50 px vertically cancels it, and an upward move of
        // more than 100 px makes the layout follow the finger.
        alarmClockLayout.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
              case MotionEvent.ACTION_DOWN:
                TraceLog.debug("start mAlarmclockLayout onActionDown");
                moveRawX = event.getRawX();
                downRawX = event.getRawX();
                moveRawY = event.getRawY();
                downRawY = event.getRawY();
                downTime = System.currentTimeMillis();
                animateLayoutUp();
                break;
              case MotionEvent.ACTION_MOVE:
                TraceLog.debug("start mAlarmclockLayout onActionMove");
                moveRawX = event.getRawX();
                moveRawY = event.getRawY();
                float mDistance = downRawY - moveRawY;
                // The first test uses the absolute vertical distance, so a downward drag also
                // stops the lift; only upward drags beyond 100 raw pixels move the layout.
                if (Math.abs(downRawY - moveRawY) > 50 && translationAnimator != null) {
                  translationAnimator.cancel();
                }
                if(downRawY - moveRawY > 100){
                  if (translationAnimator != null) {
                    translationAnimator.cancel();
                  }
                  float y = moveRawY - downRawY;
                  alarmClockLayout.setTranslationY(y);
                }else{
                }
                break;
              case MotionEvent.ACTION_CANCEL:
              case MotionEvent.ACTION_UP:
                TraceLog.debug("start mAlarmclockLayout onActionUp mMoveY = " + moveRawY + ",mDownY = " + downRawY + ",mMoveX = " + moveRawX +",mDownX = "+downRawX);
                TraceLog.debug("currentTimeMillis = " + System.currentTimeMillis() + ",sysTime = " + downTime );
                // A tap is a release within 200 ms with under 20 px of travel on both axes. The
                // dismiss threshold is in dp, so at density 3 it is 100 * 3 + 0.5 = 300.5 px
                // upward. Anything in between springs back.
                if ((System.currentTimeMillis() - downTime) < 200 && Math.abs(moveRawY - downRawY) < 20  && Math.abs(moveRawX - downRawX ) < 20 ){
                	tapped = true;
                  playShakeAnimation();
                }else if(downRawY - moveRawY > dpToPx(100)){
                  TraceLog.debug("move distacn more than 100dp , unLock !");
                  //to finish the alarmAlert activity then show the unlock panel
                  dismissAlarm(false);
                  setAlertActive(false);
                  // Only the exact value "1" opens the follow-up screen, and it is started before
                  // this one finishes.
                  if(!TextUtils.isEmpty(otherInfoFlag) && otherInfoFlag.equals("1") ){
                	  startAdAlarmActivity();
                  }else {
					TraceLog.debug("otherInfoFlag is off");
                  }
                  TraceLog.debug("to----finish()");
                  finish();
                }else{
                	restoreLayoutPosition();
                }
                break;
            }
            return true;
          }
        });
        // Safe to call here because onCreate returns before initLayout whenever alarm is null.
        updateAlarmLabel();
        arrowView = (ImageView) findViewById(R.id.iv_arrow);
        // Floats the hint arrow over 25 dp, converted to pixels by dpToPx.
        WangHongHelper.animateViewFloat(arrowView, -dpToPx(25));

    if (XtimeUtils.isGlobalEdition() && !XtimeUtils.isAbroadBuild()){
      otherInfoFlag = OFF_FLAG;
    } else {
      otherInfoFlag = XtimeUtils.getStringPreference(this,
          "xtime_other_info", ConfigManager.getInstance().getConfig()
              .getXtimeOtherInfo());
    }

  }

	/**
	 * NO_USER_ACTION keeps this launch from firing onUserLeaveHint on the current activity, and
	 * overridePendingTransition, called right after startActivity, applies only the open animation
	 * with no exit animation.
	 */
	private void startAdAlarmActivity() {
		Intent i = new Intent(this, AdAlarmAlertActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(i);
		overridePendingTransition(R.anim.activity_open, 0);
	}

	/**
	 * Schedules the alarm again after the snooze preference in minutes, posts an ongoing
	 * notification that can cancel the snooze, shows a toast and stops the alert service. A snooze
	 * preference that is not a number throws here, because this method has no catch.
	 */
	private void snoozeAlarm() {
		int snoozeMinutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(SNOOZE_DURATION_KEY,   ConfigManager.getInstance().getConfig().getSnoozeDuration()));
		
		TraceLog.debug("snoozeMinutes： " + snoozeMinutes);
		// The product is computed in int before it is added to the long, so 10 minutes adds 600000
		// ms; it stays within int range up to about 35791 minutes.
		final long snoozeTime = System.currentTimeMillis() + (1000 * 60 * snoozeMinutes);
		int isRepeat = 0;
		if(alarm.daysOfWeek.isRepeating()){
			isRepeat = 1;
		}
        // The summary notification is cleared before delayAlarm and refreshed after it, so the
        // refresh sees the new snooze time.
        AlarmNotificationHelper.clearAlarmNotification(getApplicationContext(),
                AlarmNotificationHelper.ALARM_NOTIFICATION_ID);
		AlarmHelper.delayAlarm(this, alarm.id, isRepeat, snoozeTime);
        AlarmNotificationHelper.refreshNotificationInBackground(getApplicationContext());
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(snoozeTime);

        final String label = getString(
                R.string.alarm_notify_snooze_label, alarm.getLabelOrDefault(this));
        final Intent cancelSnooze = new Intent(this, AlarmReceiver.class);
        cancelSnooze.setAction("cancel_snooze");
        cancelSnooze.putExtra("alarm_id", alarm.id);
        cancelSnooze.putExtra("alarm_isrepeat", isRepeat);

        /* to cancel the alarm immediately per cancel snooze */
		PendingIntent broadcast = PendingIntent.getBroadcast(this, alarm.id, cancelSnooze, 0);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification n = NotificationBuilderHelper.getInstance().createNotificationBuilder(this)
                .setSmallIcon(R.drawable.stat_notify_alarm2)
                .setContentIntent(broadcast)
                .setContentTitle(label)
                .setContentText(getString(R.string.alarm_notify_snooze_text,AlarmHelper.formatCalendarTime(this, c)))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .build();
        // Setting the delete intent and auto-cancel means a tap removes the notification, even
        // though it is ongoing and cannot be swiped away.
        n.deleteIntent = broadcast;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // Posted under the alarm id, the same id dismissAlarm later cancels.
        nm.notify(alarm.id, n);

        final String ShowtTxt = getString(R.string.alarm_alert_snooze_set, snoozeMinutes); 
        TraceLog.debug(ShowtTxt);
        Toast.makeText(this, ShowtTxt, Toast.LENGTH_LONG).show();

        // Turn off this alert.
        stopService(new Intent("com.android.deskclock.ALARM_ALERT")
        		.setPackage(getPackageName()));
        TraceLog.debug("snooze stop AlarmKlaxon service");
	}

	/**
	 * Same steps as snoozeAlarm, except that the alert service is stopped only when finishAlerm is
	 * true; mAlarmReceiver passes the isKillKlaxon extra, which defaults to true.
	 */
	private void snoozeAlarmKeepService(Boolean finishAlerm) {
		int snoozeMinutes = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(SNOOZE_DURATION_KEY,   ConfigManager.getInstance().getConfig().getSnoozeDuration()));

		TraceLog.debug("snoozeMinutes： " + snoozeMinutes);
		final long snoozeTime = System.currentTimeMillis() + (1000 * 60 * snoozeMinutes);
		int isRepeat = 0;
		if(alarm.daysOfWeek.isRepeating()){
			isRepeat = 1;
		}
        AlarmNotificationHelper.clearAlarmNotification(getApplicationContext(),
                AlarmNotificationHelper.ALARM_NOTIFICATION_ID);
		AlarmHelper.delayAlarm(this, alarm.id, isRepeat, snoozeTime);
        AlarmNotificationHelper.refreshNotificationInBackground(getApplicationContext());
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(snoozeTime);

        final String label = getString(
                R.string.alarm_notify_snooze_label, alarm.getLabelOrDefault(this));
        final Intent cancelSnooze = new Intent(this, AlarmReceiver.class);
        cancelSnooze.setAction("cancel_snooze");
        cancelSnooze.putExtra("alarm_id", alarm.id);
        cancelSnooze.putExtra("alarm_isrepeat", isRepeat);

        /* to cancel the alarm immediately per cancel snooze */
		PendingIntent broadcast = PendingIntent.getBroadcast(this, alarm.id, cancelSnooze, 0);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification n = NotificationBuilderHelper.getInstance().createNotificationBuilder(this)
                .setSmallIcon(R.drawable.stat_notify_alarm2)
                .setContentIntent(broadcast)
                .setContentTitle(label)
                .setContentText(getString(R.string.alarm_notify_snooze_text,AlarmHelper.formatCalendarTime(this, c)))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .build();
        n.deleteIntent = broadcast;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        nm.notify(alarm.id, n);

        final String ShowtTxt = getString(R.string.alarm_alert_snooze_set, snoozeMinutes);
        TraceLog.debug(ShowtTxt);
        Toast.makeText(this, ShowtTxt, Toast.LENGTH_LONG).show();

		if(finishAlerm) {
			// Turn off this alert.
			stopService(new Intent("com.android.deskclock.ALARM_ALERT")
					.setPackage(getPackageName()));
			TraceLog.debug("isKillService snooze stop AlarmKlaxon service");
		}
	}

	/**
	 * With finishAlerm false it also cancels the alarm's notification and stops AlarmKlaxon; with
	 * true it only touches the database. In both cases it sets the delay flag and delay time to 0
	 * and leaves the enabled column unchanged.
	 */
	@SuppressWarnings("deprecation")
    public void dismissAlarm(boolean finishAlerm) {

        // 1.Cancel the notification and stop playing the alarm
        if(!finishAlerm){
        	TraceLog.debug("Cancel the notification and stop playing the alarm");
        	NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        	nm.cancel(alarm.id);
        	stopService(new Intent(getApplicationContext(), AlarmKlaxon.class));
        	TraceLog.debug("stopService----AlarmKlaxon");
        }
    
     ContentResolver resolver = getContentResolver();
     ContentValues values = new ContentValues(2);
     values.put("delayenabled", 0);
     values.put("delayalarmtime", 0);
     resolver.update(ContentUris.withAppendedId(Alarm.AlarmColumns.CONTENT_URI,
             alarm.id), values, null, null);

    }
    /**
     * Replaces the shown alarm with the one in the new intent and updates the label;
     * currentAlarmId picks up the new id in the onResume that follows. If digitalClockView is an
     * XtimeDigitalClock, it is switched to live, set to the alarm's hour and minute, and then
     * switched back off.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        TraceLog.debug("AlarmAlert.OnNewIntent()");
        alarm = newIntent.getParcelableExtra("intent.extra.alarm");
        updateAlarmLabel();
        if (digitalClockView instanceof XtimeDigitalClock) {
            XtimeDigitalClock textClock = (XtimeDigitalClock) digitalClockView;
            textClock.setLive(true);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, alarm.hour);
            c.set(Calendar.MINUTE, alarm.minutes);
            textClock.updateTime(c);
            textClock.setLive(false);
        }
    }
    

    /**
     * Withdraws the request to hide the small keyguard on every stop, whether or not onResume sent
     * it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        sendHideSmallKeyguard(false);
    }

    /**
     * Reports how long the alarm rang: the cast applies before the division, so 95400 ms becomes
     * 95 seconds. ALARM_DONE is sent only when the receivers were registered, which means onCreate
     * got past its early returns.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TraceLog.debug("AlarmAlert.onDestroy()");
        currentAlarmId = -1;
        setAlertActive(false);
        HashMap<String, String> map = new HashMap<String,String>();
        if(alarmStartTime >0)  map.put("playingTime", "" + (int)(System.currentTimeMillis() - alarmStartTime)/1000);
        StatisticsHelper.trackEventWithParams(this.getApplication(), "AlertNormal_IdAndTime", map);

        if (receiversRegistered) {
            // Firstly, unregister all the BroadcastReceiver!
            unregisterReceiver(mAlarmReceiver);
            unregisterReceiver(mFinishReceiver);
            unregisterReceiver(mSnoozeReceiver);
            unregisterReceiver(mDsimissReceiver);
            mAlarmReceiver = null;
            mFinishReceiver = null;
            mSnoozeReceiver = null;
            mDsimissReceiver = null;
            Intent intent = new Intent();
            intent.setAction("com.android.deskclock.ALARM_DONE");
            sendBroadcast(intent);
            TraceLog.debug("send alarm alert finish broadcast:com.android.deskclock.ALARM_DONE");
        }
        TraceLog.debug("sendNewKeygardBroadCast: " + "qiku.intent.action.HIDE_COVER_MODE");
        sendHideCoverMode(this, false);
        // Writing a system setting may throw for an app without system privileges; the failure is
        // only logged.
        try {
        	Settings.System.putString(this.getContentResolver(),"alarm_now_top_alerting", "false");
		} catch (Exception e) {
			TraceLog.debug("must be sys app:"+e.getMessage());
		}
    }
    
    // Disables or cancels other alarms that fire at the same time as the given one.
	private void cancelConflictingAlarms(Alarm alarm) {
		/*
		 * Determine the local trigger time: the current minute if it matches
		 * the alarm, else the delayed alert time if it is within 5 seconds.
		 */
		long currentTimeMillis = System.currentTimeMillis();
		// Time has no millisecond field, so the trigger time built from it falls on a whole
		// second.
		Time curTime = new Time();
		curTime.set(currentTimeMillis);
		long alarmLocalTimeMillis;
		// If now is 7:30:12 and the alarm is at 7:30, the trigger time is 7:30:00. A delayed alarm
		// counts only when its delay time lies within 5 s of now, and it uses that exact value.
		// Otherwise the trigger time is 0, and the query then matches enabled rows whose stored
		// time is 0.
		if ((curTime.hour == alarm.hour	&& curTime.minute == alarm.minutes)) {
			curTime.second = 0;
			alarmLocalTimeMillis = curTime.toMillis(false);
		} else if (true == alarm.delayenabled
				&& alarm.delayalerttime >= currentTimeMillis - 5 * 1000
				&& alarm.delayalerttime <= currentTimeMillis + 5 * 1000) {
			alarmLocalTimeMillis = alarm.delayalerttime;
		} else {
			alarmLocalTimeMillis = 0;
		}

		// Matches every other alarm that is enabled at this exact trigger time or has a delay
		// pending at it; the values are numbers joined into the SQL text.
		String sel = "_id != " + alarm.id
				+ " and (( enabled=1  and alarmtime = " + alarmLocalTimeMillis
				+ ")" + " or (delayenabled=1 and delayalarmtime = "
				+ alarmLocalTimeMillis + "))";
		ContentResolver resolver = getContentResolver();

		Cursor cursor = resolver.query(Alarm.AlarmColumns.CONTENT_URI,
				Alarm.AlarmColumns.PROJECTION, sel, null, null);
		if (cursor != null) {
			try {
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				while (cursor.moveToNext()) {
					// A repeating alarm delayed to this time only loses its notification and keeps
					// its rows. A one-off alarm at this time is disabled. A one-off alarm delayed
					// to this time loses its notification and has its enabled and delay columns
					// cleared.
					Alarm nextAlarm = new Alarm(cursor);
					// case 1: Cancel the trigger time for the repeat alarm
					if (nextAlarm.daysOfWeek.isRepeating()
							&& nextAlarm.delayalerttime == alarmLocalTimeMillis) {
						nm.cancel((int) nextAlarm.id);
					} else if (!nextAlarm.daysOfWeek.isRepeating()) {
						// case 2: For a regular alarm
						if (true == nextAlarm.enabled
								&& nextAlarm.time == alarmLocalTimeMillis) {
							// Disable the enabled item in the database table
							ContentValues values = new ContentValues(1);
							values.put("enabled", 0);
							resolver.update(
									ContentUris.withAppendedId(
											Alarm.AlarmColumns.CONTENT_URI,
											nextAlarm.id), values, null, null);
						} else if (true == nextAlarm.delayenabled
								&& nextAlarm.delayalerttime == alarmLocalTimeMillis) {
							// case 3: For a delayed alarm
							// Cancel the trigger time for the delayed alarm
							nm.cancel((int) nextAlarm.id);
							// Disable the delayed alarm
							ContentValues values = new ContentValues(3);
							values.put("enabled", 0);
							values.put("delayenabled", 0);
							values.put("delayalarmtime", 0);
							resolver.update(
									ContentUris.withAppendedId(
											Alarm.AlarmColumns.CONTENT_URI,
											nextAlarm.id), values, null, null);
						}
					}
				}
			} catch (Exception e) {
				// Any failure while reading or updating stops the loop and is only printed; the
				// finally block still closes the cursor.
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

    /**
     * Does nothing until this screen has an alarm. A fingerprint long press dismisses. The Home
     * key dismisses only when notifications are not allowed. Every other action decides between an
     * automatic snooze and an end of ringing from how long the alarm has rung.
     */
    private BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if(intent == null)
        		return ;

	        Alarm alarm = intent.getParcelableExtra("intent.extra.alarm");  
	        Boolean isKillKlaxon = intent.getBooleanExtra("isKillKlaxon", true);
	        if (AlarmAlert.this.alarm == null) {
				TraceLog.debug("mAlarm = null,then return ");
				return;
			}

            if (intent.getAction().equals(AlarmAlert.ACTION_FINGERPRINT_LONG_PRESS)) {
                TraceLog.debug("AlarmAlert.intent=ACTION_FINGERPRINT_CLOSE_ALARM");
                dismissAlarm(false);
                finish();
                setAlertActive(false);
                return;
            }

            if (TextUtils.equals(intent.getAction(), Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(REASON_EXTRA);
                TraceLog.debug("reason" + reason);
                if (TextUtils.equals(HOMEKEY_REASON, reason)) {
                    TraceLog.debug("dispatch homekey");
                    if (XtimeUtils.isNotificationAllowed(context)) {
                        TraceLog.debug("isNotificationEnabled");
                        return;
                    }
                    dismissAlarm(false);
                    finish();
                    setAlertActive(false);
                }
                return;
            }

		  	// Both times are minutes since midnight built from the alarm's hour and minute. With a
		  	// ring time of 5, a snooze of 10, 3 restarts and an alarm at 7:00, a kill at 7:04:58
		  	// gives 4 * 60 + 58 = 298, which meets 5 * 60 - 2. Since 4 < (10 + 5) * 3 = 45 and the
		  	// ids match, it snoozes; a kill at 7:45 fails 45 < 45 and dismisses instead.
		  	int mAlarmSetTime = AlarmAlert.this.alarm.hour * 60 + AlarmAlert.this.alarm.minutes;
			Time curTime = new Time();
            curTime.set(System.currentTimeMillis());
            int savehour = curTime.hour;
            int saveminute = curTime.minute;
			int mNowTime = savehour * 60 + saveminute;
			
            TraceLog.debug("mAlarm.hour: " + AlarmAlert.this.alarm.hour + "mAlarm.minutes: " + AlarmAlert.this.alarm.minutes 
					+ "mAlarmSetTime:" +mAlarmSetTime + "c.get(Calendar.HOUR)" + savehour+ "c.get(Calendar.MINUTE):" +saveminute+"mNowTime : " + mNowTime );
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			int alarmstart2end = Integer.parseInt(sharedPreferences.getString("diabolo_duration",
					ConfigManager.getInstance().getConfig().getAlertEndTime()));
			int alarmend2start = Integer.parseInt(sharedPreferences.getString(SNOOZE_DURATION_KEY,
					ConfigManager.getInstance().getConfig().getSnoozeDuration()));
			int autoRestartTimes = Integer.parseInt(sharedPreferences.getString("autorestart_duration",
					ConfigManager.getInstance().getConfig().getRepeatTime()));
			TraceLog.debug("alarmstart2end :"+ alarmstart2end + "  alarmend2start: "+ alarmend2start  +"   autoRestartTimes:"+ autoRestartTimes);
			if ( ((mNowTime - mAlarmSetTime) * 60 + curTime.second) >= ( alarmstart2end*60 -2 )  && (mNowTime - mAlarmSetTime) < (alarmend2start  + alarmstart2end)*autoRestartTimes && alarm != null && AlarmAlert.this.alarm!= null && AlarmAlert.this.alarm.id == alarm.id) {
				TraceLog.debug("mAlarm.id:" + AlarmAlert.this.alarm.id + "     alarm.id:" + alarm.id);
                TraceLog.debug("many snooze");
				// The service is stopped only when the broadcast's isKillKlaxon extra is true or
				// absent.
				snoozeAlarmKeepService(isKillKlaxon);
				finish();
				setAlertActive(false);
			}else {
            	TraceLog.debug("mAlarm.id:" + AlarmAlert.this.alarm.id + 
						"     alarm.id:" + (alarm==null ? "null" : (alarm.id+"")));
                TraceLog.debug("kill alarm");
				// Passing true keeps the notification and the service running and only clears the
				// delay columns; keep-screen-on is cleared so the display can turn off as the
				// screen closes.
				dismissAlarm(true);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	            finish();
			}
    }
  };
  /**
   * Closes the screen without snoozing or dismissing; onDestroy then resets alertActive and
   * currentAlarmId.
   */
  private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
          TraceLog.warn("mFinishAlarmClockView");
          finish();
      }
  };
  /**
   * -1 means brightness was never read; saveBrightnessSettings fills both values.
   */
  private int savedBrightnessMode = -1;
  private int savedBrightness = -1;
  /**
   * Guards the four unregister calls in onDestroy; only onCreate sets it, after it registers all
   * four receivers.
   */
  private boolean receiversRegistered = false;

    /**
     * Answers each request broadcast by sending the hide request again; it is registered only
     * between onResume and onPause.
     */
    private BroadcastReceiver mHideKeyguardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                sendHideSmallKeyguard(true);
            }
        }
    };
    
    private BroadcastReceiver mSnoozeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the sensor service through an intent limited to this package before snoozing,
            // then takes the same path as a tap on the snooze view.
            if (intent != null) {
                // Snooze this alarm when the user touches it
                final Intent sensorService = new Intent("com.example.xtime.SensorService");
                TraceLog.debug("BroadcastReceiver close sensorservice");
                sensorService.setPackage(context.getPackageName());
                stopService(sensorService);
                snoozeAlarm();
		        setAlertActive(false);
		        finish();
                return;
            }
        }
    };

    private BroadcastReceiver mDsimissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same path as the fingerprint dismissal: notification cancelled, service stopped,
            // delay columns cleared, screen closed.
            if (intent != null) {
                dismissAlarm(false);
		        setAlertActive(false);
                finish();
            }
        }
    };

	/**
	 * Acts only on the snooze view's id and ignores every other view.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.snoozeView:
			// Snooze this alarm when the user touches it
	        snoozeAlarm();
	        setAlertActive(false);
	        finish();
			break;
		default:
			break;
		}
        
    }

  /**
   * Every path that closes this screen goes through here, so AlarmHelper's
   * setRedioChangePending(false) runs each time.
   */
  @Override
  public void finish() {
      super.finish();
      AlarmHelper.setRedioChangePending(false);
  }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		// The side-key setting is read again on every key, so a changed preference applies without
		// recreating the screen.
		volumeButtonSetting = Integer.parseInt(XtimeUtils.getStringPreference(this, VOLUME_BUTTON_SETTING_KEY, ConfigManager.getInstance().getConfig().getSideKey()));
		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
				|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
				|| event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
			// With setting 1 or 2, every volume or power event other than ACTION_DOWN is consumed,
			// so each press acts once, on its down event.
			if ((volumeButtonSetting == 1 || volumeButtonSetting == 2) && event.getAction() != KeyEvent.ACTION_DOWN) {
				return true;
			}
			switch (volumeButtonSetting) {
				case 1:
					HashMap<String, String> snoozeMap = new HashMap<String, String>();
					snoozeAlarm();
					finish();
		        	setAlertActive(false);
		        	snoozeMap.put("keyname", "snooze");
		        	StatisticsHelper.trackEventWithParams(getApplicationContext(), "onclick_sidekey", snoozeMap);
					return true;
				case 2:
					HashMap<String, String> dismissMap = new HashMap<String, String>();
					dismissAlarm(false);
					finish();
		        	setAlertActive(false);
		        	dismissMap.put("keyname", "dismiss");
		        	StatisticsHelper.trackEventWithParams(getApplicationContext(), "onclick_sidekey", dismissMap);
					return true;
				default:
					break;
			}
		}
		// Camera and Back are always consumed, so neither can close the alert; volume keys under
		// other settings reach super and change the alarm stream.
		if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA
				|| event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		        return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Sent with true from onResume and from mHideKeyguardReceiver and with false from onStop; the
	 * package name and the flag travel as extras.
	 */
	private void sendHideSmallKeyguard(boolean enabled) {
		Intent intent = new Intent("qiku.intent.action.HIDE_SMALL_KEYGUARD");
		intent.putExtra("packageName", "com.dalrira.android.xtime");
		intent.putExtra("hide", enabled);
		sendBroadcast(intent);
	}
    
    // Request hide cover mode
    private void sendHideCoverMode(Context context,boolean hide){
    	// The broadcast is sent only with a non-null context; onDestroy passes this with hide set
    	// to false.
    	Intent i = new Intent("qiku.intent.action.HIDE_COVER_MODE");
        i.putExtra("packageName", "com.dalrira.android.xtime");
        i.putExtra("hide", hide);
        if (context != null){
        	TraceLog.debug("sendNewKeygardBroadCast hide = "+hide);
            context.sendBroadcast(i);
        }else{
            TraceLog.debug("context == null");
        }
    }
    
    /**
     * Lifts the layout 25 dp with an overshoot after a 200 ms delay, over 300 ms. Because
     * animationRunning becomes true only in onAnimationStart, a tap released inside the delay
     * still finds it false. Both return paths give false, and the caller ignores the result.
     */
    private boolean animateLayoutUp(){

      if (animationRunning) {
        return false;
      }
      translationAnimator = ObjectAnimator.ofFloat(alarmClockLayout, "translationY", 0, -dpToPx(25));
      translationAnimator.setInterpolator(new OvershootInterpolator());
      translationAnimator.setStartDelay(200);
      translationAnimator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
          animationRunning = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          animationRunning = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
          animationRunning = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
      });
      translationAnimator.setDuration(300);
      translationAnimator.start();

      return false;
    }

    /**
     * Runs only on a tap. If the lift is already moving, the layout is sent back to rest instead;
     * otherwise the pending lift is cancelled so it cannot start after the shake.
     */
    private void playShakeAnimation(){
      if(animationRunning){
        restoreLayoutPosition();
        return;
      }
      if(translationAnimator != null){
        translationAnimator.cancel();
      }
      // Each frame's value, shaped by the interpolator below, is scaled by -30 dp to give the
      // layout's offset.
      ValueAnimator shakeAnimator = ValueAnimator.ofFloat(1);

      Interpolator shakeInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float input) {
          // The curve rises to 0.4, falls back to 0 at 0.8, rises to 0.1 at 0.9 and returns to 0
          // at 1. Scaled by -30 dp this gives a 12 dp hop and then a 3 dp hop, ending at rest;
          // over 300 ms the first hop peaks at 120 ms.
          if (input < 0.4) {
            return input;
          }else if(input < 0.8){
            return 0.8f - input;
          }else if(input < 0.9){
            return input - 0.8f;
          }else{
            return 1 - input;
          }
        }
      };
      shakeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float value = (Float) animation.getAnimatedValue();
          float translationY = value * -dpToPx(30);
          alarmClockLayout.setTranslationY(translationY);
        }
      });
      shakeAnimator.setInterpolator(shakeInterpolator);
      shakeAnimator.setDuration(300);
      shakeAnimator.start();
    }

    /**
     * Clears the flag before cancelling, although the cancel callback would clear it too. It
     * animates back only when the layout is offset, over 200 ms after a 50 ms delay, and always
     * returns false.
     */
    private boolean restoreLayoutPosition(){
      animationRunning = false;
      if(translationAnimator != null){
        translationAnimator.cancel();
      }
      if(alarmClockLayout.getTranslationY() != 0){
        ObjectAnimator restoreAnimator = ObjectAnimator.ofFloat(
            alarmClockLayout, "translationY", alarmClockLayout.getTranslationY(), 0);
        restoreAnimator.setDuration(200);
        restoreAnimator.setStartDelay(50);
        restoreAnimator.start();
      }
      return false;
    }
    

    /**
     * At density 2.75, 100 dp gives 275.5; the added 0.5 is kept because the result is returned as
     * a float without rounding.
     */
    protected float dpToPx(int dp) {
      return dp * getResources().getDisplayMetrics().density + 0.5f;
    }
    
    /**
     * Maps the 0 to 255 system scale to the window's 0 to 1 override, so 62 gives about 0.24. Only
     * this window is affected, until the screen closes.
     */
    private void setScreenBrightness(int value) {
        float brightness = (value / 255.0f);
        Window window = getWindow();
        WindowManager.LayoutParams downLayoutParams = window.getAttributes();
        downLayoutParams.screenBrightness = brightness;
        window.setAttributes(downLayoutParams);
      }

}
