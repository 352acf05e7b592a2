/*
 * Full-screen alert shown when a countdown ends. On creation it clears the saved countdown state
 * and stops the running-countdown service, then finishes at once if a phone call is active.
 * Otherwise it builds the views, fills the time and title from the intent, registers a receiver
 * for screen-off and a kill action, and broadcasts that the alert started. Dismissing stops the
 * alert service and finishes. onDestroy broadcasts the finish, unregisters the receiver only if it
 * was registered, and sends the cover-mode broadcast; later intents reach the same instance
 * through onNewIntent.
 */
package qiku.xtime.ui.countdown;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrira.android.xtime.R;

import qiku.xtime.carrier.DeviceSettings;
import qiku.xtime.logic.utils.AppUtils;
import qiku.xtime.logic.utils.LockScreenHelper;
import qiku.xtime.logic.utils.SunShineLockView;
import qiku.xtime.logic.utils.StatisticsHelper;
import qiku.xtime.ui.main.TraceLog;

public class CountDownAertActivity extends Activity implements View.OnClickListener {
    /**
     * Settings preferences, assigned only in initViews, so this stays null when onCreate ends
     * early during a call.
     */
    private SharedPreferences prefs = null;
    public TextView timeView;
    public TextView titleView;
    private RelativeLayout countdownLayout;
    private TelephonyManager telephonyManager;
    /**
     * Set true only after registerReceiver in initViews; onDestroy unregisters only when this is
     * true, so the early finish during a call never unregisters a receiver that was never
     * registered.
     */
    private boolean receiverRegistered = false;
    private ImageView backgroundImage;
    private SunShineLockView lockView;
    /**
     * Read from the device property in initViews and only logged; it stays -1 until then.
     */
    private int coverModeVersion = -1;
    /**
     * Screen off silences the alert by stopping the alert service but leaves this screen up;
     * countdown_kill closes the screen. These are the two actions registered in initViews.
     */
    private BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            TraceLog.warn("intent: " + intent.getAction());
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                CountDownAertActivity.this.stopService(new Intent("qiku.intent.action.COUNTDOWN_ALERT")
                        .setPackage(context.getPackageName()));
            }
            if ("countdown_kill".equals(intent.getAction())) {
                CountDownAertActivity.this.finish();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The layout's dismiss button calls this through android:onClick.
        dismissNotificationAndAlert();
    }

    @TargetApi(19)
    private void setStatusBarTransparent() {
        // Lets the content lay out behind the status bar, and keeps that layout stable while
        // system bars show and hide.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 19) {
            //透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            TraceLog.debug("test", "VERSION.SDK_INT =" + Build.VERSION.SDK_INT);

        } else {
            TraceLog.debug("test", "SDK 小于19不设置状态栏透明效果");
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Runs first so the saved left_time and bgTime are gone and a later load of them reads 0.
        clearCountdownPrefs();
        // Stopping the running service also removes its ongoing notification, because its
        // onDestroy cancels it.
        stopCountdownService();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Any call state other than idle (0) ends the activity before any views, receiver or prefs
        // exist.
        if (telephonyManager.getCallState() != 0) {
            receiverRegistered = false;
            finish();
            return;
        }
        // Must come before setStatusBarTransparent and the nav-bar adaptation, because it sets the
        // content view and assigns countdownLayout.
        initViews();
        setStatusBarTransparent();
        // add a lock screen to the activity's view
        LockScreenHelper.adaptLayoutForNavBar(this, countdownLayout);

        // The value is only logged.
        int isMute = Settings.System.getInt(getContentResolver(), "isCoverMute", 0);
        TraceLog.debug("isCoverMute " + isMute);
    }

    private void stopCountdownService() {
        stopService(new Intent(this.getApplicationContext(), CountDownRunningService.class));
    }

    protected void onResume() {
        super.onResume();
        StatisticsHelper.trackPageResume(getApplication(), getClass().getName());
        StatisticsHelper.trackEvent(this.getApplicationContext(), "do_CountdownAlert");
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new alert reuses this instance: the countdown state is reset again and the views are
        // refilled from the new extras.
        setIntent(intent);

        clearCountdownPrefs();
        stopCountdownService();

        Bundle bundle = new Bundle();
        String countdown_time = "";
        String countdown_title = "";
        Bundle extras = intent.getExtras();
        if (extras != null) {
            countdown_time = extras.getString("countdown_time");
            countdown_title = extras.getString("countdown_label");
        }

        // Unlike initViews, an empty or missing time leaves the old text in place.
        if (timeView != null && !TextUtils.isEmpty(countdown_time)) {
            timeView.setText(countdown_time);
        }
        if (titleView != null) {
            // The title falls back to the label saved in settings and then to the default string;
            // the second check catches a saved empty label.
            if (TextUtils.isEmpty(countdown_title)) {
                String defaultTitle = prefs.getString("countdown_label",
                        getString(R.string.timehelper_countdown));
                if (TextUtils.isEmpty(defaultTitle)) {
                    defaultTitle = getString(R.string.timehelper_countdown);
                }
                titleView.setText(defaultTitle);
            } else {
                titleView.setText(countdown_title);
            }
        }
    }

    protected void onPause() {
        super.onPause();

        StatisticsHelper.trackPageSuspend(getApplication(), getClass().getName());
    }

    /**
     * Sets the content view, so it must run before any findViewById. It also registers the
     * receiver and sends the start broadcast, and it is called only from onCreate.
     */
    private void initViews() {
        coverModeVersion = DeviceSettings
                .getIntProperty("cover_mode_version");
        TraceLog.debug("version type is:" + coverModeVersion);

        setContentView(R.layout.countdown_alert);
        // init sunshineLockView
        lockView = (SunShineLockView)findViewById(R.id.sunshinelockview);
        lockView.setActivity(this);
        prefs = getSharedPreferences("qiku.xtime.ui.main.XTimeSettingActivity",
                MODE_PRIVATE);

        timeView = (TextView) findViewById(R.id.countdown_time);
        timeView.setTypeface(AppUtils.timeTypeface);

        countdownLayout = (RelativeLayout) findViewById(R.id.countdown_layout);

        titleView = (TextView) findViewById(R.id.countdown_title);

        String countdown_time = getIntent().getStringExtra("countdown_time");
        String countdown_title = getIntent()
                .getStringExtra("countdown_label");

        // Example: with no countdown_label extra and a saved label "Tea", the title is "Tea"; with
        // nothing saved, it is the default countdown string.
        if (TextUtils.isEmpty(countdown_title)) {
            String defaultTitle = prefs.getString("countdown_label",
                    getString(R.string.timehelper_countdown));
            if (TextUtils.isEmpty(defaultTitle)) {
                defaultTitle = getString(R.string.timehelper_countdown);
            }
            titleView.setText(defaultTitle);
        } else {
            titleView.setText(countdown_title);
        }
        // A missing countdown_time extra sets null text, which shows as empty.
        timeView.setText(countdown_time);

        // The flags are added in every case except when the carrier property is 2 and the DM flag
        // reads "1".
        if (DeviceSettings.getIntProperty("carrier") == 2) {
            if ("1".equals(DeviceSettings.getDmFlag())) {
                TraceLog.debug("mobile DM is true");
            } else {
                getWindow()
                        .addFlags(0x680000);
            }
        } else {
            getWindow()
                    .addFlags(0x680000);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("countdown_kill");
        registerReceiver(countdownReceiver, intentFilter);

        Intent intentStart = new Intent();
        intentStart.setAction("qiku.alert.start");
        sendBroadcast(intentStart);
        TraceLog.debug("send countdown alert start broadcast:qiku.alert.start");
        // Marked only after the receiver is registered, so onDestroy's unregister matches a real
        // registration.
        receiverRegistered = true;

        backgroundImage = (ImageView) findViewById(R.id.imgbackCountDown);
        if (backgroundImage != null) {
            // The wallpaper is used only when both storage permissions are granted. Without them,
            // or when the wallpaper manager returns no drawable, the background is plain black.
            int hasReadPermission = ActivityCompat.checkSelfPermission(CountDownAertActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasWritePermission = ActivityCompat.checkSelfPermission(CountDownAertActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasReadPermission == PackageManager.PERMISSION_GRANTED && hasWritePermission == PackageManager.PERMISSION_GRANTED) {
                Drawable backgroundDrawable = WallpaperManager
                        .getInstance(CountDownAertActivity.this).getDrawable();
                if (null != backgroundDrawable) {
                    backgroundImage.setBackgroundDrawable(backgroundDrawable);
                } else {
                    backgroundImage.setBackgroundColor(Color.BLACK);
                }
            } else {
                TraceLog.debug("not have readStoragePermission or writeStoragePermission");
                backgroundImage.setBackgroundColor(Color.BLACK);
            }
        }
    }

    /**
     * This is the same stop that the screen-off branch, dismissAlert and the volume keys perform.
     */
    public void stopAlertService() {
        stopService(new Intent("qiku.intent.action.COUNTDOWN_ALERT").setPackage(getPackageName()));
    }

    @Override
    protected void onDestroy() {
        // The finish and ALARM_DONE broadcasts go out before teardown, whether the activity showed
        // its views or ended early.
        Intent intentFinish = new Intent();
        intentFinish.setAction("qiku.xtimealert.finish");
        sendBroadcast(intentFinish);
        TraceLog.debug("send countdown alert finish broadcast:qiku.xtimealert.finish");

        Intent intentFinish1 = new Intent();
        intentFinish1.setAction("com.android.deskclock.ALARM_DONE");
        sendBroadcast(intentFinish1);
        TraceLog
                .debug("send countdown alert finish broadcast:com.android.deskclock.ALARM_DONE");

        if (receiverRegistered) {
            unregisterReceiver(countdownReceiver);
        }
        super.onDestroy();
        TraceLog.debug("sendNewKeygardBroadCast: "
                + "qiku.intent.action.HIDE_COVER_MODE");
        // Sent after super.onDestroy, with this app's package name and hide set to false.
        sendHideCoverBroadcast(CountDownAertActivity.this, false);
    }

    /**
     * finish leads to onDestroy, which sends the finish broadcasts and unregisters the receiver.
     */
    public void dismissAlert() {
        Intent stopIntent = new Intent("qiku.intent.action.COUNTDOWN_ALERT");
        stopIntent.setPackage(getPackageName());
        stopService(stopIntent);
        finish();
    }

    /**
     * Close activity when user take some actions make sense.
     */
    public void dismissNotificationAndAlert() {
        // Cancels this app's notification with id 0, then stops the alert service and finishes.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
        dismissAlert();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Returns true for every key-down without calling the superclass, so key presses are acted on
     * only in onKeyUp.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Volume keys silence the alert by stopping the alert service but keep the screen. The
        // camera key is swallowed, and other keys go to the superclass handler.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                || keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            stopService(new Intent("qiku.intent.action.COUNTDOWN_ALERT").setPackage(getPackageName()));
        }else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_CAMERA){
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    public PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        return super.createPendingResult(requestCode, data, flags);
    }

    /**
     * With a null context it only logs; the package name extra is a fixed value.
     */
    private void sendHideCoverBroadcast(Context context, boolean hide) {
        Intent intent = new Intent("qiku.intent.action.HIDE_COVER_MODE");
        intent.putExtra("packageName", "com.dalrira.android.xtime");
        intent.putExtra("hide", hide);
        if (context != null) {
            TraceLog.debug("sendNewKeygardBroadCast hide = " + hide);
            context.sendBroadcast(intent);
        } else {
            TraceLog.debug("context == null");
        }
    }

    /**
     * Resets the countdown page state to 0 and removes bgTime, state and left_time from the file
     * CountDownRunningService loads. commit writes synchronously, so the keys are gone before the
     * service is stopped next.
     */
    private void clearCountdownPrefs() {
        CountDownImageRotateFragment.setCountdownState(0);
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.dalrira.android.xtime_countdown", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefsEd = sharedPrefs.edit();
        prefsEd.remove("bgTime");
        prefsEd.remove("state");
        prefsEd.remove("left_time");
        prefsEd.commit();
    }
}
