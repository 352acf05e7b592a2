/*
 * Shows a full-screen alarm alert that plays a looping video on a SurfaceView over a slide-up
 * dismiss control, a snooze button and an optional ad or profile link. The video is a downloaded
 * file, a bundled asset, or the alarm's own ringtone as a last resort. onCreate sets window flags,
 * reads the Alarm from the launching intent in initViews, loads a WangHongBean and fills the label
 * and ad views; playback begins only when the surface is created. Touch, clicks, side keys and
 * broadcasts each end in a dismiss (dismissAlarm or a receiver branch) or a snooze that
 * reschedules through AlarmHelper and posts an ongoing notification. The shared flags isWurao,
 * isSilent and currentVolume decide at each step whether the video plays, ramps up or stays muted.
 */
package qiku.xtime.ui.alarmclock;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrira.android.xtime.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import qiku.xtime.db.rednethistory.HistoryDao;
import qiku.xtime.db.rednethistory.HistoryListBean;
import qiku.xtime.carrier.DeviceSettings;
import qiku.xtime.logic.config.ConfigManager;
import qiku.xtime.logic.utils.AlarmNotificationHelper;
import qiku.xtime.logic.utils.AppUtils;
import qiku.xtime.logic.utils.LockScreenHelper;
import qiku.xtime.logic.utils.NotificationBuilderHelper;
import qiku.xtime.logic.utils.StatisticsHelper;
import qiku.xtime.logic.utils.WeakHandler;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.view.XtimeDigitalClock;
import qiku.xtime.ui.wanghong.AppStoreLauncher;
import qiku.xtime.ui.wanghong.MacroReplacer;
import qiku.xtime.ui.wanghong.WangHongBean;
import qiku.xtime.ui.wanghong.WangHongDowanlodService;
import qiku.xtime.ui.wanghong.WangHongHelper;

/**
 * 网红闹钟第一座页面
 */

public class WangHongAlarmActivity extends Activity implements View.OnClickListener, View.OnTouchListener, WeakHandler.WeakHandlerCallback {

    private static final String DEFAULT_ZERO = "0";
    /**
     * Broadcast action for a long press on the fingerprint sensor; alarmReceiver ends the alert on
     * it, clearing this alarm's delay state and finishing.
     */
    private static final String ACTION_FINGERPRINT_LONG_PRESS = "android.intent.action.FINGERPRINT_LONG_PRESS";
    /**
     * Extra key and value carried by ACTION_CLOSE_SYSTEM_DIALOGS; alarmReceiver acts only on the
     * homekey reason, and only when notifications are not allowed.
     */
    private static final String EXTRA_REASON = "reason";
    private static final String REASON_HOMEKEY = "homekey";

    /**
     * Preference key for the snooze duration in minutes
     */
    public static final String SNOOZE_DURATION_KEY = "snooze_duration";

    /**
     * Set how the volume button will be interpreted
     * 闹钟触发时按音量按钮中 、下 分别执行1：延迟   2：逃离    逻辑
     */
    static final String VOLUME_BUTTON_SETTING_KEY = "volume_button_setting";

    /**
     * Static, so it is shared by every instance of this activity; set true in onCreate and set
     * false by dismissAlarm and by several receiver and key paths, always through the synchronized
     * setter.
     */
    private static boolean alarmDismissed = false;
    private AudioManager audioManager;
    /**
     * Created anew by initAudioFocus on every onResume and passed back to abandonAudioFocus in
     * onStop and onDestroy.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private Vibrator vibrator;
    private ImageView adImageView;
    private ImageView arrowImageView;
    /**
     * The value "1" makes dismissAlarm open AdAlarmAlertActivity; it is forced to "0" on a global
     * non-abroad build and read from the xtime_other_info preference otherwise.
     */
    private String otherInfoFlag;
    /**
     * One player shared by the video path and the ringtone fallback; set to null after each
     * release so later calls can tell that no player is live.
     */
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private XtimeDigitalClock digitalClock;
    /**
     * Alarm parcelled into the launching intent under intent.extra.alarm; updateLabel, the snooze
     * paths and resetDelayAlarmState dereference it directly.
     */
    private Alarm alarm;
    private TextView moveTextView,snoozeTextView,snoozeTimeTextView,labelTextView,showMoreTextView;
    private RelativeLayout moveLayout;
    /**
     * Raw screen coordinates: the down values hold where the finger landed and the touch values
     * the latest position; onTouch compares them to tell a tap from a drag or swipe.
     */
    private float touchX,downX,touchY,downY;
    private long touchDownTime;
    /**
     * Wall-clock start of the current surface's playback; surfaceDestroyed turns it into whole
     * seconds played for statistics.
     */
    private long videoStartTime;//视频开始播放的时间
    /**
     * Last upward nudge started by animateMoveDown; it is cancelled whenever a drag, tap or
     * restore takes over the layout's translation.
     */
    private ObjectAnimator  slideAnimator;
    private View maskView;
    private LinearLayout snoozeLayout;
    float volumeLevel = 0;
    /**
     * True only between start and end or cancel of slideAnimator; while set, animateMoveDown
     * refuses to start and animateWobble snaps the layout back instead.
     */
    boolean isAnimating = false;//是否正在动画
    boolean tapped = false;//是否单击
    /**
     * 1 snoozes and 2 dismisses on a volume or power key press; any other value lets those keys
     * through. dispatchKeyEvent re-reads it from preferences on every key event.
     */
    private int volumeButtonSetting;//音量按钮设置
    /**
     * Records whether setupWindowFlags added the lock-screen flags; only then does onResume ask
     * for the small keyguard to be hidden.
     */
    private boolean windowFlagsAdded = false;
    /**
     * Set once alarmReceiver is registered in initViews, so onDestroy does not unregister it when
     * onCreate returned early during a call.
     */
    private boolean receiversRegistered = false;
    /**
     * Starting level of the gradual ramp; volumeRunnable raises it by 0.02 every 500 ms up to 1,
     * so from 0.3 it takes about 35 steps, roughly 17.5 s.
     */
    private float currentVolume = 0.3f;
    private TelephonyManager telephonyManager = null;
    /**
     * Set by setVolumeSilent and carried across recreation under mIsSlient; while true the video
     * starts and stays at volume 0.
     */
    private boolean isSilent = false;
    private WangHongBean wangHong;
    /**
     * Id of the bean last shown; onResume reloads the bean and rebuilds the ad content only when
     * the id differs.
     */
    private int lastWangHongId;
    private boolean hideMoreButton = false;
    /**
     * Set from the 1002 message in onMessageReceived; when true, startVideo starts muted and
     * volumeRunnable calls muteAlarm instead of ramping.
     */
    private boolean isWurao = false;
    /**
     * The activity is the WeakHandlerCallback, so messages sent to this handler arrive in
     * onMessageReceived.
     */
    public Handler handler = new WeakHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While a call is active the alert is skipped: the activity finishes before any view or
        // receiver is set up, and two static flags record that the alert was skipped and paused
        // for the call.
        if (AlarmKlaxon.phoneIsInUse()) {
            TraceLog.warn("alarmAlert getCallstate and finish!");
            AppUtils.alertSkippedInCall = true;
            finish();
            AlarmKlaxon.alarmPausedForCall = true;
            return;
        }

        // Flags are added before the content view is set, so the first frame can appear over the
        // lock screen with the screen turned on.
        setupWindowFlags();
        // Runs on a worker thread with the activity's handler; the answer is read from a 1002
        // message in onMessageReceived.
        loadWangHongData();
        setContentView(R.layout.activity_wang_hong_alarm);
        // initViews has to run before setupAdContent because it reads the Alarm from the intent,
        // which updateLabel dereferences.
        initViews();
        wangHong = WangHongHelper.loadBean(this);
        // Remembered so onResume can tell whether a later load returned a different bean.
        lastWangHongId = wangHong.getId();
        setupAdContent();
        setupWorldClock();

        //send broadcast
        Intent it = new Intent();
        // Announces that an alert has started; onDestroy sends the matching ALARM_DONE broadcast.
        it.setAction("qiku.alert.start");
        sendBroadcast(it);
        TraceLog.debug("send alarm alert start broadcast:" + "qiku.alert.start");

        // Switches off other alarms due at this same moment so they do not ring over this one; see
        // disableConflictingAlarms.
        disableConflictingAlarms(alarm);
        setAlarmDismissed(true);
        // Volume keys, when dispatchKeyEvent lets them through, adjust the alarm stream, which is
        // the stream both players use.
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        LockScreenHelper.adaptLayoutForNavBar(this, moveLayout);
    }

    private void loadWangHongData() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                WangHongHelper.sendWuraoState(WangHongAlarmActivity.this, handler);
            }
        }.start();
    }

    /**
     * Fills the label and ad views from wangHong; it runs from onCreate and again from onResume
     * when a new bean appears, so each step has to be safe to repeat.
     */
    private void setupAdContent() {
        // The label is set first, even with no bean, from the alarm's own label or a blank
        // default.
        updateLabel();
        if (wangHong == null) {
            return;
        }

        // An ad impression is reported by requesting the view URL after MacroReplacer fills in its
        // macros, and it is also counted in statistics.
        if (wangHong.isAd() && !TextUtils.isEmpty(wangHong.getViewUrl())) {
            String url = wangHong.getViewUrl();
            WangHongHelper.requestUrlCode(MacroReplacer.replaceMacros(getApplicationContext(), url));
            StatisticsHelper.trackEvent(getApplication(), "wanghong_adv_show");
        }

        // Ad text replaces the show-more caption only when it is non-empty; otherwise the layout's
        // caption stays.
        if (wangHong != null && wangHong.isAd() &&
                wangHong.getAdText() != null && !wangHong.getAdText().equals("")) {
            showMoreTextView.setText(wangHong.getAdText());
        }

        showAdImage();
    }

    /**
     * The ad image replaces the show-more text only on Wi-Fi, for an ad bean with a non-empty
     * image; it becomes clickable and shares the show-more branch in onClick.
     */
    private void showAdImage() {
        if (wangHong != null && wangHong.isAd() && wangHong.getAdImage() != null &&
                !wangHong.getAdImage().equals("") &&
                WangHongHelper.isWifiAvailable(this)) {
            adImageView.setVisibility(View.VISIBLE);
            adImageView.setOnClickListener(this);
            showMoreTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TraceLog.debug("onSaveInstanceState mIsSlient = " + isSilent);
        outState.putBoolean("mIsSlient", isSilent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to false, so a fresh start without saved state is not muted.
        isSilent = savedInstanceState.getBoolean("mIsSlient", false);
        TraceLog.debug("onRestoreInstanceState mIsSlient = " + isSilent);
    }

    /**
     * Requests transient focus on the alarm stream; it is called on every onResume, so the
     * listener field is replaced each time.
     */
    private void initAudioFocus() throws IllegalStateException {
        TraceLog.debug("onresume--initAudioManager");
        audioManager = (AudioManager) this
                .getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                TraceLog.debug("onAudioFocusChange: focusChange= " + focusChange);
                // Only focus gains act, restarting the player; losses reach the default branch and
                // change nothing here.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        if (mediaPlayer != null) {
                            try {
                                // start() throws IllegalStateException on a player that is not yet
                                // prepared or already released; the catch keeps the callback from
                                // crashing the alert.
                                mediaPlayer.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        };
        audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_ALARM,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

    }

    /**
     * A carrier property of 2 is the only case checked further: there the flags are skipped when
     * the DM flag reads "1". Any other carrier value gets show-when-locked, turn-screen-on and
     * keep-screen-on.
     */
    private void setupWindowFlags() {

        if (DeviceSettings.getIntProperty("carrier") != 2) {
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                windowFlagsAdded = true;
                return;
            }
        }

        if ("1".equals(DeviceSettings.getDmFlag())) {//with china mobile DM
            TraceLog.debug("mobile DM is true");
            windowFlagsAdded = false;
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            windowFlagsAdded = true;
        }
    }

    /**
     * Builds alert_snooze_text plus one entry of snooze_reminder_text chosen by the snooze
     * minutes: 5, 10, 15, 20, 25, 30 and 60 map to indexes 0 to 6, so 15 picks index 2, and any
     * other number picks index 1. A non-numeric value or a short array falls back to
     * alarm_alert_snooze_text.
     */
    private String getSnoozeText() {
        String snoozeText = "";
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A stored preference wins; the configured snooze duration applies only when none is
            // stored.
            String snoozeTime = prefs.getString(SNOOZE_DURATION_KEY, ConfigManager.getInstance().getConfig().getSnoozeDuration());
            String snooze = getResources().getString(R.string.alert_snooze_text);
            String stopSnoozeString[] = getResources().getStringArray(R.array.snooze_reminder_text);
            snooze += "";
            int SnoozeMinuteInt = Integer.valueOf(snoozeTime);
            switch (SnoozeMinuteInt) {
                case 5:
                    snooze += stopSnoozeString[0];
                    break;
                case 10:
                    snooze += stopSnoozeString[1];
                    break;
                case 15:
                    snooze += stopSnoozeString[2];
                    break;
                case 20:
                    snooze += stopSnoozeString[3];
                    break;
                case 25:
                    snooze += stopSnoozeString[4];
                    break;
                case 30:
                    snooze += stopSnoozeString[5];
                    break;
                case 60:
                    snooze += stopSnoozeString[6];
                    break;
                default:
                    //如果不在上面规定范围,默认显示第二项
                    snooze += stopSnoozeString[1];
            }
            snoozeText = snooze;
        } catch (Exception e) {
            e.printStackTrace();
            snoozeText = getString(R.string.alarm_alert_snooze_text);
        }
        return snoozeText;
    }

    private void setupWorldClock() {
        // Sets up the digital clock through changeWorldTimeClock and a shadow of 2 dp and 6 dp
        // converted with dpToPx.
        digitalClock = (XtimeDigitalClock) findViewById(R.id.layout_clock);
        digitalClock.changeWorldTimeClock(72);
        digitalClock.setWorldTimeShadow(dpToPx(2), dpToPx(6));

        // DateFormatSymbols uses the default locale; index 0 of getAmPmStrings is the AM text and
        // index 1 the PM text.
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] dateFormatString = dfs.getAmPmStrings();

        ((TextView) digitalClock.findViewById(R.id.am)).setText(dateFormatString[0]);
        ((TextView) digitalClock.findViewById(R.id.pm)).setText(dateFormatString[1]);
    }

    /**
     * Binds views and listeners, reads the alarm, sizes the video surface, fills the snooze
     * caption, reads the side-key setting, registers alarmReceiver and decides otherInfoFlag;
     * playback is left to the surface callback.
     */
    private void initViews() {
        vibrator = (Vibrator)
                getSystemService(VIBRATOR_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        moveTextView = (TextView) findViewById(R.id.move_textview);
        moveLayout = (RelativeLayout) findViewById(R.id.layout_moveview);
        // Touches on the slide layout drive the tap, drag and swipe-to-dismiss logic in onTouch.
        moveLayout.setOnTouchListener(this);

        //设置alarm
        alarm = getIntent().getParcelableExtra("intent.extra.alarm");

        surfaceView = (SurfaceView) findViewById(R.id.surfaceview);

        // Surface width keeps a 1080:1920 ratio to the real screen height for either product type;
        // for example, a 2340 px tall screen gives 2340 * 1080 / 1920 = 1316 px.
        FrameLayout.LayoutParams surfaceViewLP = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();

        //根据产品类型修改视频播放窗口宽度
        if (XtimeUtils.getProductType().contains("FE")) {
            surfaceViewLP.width = (int) (XtimeUtils.getRealScreenHeight(this) * 1080.0F
                    / 1920.0F);
        } else {
            surfaceViewLP.width = (int) (XtimeUtils.getRealScreenHeight(this) * 1080.0F
                    / 1920.0F);
        }

        surfaceView.setLayoutParams(surfaceViewLP);
        // Keeps the screen on for as long as the surface is shown.
        surfaceView.getHolder().setKeepScreenOn(true);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // surfaceCreated fires for every new surface, including after a return from the
                // background, so each time a fresh player and start time are set up; the previous
                // player was released in surfaceDestroyed.
                videoStartTime = System.currentTimeMillis();
                startVideo(true);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Map<String, String> hashMap = new HashMap<String, String>();
                // Reports whole seconds played; for example, a surface destroyed 125,400 ms after
                // creation reports "125". It is skipped while videoStartTime is still 0.
                if (videoStartTime > 0) {
                    hashMap.put("playingTime", (((int) (System.currentTimeMillis() - videoStartTime)) / 1000) + "");
                }
                if (wangHong != null) {
                    hashMap.put("id", wangHong.getId() + "");
                } else {
                    hashMap.put("id", "id无效");
                }
                StatisticsHelper.trackEventWithParams(getApplication(), "AlertWanghong_IdAndTime", hashMap);
                // Releasing here keeps the player from outliving its display surface, and the
                // field is cleared so other methods see no live player.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });


        snoozeTextView = (TextView) findViewById(R.id.tv_snooze);
        snoozeTimeTextView = (TextView) findViewById(R.id.tv_soonze_time);
        snoozeLayout = (LinearLayout) findViewById(R.id.snoozeView);

        // Every branch formats the stored minutes with R.string.minutes, so a stored "10" shows as
        // that string filled with "10".
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String snoozeTime = prefs.getString(SNOOZE_DURATION_KEY, ConfigManager.getInstance().getConfig().getSnoozeDuration());
            String stopSnoozeString;
            int SnoozeMinuteInt = Integer.valueOf(snoozeTime);
            String snoozeMinue = "" + SnoozeMinuteInt;
            switch (SnoozeMinuteInt) {
                case 5:
                    stopSnoozeString = String.format(getString(R.string.minutes), snoozeMinue);
                    break;
                case 10:
                    stopSnoozeString = String.format(getString(R.string.minutes), snoozeMinue);
                    break;
                case 15:
                    stopSnoozeString = String.format(getString(R.string.minutes), snoozeMinue);
                    break;
                case 20:
                    stopSnoozeString = String.format(getString(R.string.minutes), snoozeMinue);
                    break;
                case 25:
                    stopSnoozeString = String.format(getString(R.string.minutes), snoozeMinue);
                    break;
                case 30:
                    stopSnoozeString = String.format(getString(R.string.minutes), snoozeMinue);
                    break;
                case 60:
                    stopSnoozeString = String.format(getString(R.string.minutes), snoozeMinue);
                    break;
                default:
                    //如果不在上面规定范围,默认按原样显示
                    stopSnoozeString = String.format(getString(R.string.minutes), snoozeMinue);
            }
            snoozeTextView.setText(R.string.alert_snooze_shutdown_text);
            snoozeTimeTextView.setText(stopSnoozeString);
        } catch (Exception e) {
            e.printStackTrace();
            String snooze = getString(R.string.alarm_alert_snooze_text);
        }


        // The snooze control is visible from the start, and clicks on it go to snoozeAlarm through
        // onClick.
        snoozeLayout.setVisibility(View.VISIBLE);
        snoozeLayout.setOnClickListener(this);

        // Tapping the mask hides the overlay controls, and tapping the video surface shows them
        // again; see onClick.
        maskView = (View) findViewById(R.id.maskview);
        maskView.setOnClickListener(this);
        surfaceView.setOnClickListener(this);

        labelTextView = (TextView) findViewById(R.id.tv_qichuang);
        showMoreTextView = (TextView) findViewById(R.id.tv_show_more);
        showMoreTextView.setOnClickListener(this);


        //获取设置的按钮关闭选择
        volumeButtonSetting = Integer.parseInt(XtimeUtils.getStringPreference(this, VOLUME_BUTTON_SETTING_KEY,
                ConfigManager.getInstance().getConfig().getSideKey()));
        //动态注册home广播
        IntentFilter filter = new IntentFilter();
        // The receiver handles three actions: alarm killed, fingerprint long press and system
        // dialogs closing (home key). It is unregistered only in onDestroy, so it stays active
        // while the activity is stopped.
        filter.addAction("xtime_alarm_killed");
        filter.addAction(ACTION_FINGERPRINT_LONG_PRESS);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(alarmReceiver, filter);

        receiversRegistered = true;

        adImageView = (ImageView) findViewById(R.id.gifview);
        arrowImageView = (ImageView) findViewById(R.id.iv_arrow);
        // Starts a floating animation on the arrow with a 25 dp offset, hinting that the layout
        // slides up.
        WangHongHelper.animateViewFloat(arrowImageView, -dpToPx(25));

        // Global non-abroad builds never open the follow-up ad activity; other builds read the
        // xtime_other_info preference with the configured default.
        if (XtimeUtils.isGlobalEdition() && !XtimeUtils.isAbroadBuild()) {
            otherInfoFlag = "0";
        } else {
            otherInfoFlag = XtimeUtils.getStringPreference(this, "xtime_other_info", ConfigManager.getInstance().getConfig().getXtimeOtherInfo());
        }
    }

    /**
     * Starts AdAlarmAlertActivity in a fresh task, clearing any existing task for it, with a
     * custom open animation; dismissAlarm calls this just before finish.
     */
    private void openAdActivity() {
        Intent intent = new Intent(WangHongAlarmActivity.this, AdAlarmAlertActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open, 0);
    }


    /**
     * A non-null alarm label wins even if it is empty; otherwise netstart_name is filled with the
     * bean's name, or the label is blank with no bean. startVideo calls this again after it swaps
     * in the default bean.
     */
    private void updateLabel() {
        String defaultLable = "";
        if (wangHong != null) {
            defaultLable = String.format(getString(R.string.netstart_name), wangHong.getName());
        }
        String label = alarm.getLabel();
        if (label != null) {
            labelTextView.setText(label);
        } else {
            labelTextView.setText(defaultLable);
        }
    }

    /**
     * Plays the downloaded video when allowed and the bundled asset otherwise. A setup failure
     * retries once with the asset, and a failing asset or a player error falls back to
     * startNormalAlarm with the alarm's ringtone.
     */
    private void startVideo(boolean useDownloadFile) {
        try {
            mediaPlayer = new MediaPlayer();
            // A player error releases this player and switches to the ringtone; returning true
            // means the error is handled, so no completion callback follows.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    TraceLog.warn("Error occurred while playing audio." + what + "  " + extra);
                    mp.stop();
                    mp.release();
                    mediaPlayer = null;
                    TraceLog.debug("video error1 --startNormalAlarm()");
                    startNormalAlarm();
                    return true;
                }
            });
            // Playback starts only once prepareAsync completes, so opening the file does not block
            // the UI thread.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.reset();
            // The downloaded file is used only if it exists, the caller allows it and the bean is
            // not outside its valid period; a null getExternalFilesDir throws into the catch
            // below.
            String localUrl = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/formal.mp4";
            File localFile = new File(localUrl);
            if (localFile.exists() && useDownloadFile && !WangHongHelper.isOutsideValidPeriod(wangHong)) {
                mediaPlayer.setDataSource(localUrl);
            } else {
                // The asset fallback also overwrites the bean with the default strings and marks
                // it non-ad, so history, statistics and show-more refer to the default video; the
                // label is refreshed to match.
                AssetFileDescriptor fd = getAssets().openFd("meizi3.mp4");
                if (wangHong == null) {
                    wangHong = new WangHongBean();
                }
                wangHong.setVideo(getString(R.string.default_wanghong_video));
                wangHong.setName(getString(R.string.default_wanghong_name));
                wangHong.setAvatar(getString(R.string.default_wanghong_avatar));
                wangHong.setStart_id(getString(R.string.default_wanghong_id));
                wangHong.setAd(false);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                updateLabel();
            }
            // The alarm stream makes playback follow the alarm volume, and looping keeps the video
            // going until the user acts.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setDisplay(surfaceView.getHolder());
            mediaPlayer.setLooping(true);
            TraceLog.debug("WangHongAlarm init iswurao = " + isWurao);
            // Three outcomes: muted when isWurao is set, canRing refuses or isSilent is set;
            // ramped up from currentVolume when the gradual setting is "1"; otherwise the player's
            // default volume.
            if (!isWurao && WangHongHelper.canRing(this) && !isSilent) {
                if (WangHongHelper.getGraduallyRing(this).equals("1")) {
                    mediaPlayer.setVolume(currentVolume, currentVolume);
                    // The ramp runs on a new Handler on this thread, with its first step 500 ms
                    // after setup.
                    new Handler().postDelayed(volumeRunnable, 500);
                }
            } else { // 静音处理
                mediaPlayer.setVolume(0, 0);
            }
            mediaPlayer.prepareAsync();
        } catch (Throwable e) {
            TraceLog.debug("wanghong video play error");
            e.printStackTrace();
            // A first failure retries with the asset only and a second goes to the ringtone, so
            // recursion stops after one level.
            if (useDownloadFile) {
                startVideo(false);
            } else {
                TraceLog.debug("video error --startNormalAlarm()");
                startNormalAlarm();
            }
        }
    }

    /**
     * Plays the alarm's own ringtone on a looping alarm-stream player prepared synchronously; it
     * is used when the video cannot play.
     */
    private void startNormalAlarm() {
        // Escapes % as %25 and # as %23 before parsing so those characters in the ringtone path
        // are not read as escapes or a fragment; for example, a#1 becomes a%231.
        if (alarm.alert != null) { // 铃声Uri中的%和#替换，否则出错(网红)
            alarm.alert = Uri
                    .parse(alarm.alert.toString().replace("%", "%25")
                            .replace("#", "%23"));
        }
        Uri alarmNoise = alarm.alert;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(this, alarmNoise);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);
            // prepare() blocks until the source is ready; an IOException only prints a stack trace
            // and no sound is started.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * touch事件
     *
     * @param v     View
     * @param event MotionEvent
     * @return
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event on the slide layout is consumed; down and move only animate, and the
        // decision is made on up or cancel.
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Raw coordinates stay valid while the layout itself moves, unlike view-relative
                // ones.
                float x = event.getRawX();
                float y = event.getRawY();
                touchX = x;
                downX = x;
                touchY = y;
                downY = y;
                touchDownTime = System.currentTimeMillis();
                // Plays a short upward nudge with a 200 ms start delay, so a quick tap can cancel
                // it before it shows.
                animateMoveDown();
                break;

            }
            case MotionEvent.ACTION_MOVE: {
                /**
                 * 上下移动
                 */
                touchX = event.getRawX();
                touchY = event.getRawY();
                float x = downX;
                float y = touchX;
                // Vertical movement over 50 px cancels the nudge; upward movement over 100 px then
                // makes the layout follow the finger, e.g. down at y=900 and now at y=750 sets
                // translationY to -150.
                if (Math.abs(downY - touchY) > 50) {// 上移动大于50px,cancel未完成的动画
                    if (slideAnimator != null) {
                        slideAnimator.cancel();
                    }
                }
                if ((downY - touchY) > 100) {//up move more than 100 px, move content with finger
                    if (slideAnimator != null) {
                        slideAnimator.cancel();
                    }
                    float disY = touchY - downY;
                    moveLayout.setTranslationY(disY);
                }
                break;

            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                long moveTime = System.currentTimeMillis() - touchDownTime;
                float cancelMoveLen = 20;
                float finishMoveLen = 20;
                // A tap lasts under 200 ms and moves under 20 px on each axis, e.g. a 120 ms touch
                // drifting 8 px. A tap wobbles the layout and toggles the overlay controls.
                if (moveTime < 200 && Math.abs(touchY - downY) < cancelMoveLen && Math.abs(touchX - downX) < finishMoveLen) {
                    tapped = true;//单击
                    animateWobble();
                    //单击显示和隐藏弹出按钮
                    if (maskView.getVisibility() == View.GONE) {
                        maskView.setVisibility(View.VISIBLE);
                        moveLayout.setVisibility(View.VISIBLE);
                        digitalClock.setVisibility(View.VISIBLE);
                        labelTextView.setVisibility(View.VISIBLE);
                        snoozeLayout.setVisibility(View.VISIBLE);
                        // The show-more text comes back only while hideMoreButton is false.
                        if (!hideMoreButton) {
                            showMoreTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        maskView.setVisibility(View.GONE);
                        moveLayout.setVisibility(View.GONE);
                        digitalClock.setVisibility(View.GONE);
                        labelTextView.setVisibility(View.GONE);
                        snoozeLayout.setVisibility(View.GONE);
                        showMoreTextView.setVisibility(View.GONE);
                    }
                } else {
                    // A swipe up farther than 100 dp dismisses; at density 3 that is 100 * 3 + 0.5
                    // = 300.5 px. Shorter drags spring back to rest.
                    if ((downY - touchY) > dpToPx(100)) {
                        TraceLog.debug("move distacn more than 100dp , unLock !");
                        dismissAlarm();
                    } else {//drag
                        restoreMovePosition();
                    }
                }
                break;

            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * Order: clear the delay state and stop the alert service, stop playback, start the download
     * service, record history, stop vibration, optionally open the ad activity, then finish.
     */
    private void dismissAlarm() {
        // Passing false also cancels this alarm's notification and stops the alert service before
        // the delay columns are cleared.
        resetDelayAlarmState(false);
        setAlarmDismissed(false);
        releaseMediaPlayer();
        startDownloadService();
        saveHistory();
        // Vibration is cancelled separately because releasing the player only stops sound.
        if (vibrator != null && vibrator.hasVibrator()) {
            XtimeUtils.cancelVibration(vibrator);
        }
        // Only the exact value "1" opens the follow-up activity, which is started before finish.
        if (!TextUtils.isEmpty(otherInfoFlag) && otherInfoFlag.equals("1")) {
            openAdActivity();
        } else {
            TraceLog.debug("otherInfoFlag is off");
        }
        finish();
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Only non-ad beans are recorded. The start id has to parse as an integer after trimming; if
     * it does not, or the insert fails, the exception is caught and nothing is saved. The alarm
     * time is stored as month.day text.
     */
    private void saveHistory() {
        if (wangHong == null) {
            return;
        }
        if (!wangHong.isAd()) {
            try{
                HistoryDao dao = new HistoryDao(this);
                HistoryListBean bean = new HistoryListBean();
                bean.setNickName(wangHong.getName());
                bean.setPrePic(wangHong.getAvatar());
                bean.setRednetId(Integer.parseInt(wangHong.getStart_id().trim()));
                bean.setState(0);
                bean.setUri(wangHong.getStart_id());
                long time = System.currentTimeMillis();
                bean.setAlarmTime(new SimpleDateFormat("MM.dd").format(time));
                dao.insert(bean);
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Starts WangHongDowanlodService only when some network is connected and auto-download is on.
     */
    private void startDownloadService() {
        if (!XtimeUtils.isAnyNetworkConnected(this)) {
            return;
        }
        if (WangHongHelper.isAutoDownload(this)) {
            Intent intent = new Intent(this, WangHongDowanlodService.class);
            startService(intent);
        }
    }

    /**
     * Synchronized on the class, so writes to the static flag from different instances are
     * serialized.
     */
    public static synchronized void setAlarmDismissed(boolean alarmDismissed) {
        WangHongAlarmActivity.alarmDismissed = alarmDismissed;
    }

    /**
     * With isSnoozed false it cancels the alarm's notification and stops the ALARM_ALERT service
     * in this package; either way the provider row for alarm.id gets delayenabled and
     * delayalarmtime set to 0.
     */
    public void resetDelayAlarmState(boolean isSnoozed) {
        if (!isSnoozed) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(alarm.id);
            stopService(new Intent("com.android.deskclock.ALARM_ALERT").setPackage(getPackageName()));
            TraceLog.debug("wanghong dismiss for stop alarmKlaxon service");
        }
        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues(2);
        values.put("delayenabled", 0);
        values.put("delayalarmtime", 0);
        // The update targets only this alarm's row through its id-appended URI.
        contentResolver.update(ContentUris.withAppendedId(Alarm.AlarmColumns.CONTENT_URI, alarm.id), values, null, null);
    }

    /**
     * Nudges the slide layout from 0 up by 25 dp with an overshoot, starting after 200 ms and
     * lasting 300 ms; it does nothing while a previous nudge is running.
     */
    private boolean animateMoveDown() {
        if (isAnimating) {
            return false;
        }
        slideAnimator = ObjectAnimator.ofFloat(moveLayout, "translationY", 0, -dpToPx(25));
        slideAnimator.setInterpolator(new OvershootInterpolator());
        slideAnimator.setStartDelay(200);
        slideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        slideAnimator.setDuration(300);
        slideAnimator.start();
        return false;
    }


    /**
     * Adds 0.5 for rounding but returns a float; for example, 25 dp at density 2.0 gives 50.5 px.
     */
    protected float dpToPx(int dp) {
        float px = dp * getResources().getDisplayMetrics().density + 0.5f;
        return px;
    }

    /**
     * Swings the layout sideways once. The interpolator rises to 0.4, falls back to 0, rises to
     * 0.1 and returns to 0, scaled by 30 dp, so the peak shift is 12 dp; at f=0.6 the value is
     * 0.2, or 6 dp. If the nudge is running, the layout snaps back instead.
     */
    private void animateWobble() {
        if (isAnimating) {
            Log.v("AlarmAnim", " isStarting  = " + isAnimating);
            restoreMovePosition();
            return;
        }
        if (slideAnimator != null) {
            Log.v("AlarmAnim", " objectDownAnimator is not   null ");
            slideAnimator.cancel();
        }
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1);
        Interpolator mInterpolator = new Interpolator() {
            @Override
            public float getInterpolation(float f) {
                if (f < 0.4) {
                    return f;
                } else if (f < 0.8) {
                    return 0.8f - f;
                } else if (f < 0.9) {
                    return f - 0.8f;
                }
                return 1f - f;
            }
        };
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofFloat with a single value animates from 0 to 1, so the animated value equals
                // the interpolator's output.
                float fraction = (float) animation.getAnimatedValue();
                float disX = fraction * dpToPx(30);
                moveLayout.setTranslationX(disX);
            }
        });
        valueAnimator.setInterpolator(mInterpolator);
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }


    /**
     * Clears isAnimating and stops the nudge; if the layout is off its rest position, it animates
     * translationY back to 0 over 200 ms after a 50 ms delay.
     */
    private boolean restoreMovePosition() {
        isAnimating = false;
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        if (moveLayout.getTranslationY() != 0) {
            ObjectAnimator upAnimator = ObjectAnimator.ofFloat(moveLayout, "translationY", moveLayout.getTranslationY(), 0);
            upAnimator.setDuration(200);
            upAnimator.setStartDelay(50);
            upAnimator.start();
        }
        return false;
    }

    /**
     * Reschedules the alarm the snooze minutes ahead, posts an ongoing snooze notification whose
     * tap or removal broadcasts cancel_snooze to AlarmReceiver, and stops the alert service. For
     * example, 10 minutes gives now + 1000 * 60 * 10 = now + 600,000 ms.
     */
    private void snoozeAlarm() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String snooze = prefs.getString(SNOOZE_DURATION_KEY, ConfigManager.getInstance().getConfig().getSnoozeDuration());
        int snoozeMinutes = Integer.parseInt(snooze);
        TraceLog.debug("snoozeMinutes： " + snoozeMinutes);
        final long time = (System.currentTimeMillis() + (1000 * 60 * snoozeMinutes));

        // The type is 1 for repeating alarms and 0 for one-shot ones; it goes to delayAlarm and
        // into the cancel intent as alarm_isrepeat.
        int type = 0;
        if (alarm.daysOfWeek.isRepeatSet()) {
            type = 1;
        }
        final int flag = type;
        AlarmHelper.delayAlarm(this, alarm.id, type, time);

        AlarmNotificationHelper.refreshNotificationInBackground(getApplicationContext());

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        String alarmMsg = getString(R.string.alarm_notify_snooze_label, alarm.getLabelOrDefault(this));

        Intent launchKillSnoozeIntent = new Intent(this, AlarmReceiver.class);
        launchKillSnoozeIntent.setAction("cancel_snooze");
        launchKillSnoozeIntent.putExtra("alarm_id", alarm.id);
        launchKillSnoozeIntent.putExtra("alarm_isrepeat", flag);
        // Request code alarm.id keeps each alarm's PendingIntent distinct; the notification id is
        // also alarm.id, which resetDelayAlarmState cancels on dismiss.
        PendingIntent content = PendingIntent.getBroadcast(this, alarm.id, launchKillSnoozeIntent, 0);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        BitmapDrawable copyIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.app_icon_alarm);
        final Notification n = NotificationBuilderHelper.getInstance().createNotificationBuilder(this)
                .setSmallIcon(R.drawable.stat_notify_alarm2)
                .setContentIntent(content)
                .setLargeIcon(copyIcon.getBitmap())
                .setContentTitle(alarmMsg).setContentText(
                        getString(R.string.alarm_notify_snooze_text,
                                AlarmHelper.formatCalendarTime(this, c)))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true).build();

        // Removing the notification sends the same cancel_snooze broadcast as tapping it.
        n.deleteIntent = content;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        nm.notify(alarm.id, n);
        // The toast shows the snooze length through alarm_alert_snooze_set with the minute count.
        String displayTime = getString(R.string.alarm_alert_snooze_set, snoozeMinutes);
        TraceLog.debug(displayTime);
        Toast.makeText(this, displayTime, Toast.LENGTH_LONG).show();
        stopService(new Intent("com.android.deskclock.ALARM_ALERT").setPackage(getPackageName()));
        TraceLog.debug("wanghong snooze stop for alarmKlaxon service");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_show_more://查看更多
            case R.id.gifview://点击广告图片
                //查看更多
                try {
                    // The alert is dismissed and finished before the link opens, so sound and
                    // vibration stop first.
                    dismissAlarm();
                    String url = "";
                    // An ad bean with a non-empty ad URL opens that URL; otherwise, or if reading
                    // the bean throws, the profile page PROFILE_URL_PREFIX plus the start id
                    // opens.
                    try {
                        if (wangHong.getAdUrl() != null && !wangHong.getAdUrl().equals("") && wangHong.isAd()) {
                            url = wangHong.getAdUrl();
                        } else {
                            url = WangHongHelper.PROFILE_URL_PREFIX + wangHong.getStart_id();
                        }
                    } catch (Exception e) {
                        url = WangHongHelper.PROFILE_URL_PREFIX + wangHong.getStart_id();
                        e.printStackTrace();
                    }
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                } catch (ActivityNotFoundException e) {//需要添加对应的下载包
                    // When no app handles the VIEW intent, the app store opens at the ad's package
                    // if one is given and at a fixed default package otherwise.
                    if (wangHong.getAdPackage() != null && !wangHong.getAdPackage().equals("") && wangHong.isAd()) {
                        AppStoreLauncher.launchAppStore(this, wangHong.getAdPackage(), false);
                    } else {
                        AppStoreLauncher.launchAppStore(this, "com.huajiao", false);
                    }
                } catch (NullPointerException e) {
                    // A null bean or URI lands here too and takes the same store route.
                    if (wangHong.getAdPackage() != null && !wangHong.getAdPackage().equals("") && wangHong.isAd()) {
                        AppStoreLauncher.launchAppStore(this, wangHong.getAdPackage(), false);
                    } else {
                        AppStoreLauncher.launchAppStore(this, "com.huajiao", false);
                    }
                }

                // The click is counted with the bean id, or with a fixed marker text when there is
                // no bean.
                Map<String, String> hashMap = new HashMap<String, String>();
                if (wangHong != null) {
                    hashMap.put("click_more_ID", wangHong.getId() + "");
                } else {
                    hashMap.put("click_more_ID", "id无效");
                }
                StatisticsHelper.trackEventWithParams(getApplicationContext(), "click_More", hashMap);
                break;
            case R.id.maskview:
                // A mask click hides every overlay control and leaves only the video; a click on
                // the surface brings them back.
                maskView.setVisibility(View.GONE);
                moveLayout.setVisibility(View.GONE);
                digitalClock.setVisibility(View.GONE);
                labelTextView.setVisibility(View.GONE);
                snoozeLayout.setVisibility(View.GONE);
                showMoreTextView.setVisibility(View.GONE);
                break;
            case R.id.snoozeView://延迟
                // The snooze button reschedules, stops the alert service, then closes the alert.
                snoozeAlarm();
                finish();
                StatisticsHelper.trackEvent(getApplicationContext(), "click_snooze_wanghong");
                break;
            case R.id.surfaceview:
                // A surface click shows the overlay, matching the show half of the tap toggle in
                // onTouch.
                maskView.setVisibility(View.VISIBLE);
                moveLayout.setVisibility(View.VISIBLE);
                digitalClock.setVisibility(View.VISIBLE);
                labelTextView.setVisibility(View.VISIBLE);
                snoozeLayout.setVisibility(View.VISIBLE);
                if (!hideMoreButton) {
                    showMoreTextView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same scheduling and notification as snoozeAlarm, except that the alert service is stopped
     * only when isKillService is true; alarmReceiver uses it for repeated automatic snoozes.
     */
    private void snoozeAndMaybeStopService(Boolean isKillService) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String snooze = prefs.getString(SNOOZE_DURATION_KEY, ConfigManager.getInstance().getConfig().getSnoozeDuration());
        int snoozeMinutes = Integer.parseInt(snooze);
        TraceLog.debug("snoozeMinutes： " + snoozeMinutes);
        final long time = (System.currentTimeMillis() + (1000 * 60 * snoozeMinutes));

        int type = 0;
        if (alarm.daysOfWeek.isRepeatSet()) {
            type = 1;
        }
        final int flag = type;
        AlarmHelper.delayAlarm(this, alarm.id, type, time);

        AlarmNotificationHelper.refreshNotificationInBackground(getApplicationContext());

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        String alarmMsg = getString(R.string.alarm_notify_snooze_label, alarm.getLabelOrDefault(this));

        Intent launchKillSnoozeIntent = new Intent(this, AlarmReceiver.class);
        launchKillSnoozeIntent.setAction("cancel_snooze");
        launchKillSnoozeIntent.putExtra("alarm_id", alarm.id);
        launchKillSnoozeIntent.putExtra("alarm_isrepeat", flag);
        PendingIntent content = PendingIntent.getBroadcast(this, alarm.id, launchKillSnoozeIntent, 0);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        BitmapDrawable copyIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.app_icon_alarm);
        final Notification n = NotificationBuilderHelper.getInstance().createNotificationBuilder(this)
                .setSmallIcon(R.drawable.stat_notify_alarm2)
                .setContentIntent(content)
                .setLargeIcon(copyIcon.getBitmap())
                .setContentTitle(alarmMsg).setContentText(
                        getString(R.string.alarm_notify_snooze_text,
                                AlarmHelper.formatCalendarTime(this, c)))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true).build();

        n.deleteIntent = content;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        nm.notify(alarm.id, n);
        String displayTime = getString(R.string.alarm_alert_snooze_set, snoozeMinutes);
        TraceLog.debug(displayTime);
        Toast.makeText(this, displayTime, Toast.LENGTH_LONG).show();
        //是否需要关闭service
        if (isKillService) {
            stopService(new Intent("com.android.deskclock.ALARM_ALERT").setPackage(getPackageName()));
            TraceLog.debug("wanghong snooze stop for alarmKlaxon service isKillService");
        }
    }

    /**
     * Handles the three actions registered in initViews; every branch needs alarm, so a null alarm
     * ignores them all.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Alarm oldAlarm = intent.getParcelableExtra("intent.extra.alarm");
            // isKillKlaxon defaults to true when the sender omits it, so the alert service is
            // stopped unless the sender says otherwise.
            Boolean isKillKlaxon = intent.getBooleanExtra("isKillKlaxon", true);
            if (alarm == null) {
                TraceLog.debug("mAlarm = null,then return ");
                return;
            }
            // A fingerprint long press ends the alert without releasing the player, saving history
            // or starting the download service; onDestroy releases the player.
            if (intent.getAction().equals(ACTION_FINGERPRINT_LONG_PRESS)) {
                TraceLog.debug("AlarmAlert.intent=ACTION_FINGERPRINT_CLOSE_ALARM");
                resetDelayAlarmState(false);
                finish();
                setAlarmDismissed(false);
            } else if (TextUtils.equals(intent.getAction(), Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(EXTRA_REASON);
                TraceLog.debug("reason" + reason);
                //当退出动作是由home按键执行时
                if (TextUtils.equals(REASON_HOMEKEY, reason)) {
                    // Home key: if notifications are allowed the alert is left running; only
                    // without notification permission is it cleared and closed.
                    TraceLog.debug("dispatch homekey");
                    if (XtimeUtils.isNotificationAllowed(context)) {//是否开启通知权限
                        TraceLog.debug("isNotificationEnabled");
                        return;
                    }
                    resetDelayAlarmState(false);
                    finish();
                    setAlarmDismissed(false);
                }
            } else {
                // Both times are minutes since midnight: an alarm at 7:00 gives 420 and now at
                // 7:05 gives 425.
                int alarmSetTime = alarm.hour * 60 + alarm.minutes;
                Time c = new Time();
                c.set(System.currentTimeMillis());
                int h = c.hour;
                int m = c.minute;
                int mNowTime = h * 60 + m;

                TraceLog.debug("mAlarm.hour: " + alarm.hour+ "mAlarm.minutes: " + alarm.minutes +
                        "mAlarmSetTime:" + alarmSetTime + "c.get(Calendar.HOUR)" + h + "c.get(Calendar.MINUTE):" + m
                        + "mNowTime : " + mNowTime);

                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // Three values from preferences, each with a config default: alert length in
                // minutes, snooze gap in minutes and a repeat factor.
                int diaboloDuration = Integer.parseInt(sharedPreferences.getString("diabolo_duration",
                        ConfigManager.getInstance().getConfig().getAlertEndTime()));
                int snoozeDuration = Integer.parseInt(sharedPreferences.getString(SNOOZE_DURATION_KEY,
                        ConfigManager.getInstance().getConfig().getSnoozeDuration()));
                int autoRestartDuration = Integer.parseInt(sharedPreferences.getString("autorestart_duration",
                        ConfigManager.getInstance().getConfig().getRepeatTime()));

                //start2end:alarm playing duration   end2next:alarm start time
                TraceLog.debug("alarmstart2end :" + diaboloDuration + "  alarmend2start: " + snoozeDuration
                        + "   autoRestartTimes:" + autoRestartDuration);
                //多次延迟时间点判断
                if ((((mNowTime - alarmSetTime) * 60 + c.second) >= (diaboloDuration * 60 - 2))
                        && ((mNowTime - alarmSetTime) < (diaboloDuration + snoozeDuration) * autoRestartDuration)
                        && (null != oldAlarm) && (alarm.id == oldAlarm.id)) {
                    // Reached when at least the alert length minus 2 s has passed since the alarm
                    // minute, fewer than (length + snooze) * repeat minutes have passed, and the
                    // broadcast's alarm matches this one. E.g. alarm 7:00, now 7:05:10, length 5,
                    // snooze 10, repeat 3: 5 * 60 + 10 = 310 >= 298 and 5 < 45, so the alarm
                    // snoozes again.
                    TraceLog.debug("mAlarm.id:" + alarm.id + "     "
                            + "alarm.id:" + oldAlarm.id);
                    TraceLog.debug("many snooze");
                    snoozeAndMaybeStopService(isKillKlaxon);
                    finish();
                    setAlarmDismissed(false);
                } else {
                    // Otherwise the alert stops without a snooze: keep-screen-on is cleared, the
                    // delay columns are reset while the notification and service are left alone,
                    // playback is released, history is saved and vibration is cancelled.
                    TraceLog.debug("mAlarm.id:" + alarm.id + "     "
                            + "alarm.id:" + ((null == oldAlarm) ? "null" : oldAlarm.id));
                    TraceLog.debug("kill alarm");

                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    resetDelayAlarmState(true);
                    releaseMediaPlayer();
                    startDownloadService();
                    saveHistory();
                    if (vibrator != null && vibrator.hasVibrator()) {
                        XtimeUtils.cancelVibration(vibrator);
                    }
                    finish();
                }
            }
        }
    };

    /**
     * Settings 1 and 2 act on key down only and consume every other action of those keys; with any
     * other setting, volume and power keys pass on. Camera and back are always consumed, so back
     * cannot close the alert.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //设置按键事件消费
        volumeButtonSetting=Integer.parseInt(XtimeUtils.getStringPreference(this, VOLUME_BUTTON_SETTING_KEY,
                ConfigManager.getInstance().getConfig().getSideKey()));
        if (event.getKeyCode() == (KeyEvent.KEYCODE_VOLUME_DOWN) || event.getKeyCode() == (KeyEvent.KEYCODE_VOLUME_UP)
                || event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
            HashMap<String,String> hashMap=new HashMap<String,String>();
            // Key up is consumed so each press acts once, on key down.
            if ((volumeButtonSetting == 1 || volumeButtonSetting == 2) && event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            switch (volumeButtonSetting) {
                case 1:
                    snoozeAlarm();
                    finish();
                    setAlarmDismissed(false);
                    hashMap.put("keyname", "snooze");
                    StatisticsHelper.trackEventWithParams(getApplicationContext(), "onclick_sidekey", hashMap);
                    return true;
                case 2:
                    dismissAlarm();
                    hashMap.put("keyname", "dismiss");
                    StatisticsHelper.trackEventWithParams(getApplicationContext(), "onclick_sidekey", hashMap);
                    return true;
                default:
                    break;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_CAMERA || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * One ramp step: mute if isWurao is set, hold at 0 if isSilent is set, otherwise raise
     * currentVolume by 0.02 up to 1 and reschedule 500 ms later. The chain stops once the player
     * is null or setVolume throws IllegalStateException.
     */
    private Runnable volumeRunnable = new Runnable() {
        @Override
        public void run() {
            if (isWurao) {
                muteAlarm();
                return;
            }
            if (isSilent) {
                TraceLog.debug(" volumeRunnable - mIsSlient = " + isSilent);
                mediaPlayer.setVolume(0, 0);
                return;
            }
            if (mediaPlayer != null) {
                currentVolume += 0.02f;
                if (currentVolume > 1) {
                    currentVolume = 1f;
                }
                try {
                    mediaPlayer.setVolume(currentVolume, currentVolume);
                    if (currentVolume <= 1) {
                        new Handler().postDelayed(volumeRunnable, 500);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Acts only on closeplayvibrate, stopping vibration and muting; MEDIA_MOUNTED is registered
     * but changes nothing here.
     */
    BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (intent.getAction().equals("qiku.alert.closeplayvibrate")) {
                TraceLog.debug("Screen_of ->qiku.alert.closeplayvibrate");
                //cancel vibrator:
                XtimeUtils.cancelVibration(vibrator);
                setVolumeSilent();
            }
        }
    };

    /**
     * Mutes the player and sets isSilent, which keeps volumeRunnable and later startVideo calls
     * muted too.
     */
    private void setVolumeSilent() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setVolume(0.0f, 0.0f);
            } catch (Exception e) {
                TraceLog.debug("setVolumeSilent = error: " + e.getMessage());
            }
        }
        isSilent = true;
        Bundle outState = new Bundle();
        outState.putBoolean("mIsSlient", isSilent);
        onSaveInstanceState(outState);
    }

    /**
     * Cancels this device's vibration and broadcasts closeplayvibrate; while this activity is
     * resumed, its own homeKeyReceiver also receives it and mutes.
     */
    public void sendClosePlayVibrateBroadcast() {
        if (vibrator != null && vibrator.hasVibrator()) {
            XtimeUtils.cancelVibration(vibrator);
        }
        Intent intent = new Intent();
        intent.setAction("qiku.alert.closeplayvibrate");
        sendBroadcast(intent);
    }


    /**
     * keyguardReceiver is registered here and unregistered in onPause; homeKeyReceiver is
     * registered at the end and unregistered in onStop. Audio focus is requested on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        StatisticsHelper.trackPageResume(getApplication(), this.getClass().getName());
        registerReceiver(keyguardReceiver, new IntentFilter("qiku.intent.action.REQUEST_HIDE_SMALL_KEYGUARD_STATE"));
        wangHong = WangHongHelper.loadBean(this);
        // Vibration is decided on every resume from the alarm, the silence flag and isWurao.
        XtimeUtils.handleAlarmVibrationOverride(this, alarm, vibrator, telephonyManager, isSilent, isWurao);
        // Ad views are rebuilt only for a new bean id, so returning to the alert does not report
        // the same ad view again.
        if (wangHong != null && wangHong.getId() != lastWangHongId) {
            lastWangHongId = wangHong.getId();
            setupAdContent();
        }
        if (windowFlagsAdded) {
            sendHideKeyguardBroadcast(true);
        }
        // Focus may be requested after the player already exists; a gain callback then restarts
        // it.
        initAudioFocus();
        IntentFilter filter = new IntentFilter();
        filter.addAction("qiku.alert.closeplayvibrate");
        filter.addAction("android.intent.action.MEDIA_MOUNTED");
        registerReceiver(homeKeyReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatisticsHelper.trackPageSuspend(getApplication(), this.getClass().getName());
        unregisterReceiver(keyguardReceiver);
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (null != audioManager) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            XtimeUtils.cancelVibration(vibrator);
        }
        // The catch covers an unregister with no matching register.
        try {
            unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            TraceLog.warn("wanghongAlarm receiver exception");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ALARM_DONE pairs with the start broadcast from onCreate and is sent even when onCreate
        // returned early during a call.
        Intent intent = new Intent();
        intent.setAction("com.android.deskclock.ALARM_DONE");
        sendBroadcast(intent);
        TraceLog.debug("send alarm alert finish broadcast:" + "com.android.deskclock.ALARM_DONE");
        // alarmReceiver was registered only if initViews ran; the cover-mode request is sent in
        // the same case.
        if (true == receiversRegistered) {
            unregisterReceiver(alarmReceiver);
            sendHideCoverBroadcast(WangHongAlarmActivity.this, false);
        }
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            XtimeUtils.cancelVibration(vibrator);
        }
        if(null != audioManager){
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * Broadcasts HIDE_SMALL_KEYGUARD with this app's package name and the given flag under the
     * hide extra.
     */
    private void sendHideKeyguardBroadcast(boolean isShow) {
        Intent intent = new Intent("qiku.intent.action.HIDE_SMALL_KEYGUARD");
        intent.putExtra("packageName", "com.dalrira.android.xtime");
        intent.putExtra("hide", isShow);
        sendBroadcast(intent);
    }

    /**
     * Broadcasts HIDE_COVER_MODE with the package name and hide flag through the given context;
     * onDestroy passes false.
     */
    private void sendHideCoverBroadcast(Context context, boolean isShow) {
        Intent intent = new Intent("qiku.intent.action.HIDE_COVER_MODE");
        intent.putExtra("packageName", "com.dalrira.android.xtime");
        intent.putExtra("hide", isShow);
        if (context != null) {
            TraceLog.debug("sendNewKeygardBroadCast hide = " + isShow);
            context.sendBroadcast(intent);
        } else {
            TraceLog.debug("context == null");
        }

    }

    /**
     * While this activity is resumed, it resends the hide request each time the keyguard asks for
     * its state.
     */
    private BroadcastReceiver keyguardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                sendHideKeyguardBroadcast(true);
            }
        }
    };

    private void disableConflictingAlarms(Alarm alarm) {
        String conflictAlarmIdSelection = "";
        long currentTimeMillis = System.currentTimeMillis();
        long nowTime = 0;
        //比较与NOW相同时/分的闹钟（&&delay），不比较当前闹钟（&&当前闹钟-1-order）
        Time time = new Time();
        time.set(currentTimeMillis);
        // nowTime is this minute with seconds zeroed when the alarm's hour and minute match the
        // clock; else the snooze time if one is due within 5 s of now; else 0.
        if ((time.hour == alarm.hour) && (time.minute == alarm.minutes)) {
            time.second = 0;
            nowTime = time.toMillis(false);
        } else if ((true == alarm.delayenabled)
                && (alarm.delayalerttime >= (currentTimeMillis - 5000L))
                && (alarm.delayalerttime <= (currentTimeMillis + 5000L))) {
            nowTime = alarm.delayalerttime;
        }
        // Selects other alarms that are enabled for nowTime or have a snooze due at nowTime; for
        // id 3 and nowTime T it reads _id != 3 and ((enabled=1 and alarmtime = T) or
        // (delayenabled=1 and delayalarmtime = T)).
        conflictAlarmIdSelection = "_id != " + alarm.id + " and (( enabled=1  and alarmtime = " + nowTime
                + ") or (delayenabled=1 and delayalarmtime = " + nowTime + "))";

        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(Alarm.AlarmColumns.CONTENT_URI, Alarm.AlarmColumns.PROJECTION,
                conflictAlarmIdSelection, null, null);
        if (cursor != null) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                while (cursor.moveToNext()) {
                    Alarm a1 = new Alarm(cursor);
                    // A repeating alarm only loses its snooze notification; its schedule is kept.
                    if ((a1.daysOfWeek.isRepeatSet())
                            && (a1.delayalerttime == nowTime)) {
                        //cancel the notification of delay alarm
                        nm.cancel(a1.id);
                    }

                    // One-shot alarms due now are disabled; one-shot snoozes due now lose their
                    // notification, enabled flag and delay columns.
                    if (!a1.daysOfWeek.isRepeatSet()) {
                        if ((true == a1.enabled) && (a1.time == nowTime)) {
                            ContentValues values = new ContentValues(1);
                            values.put("enabled", 0);
                            contentResolver.update(ContentUris.withAppendedId(Alarm.AlarmColumns.CONTENT_URI, a1.id), values, null, null);
                        } else if ((true == a1.delayenabled) && (a1.delayalerttime == nowTime)) {
                            //cancle the notification of delay alarm
                            nm.cancel(a1.id);

                            ContentValues values = new ContentValues(3);
                            values.put("enabled", 0);
                            values.put("delayenabled", 0);
                            values.put("delayalarmtime", 0);
                            contentResolver.update(ContentUris.withAppendedId(Alarm.AlarmColumns.CONTENT_URI, a1.id), values, null, null);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Builds a non-ad bean from the default_wanghong string resources, the same values startVideo
     * writes when it falls back to the asset.
     */
    private WangHongBean createDefaultBean() {
        WangHongBean bean = new WangHongBean();
        bean.setVideo(getString(R.string.default_wanghong_video));
        bean.setName(getString(R.string.default_wanghong_name));
        bean.setAvatar(getString(R.string.default_wanghong_avatar));
        bean.setStart_id(getString(R.string.default_wanghong_id));
        bean.setAd(false);
        return bean;
    }

    /**
     * Message 1002 carries key_wurao; true mutes at once, and isWurao also governs later
     * startVideo and volumeRunnable calls.
     */
    @Override
    public void onMessageReceived(Message msg) {
        if (msg.what == 1002) {
            isWurao = msg.getData().getBoolean("key_wurao", false);
            TraceLog.debug("WangHongAlarmActivity handleMessage iswurao = " + isWurao);
            if (isWurao) {
                muteAlarm();
            }
        }
    }

    /**
     * Zeroes the volume and stops vibration but leaves isSilent unchanged, so isWurao is what
     * keeps the ramp from raising the volume again.
     */
    private void muteAlarm() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(0, 0);
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            XtimeUtils.cancelVibration(vibrator);
        }

    }
}
