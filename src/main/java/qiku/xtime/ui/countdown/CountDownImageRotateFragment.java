/*
 * Runs a countdown screen: the user picks a duration from preset buttons or a picker dialog, then
 * starts, pauses, continues or cancels it with the bottom-bar buttons. Elapsed time is an
 * elapsed-realtime start mark plus accumulatedTime, and getRemainingMillis turns that into the
 * value behind the digits and the alarm trigger. A java.util.Timer posts a tick every 200 ms to
 * tickHandler, whose tickCountdown redraws the digits and handles reaching zero. An exact
 * AlarmManager alarm covers longer runs. Onstop saves durations and run state to
 * SharedPreferences, and onCreateView and onResume read them back after 500 ms into the static
 * countdownState.
 */
package qiku.xtime.ui.countdown;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torravia.common.CountDownTimePicker;
import com.torravia.common.TimePickerForCountDViewDialog;
import com.dalrira.android.xtime.R;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import qiku.xtime.logic.receiver.CountDownReceiver;
import qiku.xtime.logic.utils.AppUtils;
import qiku.xtime.logic.utils.DisplayModeController;
import qiku.xtime.logic.utils.NotificationBuilderHelper;
import qiku.xtime.logic.utils.RingtoneUtils;
import qiku.xtime.logic.utils.StatisticsHelper;
import qiku.xtime.logic.utils.TaskRunner;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.PartialScrollView;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.showring.ShowRingActivity;
import qiku.xtime.ui.view.CircleTimerView;
import qiku.xtime.ui.view.CountDownBottomView;
import qiku.xtime.ui.view.CountDownTopView;
import qiku.xtime.ui.wanghong.WangHongHelper;

/**
 * The fragment is also the picker dialog's callback, through onTimeSet, and the adapter of its
 * PartialScrollView, through canPull.
 */
public class CountDownImageRotateFragment extends Fragment implements TimePickerForCountDViewDialog.OnCountDownTimeSetListener, PartialScrollView.PartialScrollViewAdapter {
    public static final int TYPE_NORMAL = 1;
    private static final int MSG_IGNORED = 350;
    /**
     * tickHandler acts only on messages with this what value; the Timer task posts it every 200
     * ms.
     */
    private static final int MSG_TICK = 351;

    // --- Static fields ---
    private static boolean pickerEnabled = true;
    /**
     * Written in onCreateView as half of DisplayModeController.currentMode; public and static, so
     * it holds the value from the most recently created instance.
     */
    public static int screenHalfWidth;
    private static volatile int countdownState = -1;  // -1 unset, 0 idle, 1 running, 2 paused
    public static int clockHalfHeight;
    /**
     * Set in initViews from the displayed minutes and seconds divided by ten; hours are not part
     * of the value.
     */
    public static float progressStep;

    /**
     * These values are what countdownState holds, what saveState persists under "state", and what
     * restoreState and onResume branch on.
     */
    public static final int STATE_PAUSED = 2;
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_FINISHED = 2;

    // --- Countdown flags ---
    private boolean running = false;
    /**
     * paused makes tickCountdown return at once, so a tick that was already queued when the Timer
     * stopped cannot redraw the digits.
     */
    private boolean paused = false;
    /**
     * True when scheduleAlarmIfNeeded found under 5000 ms left and set no AlarmManager alarm;
     * tickCountdown then raises the alert itself, or onStop schedules a system alarm if the
     * fragment stops first.
     */
    private boolean alarmPending = false;
    // --- Instance variables ---
    private int pickedHour;
    private int pickedMinute;
    private int pickedSecond;
    /**
     * The duration divided by 320, in milliseconds: a 320-second countdown gives 1000, a
     * 160-second one gives 500.
     */
    public long animStepMillis = 0L;
    /**
     * Derived from hour, minute and second; every elapsed and remaining calculation is measured
     * against totalSeconds * 1000.
     */
    public long totalSeconds = 0L;
    /**
     * Elapsed-realtime mark taken at start or continue; time since this mark is added to
     * accumulatedTime to get the elapsed run time.
     */
    public long startRealTime = 0L;
    /**
     * Milliseconds already counted before the current start mark: set from the digits at start and
     * increased by each pause.
     */
    public long accumulatedTime = 0L;
    /**
     * Last result of getRemainingMillis; saveState persists it so restoreState can subtract the
     * time spent away.
     */
    public long leftTime = 0L;

    // UI references
    ViewGroup rootView;
    private ImageButton startButton;
    private ImageButton pauseButton;
    private ImageButton cancelButton;
    private ImageButton continueButton;
    private CountDownTopView topView;
    private CountDownBottomView bottomView;
    private CircleTimerView circleTimer;
    private CountingTimerView timerTextView;
    private LinearLayout digitClockView;
    private FrameLayout titleLayout;
    private TextView secondEdit, minuteEdit, hourEdit;
    private TextView minuteLabel, hourLabel;
    private Button tenSecondButton, thirtySecondButton, oneMinuteButton, fiveMinuteButton;
    private Button tenMinuteButton, thirtyMinuteButton, oneHourButton, moreTimeButton;
    private ImageButton setRingButton;
    private PartialScrollView scrollView;

    // Colors
    private int selectedTextColor;
    private int defaultTextColor;

    // State
    private int pageIndex;
    /**
     * Replaced in onCreateView by the countdown_clock_hight dimension before clockHalfHeight is
     * derived from it.
     */
    private int clockHeight = 258;
    private Uri alertUri;
    /**
     * Ring type kept under countdown_ring_type: 4 and 5 come from picker flags 0 and 1, 3 from
     * flag 3, and 1 otherwise.
     */
    private int ringType = 1;

    // Services
    private Context appContext;
    private SharedPreferences settings = null;
    private final String settingsActivityName = "qiku.xtime.ui.main.XTimeSettingActivity";
    /**
     * Reassigned by both scheduleAlarm and cancelAlarm; they build equal broadcast intents, so
     * cancelAlarm's PendingIntent matches the one the alarm was set with.
     */
    public PendingIntent alarmIntent = null;

    // Timer fields
    private Timer timer = null;
    private TimerTask timerTask = null;

    // Flags
    public boolean autoStartPending = false;
    /**
     * Read from isAPPSetTimer in the countdown preferences; 1 makes onResume restore the saved run
     * and then write 0 back.
     */
    public int appSetTimer = 0;

    private float buttonHalfWidth;
    private ViewGroup mainLayout;

    /**
     * Dismissed and set to null in onStop and onDestroy, so a dialog never outlives the fragment's
     * visible state.
     */
    TimePickerForCountDViewDialog pickerDialog;
    /**
     * The one preset button drawn as selected; each selection path first restores the previous
     * button's default style before replacing it.
     */
    private Button selectedButton = null;
    View bottomBarLayout;
    /**
     * Ring URI string handed to the alarm broadcast and the alert service; reloaded from settings
     * in syncAlarmState and onResume.
     */
    private String ringtonePath;
    private Handler tickHandler;

    private View.OnClickListener moreTimeClickListener;
    View.OnClickListener presetClickListener ;

    // Time picker state
    private int hour = 0;
    private int minute = 0;
    private int second = 0;

    // Request code for the storage permission
    final int permissionRequestCode = 64;

    /**
     * The flag is static, so its value is shared by every instance; presetClickListener checks it
     * before opening the picker.
     */
    public static void setPickerEnabled(boolean enabled) {
        pickerEnabled = enabled;
    }

    /**
     * pageIndex is written straight into the new fragment's field, not into a Bundle.
     */
    public static CountDownImageRotateFragment newInstance(int pageIndex) {
        CountDownImageRotateFragment fragment = new CountDownImageRotateFragment();
        fragment.pageIndex = pageIndex;
        return fragment;
    }

    /**
     * Runs after the delayed restore in onCreateView and onResume; returns quietly when the
     * fragment is detached or its fields are not built yet.
     */
    protected void syncAlarmState() {
        if (!this.isAdded() || this.getResources() == null) {
            return;
        }
        if (this.secondEdit == null || this.minuteEdit == null || this.hourEdit == null ||
                this.settings == null || this.appContext == null) {
            return;
        }

        String secondStr = secondEdit.getText().toString();
        String minStr = minuteEdit.getText().toString();
        String hourStr = hourEdit.getText().toString();

        // A display of 00:00:00 means nothing is counting, so the fields are enabled again and
        // reset.
        if (secondStr.equals("00") && minStr.equals("00") && hourStr.equals("00")) {
            hourEdit.setEnabled(true);
            minuteEdit.setEnabled(true);
            secondEdit.setEnabled(true);
            this.resetTimeInputs();
        }

        // The default is a file URI under the system alarm sounds; resolveRingtonePath falls back
        // to the same path when the stored file is missing.
        this.ringtonePath = this.settings.getString("countdown_ring",
                "file:///system/media/audio/alarms/Calculagraph.ogg");
    }

    /**
     * The order matters: the bottom bar needs rootView, the preset buttons need the bottomView
     * built by createScrollView, and the digit fields come from the topView it creates.
     */
    protected void initViews() {
        if (!this.isAdded() || this.getResources() == null) {
            return;
        }
        bindBottomBarButtons();
        this.createScrollView(mainLayout);
        this.bindPresetButtons();
        if (topView != null) {
            this.digitClockView = topView.getDigitClock();
            this.hourEdit = topView.getEditTextOne();
            this.hourEdit.setTypeface(AppUtils.timeTypeface);
            this.hourLabel = topView.getTextViewOne();
            this.hourLabel.setTypeface(AppUtils.timeTypeface);
            this.minuteEdit = topView.getEditTextTwo();
            this.minuteEdit.setTypeface(AppUtils.timeTypeface);
            this.minuteLabel = topView.getTextViewTwo();
            this.minuteLabel.setTypeface(AppUtils.timeTypeface);
            this.secondEdit = topView.getEditTextThree();
            this.secondEdit.setTypeface(AppUtils.timeTypeface);
            this.timerTextView = topView.getTimerText();
            this.circleTimer = topView.getCircleView();
        }
        // This must run before the digits are read below, because it is what writes the saved or
        // default duration into them.
        this.restoreSelectedPreset();
        String secondStr = this.secondEdit.getText().toString();
        String minuteStr = this.minuteEdit.getText().toString();
        String hourStr = this.hourEdit.getText().toString();
        // Strips one leading zero from each field so that "05" is parsed as 5.
        if (secondStr.startsWith("0")) {
            secondStr = secondStr.substring(1);
        }
        if (minuteStr.startsWith("0")) {
            minuteStr = minuteStr.substring(1);
        }
        if (hourStr.startsWith("0")) {
            hourStr = hourStr.substring(1);
        }
        // For a display of 00:05:00, minutes "5" and seconds "0" give (5 * 60 + 0) / 10 = 30.0.
        CountDownImageRotateFragment.progressStep = (float) ((Integer.valueOf(minuteStr) * 60) + Integer.valueOf(secondStr)) / 10.0f;
    }

    /**
     * Highlights the preset matching hour, minute and second, else the more-time button, then
     * shows that time. The pairing follows the times presetClickListener applies: 0:00:10,
     * 0:01:00, 0:05:00, 0:10:00, 0:20:00, 0:25:00 and 0:30:00, in that button order.
     */
    private void updateSelectedPreset() {
        if (hour == 0 && minute == 0 && second == 10) {
            if (selectedButton != null) {
                selectedButton.setTextColor(defaultTextColor);
                selectedButton.setBackgroundResource(R.drawable.countdown_time_button_default);
            }
            this.tenSecondButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
            this.tenSecondButton.setTextColor(selectedTextColor);
            this.selectedButton = this.tenSecondButton;
        } else if (hour == 0 && minute == 1 && second == 0) {
            if (selectedButton != null) {
                selectedButton.setTextColor(defaultTextColor);
                selectedButton.setBackgroundResource(R.drawable.countdown_time_button_default);
            }
            this.thirtySecondButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
            this.thirtySecondButton.setTextColor(selectedTextColor);
            this.selectedButton = this.thirtySecondButton;
        } else if (hour == 0 && minute == 5 && second == 0) {
            if (selectedButton != null) {
                selectedButton.setTextColor(defaultTextColor);
                selectedButton.setBackgroundResource(R.drawable.countdown_time_button_default);
            }
            this.oneMinuteButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
            this.oneMinuteButton.setTextColor(selectedTextColor);
            this.selectedButton = this.oneMinuteButton;
        } else if (hour == 0 && minute == 10 && second == 0) {
            if (selectedButton != null) {
                selectedButton.setTextColor(defaultTextColor);
                selectedButton.setBackgroundResource(R.drawable.countdown_time_button_default);
            }
            this.fiveMinuteButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
            this.fiveMinuteButton.setTextColor(selectedTextColor);
            this.selectedButton = this.fiveMinuteButton;
        } else if (hour == 0 && minute == 20 && second == 0) {
            if (selectedButton != null) {
                selectedButton.setTextColor(defaultTextColor);
                selectedButton.setBackgroundResource(R.drawable.countdown_time_button_default);
            }
            this.tenMinuteButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
            this.tenMinuteButton.setTextColor(selectedTextColor);
            this.selectedButton = this.tenMinuteButton;
        } else if (hour == 0 && minute == 25 && second == 0) {
            if (selectedButton != null) {
                selectedButton.setTextColor(defaultTextColor);
                selectedButton.setBackgroundResource(R.drawable.countdown_time_button_default);
            }
            this.thirtyMinuteButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
            this.thirtyMinuteButton.setTextColor(selectedTextColor);
            this.selectedButton = this.thirtyMinuteButton;
        } else if (hour == 0 && minute == 30 && second == 0) {
            if (selectedButton != null) {
                selectedButton.setTextColor(defaultTextColor);
                selectedButton.setBackgroundResource(R.drawable.countdown_time_button_default);
            }
            this.oneHourButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
            this.oneHourButton.setTextColor(selectedTextColor);
            this.selectedButton = this.oneHourButton;
        } else {
            if (selectedButton != null) {
                selectedButton.setTextColor(defaultTextColor);
                selectedButton.setBackgroundResource(R.drawable.countdown_time_button_default);
            }
            this.moreTimeButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
            this.moreTimeButton.setTextColor(selectedTextColor);
            this.selectedButton = this.moreTimeButton;
        }
        // refreshTime leaves hour, minute and second alone and only redraws the fields from them.
        this.refreshTime(hour, minute, second);
    }

    /**
     * The same matching as updateSelectedPreset, without clearing a previous selection, for the
     * first layout when no button is selected yet.
     */
    private void restoreSelectedPreset() {
        if (hour == 0 && minute == 0 && second == 0) {
            // With no stored duration the digits show 00:05:00, but hour, minute, second and
            // totalSeconds stay at zero because refreshTime does not write them.
            this.refreshTime(0, 5, 0);
            this.oneMinuteButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
            this.oneMinuteButton.setTextColor(selectedTextColor);
            this.selectedButton = this.oneMinuteButton;
        } else {
            if (hour == 0 && minute == 0 && second == 10) {
                this.tenSecondButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
                this.tenSecondButton.setTextColor(selectedTextColor);
                this.selectedButton = this.tenSecondButton;
            } else if (hour == 0 && minute == 1 && second == 0) {
                this.thirtySecondButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
                this.thirtySecondButton.setTextColor(selectedTextColor);
                this.selectedButton = this.thirtySecondButton;
            } else if (hour == 0 && minute == 5 && second == 0) {
                this.oneMinuteButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
                this.oneMinuteButton.setTextColor(selectedTextColor);
                this.selectedButton = this.oneMinuteButton;
            } else if (hour == 0 && minute == 10 && second == 0) {
                this.fiveMinuteButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
                this.fiveMinuteButton.setTextColor(selectedTextColor);
                this.selectedButton = this.fiveMinuteButton;
            } else if (hour == 0 && minute == 20 && second == 0) {
                this.tenMinuteButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
                this.tenMinuteButton.setTextColor(selectedTextColor);
                this.selectedButton = this.tenMinuteButton;
            } else if (hour == 0 && minute == 25 && second == 0) {
                this.thirtyMinuteButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
                this.thirtyMinuteButton.setTextColor(selectedTextColor);
                this.selectedButton = this.thirtyMinuteButton;
            } else if (hour == 0 && minute == 30 && second == 0) {
                this.oneHourButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
                this.oneHourButton.setTextColor(selectedTextColor);
                this.selectedButton = this.oneHourButton;
            } else {
                this.moreTimeButton.setBackgroundResource(R.drawable.countdown_time_button_selected);
                this.moreTimeButton.setTextColor(selectedTextColor);
                this.selectedButton = this.moreTimeButton;
            }
            this.refreshTime(hour, minute, second);
        }
    }

    /**
     * Sets the button's background drawable and text colour in one call; used to mark a button as
     * selected or default.
     */
    public void setButtonStyle(Button button, int background, int textColor) {
        button.setBackgroundResource(background);
        button.setTextColor(textColor);
    }

    /**
     * 初始化数据信息，UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The countdown preferences file holds the chosen duration and the saved run; minute
        // defaults to 5, so a first launch starts at 0:05:00.
        appContext = this.getActivity().getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("com.dalrira.android.xtime_countdown", 0);
        this.hour = sharedPreferences.getInt("hour", 0);
        this.minute = sharedPreferences.getInt("minute", 5);
        this.second = sharedPreferences.getInt("second", 0);
        int state = sharedPreferences.getInt("state", -1);
        this.appSetTimer = sharedPreferences.getInt("isAPPSetTimer", -1);
        // Loads the saved state into the shared static before the delayed runnable below reads it.
        setCountdownState(state);
        // For 1 h 2 min 5 s this gives 3600 + 120 + 5 = 3725.
        this.totalSeconds = (long) (this.hour * 3600 + this.minute * 60 + this.second);
        this.selectedTextColor = this.getResources().getColor(R.color.countdown_defalut_time_selected_color);
        this.defaultTextColor = this.getResources().getColor(R.color.time_show_text_color);
        CountDownImageRotateFragment.setPickerEnabled(true);
        // A second preferences file, named after the settings activity, holds the ring, ring type,
        // alarm kind and label.
        this.settings = this.appContext.getSharedPreferences(this.settingsActivityName, 0);
        this.clockHeight = this.getResources().getDimensionPixelSize(R.dimen.countdown_clock_hight);
        CountDownImageRotateFragment.screenHalfWidth = DisplayModeController.currentMode / 2;
        CountDownImageRotateFragment.clockHalfHeight = this.clockHeight / 2;
        // The layout is inflated with no parent; the view is returned below and attached by the
        // fragment machinery.
        this.rootView = (ViewGroup) inflater.inflate(R.layout.countdown_fragment, null);
        this.bottomBarLayout = this.rootView.findViewById(R.id.bottom_bar_layout);
        this.mainLayout = (ViewGroup) this.rootView.findViewById(R.id.countdown_main_layout);
        this.titleLayout = (FrameLayout) this.rootView.findViewById(R.id.layout_cts_title);
        // Found before initViews because bindBottomBarButtons attaches the shared click listener
        // to it.
        this.setRingButton = (ImageButton) this.rootView.findViewById(R.id.set_ring);
        this.initViews();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.TIME_SET");
        intentFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
        // Wall-clock or zone changes reach timeChangeReceiver, which cancels the countdown on a
        // wall-clock change only. The receiver is unregistered in onDestroy.
        this.getActivity().registerReceiver(this.timeChangeReceiver, intentFilter);
        // Runs 500 ms later on this thread's looper: it restores a running or paused countdown,
        // syncs the fields, then auto-starts from a preset if requested and the app-set flag is
        // not 1.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (countdownState == STATE_RUNNING || countdownState == STATE_PAUSED) {
                    CountDownImageRotateFragment.this.restoreState();
                }
                CountDownImageRotateFragment.this.syncAlarmState();
                if (CountDownImageRotateFragment.this.autoStartPending && CountDownImageRotateFragment.this.appSetTimer != 1) {
                    CountDownImageRotateFragment.setCountdownState(STATE_RUNNING);
                    CountDownImageRotateFragment.this.startFromPreset();
                }
            }
        }, 500L);
        return this.rootView;
    }

    /**
     * One listener serves all five buttons, switching on the view id; each button first writes
     * countdownState, then changes the timer and the visible buttons.
     */
    private void bindBottomBarButtons() {
        this.startButton = (ImageButton) this.rootView.findViewById(R.id.countdown_bottomabar_start);
        this.pauseButton = (ImageButton) this.rootView.findViewById(R.id.countdown_bottomabar_pause);
        this.cancelButton = (ImageButton) this.rootView.findViewById(R.id.countdown_bottomabar_cancle);
        this.continueButton = (ImageButton) this.rootView.findViewById(R.id.countdown_bottomabar_continue);
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.set_ring:
                        CountDownImageRotateFragment.this.requestRingPicker();
                        break;
                    case R.id.countdown_bottomabar_start:
                        CountDownImageRotateFragment.setCountdownState(STATE_RUNNING);
                        CountDownImageRotateFragment.this.startCountdown();
                        break;
                    case R.id.countdown_bottomabar_pause:
                        CountDownImageRotateFragment.setCountdownState(STATE_PAUSED);
                        CountDownImageRotateFragment.this.pauseCountdown();
                        // The hide animation can leave continueButton shifted sideways, so it is
                        // moved back before it is shown.
                        CountDownImageRotateFragment.this.continueButton.setTranslationX(0.0f);
                        // 8 and 0 are View.GONE and View.VISIBLE: paused shows cancel and
                        // continue, running shows pause and cancel.
                        CountDownImageRotateFragment.this.setButtonsVisibility(8, 8, 0, 0);
                        break;
                    case R.id.countdown_bottomabar_continue:
                        CountDownImageRotateFragment.setCountdownState(STATE_RUNNING);
                        CountDownImageRotateFragment.this.resumeCountdown();
                        CountDownImageRotateFragment.this.setButtonsVisibility(8, 0, 0, 8);
                        break;
                    case R.id.countdown_bottomabar_cancle:
                        CountDownImageRotateFragment.setCountdownState(STATE_IDLE);
                        CountDownImageRotateFragment.this.cancelCountdown();
                        break;
                }
            }
        };
        this.startButton.setOnClickListener(buttonListener);
        this.pauseButton.setOnClickListener(buttonListener);
        this.cancelButton.setOnClickListener(buttonListener);
        this.continueButton.setOnClickListener(buttonListener);
        this.setRingButton.setOnClickListener(buttonListener);
    }

    /**
     * Arguments are View visibility values in start, pause, cancel, continue order; if any of the
     * four buttons is still null, nothing changes.
     */
    private void setButtonsVisibility(int startVisibility, int pauseVisibility, int cancelVisibility, int continueVisibility) {
        if (this.startButton != null && this.pauseButton != null &&
                this.cancelButton != null && this.continueButton != null) {
            this.startButton.setVisibility(startVisibility);
            this.pauseButton.setVisibility(pauseVisibility);
            this.cancelButton.setVisibility(cancelVisibility);
            this.continueButton.setVisibility(continueVisibility);
        }
    }

    /**
     * Builds the scroll view with the top view of digits and circle as its head and the bottom
     * view of presets as its rear, then adds it to the given container.
     */
    private void createScrollView(ViewGroup container) {
        this.scrollView = new PartialScrollView(this.getActivity());
        this.scrollView.mViewPagePosition = 3;
        this.scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.scrollView.setOverlapHeight(0);
        this.scrollView.setPartialScrollViewAdapter(this);
        this.topView = new CountDownTopView(this.getActivity());
        // Publishes the top view and scroll parts through DisplayModeController's static fields,
        // so the most recently created instance's views are the ones held there.
        DisplayModeController.countDownView = this.topView;
        DisplayModeController.worldClockContainer = this.scrollView.getBottomView();
        DisplayModeController.worldClockScroll = this.scrollView;
        this.scrollView.addViewToHead(this.topView, 0);
        this.bottomView = new CountDownBottomView(this.getActivity());
        this.scrollView.addViewToRear(this.bottomView);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(this.scrollView, layoutParams);
    }

    /**
     * Runs a 300 ms animation: show slides cancel and pause in from half a button width and fades
     * them in; hide slides out and fades whichever pair was visible, then shows only start.
     */
    private void animateButtons(final boolean show) {
        this.buttonHalfWidth = this.startButton.getWidth() / 2.0f;
        // Visibility is captured before the animation, so the end listener hides the pair that was
        // showing when it began.
        final boolean pausedVisible = this.pauseButton.getVisibility() == View.VISIBLE;
        final boolean continueVisible = this.continueButton.getVisibility() == View.VISIBLE;
        ValueAnimator animator = ObjectAnimator.ofFloat(new float[]{0.0f, 1.0f});
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                // At fraction 0 the distance is -buttonHalfWidth and at 1 it is 0; with a 100 px
                // button it goes from -50 to 0, cancel moving right and pause moving left into
                // place.
                float distance = buttonHalfWidth * fraction - buttonHalfWidth;
                if (show) {
                    cancelButton.setTranslationX(distance);
                    pauseButton.setTranslationX(-distance);
                    cancelButton.setAlpha(fraction);
                    pauseButton.setAlpha(fraction);
                } else {
                    // Goes from 0 to -buttonHalfWidth: cancel moves left and the other button
                    // right while both fade out.
                    float reverseDistance = -buttonHalfWidth * fraction;
                    if (pausedVisible) {
                        cancelButton.setTranslationX(reverseDistance);
                        pauseButton.setTranslationX(-reverseDistance);
                        continueButton.setTranslationX(-reverseDistance);
                        cancelButton.setAlpha(1.0f - fraction);
                        pauseButton.setAlpha(1.0f - fraction);
                    } else if (continueVisible) {
                        cancelButton.setTranslationX(reverseDistance);
                        continueButton.setTranslationX(-reverseDistance);
                        cancelButton.setAlpha(1.0f - fraction);
                        continueButton.setAlpha(1.0f - fraction);
                    }
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the hide case needs cleanup: the faded buttons are hidden and their alpha
                // reset so they appear at full opacity next time.
                if (!show) {
                    if (pausedVisible) {
                        setButtonsVisibility(0, 8, 8, 8);
                        cancelButton.setAlpha(1.0f);
                        pauseButton.setAlpha(1.0f);
                    } else if (continueVisible) {
                        setButtonsVisibility(0, 8, 8, 8);
                        cancelButton.setAlpha(1.0f);
                        continueButton.setAlpha(1.0f);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.setDuration(300L);
        animator.start();
    }

    // --- Timer lifecycle ---

    public void startFromPreset() {
        // Auto-start: marks more-time as selected, sets a 30-second duration with applyTime, then
        // runs the same steps as startCountdown and clears autoStartPending.
        running = true;
        paused = false;
        if (selectedButton != null) {
            this.selectedButton.setBackgroundResource(R.drawable.countdown_time_button_default);
            this.selectedButton.setTextColor(defaultTextColor);
            this.setButtonStyle(selectedButton, R.drawable.countdown_time_button_default, defaultTextColor);
        }
        this.setButtonStyle(moreTimeButton, R.drawable.countdown_time_button_selected, selectedTextColor);
        this.selectedButton = moreTimeButton;
        this.titleLayout.setVisibility(View.VISIBLE);
        this.applyTime(0, 0, 30);
        long remainingSeconds = this.getInputSeconds();
        // With a zero duration the circle and time marks are left alone, and getRemainingMillis
        // then counts from earlier marks.
        if (this.totalSeconds > 0L) {
            this.circleTimer.setIntervalTime(this.totalSeconds * 1000L);
            // Elapsed time is the duration minus what the digits show: a 30-second run showing 30
            // seconds starts with 0 ms passed.
            this.circleTimer.setPassedTime((this.totalSeconds - remainingSeconds) * 1000L, true);
            this.circleTimer.startIntervalAnimation();
            this.circleTimer.setVisibility(View.VISIBLE);
            this.startRealTime = XtimeUtils.getElapsedRealtime();
            this.accumulatedTime = (long) (this.totalSeconds - remainingSeconds) * 1000L;
        }
        this.setButtonsVisibility(8, 0, 0, 8);
        this.animStepMillis = (long) ((float) this.totalSeconds / 320.0f * 1000.0f);
        this.clearDigitClockBackground();
        CountDownImageRotateFragment.setPickerEnabled(false);
        // Must follow the start-mark update, because it reads getRemainingMillis to choose between
        // a system alarm and the in-app alert.
        this.scheduleAlarmIfNeeded();
        this.hourEdit.setEnabled(false);
        this.minuteEdit.setEnabled(false);
        this.secondEdit.setEnabled(false);
        // pickerEnabled was just set to false, so all preset buttons stop taking clicks while the
        // countdown runs.
        this.setButtonsClickable(CountDownImageRotateFragment.pickerEnabled);
        this.startTimer();
        this.animateButtons(true);
        this.autoStartPending = false;
    }

    /**
     * Starts counting from whatever the digit fields show, so restoreState can resume a run by
     * writing the remaining time into the digits before calling this.
     */
    public void startCountdown() {
        long remainingSeconds = this.getInputSeconds();
        if (this.totalSeconds > 0L) {
            this.circleTimer.setIntervalTime(this.totalSeconds * 1000L);
            this.circleTimer.setPassedTime((this.totalSeconds - remainingSeconds) * 1000L, true);
            this.circleTimer.startIntervalAnimation();
            this.startRealTime = XtimeUtils.getElapsedRealtime();
            // For a 300-second duration showing 00:02:31, that is (300 - 151) * 1000 = 149000 ms
            // already counted.
            this.accumulatedTime = (long) (this.totalSeconds - remainingSeconds) * 1000L;
            this.circleTimer.setVisibility(View.VISIBLE);
        }
        this.setButtonsVisibility(8, 0, 0, 8);
        running = true;
        paused = false;
        // Pads one-digit fields to two digits before the alarm is scheduled.
        this.padTimeInputs();
        this.scheduleAlarmIfNeeded();
        this.animStepMillis = (long) ((float) this.totalSeconds / 320.0f * 1000.0f);
        this.clearDigitClockBackground();
        CountDownImageRotateFragment.setPickerEnabled(false);
        TraceLog.debug("Countdown_start:" + this.running);
        this.hourEdit.setEnabled(false);
        this.minuteEdit.setEnabled(false);
        this.secondEdit.setEnabled(false);
        this.setButtonsClickable(CountDownImageRotateFragment.pickerEnabled);
        this.startTimer();
        this.animateButtons(true);
    }

    /**
     * Stops the ticks, freezes the circle and cancels the system alarm; elapsed time is folded
     * into accumulatedTime so resumeCountdown can start a new mark.
     */
    public void pauseCountdown() {
        running = false;
        paused = true;
        TraceLog.debug("Countdown_pause:" + this.running);
        this.circleTimer.pauseIntervalAnimation();
        // Started at elapsed time 10000 and paused at 25000 with nothing accumulated, this leaves
        // 15000 ms counted.
        this.accumulatedTime += XtimeUtils.getElapsedRealtime() - this.startRealTime;
        this.cancelAlarm();
        this.stopTimer();
    }

    /**
     * Sets a new start mark, redraws the circle from accumulatedTime and calls tickCountdown once
     * so the digits update before the first Timer tick.
     */
    public void resumeCountdown() {
        running = true;
        paused = false;
        TraceLog.debug("Countdown_continue:" + this.running);
        if (this.totalSeconds > 0L) {
            this.circleTimer.setIntervalTime(this.totalSeconds * 1000L);
            this.circleTimer.setPassedTime(this.accumulatedTime, true);
            TraceLog.debug(" countdown_continue : getSumSecond() = " + this.totalSeconds);
            TraceLog.debug(" countdown_continue : passtime = " + this.accumulatedTime);
            this.circleTimer.startIntervalAnimation();
            this.circleTimer.setVisibility(View.VISIBLE);
            this.startRealTime = XtimeUtils.getElapsedRealtime();
            // paused was cleared above, so this tick is not skipped.
            this.tickCountdown();
        }
        // A fresh alarm is needed because pauseCountdown cancelled the previous one.
        this.scheduleAlarmIfNeeded();
        this.startTimer();
    }

    /**
     * Returns everything to idle: flags, the selected button, circle, alarm and Timer, input
     * fields, and the countdown preferences, then hides the running buttons.
     */
    public void cancelCountdown() {
        running = false;
        paused = false;
        alarmPending = false;
        TraceLog.debug("Countdown_cancel:" + this.running);
        if (selectedButton != null) {
            selectedButton.setBackgroundResource(R.drawable.countdown_time_button_default);
            selectedButton.setTextColor(defaultTextColor);
            this.setButtonStyle(selectedButton, R.drawable.countdown_time_button_default, defaultTextColor);
            // With selectedButton null, updateSelectedPreset below highlights its choice without
            // restyling a previous button.
            selectedButton = null;
        }
        circleTimer.stopIntervalAnimation();
        circleTimer.reset();
        this.cancelAlarm();
        CountDownImageRotateFragment.pickerEnabled = true;
        this.stopTimer();
        this.setButtonsClickable(CountDownImageRotateFragment.pickerEnabled);
        this.tickHandler.sendEmptyMessage(0);
        hourEdit.setEnabled(true);
        minuteEdit.setEnabled(true);
        secondEdit.setEnabled(true);
        this.updateSelectedPreset();
        // Clears the whole countdown preferences file, including the chosen duration, so a later
        // onCreateView falls back to 0:05:00.
        CountDownImageRotateFragment.clearPrefs(appContext);
        this.animateButtons(false);
        this.titleLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        // When idle or unset the screen is reset to show start only; when paused the presets stay
        // unclickable. The background service is stopped and the ring reloaded in either case.
        super.onResume();
        if ((countdownState == -1 || countdownState == STATE_IDLE) && circleTimer != null) {
            circleTimer.stopIntervalAnimation();
            circleTimer.reset();
            this.stopTimer();
            this.updateSelectedPreset();
            this.setButtonsClickable(true);
            this.setButtonsVisibility(0, 8, 8, 8);
        } else if (countdownState == STATE_PAUSED) {
            this.setButtonsClickable(false);
        }
        this.stopRunningService();
        // Reads the stored ring, resolves missing or file paths to a usable URI, and stores it as
        // alertUri, which launchRingActivity later reads.
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                ringtonePath = settings.getString("countdown_ring",
                        "file:///system/media/audio/alarms/Calculagraph.ogg");
                String resolvedPath = resolveRingtonePath(ringtonePath);
                setRingtoneUri(Uri.parse(resolvedPath));
            }
        });
        final SharedPreferences savedPrefs = appContext.getSharedPreferences("com.dalrira.android.xtime_countdown", 0);
        this.appSetTimer = savedPrefs.getInt("isAPPSetTimer", -1);
        // The app-set flag triggers a restore after 500 ms and is then committed back as 0, so it
        // is handled only once.
        if (this.appSetTimer == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreState();
                    syncAlarmState();
                    appSetTimer = 0;
                    SharedPreferences.Editor editor = savedPrefs.edit();
                    editor.putInt("isAPPSetTimer", 0);
                    editor.commit();
                }
            }, 500L);
        }
        StatisticsHelper.trackPageStart(this.getContext(), this.getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticsHelper.trackPageEnd(this.getContext(), this.getClass().getName());
    }

    @Override
    public void onStop() {
        // Persists the run, then starts CountDownRunningService with a notification request if a
        // countdown is running or paused; onResume stops it again.
        super.onStop();
        this.saveState();
        if (running || paused) {
            Intent showNotificationIntent = new Intent(appContext, CountDownRunningService.class);
            showNotificationIntent.putExtra("show_notification_countdown", true);
            showNotificationIntent.putExtra("isruning", running);
            showNotificationIntent.setAction("show_notification_countdown");
            appContext.startService(showNotificationIntent);
        }
        if (pickerDialog != null) {
            pickerDialog.dismiss();
            pickerDialog = null;
        }
        // If the in-app alert was still expected while the countdown runs, a system alarm is
        // scheduled now, since tickCountdown is not going to reach zero while the fragment is
        // stopped.
        if (alarmPending && running) {
            alarmPending = false;
            String alertKind = this.settings.getString("countdown_alarm_kind", "1");
            String remainingTime = this.formatRemainingTime();
            this.scheduleAlarm(alertKind, remainingTime);
        }
    }

    /**
     * Formats totalSeconds as HH:MM:SS with two-digit fields: 3725 seconds gives "01:02:05".
     */
    private String formatRemainingTime() {
        int remainingHours = (int) (this.totalSeconds / 3600L);
        int remainingMinutes = (int) ((this.totalSeconds - remainingHours * 3600) / 60L);
        int remainingSeconds = (int) (this.totalSeconds - remainingHours * 3600 - remainingMinutes * 60);
        String hoursStr = remainingHours < 10 ? "0" + remainingHours : String.valueOf(remainingHours);
        String minutesStr = remainingMinutes < 10 ? "0" + remainingMinutes : String.valueOf(remainingMinutes);
        String secondsStr = remainingSeconds < 10 ? "0" + remainingSeconds : String.valueOf(remainingSeconds);
        return hoursStr + ":" + minutesStr + ":" + secondsStr;
    }

    @Override
    public void onDestroy() {
        // Stops the Timer, resets the fields and static picker flag, and unregisters the
        // time-change receiver, setting it to null so it is unregistered only once.
        CountDownImageRotateFragment.setPickerEnabled(true);
        this.stopTimer();
        this.tickHandler.sendEmptyMessage(0);
        this.resetPickerEnabled();
        this.resetTimeInputs();
        if (this.hourEdit != null && this.minuteEdit != null && this.secondEdit != null) {
            this.hourEdit.setEnabled(true);
            this.minuteEdit.setEnabled(true);
            this.secondEdit.setEnabled(true);
        }
        if (timeChangeReceiver != null) {
            this.getActivity().unregisterReceiver(timeChangeReceiver);
            timeChangeReceiver = null;
        }
        paused = false;
        running = false;
        if (pickerDialog != null) {
            pickerDialog.dismiss();
            pickerDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is a ring picker result and 2 is the return from the alert screen started
        // in triggerAlert, which leaves only the start button visible.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                this.handleRingtonePicked(data);
                break;
            case 2:
                this.setButtonsVisibility(0, 8, 8, 8);
                break;
        }
    }

    /**
     * A null result, such as a cancelled picker, changes nothing. A result without a picked URI
     * throws on toString, and the catch leaves the ring unchanged.
     */
    private void handleRingtonePicked(Intent data) {
        if (data == null) {
            return;
        }
        try {
            Uri pickedUri = data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
            this.ringtonePath = pickedUri.toString();
            // Maps the picker's alarmFlag to a stored ring type: 0 becomes 4, 1 becomes 5, 3 stays
            // 3, and any other value becomes 1.
            int flag = data.getIntExtra("alarmFlag", -1);
            if (flag == 0) {
                this.ringType = 4;
            } else if (flag == 1) {
                this.ringType = 5;
            } else if (flag == 3) {
                this.ringType = 3;
            } else {
                this.ringType = 1;
            }
            this.saveIntPref("countdown_ring_type", this.ringType);
            TraceLog.debug("handleRingtonePicked pickedUri===>" + pickedUri.toString());
            this.saveRingtone(pickedUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void saveRingtone(Uri pickedUri) {
        if (pickedUri != null) {
            this.ringtonePath = pickedUri.toString();
            this.saveStringPref("countdown_ring", pickedUri.toString());
            Uri ringtoneUri = pickedUri;
            if (pickedUri.toString().startsWith("file://")) {
                ringtoneUri = RingtoneUtils.getUriFromPath(this.appContext, pickedUri.toString().replace("file://", ""));
            }
            this.setRingtoneUri(ringtoneUri);
        } else {
            TraceLog.debug("AlarmPreference onSaveRingtone: ringtoneUri==null");
        }
    }

    /**
     * Duration minus elapsed time: a 60-second run with 10000 ms accumulated and 5000 ms since the
     * mark gives 60000 - 15000 = 45000, stored in leftTime. It can go below zero once the end has
     * passed.
     */
    public long getRemainingMillis() {
        leftTime = this.totalSeconds * 1000L - (XtimeUtils.getElapsedRealtime() - this.startRealTime + this.accumulatedTime);
        return this.leftTime;
    }

    /**
     * Splits milliseconds into hours, minutes and seconds with integer division and pads each
     * field below 10: 3725000 ms shows 01:02:05.
     */
    private void displayTime(long millisUntilFinished) {
        int hours = (int) (millisUntilFinished / 3600000L);
        int minutes = (int) ((millisUntilFinished - 3600000 * hours) / 60000L);
        int seconds = (int) ((millisUntilFinished - 3600000 * hours - 60000 * minutes) / 1000L);
        if (seconds < 10) {
            this.secondEdit.setText("0" + seconds);
        } else {
            this.secondEdit.setText(String.valueOf(seconds));
        }
        if (minutes < 10) {
            this.minuteEdit.setText("0" + minutes);
        } else {
            this.minuteEdit.setText(String.valueOf(minutes));
        }
        if (hours < 10) {
            this.hourEdit.setText("0" + hours);
        } else {
            this.hourEdit.setText(String.valueOf(hours));
        }
    }

    /**
     * Called on the main looper from tickHandler and by resumeCountdown; paused runs are skipped
     * so a late tick cannot change the digits.
     */
    public void tickCountdown() {
        if (paused) {
            return;
        }
        // The extra second makes the display round up: 4300 ms remaining becomes 5300 and shows
        // 00:00:05, and it shows 00:00:00 only at zero or below.
        long millisUntilFinished = this.getRemainingMillis() + 1000L;
        this.displayTime(millisUntilFinished);
        // Reached when no time is left; the screen returns to idle. If no system alarm was set,
        // the alert is raised here; otherwise only running is cleared.
        if (millisUntilFinished <= 1000L) {
            circleTimer.reset();
            this.updateSelectedPreset();
            this.setButtonsClickable(true);
            this.setButtonsVisibility(0, 8, 8, 8);
            this.titleLayout.setVisibility(View.GONE);
            if (alarmPending) {
                alarmPending = false;
                String alertKind = this.settings.getString("countdown_alarm_kind", "1");
                String remainingTime = this.formatRemainingTime();
                this.triggerAlert(remainingTime, ringtonePath, alertKind);
            } else {
                this.running = false;
            }
            TraceLog.debug("CountDown loadTime:" + this.running);
        }
    }

    /**
     * Only acts while running, so a second call after the flag is cleared does nothing. It opens
     * the alert screen, starts the alert service with the ring and kind, and posts a notification.
     */
    private void triggerAlert(String time, String ringtone, String alertKind) {
        if (this.running) {
            Intent aerIntent = new Intent(appContext, CountDownAertActivity.class);
            aerIntent.putExtra("countdown_time", time);
            aerIntent.setFlags(268697600);
            appContext.startActivity(aerIntent);
            // The request code 2 result comes back through onActivityResult, which leaves only the
            // start button visible.
            this.startActivityForResult(aerIntent, 2);
            // The package is set on the alert intent, so the service is looked up within this app
            // only.
            Intent alertIntent = new Intent("qiku.intent.action.COUNTDOWN_ALERT");
            alertIntent.setPackage(appContext.getPackageName());
            alertIntent.putExtra("countdown_ring", ringtone);
            alertIntent.putExtra("countdown_alarm_kind", alertKind);
            appContext.startService(alertIntent);
            // An empty stored label falls back to the default countdown string, as a missing key
            // does.
            SharedPreferences prefs = appContext.getSharedPreferences(settingsActivityName, 0);
            String defaultLabel = appContext.getString(R.string.timehelper_countdown);
            String label = prefs.getString("countdown_label", defaultLabel);
            if (TextUtils.isEmpty(label)) {
                label = defaultLabel;
            }
            this.showNotification(appContext, label, time);
            this.running = false;
        }
    }

    /**
     * Parses the three digit fields into seconds; text that is not a number throws
     * NumberFormatException.
     */
    public long getInputSeconds() {
        String sStr = this.secondEdit.getText().toString();
        String mStr = this.minuteEdit.getText().toString();
        String hStr = this.hourEdit.getText().toString();
        if (sStr.startsWith("0") && sStr.length() > 1) {
            sStr = sStr.substring(1);
        }
        if (mStr.startsWith("0") && mStr.length() > 1) {
            mStr = mStr.substring(1);
        }
        if (hStr.startsWith("0") && hStr.length() > 1) {
            hStr = hStr.substring(1);
        }
        // Fields "01", "02" and "05" give 3600 + 120 + 5 = 3725 seconds.
        return (long) (Integer.valueOf(hStr) * 3600) + (long) (Integer.valueOf(mStr) * 60) + (long) Integer.valueOf(sStr);
    }

    public static void setCountdownState(int state) {
        CountDownImageRotateFragment.countdownState = state;
    }

    /**
     * The dialog opens on the current hour, minute and second, and its result arrives in
     * onTimeSet.
     */
    protected void showTimePicker() {
        this.pickerDialog = new TimePickerForCountDViewDialog(this.getActivity(), this, this.hour, this.minute, this.second, true);
        // Tapping outside the dialog does not dismiss it.
        this.pickerDialog.setTitle(R.string.timehelper_countdown).create().setCanceledOnTouchOutside(false);
        this.pickerDialog.show();
    }

    /**
     * Sets both the displayed and chosen duration, commits it to the countdown preferences and
     * redraws the fields; onTimeSet follows the same steps.
     */
    public void applyTime(int hr, int min, int sec) {
        this.pickedHour = hr;
        this.pickedMinute = min;
        this.pickedSecond = sec;
        this.hour = this.pickedHour;
        this.minute = this.pickedMinute;
        this.second = this.pickedSecond;
        this.totalSeconds = (long) (this.hour * 3600 + this.minute * 60 + this.second);
        this.saveTimeToPrefs();
        this.showTimeFields();
    }

    /**
     * Unlike applyTime, hour, minute and second stay as they are, and totalSeconds is recomputed
     * from them, not from the arguments.
     */
    public void refreshTime(int hr, int min, int sec) {
        this.pickedHour = hr;
        this.pickedMinute = min;
        this.pickedSecond = sec;
        this.totalSeconds = (long) (this.hour * 3600 + this.minute * 60 + this.second);
        this.showTimeFields();
    }

    /**
     * Writes the picked fields into the digits, padding values below 10, so 5 shows as "05".
     */
    private void showTimeFields() {
        if (this.pickedSecond < 10) {
            this.secondEdit.setText("0" + String.valueOf(this.pickedSecond));
        } else {
            this.secondEdit.setText(String.valueOf(this.pickedSecond));
        }
        if (this.pickedMinute < 10) {
            this.minuteEdit.setText("0" + String.valueOf(this.pickedMinute));
        } else {
            this.minuteEdit.setText(String.valueOf(this.pickedMinute));
        }
        if (this.pickedHour < 10) {
            this.hourEdit.setText("0" + String.valueOf(this.pickedHour));
        } else {
            this.hourEdit.setText(String.valueOf(this.pickedHour));
        }
    }

    /**
     * commit writes synchronously, so the chosen time is on disk before this returns.
     */
    private void saveTimeToPrefs() {
        SharedPreferences prefs = appContext.getSharedPreferences("com.dalrira.android.xtime_countdown", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("hour", this.pickedHour);
        editor.putInt("minute", this.pickedMinute);
        editor.putInt("second", this.pickedSecond);
        editor.commit();
    }

    /**
     * Resolves alertUri for the ring picker. A ring with the unknown title, one that cannot be
     * loaded, or the default-alarm alias is replaced by the actual default alarm URI from the
     * system settings.
     */
    public void setRingtoneUri(Uri uri) {
        TraceLog.debug("AlarmPreference setAlert:" + uri);
        this.alertUri = uri;
        if (uri != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(appContext, uri);
            if (ringtone != null) {
                TraceLog.debug("r != null");
                String unknownTitle = appContext.getResources().getString(R.string.Unknown_ringtone);
                appContext.getResources().getString(R.string.default_ringtone);
                TraceLog.debug(ringtone.getTitle(appContext));
                if (ringtone.getTitle(appContext).equals(unknownTitle)) {
                    this.alertUri = RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_ALARM);
                }
            } else {
                TraceLog.debug("r == null");
                // A ring that could not be loaded is replaced by the default-alarm alias, which
                // the check below turns into the actual default sound.
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                RingtoneManager.getRingtone(appContext, uri);
            }
            if (uri.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))) {
                this.alertUri = RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_ALARM);
                TraceLog.debug("alert.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)");
            }
        }
    }

    private String resolveRingtonePath(String path) {
        Uri resolvedUri = null;
        // The stored ring type is reloaded first so that resetRingType decides on the saved value.
        this.ringType = this.settings.getInt("countdown_ring_type", 1);
        if (path == null) {
            path = "file:///system/media/audio/alarms/Calculagraph.ogg";
            resolvedUri = RingtoneUtils.getUriFromPath(appContext, path.replaceFirst("file://", ""));
            this.resetRingType();
        } else if (path.startsWith("file://")) {
            File file = new File(path.replaceFirst("file://", ""));
            if (file.exists()) {
                resolvedUri = RingtoneUtils.getUriFromPath(appContext, path.replaceFirst("file://", ""));
            } else {
                this.resetRingType();
                path = "file:///system/media/audio/alarms/Calculagraph.ogg";
                resolvedUri = RingtoneUtils.getUriFromPath(appContext, path.replaceFirst("file://", ""));
            }
        }
        // The converted URI wins when RingtoneUtils found one; otherwise the path string is
        // returned as is.
        return resolvedUri != null ? resolvedUri.toString() : path;
    }

    /**
     * Only types 4 and 5, set from picker flags 0 and 1, are reset to 1 and persisted when the
     * ring falls back to the default.
     */
    private void resetRingType() {
        if (this.ringType == 4 || this.ringType == 5) {
            this.ringType = 1;
            this.saveIntPref("countdown_ring_type", this.ringType);
        }
    }

    /**
     * Writes synchronously to the settings preferences; a missing store, key or value only logs a
     * warning.
     */
    private void saveStringPref(String key, String value) {
        if (this.settings == null || key == null || value == null) {
            TraceLog.warn("CountDown saveDatakey failed!!! mSettings is null");
            return;
        }
        SharedPreferences.Editor editor = this.settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Integer version of saveStringPref, with the same null checks and synchronous commit.
     */
    private void saveIntPref(String key, int value) {
        if (this.settings == null || key == null) {
            TraceLog.warn("CountDown saveDatakey failed!!! mSettings is null");
            return;
        }
        SharedPreferences.Editor editor = this.settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Under 5000 ms remaining no system alarm is set and alarmPending is raised instead; otherwise
     * any pending in-app alert is dropped and an exact alarm is scheduled.
     */
    @SuppressLint("NewApi")
    public void scheduleAlarmIfNeeded() {
        String alertKind = this.settings.getString("countdown_alarm_kind", "1");
        long remainingMillis = this.getRemainingMillis();
        String remainingTime = this.formatRemainingTime();
        if (remainingMillis < 5000L) {
            alarmPending = true;
        } else {
            alarmPending = false;
            this.scheduleAlarm(alertKind, remainingTime);
        }
        TraceLog.debug("you have set a countdown alert " + this.totalSeconds);
    }

    /**
     * Broadcasts the COUNTDOWN_ALERT action with the ring, alarm kind and formatted duration at
     * the moment the countdown ends, measured on the elapsed-realtime clock.
     */
    private void scheduleAlarm(String alertKind, String remainingTime) {
        AlarmManager alarmManager = (AlarmManager) this.getActivity().getSystemService("alarm");
        Intent alarmIntent = new Intent("qiku.intent.action.COUNTDOWN_ALERT");
        Bundle alertBundle = new Bundle();
        alertBundle.putString("countdown_ring", this.ringtonePath);
        alertBundle.putString("countdown_alarm_kind", alertKind);
        alertBundle.putString("countdown_time", remainingTime);
        alarmIntent.putExtras(alertBundle);
        // On Android 8.0 and later implicit broadcasts do not reach manifest-declared receivers,
        // so the receiver class is named explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            alarmIntent.setClassName(appContext.getApplicationContext(),
                    "qiku.xtime.logic.receiver.CountDownReceiver");
        }
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code and
        // intent, so only the latest extras are delivered.
        this.alarmIntent = PendingIntent.getBroadcast(this.getActivity(), 0, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // The trigger is a delay from now, so it follows the remaining time, not a wall-clock
        // time, and wall-clock changes do not move it.
        long triggerTime = SystemClock.elapsedRealtime() + this.getRemainingMillis();
        // From Android 6.0 setExactAndAllowWhileIdle lets the alarm fire in Doze idle mode;
        // earlier versions use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime,
                    this.alarmIntent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, this.alarmIntent);
        }
    }

    /**
     * Posts an ongoing notification with id 0 whose tap opens the alert screen with the time and
     * label; dismissing it broadcasts clear_notification to CountDownReceiver.
     */
    private void showNotification(Context context, String label, String remainingTime) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        Intent clickIntent = new Intent(context, CountDownAertActivity.class);
        Bundle extras = new Bundle();
        extras.putString("countdown_time", remainingTime);
        extras.putString("countdown_label", label);
        clickIntent.putExtras(extras);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and refreshes its extras to
        // the latest time and label.
        PendingIntent clickPendingIntent = PendingIntent.getActivity(context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = NotificationBuilderHelper.getInstance()
                .createNotificationBuilder(appContext)
                .setSmallIcon(R.drawable.stat_notify_alarm2)
                .setContentIntent(clickPendingIntent)
                .setContentText(context.getString(R.string.countdown_notify_text))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .build();
        notification.flags = Notification.FLAG_SHOW_LIGHTS | notification.flags;
        Intent deleteIntent = new Intent(context, CountDownReceiver.class);
        deleteIntent.setAction("clear_notification");
        notification.deleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);
        // A fixed id means each new alert replaces the previous notification and does not add
        // another.
        notificationManager.notify(0, notification);
    }

    /**
     * Returns early when appContext was never set. It rebuilds an intent equal to scheduleAlarm's,
     * with the same action, receiver class on Android 8.0 and later, and request code, so
     * AlarmManager finds and drops the pending alarm.
     */
    public void cancelAlarm() {
        if (this.appContext == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) this.appContext.getSystemService("alarm");
        Intent alarmIntent = new Intent("qiku.intent.action.COUNTDOWN_ALERT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            alarmIntent.setClassName(this.appContext.getApplicationContext(),
                    "qiku.xtime.logic.receiver.CountDownReceiver");
        }
        this.alarmIntent = PendingIntent.getBroadcast(this.appContext, 0, alarmIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(this.alarmIntent);
        TraceLog.debug("you cancel the countdown alert.");
    }

    /**
     * Any previous Timer is cancelled first, so only one tick source runs at a time.
     */
    private void startTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer();
        this.timerTask = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the Timer's own thread, so the tick is sent to tickHandler to
                // touch views on its looper.
                CountDownImageRotateFragment.this.tickHandler.sendEmptyMessage(MSG_TICK);
                // The Timer stops itself once no time is left; the tick just sent still lets
                // tickCountdown show zero and finish.
                if (CountDownImageRotateFragment.this.getRemainingMillis() <= 0L) {
                    CountDownImageRotateFragment.this.timer.cancel();
                }
            }
        };
        // First tick after 200 ms, then every 200 ms, so the seconds display changes at most 200
        // ms late.
        this.timer.scheduleAtFixedRate(this.timerTask, 200L, 200L);
    }

    private void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    /**
     * Only the static picker flag changes; the preset buttons' clickable state is not updated
     * here.
     */
    private void resetPickerEnabled() {
        CountDownImageRotateFragment.pickerEnabled = true;
    }

    /**
     * Returns quietly when detached or before the top view exists; missing field references are
     * fetched again from the top view before writing zeros.
     */
    private void resetTimeInputs() {
        if (!this.isAdded() || this.getResources() == null || this.topView == null) {
            return;
        }
        if (this.hourEdit == null || this.minuteEdit == null || this.secondEdit == null) {
            this.hourEdit = this.topView.getEditTextOne();
            this.minuteEdit = this.topView.getEditTextTwo();
            this.secondEdit = this.topView.getEditTextThree();
        }
        this.hourEdit.setText("00");
        this.minuteEdit.setText("00");
        this.secondEdit.setText("00");
    }

    /**
     * Only one-character fields are padded, so "5" becomes "05" and an empty field stays empty.
     */
    private void padTimeInputs() {
        if (this.hourEdit.getText().toString().length() == 1) {
            String hd = "0" + this.hourEdit.getText().toString();
            this.hourEdit.setText(hd);
        }
        if (this.minuteEdit.getText().toString().length() == 1) {
            String md = "0" + this.minuteEdit.getText().toString();
            this.minuteEdit.setText(md);
        }
        if (this.secondEdit.getText().toString().length() == 1) {
            String sd = "0" + this.secondEdit.getText().toString();
            this.secondEdit.setText(sd);
        }
    }

    private float parseTimeValue(String timeStr) {
        if (timeStr.startsWith("0") && timeStr.length() > 1) {
            timeStr = timeStr.substring(1);
        }
        return Float.valueOf(timeStr).floatValue();
    }

    private boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        java.util.regex.Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    private void clearDigitClockBackground() {
        this.digitClockView.setBackground(null);
    }

    /**
     * Seven preset buttons share presetClickListener, and the more-time button gets
     * moreTimeClickListener. Both listeners come from the instance initializer, so they already
     * exist here.
     */
    private void bindPresetButtons() {
        this.tenSecondButton = this.bottomView.getmTenSecond();
        this.thirtySecondButton = this.bottomView.getmThirthSecond();
        this.oneMinuteButton = this.bottomView.getmOneMinu();
        this.fiveMinuteButton = this.bottomView.getmFiveMinu();
        this.tenMinuteButton = this.bottomView.getmTenMinu();
        this.thirtyMinuteButton = this.bottomView.getmThirtyMinu();
        this.oneHourButton = this.bottomView.getmOneHour();
        this.moreTimeButton = this.bottomView.getmMoreTime();
        this.tenSecondButton.setOnClickListener(this.presetClickListener);
        this.thirtySecondButton.setOnClickListener(this.presetClickListener);
        this.oneMinuteButton.setOnClickListener(this.presetClickListener);
        this.fiveMinuteButton.setOnClickListener(this.presetClickListener);
        this.tenMinuteButton.setOnClickListener(this.presetClickListener);
        this.thirtyMinuteButton.setOnClickListener(this.presetClickListener);
        this.oneHourButton.setOnClickListener(this.presetClickListener);
        this.moreTimeButton.setOnClickListener(this.moreTimeClickListener);
    }

    /**
     * Toggles all eight duration buttons together; running and paused states pass false, idle
     * states pass true.
     */
    private void setButtonsClickable(boolean clickable) {
        this.tenSecondButton.setClickable(clickable);
        this.thirtySecondButton.setClickable(clickable);
        this.oneMinuteButton.setClickable(clickable);
        this.fiveMinuteButton.setClickable(clickable);
        this.tenMinuteButton.setClickable(clickable);
        this.thirtyMinuteButton.setClickable(clickable);
        this.oneHourButton.setClickable(clickable);
        this.moreTimeButton.setClickable(clickable);
    }

    /**
     * Picker callback: the chosen time becomes the duration, is committed to preferences and is
     * shown, the same steps as applyTime.
     */
    @Override
    public void onTimeSet(CountDownTimePicker timePicker, int hr, int min, int sec) {
        this.pickedHour = hr;
        this.pickedMinute = min;
        this.pickedSecond = sec;
        this.hour = this.pickedHour;
        this.minute = this.pickedMinute;
        this.second = this.pickedSecond;
        this.totalSeconds = (long) (this.hour * 3600 + this.minute * 60 + this.second);
        this.saveTimeToPrefs();
        this.showTimeFields();
    }

    /**
     * Always lets the partial scroll view be pulled.
     */
    @Override
    public boolean canPull() {
        return true;
    }

    /**
     * Skipped when detached or before the fields exist. It records the elapsed-realtime moment of
     * leaving along with the state, last remaining time, duration and time marks, so restoreState
     * can account for time spent away.
     */
    private void saveState() {
        if (!this.isAdded() || this.appContext == null || this.secondEdit == null || this.minuteEdit == null || this.hourEdit == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("com.dalrira.android.xtime_countdown", 0);
        SharedPreferences.Editor editor = prefs.edit();
        long bgTime = XtimeUtils.getElapsedRealtime();
        int hr = this.hour;
        int min = this.minute;
        int sec = this.second;
        editor.putLong("bgTime", bgTime);
        // The static state is written as it stands, so whatever the last button press or restore
        // set is what gets persisted.
        editor.putInt("state", countdownState);
        editor.putLong("left_time", this.leftTime);
        editor.putInt("hour", hr);
        editor.putInt("minute", min);
        editor.putInt("second", sec);
        editor.putLong("totalSecond", this.totalSeconds);
        editor.putLong("mInternalStartTime", this.startRealTime);
        editor.putLong("mAccumulatedTime", this.accumulatedTime);
        editor.commit();
    }

    /**
     * Reads the saved run and, unless the state is unset or the clock went backwards, redraws the
     * digits and puts the screen back into paused, running or idle form.
     */
    private void restoreState() {
        if (this.getActivity() == null || !this.isAdded() || this.hourEdit == null || this.minuteEdit == null || this.secondEdit == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("com.dalrira.android.xtime_countdown", 0);
        long bgTime = prefs.getLong("bgTime", 0L);
        // How long the fragment was away, on the elapsed-realtime clock; a negative value, as
        // after a reboot, stops the restore below.
        long diff = XtimeUtils.getElapsedRealtime() - bgTime;
        this.leftTime = prefs.getLong("left_time", 0L);
        this.hour = prefs.getInt("hour", 0);
        this.minute = prefs.getInt("minute", 5);
        this.second = prefs.getInt("second", 0);
        countdownState = prefs.getInt("state", -1);
        this.startRealTime = prefs.getLong("mInternalStartTime", 0L);
        this.accumulatedTime = prefs.getLong("mAccumulatedTime", 0L);
        this.totalSeconds = (long) (this.hour * 3600 + this.minute * 60 + this.second);
        if (countdownState == -1 || diff < 0L) {
            return;
        }
        long diffLeft = this.leftTime - diff;
        // A running countdown that would have ended while away is not restored; the screen keeps
        // its current state.
        if (this.leftTime <= diff && countdownState == STATE_RUNNING) {
            return;
        }
        // A paused countdown did not advance while away, so its saved remaining time is used
        // unchanged.
        if (countdownState == STATE_PAUSED) {
            diffLeft = this.leftTime;
        }
        // Example: 200000 ms left with 50000 ms away leaves 150000, drawn as 151000, which shows
        // 00:02:31.
        this.displayTime(diffLeft + 1000L);
        // The paused form is rebuilt by hand: continue and cancel visible and the circle drawn at
        // the saved passed time, with no Timer started.
        if (countdownState == STATE_PAUSED) {
            countdownState = STATE_PAUSED;
            paused = true;
            continueButton.setTranslationX(0.0f);
            this.setButtonsVisibility(8, 8, 0, 0);
            circleTimer.setIntervalTime(this.totalSeconds * 1000L);
            circleTimer.setPassedTime(this.totalSeconds * 1000L - this.leftTime, true);
            circleTimer.invalidate();
        } else if (countdownState == STATE_RUNNING) {
            // startCountdown reads the digits just drawn, so the run continues from the remaining
            // time, not the full duration.
            this.startCountdown();
        } else if (countdownState == STATE_IDLE) {
            this.cancelCountdown();
        }
    }

    /**
     * Static so callers without a fragment, such as the time-change receiver's context, can wipe
     * the saved countdown state.
     */
    public static void clearPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.dalrira.android.xtime_countdown", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear().commit();
    }

    /**
     * Stops the background service that onStop started for a running or paused countdown.
     */
    private void stopRunningService() {
        Intent stopIntent = new Intent(appContext, CountDownRunningService.class);
        appContext.stopService(stopIntent);
    }

    public static void stopCountdownService(Context context) {
        Intent stopIntent = new Intent(context, CountDownRunningService.class);
        context.stopService(stopIntent);
    }

    /**
     * From Android 6.0 the storage permission is requested first, and the picker opens from
     * onRequestPermissionsResult once it is granted.
     */
    private void requestRingPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ActivityCompat.checkSelfPermission(this.getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        permissionRequestCode);
            } else {
                this.launchRingActivity();
            }
        } else {
            this.launchRingActivity();
        }
    }

    /**
     * A denied or empty result shows a toast only while the fragment still has an activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.launchRingActivity();
            } else if (this.getActivity() != null) {
                Toast.makeText(this.getActivity(), R.string.denied_required_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the in-app ring screen with request code 1, passing the current ring as a file URI or
     * the stored URI string. Any exception, such as a null alertUri before onResume's task has
     * finished, falls back to the system ring picker.
     */
    private void launchRingActivity() {
        try {
            Intent intent = new Intent();
            intent.setClass(this.getContext(), ShowRingActivity.class);
            intent.putExtra("ring_key", 9);
            this.ringType = this.settings.getInt("countdown_ring_type", 1);
            String alarmFilePath = RingtoneUtils.getRingPath(appContext, this.alertUri.toString());
            // When the current ring has no file path, ring types 4 and 5 are reset and the stored
            // URI string is passed instead.
            if (TextUtils.isEmpty(alarmFilePath)) {
                this.resetRingType();
                TraceLog.debug("AlarmPreference alarmFilePath == null");
                alarmFilePath = this.alertUri.toString();
            } else if (!alarmFilePath.startsWith("file://") || !alarmFilePath.startsWith("content:")) {
                alarmFilePath = "file://" + alarmFilePath;
            }
            Uri uriExists = (alarmFilePath != null) ? Uri.parse(alarmFilePath) : Uri.EMPTY;
            intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", uriExists);
            intent.putExtra("alertway", this.ringType);
            TraceLog.debug("alarmFilePath = " + alarmFilePath);
            // The system default alarm setting goes in as the picker's default entry; when it is
            // unset, Uri.EMPTY is passed.
            String alarmAlert = Settings.System.getString(this.getContext().getContentResolver(),
                    "alarm_alert");
            Uri alarmUri = Uri.EMPTY;
            if (alarmAlert != null) {
                alarmUri = Uri.parse(alarmAlert);
            }
            TraceLog.debug("alarmUri : " + alarmUri);
            intent.putExtra(WangHongHelper.KEY_WANGHONG_VISIBLE_FLAG, false);
            intent.putExtra("android.intent.extra.ringtone.DEFAULT_URI", alarmUri);
            this.startActivityForResult(intent, 1);
        } catch (Exception e) {
            // Any failure while building or starting the in-app screen switches to the platform
            // ring picker.
            TraceLog.debug("startShowRingActivity:" + e.getMessage());
            this.launchSystemRingPicker();
        }
    }

    /**
     * Asks the platform ring picker for alarm sounds without the default and silent entries,
     * preselecting alertUri; its result also arrives under request code 1.
     */
    protected void launchSystemRingPicker() {
        Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
        intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", false);
        intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
        intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_ALARM);
        List<ResolveInfo> infos = appContext.getPackageManager().queryIntentActivities(intent, 0);
        // When no activity resolves, a plain RINGTONE_PICKER intent is used without the type and
        // show extras.
        if (infos == null || infos.size() == 0) {
            intent = new Intent("android.intent.action.RINGTONE_PICKER");
        }
        TraceLog.debug("mAlert:" + this.alertUri);
        intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", this.alertUri);
        this.startActivityForResult(intent, 1);
    }

    // BroadcastReceiver for time change events
    public BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Time changes drop the countdown. Zone changes leave elapsed realtime untouched, so
            // they are ignored.
            if (intent != null && !Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                TraceLog.debug("mTimeChangeReceive -- intent = " + intent.getAction());
                CountDownImageRotateFragment.clearPrefs(context);
                CountDownImageRotateFragment.this.cancelCountdown();
            }
        }
    };

    // Handler for UI updates
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    initViews();
                    break;
                case 2:
                    syncAlarmState();
                    break;
                case 3:
                    cancelCountdown();
                    break;
            }
        }
    };
    {
        // Created in the instance initializer, so it is bound to the looper of the thread that
        // constructs the fragment; only MSG_TICK reaches tickCountdown.
        this.tickHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_IGNORED || msg.what != MSG_TICK) {
                    return;
                }
                CountDownImageRotateFragment.this.tickCountdown();
            }
        };

        // Marks the more-time button as selected and always opens the picker; the duration changes
        // only if onTimeSet is called.
        this.moreTimeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CountDownImageRotateFragment.this.selectedButton != null) {
                    CountDownImageRotateFragment.this.selectedButton.setBackgroundResource(R.drawable.countdown_time_button_default);
                    CountDownImageRotateFragment.this.selectedButton.setTextColor(CountDownImageRotateFragment.this.defaultTextColor);
                    CountDownImageRotateFragment.this.setButtonStyle(CountDownImageRotateFragment.this.selectedButton, R.drawable.countdown_time_button_default, CountDownImageRotateFragment.this.defaultTextColor);
                }
                CountDownImageRotateFragment.this.setButtonStyle((Button) view, R.drawable.countdown_time_button_selected, CountDownImageRotateFragment.this.selectedTextColor);
                CountDownImageRotateFragment.this.selectedButton = (Button) view;
                CountDownImageRotateFragment.this.showTimePicker();
            }
        };

        // Moves the selected style to the tapped button, then applies its fixed duration. Those
        // times must match the ones updateSelectedPreset and restoreSelectedPreset look for.
        this.presetClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CountDownImageRotateFragment.this.selectedButton != null) {
                    CountDownImageRotateFragment.this.selectedButton.setBackgroundResource(R.drawable.countdown_time_button_default);
                    CountDownImageRotateFragment.this.selectedButton.setTextColor(CountDownImageRotateFragment.this.defaultTextColor);
                    CountDownImageRotateFragment.this.setButtonStyle(CountDownImageRotateFragment.this.selectedButton, R.drawable.countdown_time_button_default, CountDownImageRotateFragment.this.defaultTextColor);
                }
                CountDownImageRotateFragment.this.setButtonStyle((Button) view, R.drawable.countdown_time_button_selected, CountDownImageRotateFragment.this.selectedTextColor);
                CountDownImageRotateFragment.this.selectedButton = (Button) view;
                switch (view.getId()) {
                    case R.id.countdown_button_11:
                        CountDownImageRotateFragment.this.applyTime(0, 0, 10);
                        break;
                    case R.id.countdown_button_12:
                        CountDownImageRotateFragment.this.applyTime(0, 1, 0);
                        break;
                    case R.id.countdown_button_13:
                        CountDownImageRotateFragment.this.applyTime(0, 5, 0);
                        break;
                    case R.id.countdown_button_14:
                        CountDownImageRotateFragment.this.applyTime(0, 10, 0);
                        break;
                    case R.id.countdown_button_21:
                        CountDownImageRotateFragment.this.applyTime(0, 20, 0);
                        break;
                    case R.id.countdown_button_22:
                        CountDownImageRotateFragment.this.applyTime(0, 25, 0);
                        break;
                    case R.id.countdown_button_23:
                        CountDownImageRotateFragment.this.applyTime(0, 30, 0);
                        break;
                    case R.id.countdown_button_24:
                        // The button with this id opens the picker only while pickerEnabled is
                        // true.
                        if (CountDownImageRotateFragment.pickerEnabled) {
                            CountDownImageRotateFragment.this.showTimePicker();
                        }
                        break;
                }
            }
        };

        // Instance initializer defaults; onCreateView later overwrites hour, minute and second
        // from the countdown preferences.
        this.hour = 0;
        this.minute = 0;
        this.second = 0;
        this.autoStartPending = false;
    }
}
