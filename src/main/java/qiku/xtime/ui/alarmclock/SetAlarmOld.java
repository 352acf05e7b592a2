/*
 * Creates a new alarm or edits an existing one, chosen by the alarm_id extra, where -1 means
 * create. onCreate looks up the views, then initFromIntent fills the shared fields (hour, minute,
 * repeatDays, vibrate, alertUri, alertWay, volume). On the edit path those fields come from the
 * stored alarm through applyAlarm; on the create path they come from the clock and saved
 * preferences. After that, picker, switch, day-button and dialog callbacks change the fields and
 * call updateNextAlarmText to refresh the countdown, while ringtone, time and background choices
 * come back through onActivityResult. saveAlarm writes the fields through AlarmHelper as an update
 * or an insert, and isAlarmChanged compares them with the stored row to decide whether leaving
 * should ask first.
 */
package qiku.xtime.ui.alarmclock;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torravia.common.TimePicker;
import com.dalrira.android.app.QKAlertDialog;
import com.dalrira.android.widget.QkSwitch;
import com.dalrira.android.xtime.R;

import java.io.File;
import java.util.List;
import java.util.Locale;

import qiku.xtime.logic.holiday.HolidayPreferences;
import qiku.xtime.logic.holiday.HolidayUtils;
import qiku.xtime.logic.utils.RingtoneUtils;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.showring.ShowRingActivity;
import qiku.xtime.ui.view.SelectTopBar;
import qiku.xtime.ui.wanghong.WangHongHelper;

/**
 * The activity is its own click listener: the name row, both repeat rows, the music row and the
 * seven day buttons all go through onClick.
 */
public class SetAlarmOld
        extends Activity
        implements View.OnClickListener {
    /**
     * Each day button keeps its selected state in its view tag as "0" or "1". setDayButtonState,
     * setDayButtonsEnabled and onClick write the tag, and the bit sum in onClick reads it, so the
     * tag and not the background decides the repeat bits.
     */
    protected Button mondayButton;
    protected Button tuesdayButton;
    protected Button wednesdayButton;
    protected Button thursdayButton;
    protected Button fridayButton;
    protected Button saturdayButton;
    protected Button sundayButton;
    /**
     * Checked flags for the custom-days dialog. showRepeatDaysDialog rebuilds them from repeatDays
     * each time it opens, and its OK button reads them back; index i matches bit i of the repeat
     * value.
     */
    boolean[] repeatChecked;

    // Indexes of the repeat dialog items
    private static final int REPEAT_ITEM_EVERY_DAY = 0;
    private static final int REPEAT_ITEM_WEEKDAYS = 1;
    private static final int REPEAT_ITEM_NEVER = 2;
    /**
     * These are positions in the setalarm_repeat_items_older array. showRepeatDialog maps the
     * current repeat bits onto them to pre-check an item, and its click handler switches on the
     * same positions.
     */
    private static final int REPEAT_ITEM_CUSTOM = 3;

    // Day-of-week bit masks
    private static final int REPEAT_NONE = 0;
    /**
     * 127 sets bits 0 to 6, one bit for each day button, so the alarm repeats every day.
     */
    private static final int REPEAT_EVERY_DAY = 127;
    /**
     * 255 also sets bit 7, which no day button owns. The code treats this exact value as the
     * holiday mode: applyAlarm and showRepeatDaysDialog skip per-day decoding when they see it,
     * and showRepeatDialog shows it as the custom item.
     */
    private static final int REPEAT_HOLIDAY = 255;

    /**
     * 31 sets bits 0 to 4, which setDayButtonState maps to Monday through Friday.
     */
    private static final int REPEAT_WEEKDAYS = 31;

    /**
     * These request codes are dispatched in onActivityResult. RINGTONE_REQUEST is used by both the
     * local chooser and the system picker, so one handler serves both results.
     */
    public static final int SELECT_TIME_REQUEST = 3;
    public static final int BACKGROUND_REQUEST = 4;
    public static final int RINGTONE_REQUEST = 1;

    /**
     * The colours are ARGB ints: opaque white for a selected day, opaque grey for an unselected
     * one, and a partly transparent grey while the holiday mode disables the buttons.
     */
    int focusedTextColor = 0xFFFFFFFF;
    int normalTextColor = 0xFF808080;
    int disabledTextColor = 0xAA808080;

    /**
     * onRequestPermissionsResult matches this code for the storage permission request made in
     * onCreate.
     */
    final int PERMISSION_REQUEST_CODE = 64;

    private TimePicker timePicker;
    private LinearLayout nameLayout;
    private LinearLayout musicLayout;
    private LinearLayout repeatLayout;
    private LinearLayout repeatContainer;

    private TextView musicSummary;
    private TextView repeatSummary;
    private TextView nameSummary;
    private View wanghongIcon;

    private TextView dayCountText;
    private TextView dayUnitText;
    private TextView hourCountText;
    private TextView hourUnitText;
    private TextView minuteCountText;
    private TextView minuteUnitText;

    private TextView holidayTitle;

    /**
     * Starts as a parsed empty string. It is replaced only when a loaded alarm has a background or
     * the background request returns, and saveAlarm always stores its string form.
     */
    private Uri backgroundUri = Uri.parse("");

    private TextView nextAlarmText;
    private EditText nameEditText;

    private QKAlertDialog nameDialog;
    /**
     * The volume values are not edited on this screen. They come from the stored alarm, or for a
     * new alarm from the alarm stream maximum, and saveAlarm writes them back unchanged.
     */
    private int alarmVolumeHover;
    private int alarmHour;
    private int alarmMinute;
    private int vibrate;
    /**
     * -1 marks a new alarm. saveAlarm replaces it with the id returned by insertAlarm.
     */
    private int alarmId;
    private int alarmVolume;
    /**
     * Starts at 1, the SHOW_RING value, and is later set by initFromIntent, applyAlarm or
     * handleRingtonePicked. It decides how setAlertUri, saveRingtone and startShowRingActivity
     * treat alertUri, and it is stored with the alarm.
     */
    private int alertWay = 1;
    private boolean alarmEnabled;
    private boolean is24Hour;
    /**
     * Set just before finish after a save. From then on, picker callbacks return at once and leave
     * alarmHour and alarmMinute as saved.
     */
    private boolean skipSave;

    /**
     * These are the values of alertWay. handleRingtonePicked maps the chooser's alarmFlag onto
     * them, and saveAlarm stores the chosen one with the alarm.
     */
    private final int DEFAULT_ALERT_WAY = 0;
    private final int SHOW_RING_ALERT_WAY = 1;
    private final int FILE_ALERT_WAY = 2;
    private final int WANGHONG_ALERT_WAY = 3;
    private final int MUSIC_ALERT_WAY = 4;
    private final int RECORD_ALERT_WAY = 5;

    /**
     * Marker strings written to preferences. getSavedMusicUri and getSavedMusicType return them
     * unchanged, so initFromIntent can compare them to recognise the kind of the last choice.
     */
    private String lastWanghongKey = "key_last_wanghong";
    private String lastRecordKey = "key_last_record";
    private String lastMusicKey = "key_last_music";

    /**
     * vibrate holds 0 for on and 1 for off, the reverse of a boolean reading. The switch listener
     * and initFromIntent both rely on this mapping.
     */
    private final int VIBRATE_ON = 0;
    private final int VIBRATE_OFF = 1;

    private AudioManager mAudioManager;
    private QkSwitch vibrateSwitch;
    private QkSwitch holidaySwitch;
    private SelectTopBar topBar;    // 标题栏
    private InputMethodManager inputMethodManager;
    /**
     * Repeat bits shared by the holiday switch, the day buttons, both repeat dialogs and the
     * countdown. Each change replaces the object with a new DaysOfWeek rather than changing the
     * old one in place.
     */
    private Alarm.DaysOfWeek repeatDays = new Alarm.DaysOfWeek(REPEAT_NONE);
    /**
     * The current ringtone. setAlertUri, getAlertString and getRingtoneTitle may each overwrite it
     * with a default when the chosen sound cannot be resolved, so reading it after those calls can
     * give a different uri than the one passed in.
     */
    private Uri alertUri;
    private MenuItem deleteMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarmclock_setalarm_old);

        // 初始化顶部操作栏
        initTopBar();

        // 软键盘管理器 (Toggle input method)
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // 初始化节假日调休信息
        if (null == holidayInfo) {
            // Loaded once here and kept in holidayInfo. updateNextAlarmText uses this cached copy
            // for every countdown refresh, while formatNextAlarm loads its own.
            holidayInfo = HolidayUtils.getHolidayCache(this);
        }

        //
        // Request runtime permissions in Android Marshmallow (Android 6.0)
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both storage permissions are requested together if either one is missing. A denial
            // of any of them ends the activity in onRequestPermissionsResult.
            int p1 = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int p2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (p1 != PackageManager.PERMISSION_GRANTED || p2 != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, PERMISSION_REQUEST_CODE);
            }
        }

        // initViews must run before initFromIntent, because initFromIntent writes into the views
        // and switches it looks up.
        initViews();

        //
        // Hide the repeat row on global and abroad builds
        //
        if (XtimeUtils.isGlobalEdition() || XtimeUtils.isAbroadBuild()) {
            // Only the row's visibility changes here. repeatDays and the rest of the setup still
            // run as usual.
            repeatContainer.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        if (intent == null) {
            // With no intent, no fields are loaded and the picker listener below is never
            // attached.
            return;
        }

        // The time listener is attached only after initFromIntent has set the picker's hour and
        // minute, so those starting values do not pass through it.
        initFromIntent(intent);

        // timePickerview
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute,
                                       boolean ampm) {
                // After a confirmed save has begun finishing the activity, picker callbacks no
                // longer change the saved time.
                if (skipSave) {
                    return;
                }
                alarmHour = hourOfDay;
                alarmMinute = minute;
                // Keeps updateNextAlarmText from receiving null if no path has set repeatDays.
                if (repeatDays == null) {
                    repeatDays = new Alarm.DaysOfWeek(REPEAT_NONE);
                }
                updateNextAlarmText(
                        getBaseContext(),
                        SetAlarmOld.this.alarmHour,
                        SetAlarmOld.this.alarmMinute,
                        repeatDays);
            }
        });
    }

    private void initTopBar() {
        topBar = (SelectTopBar) findViewById(R.id.topbar);
        topBar.setTitle(R.string.set_alarm);
        // Confirm saves, clears the next-alarm-triggered flag and finishes. The flag is cleared
        // only after saveAlarm, because saveAlarm reads it to choose between update and insert.
        topBar.setPosButtonClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveAlarm();
                AlarmHelper.setNextAlarmTriggered(false);
                skipSave = true;
                finish();
            }
        });
        topBar.setNegButtonClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Cancel discards the edits. It only clears the triggered flag and hides the
                // keyboard before finishing.
                if (AlarmHelper.getNextAlarmTriggered()) {
                    AlarmHelper.setNextAlarmTriggered(false);
                }
                if (getCurrentFocus() != null) {
                    //隐藏系统打开的软键盘
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(SetAlarmOld.this.getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                }
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A new alarm (isAlarmChanged returns false for alarmId -1) or an unchanged one
            // finishes without asking.
            if (!isAlarmChanged()) {
                AlarmHelper.setNextAlarmTriggered(false);
                finish();
                return false;
            }
            new QKAlertDialog.Builder(SetAlarmOld.this)
                    .setTitle(getString(R.string.save_alarm))
                    .setMessage(getString(R.string.save_alarm_confirm))
                    .setPositiveButton(R.string.cal_button_ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Same order as the confirm button: save while the triggered
                                    // flag still selects update or insert, then clear it, block
                                    // later picker changes and finish.
                                    saveAlarm();
                                    AlarmHelper.setNextAlarmTriggered(false);
                                    skipSave = true;
                                    finish();
                                }
                            }).setNegativeButton(R.string.cal_button_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (AlarmHelper.getNextAlarmTriggered()) {
                                AlarmHelper.setNextAlarmTriggered(false);
                            }
                            finish();
                        }
                    }).show();
        }
        // Returns false even after the dialog is shown. The back key is then not tracked, so
        // its key-up runs no onBackPressed and the dialog decides whether to save.
        return false;
    }

    /**
     * Posts message 2 on each resume. The handler shows the keyboard only when the name dialog is
     * open, so returning to the screen with that dialog up brings the keyboard back.
     */
    @Override
    public void onResume() {
        //
        // Show keyboard for name edit
        //
        uiHandler.sendEmptyMessage(2);

        super.onResume();
    }

    private void initViews() {
        timePicker = (TimePicker) findViewById(R.id.timepicker_view);

        // Read once here; initFromIntent applies it to the picker.
        is24Hour = DateFormat.is24HourFormat(getApplication());

        musicSummary = (TextView) findViewById(R.id.alert_music_summary);
        nameSummary = (TextView) findViewById(R.id.alert_name_summary);
        repeatSummary = (TextView) findViewById(R.id.alert_repeat_summary);

        musicLayout = (LinearLayout) findViewById(R.id.alert__music_choose);
        repeatLayout = (LinearLayout) findViewById(R.id.older_repeat);
        nameLayout = (LinearLayout) findViewById(R.id.alarm__name_set);
        repeatContainer = (LinearLayout) findViewById(R.id.alarm_repeat);
        holidayTitle = (TextView) findViewById(R.id.holidayalarm_title);

        nextAlarmText = (TextView) findViewById(R.id.nextalarm);
        dayCountText = (TextView) findViewById(R.id.num_day);
        dayUnitText = (TextView) findViewById(R.id.str_day);
        hourCountText = (TextView) findViewById(R.id.num_hour);
        hourUnitText = (TextView) findViewById(R.id.str_hour);
        minuteCountText = (TextView) findViewById(R.id.num_min);
        minuteUnitText = (TextView) findViewById(R.id.str_min);

        mondayButton = (Button) findViewById(R.id.Button_MONDAY);
        tuesdayButton = (Button) findViewById(R.id.Button_TUESDAY);
        wednesdayButton = (Button) findViewById(R.id.Button_WEDNESDAY);
        thursdayButton = (Button) findViewById(R.id.Button_THURSDAY);
        fridayButton = (Button) findViewById(R.id.Button_FRIDAY);
        saturdayButton = (Button) findViewById(R.id.Button_SATURDAY);
        sundayButton = (Button) findViewById(R.id.Button_SUNDAY);

        vibrateSwitch = (QkSwitch) findViewById(R.id.vibratorSwitchkButton);
        holidaySwitch = (QkSwitch) findViewById(R.id.sbtn_holidayalarm);

        wanghongIcon = findViewById(R.id.icon_wanghong);

        // 震动开关
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // Keeps the 0-on, 1-off mapping of the vibrate field in sync with the switch.
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    vibrate = VIBRATE_ON;
                } else {
                    vibrate = VIBRATE_OFF;
                }
            }
        });

        holidaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Turning holiday on replaces any day selection with the 255 holiday value and
                    // refreshes the countdown for it.
                    repeatDays = new Alarm.DaysOfWeek(REPEAT_HOLIDAY);
                    updateNextAlarmText(getBaseContext(), alarmHour, alarmMinute, repeatDays);
                    // setDayButtonsEnabled also resets every tag to "0", so while the holiday mode
                    // is on the day buttons read as unselected.
                    setDayButtonsEnabled(false, normalTextColor);
                } else {
                    // Turning holiday off clears repetition to none and gives the buttons back
                    // their normal look and clickability. Their tags are not reset in this branch.
                    repeatDays = new Alarm.DaysOfWeek(REPEAT_NONE);
                    updateNextAlarmText(getBaseContext(), alarmHour, alarmMinute, repeatDays);
                    mondayButton.setClickable(true);
                    tuesdayButton.setClickable(true);
                    wednesdayButton.setClickable(true);
                    thursdayButton.setClickable(true);
                    fridayButton.setClickable(true);
                    saturdayButton.setClickable(true);
                    sundayButton.setClickable(true);
                    mondayButton.setBackgroundResource(R.drawable.week_on);
                    mondayButton.setTextColor(normalTextColor);
                    tuesdayButton.setBackgroundResource(R.drawable.week_on);
                    tuesdayButton.setTextColor(normalTextColor);
                    wednesdayButton.setBackgroundResource(R.drawable.week_on);
                    wednesdayButton.setTextColor(normalTextColor);
                    thursdayButton.setBackgroundResource(R.drawable.week_on);
                    thursdayButton.setTextColor(normalTextColor);
                    fridayButton.setBackgroundResource(R.drawable.week_on);
                    fridayButton.setTextColor(normalTextColor);
                    saturdayButton.setBackgroundResource(R.drawable.week_on);
                    saturdayButton.setTextColor(normalTextColor);
                    sundayButton.setBackgroundResource(R.drawable.week_on);
                    sundayButton.setTextColor(normalTextColor);
                }
            }
        });

        musicLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        repeatContainer.setOnClickListener(this);
        repeatLayout.setOnClickListener(this);

        mondayButton.setOnClickListener(this);
        tuesdayButton.setOnClickListener(this);
        wednesdayButton.setOnClickListener(this);
        thursdayButton.setOnClickListener(this);
        fridayButton.setOnClickListener(this);
        saturdayButton.setOnClickListener(this);
        sundayButton.setOnClickListener(this);

        // ScrollView
        ScrollView sv = (ScrollView) findViewById(R.id.alarm_set_scrowview);

        // The picker is given the enclosing scroll view.
        timePicker.setParentScrollView(sv);
    }

    private void initFromIntent(Intent intent) {
        // A missing extra yields -1, which selects the create path below.
        alarmId = intent.getIntExtra("alarm_id", -1);
        TraceLog.debug("In SetAlarm, alarm id = " + alarmId);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // 'modify alarm'
        if (-1 != alarmId && !AlarmHelper.getNextAlarmTriggered()) {
            // Reached only for a real id while no next alarm has been triggered. With that flag
            // set, the create path runs even when an id is given, matching the test saveAlarm
            // makes.
            Alarm alarm = AlarmHelper.getAlarmById(getContentResolver(), alarmId);

            //
            // For Auto Test
            //
            String mutePath = "file:///system/media/audio/alarms/Mute.ogg";
            // An alarm whose alert is the test marker string, or whose label is the test label,
            // gets the mute file as its alert, but only if that file exists on the device.
            String filePath = mutePath.replaceFirst("file://", "");

            if (alarm != null && (alarm.alert.toString().equals("1q2w_AlarmTest") || alarm.label.toString().equals
                    ("Create Alarm Test"))) {
                File isFile = new File(filePath);
                if (isFile.exists()) {
                    TraceLog.debug("Mute.ogg is  exists ");
                    alarm.alert = Uri.parse(mutePath);
                }
            }

            applyAlarm(alarm);

        } else { // 'add alarm'
            // A new alarm starts at the current hour and minute, with no repetition.
            Time t = new Time();
            t.set(System.currentTimeMillis());

            alarmHour = t.hour;
            alarmMinute = t.minute;

            // The last ringtone choice saved in preferences becomes the new alarm's default sound.
            String wanghongUri = getSavedMusicUri();
            String lastMusicType = getSavedMusicType();
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            // A saved uri other than the wanghong marker replaces the system default alarm sound.
            if (!"".equals(wanghongUri) && !wanghongUri.equals(lastWanghongKey)) {
                alert = Uri.parse(wanghongUri);
            }

            // The marker means the last choice was the wanghong type. Outside the global edition
            // only the summary text is set, so alertUri stays null and getAlertString later
            // returns the fixed system alarm path.
            if (wanghongUri.equals(lastWanghongKey) && !XtimeUtils.isGlobalEdition()) {
                musicSummary.setText(getString(R.string.choose_wanghong));
                this.alertWay = WANGHONG_ALERT_WAY;
            } else {
                setAlertUri(alert);
                // The saved type restores RECORD or MUSIC. The default type "3" matches neither
                // key, so alertWay keeps its starting value of 1.
                if (lastMusicType.equals(lastRecordKey)) {
                    this.alertWay = RECORD_ALERT_WAY;
                } else if (lastMusicType.equals(lastMusicKey)) {
                    this.alertWay = MUSIC_ALERT_WAY;
                }
            }

            // A new alarm vibrates (0 is VIBRATE_ON) and plays at the alarm stream's maximum
            // volume.
            vibrate = 0;
            alarmVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

            updateNextAlarmText(getBaseContext(), alarmHour, alarmMinute, repeatDays);
        }

        timePicker.setIs24HourView(is24Hour);
        timePicker.setCurrentHour(alarmHour);
        timePicker.setCurrentMinute(alarmMinute);

        if (alertWay == WANGHONG_ALERT_WAY) {
            wanghongIcon.setVisibility(View.VISIBLE);
        } else {
            wanghongIcon.setVisibility(View.GONE);
        }

        // 0 is VIBRATE_ON, so the switch starts checked for both new alarms and stored ones that
        // vibrate.
        if (vibrate == 0) {
            vibrateSwitch.setCheckedImmediately(true);
        }

        // Only the exact 255 holiday value checks the holiday switch.
        if (REPEAT_HOLIDAY == repeatDays.getBits()) {
            holidaySwitch.setCheckedImmediately(true);
        }
    }

    // 铃声
    public void setAlertUri(Uri alert) {
        TraceLog.debug("setAlert:" + alert);

        // alertUri is set first. It may be overwritten below by the actual default when the
        // ringtone's title equals the unknown-ringtone string, and getRingtoneTitle can overwrite
        // it again while looking up the title.
        alertUri = alert;
        if (alert != null) {
            // The test marker is not a real uri, so it skips the ringtone lookup and just shows
            // the silent-sound summary.
            if ("1q2w_AlarmTest".equals(alert.toString())) {
                musicSummary.setText(getString(R.string.slient_ogg));
                return;
            }
            Context appContext = getBaseContext();
            Ringtone r = RingtoneManager.getRingtone(appContext, alert);

            if (r != null) {
                TraceLog.debug("r != null");

                String unknownR = appContext.getResources().getString(R.string.Unknown_ringtone);
                String defaultR = appContext.getResources().getString(R.string.default_ringtone);
                TraceLog.debug(r.getTitle(getBaseContext()));
                // An unknown title shows the default-ringtone text and switches alertUri to the
                // device's actual default alarm sound.
                if (r.getTitle(appContext).equals(unknownR)) {
                    musicSummary.setText(defaultR);

                    Uri def_alert = RingtoneManager.getActualDefaultRingtoneUri(appContext,
                            RingtoneManager.TYPE_ALARM);
                    alertUri = def_alert;
                } else {
                    CharSequence summary = getRingtoneTitle(appContext, alertUri);
                    musicSummary.setText(summary);
                }

            } else if (FILE_ALERT_WAY != alertWay) {
                // With no Ringtone object and a non-file alert way, the summary shows the default
                // alarm's title. alertUri still keeps the value that could not be resolved.
                TraceLog.debug("r == null");
                Uri def_alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

                r = RingtoneManager.getRingtone(appContext, def_alert);
                if (r != null) {
                    CharSequence summary = getRingtoneTitle(appContext, def_alert);
                    musicSummary.setText(summary);
                } else {
                    TraceLog.debug("def_r == null");
                }
            }

            // alertWay 0 replaces any title set above with the random-ring text.
            if (0 == alertWay) {
                musicSummary.setText(R.string.rand_ring);
            } else if (FILE_ALERT_WAY == alertWay) {
                if (alert.toString().lastIndexOf("/") < 0) {
                    return;
                }
            }
        } else {
            TraceLog.debug("setAlert alert == null");
            // A null alert shows the silent summary. alertUri is now null, so getAlertString
            // returns the fixed system alarm path.
            musicSummary.setText(R.string.silent_alarm_summary);
        }
    }

    public String getAlertString(Context appContext) {
        TraceLog.debug("AlarmPreference getAlertString:" + alertUri);

        if (null != alertUri) {
            if (alertUri.toString().contains("file://")) {
                return alertUri.toString();
            }

            // Matching the device's actual default stores the settings-backed default alarm uri
            // instead of the specific sound. That uri resolves to whatever the default is when the
            // alarm plays.
            if (alertUri.equals(RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager
                    .TYPE_ALARM))) {
                String uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
                return uri;
            }

            String str = RingtoneUtils.getRingPath(appContext, alertUri.toString());
            TraceLog.debug("getAlertString str:" + str);
            if (str != null) {
                return "file://" + str;
            }

            // A side effect: after this, alertUri itself holds the default uri, which later reads
            // of the field will see.
            alertUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alertUri != null) {
                return alertUri.toString();
            }
            TraceLog.debug("getAlertString mAlert == null");
            return null;
        } else {
            // With no alertUri (silent, or an unresolved wanghong choice), the fixed system alarm
            // file path is saved.
            return "file:///system/media/audio/alarms/Alarm.ogg";
        }
    }

    /**
     * Shows the picked ringtone and keeps its uri.
     *
     * @param ringtoneUri  Ringtone file uri.
     * @param ringtoneType Alert way of the picked ringtone.
     */
    protected void saveRingtone(Uri ringtoneUri, int ringtoneType) {
        // The icon follows the alertWay already set by the caller. handleRingtonePicked sets
        // alertWay before calling here for that reason.
        if (alertWay == WANGHONG_ALERT_WAY) {
            wanghongIcon.setVisibility(View.VISIBLE);
        } else {
            wanghongIcon.setVisibility(View.GONE);
        }

        if (FILE_ALERT_WAY == ringtoneType) {
            String musicUri = ringtoneUri.toString();
            int index = musicUri.lastIndexOf("/");
            if (index < 0) {
                return;
            }
            String summary = musicUri.substring(index + 1, musicUri.length());
            musicSummary.setText(summary);

            alertUri = ringtoneUri;
        } else if (WANGHONG_ALERT_WAY == ringtoneType) {
            // A wanghong choice only changes the summary. alertUri keeps its previous value.
            musicSummary.setText(getString(R.string.choose_wanghong));
        } else if (null != ringtoneUri) {
            if (ringtoneUri.toString().startsWith("file://")) {
                ringtoneUri = RingtoneUtils.getUriFromPath(getBaseContext(),
                        ringtoneUri.toString().replace("file://", ""));
            }
            setAlertUri(ringtoneUri);
        } else {
            TraceLog.debug("AlarmPreference onSaveRingtone: ringtoneUri==null");
        }
    }

    private void applyAlarm(Alarm alarm) {
        if (alarm != null) {
            alarmEnabled = alarm.enabled;
            nameSummary.setText(alarm.label);
            // The summary uses the stored repeat bits directly. For the holiday value the day
            // buttons are left untouched further down.
            repeatSummary.setText(alarm.daysOfWeek.getRepeatDescription(getApplicationContext(),
                    true));
            alarmHour = alarm.hour;
            alarmMinute = alarm.minutes;
            vibrate = alarm.vibrate;
            repeatDays = alarm.daysOfWeek;
            alarmVolume = alarm.volume;
            alarmVolumeHover = alarm.volumehover;

            // A stored null background keeps the empty initial uri, so saveAlarm still has a
            // string to store.
            if (alarm.background != null) {
                this.backgroundUri = alarm.background;
            }

            // Wanghong is not offered in the global edition, so such alarms are shown and re-saved
            // as SHOW_RING.
            if (alarm.alertway == WANGHONG_ALERT_WAY && XtimeUtils.isGlobalEdition()) {
                this.alertWay = SHOW_RING_ALERT_WAY;
            } else {
                this.alertWay = alarm.alertway;
            }

            TraceLog.debug("alarm.alert:" + alarm.alert);
            // A missing stored alert falls back to the default alarm uri.
            if (alarm.alert == null) {
                Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                alarm.alert = alert;
            } else {
                String alertString = alarm.alert.toString();

                if (alertString.startsWith("file://") && alertWay != FILE_ALERT_WAY) {
                    File file = new File(alertString.replaceFirst("file://", ""));

                    if (file.exists()) {
                        alarm.alert = RingtoneUtils.getUriFromPath(this, alertString.replaceFirst
                                ("file://", ""));
                        if (alarm.alert == null) {
                            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                            alarm.alert = alert;
                        }
                    } else {
                        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                        alarm.alert = alert;
                    }
                }
            }
            // Mirrors initFromIntent: a wanghong alarm outside the global edition only sets the
            // summary and does not go through setAlertUri.
            if (alertWay == WANGHONG_ALERT_WAY && !XtimeUtils.isGlobalEdition()) {
                musicSummary.setText(getString(R.string.choose_wanghong));
            } else {
                setAlertUri(alarm.alert);
            }

            updateNextAlarmText(getBaseContext(), alarmHour, alarmMinute, repeatDays);

            TraceLog.warn("mvolume+" + alarmVolume);

            // Bit i selects day button i. For example, bits 5 (binary 101) turn on buttons 0 and 2
            // and turn off the other five.
            int days = alarm.daysOfWeek.getBits();

            if (REPEAT_HOLIDAY != days) {
                for (int daynum = 0; daynum < 7; daynum++) {
                    if (((1 << daynum) & days) != 0) {
                        setDayButtonState(daynum, true);
                    } else {
                        setDayButtonState(daynum, false);
                    }
                }
            }
        } else {
            TraceLog.debug("updateAlarmParameter alarm == null");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the name dialog so its window does not outlive the activity.
        if (nameDialog != null) {
            nameDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving by back discards edits. It only clears the triggered flag before finishing.
        if (AlarmHelper.getNextAlarmTriggered()) {
            AlarmHelper.setNextAlarmTriggered(false);
        }
        finish();
    }

    /**
     * Reads the current field values rather than the views, except for the name, which comes from
     * the summary text. The alarm is always saved as enabled.
     */
    private void saveAlarm() {
        // 取闹铃文件的Uri
        String alarmFilePath = getAlertString(SetAlarmOld.this);

        // 取闹钟的名字
        String name = nameSummary.getText().toString();

        // 启用闹钟
        this.alarmEnabled = true;

        // Same test as in initFromIntent: an existing id is updated only while no next alarm has
        // been triggered; otherwise a new row is inserted.
        if (-1 != alarmId && !AlarmHelper.getNextAlarmTriggered()) {
            AlarmHelper.updateAlarmFull(
                this, alarmId, alarmEnabled, alarmHour, alarmMinute,
                repeatDays, vibrate, name, alarmFilePath, alarmVolume,
                alarmVolumeHover, backgroundUri.toString(), alertWay);

            // initSkipAlarm runs only after an update, not after an insert.
            AlarmHelper.initSkipAlarm(getBaseContext());
            TraceLog.warn("saveAlarm mvolume:" + alarmVolume);
        } else {
            // The returned id becomes alarmId, so the notification cancel below uses the new row's
            // id.
            alarmId = AlarmHelper.insertAlarm(
                    SetAlarmOld.this, alarmId,
                    alarmEnabled, this.alarmHour, this.alarmMinute, this.repeatDays,
                    vibrate, name, alarmFilePath, alarmVolume, alarmVolumeHover, false,
                    backgroundUri.toString(), alertWay);
            TraceLog.warn("saveAlarm when create mvolume:" + alarmVolume);
        }

        //
        // 保存成功后将正在响的闹钟取消
        //
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(alarmId);
        // If the alarm being saved is the one ringing now, the alert service is stopped by action
        // and this package.
        if (AlarmAlert.currentAlarmId == alarmId) {
            Context context = getBaseContext();
            String KLAXON = "com.android.deskclock.ALARM_ALERT";
            Intent sendIntent = new Intent(KLAXON);
            sendIntent.setPackage(context.getPackageName());
            context.stopService(sendIntent);
            TraceLog.debug("SetAlarmOld saveAlarm alertId equals mId stop AlarmKlaxon service");
        }

        if (getCurrentFocus() != null) {
            // 隐藏系统打开的软键盘
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(SetAlarmOld.this.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Delegates unchanged to formatNextAlarm.
     */
    static String describeNextAlarm(Context context, int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
        return formatNextAlarm(context, hour, minute, daysOfWeek);
    }

    /**
     * Delegates unchanged to formatTimeUntil.
     */
    static String describeTimeUntil(Context context, long alarmTime) {
        return formatTimeUntil(context, alarmTime);
    }

    /**
     * Unlike updateNextAlarmText, this loads a fresh holiday cache from the given context on every
     * call.
     */
    static String formatNextAlarm(Context context, int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
        long diff = AlarmHelper.computeNextAlarmTime(
                HolidayUtils.getHolidayCache(context), hour, minute, daysOfWeek)
                .getTimeInMillis() - System.currentTimeMillis();

        // If the alarm is within a minute, the untilTime is 0
        long untilHour = diff / 3600000;
        // Worked example: a diff of 90,061,000 ms gives untilHour 25 and untilMin 1501 % 60 = 1.
        // Then untilDay becomes 25 / 24 = 1 and untilHour 25 % 24 = 1, that is 1 day, 1 hour, 1
        // minute. Any leftover seconds are dropped.
        long untilMin = diff / 1000 / 60 % 60;
        long untilDay = untilHour / 24;
        untilHour %= 24;

        String day_result = "";
        String hour_result = "";
        String min_result = "";
        if (untilDay == 0) {
            day_result = "";
        } else if (untilDay == 1) {
            day_result = context.getString(R.string.day);
        } else {
            day_result = context.getString(R.string.days,
                    Long.toString(untilDay));
        }
        if (untilMin == 0) {
            min_result = "";
        } else if (untilMin == 1) {
            min_result = context.getString(R.string.minute);
        } else {
            min_result = context.getString(R.string.minutes,
                    Long.toString(untilMin));
        }
        if (untilHour == 0) {
            hour_result = "";
        } else if (untilHour == 1) {
            hour_result = context.getString(R.string.hour);
        } else {
            hour_result = context.getString(R.string.hours,
                    Long.toString(untilHour));
        }
        // Bit 1 marks days, bit 2 hours and bit 4 minutes, so the flag picks one of eight entries
        // in alarm_set. The example above gives 7, two hours exactly gives 2, and under a minute
        // gives 0. The array must therefore hold at least 8 entries.
        int flag = (untilHour > 0 ? 2 : 0) | (untilDay > 0 ? 1 : 0) | (untilMin > 0 ? 4 : 0);
        String[] array = context.getResources().getStringArray(R.array.alarm_set);
        // Every entry receives the day, hour and minute strings in that order, with an empty
        // string for each part that is zero.
        String formatStr = String.format(array[flag], day_result,
                hour_result, min_result);

        return formatStr;
    }

    /**
     * 把距离指定时间的时差展示出来
     */
    static String formatTimeUntil(Context context, long alarmTime) {
        // Same breakdown and flag choice as formatNextAlarm, but measured to an absolute time in
        // milliseconds given by the caller.
        long diff = alarmTime - System.currentTimeMillis();
        // 把时差转化为时、分
        long untilHour = diff / 3600000;
        // For example, an alarmTime 3,000,000 ms ahead gives untilHour 0, untilMin 50 and untilDay
        // 0, so the flag is 4.
        long untilMin = diff / 1000 / 60 % 60;

        long untilDay = untilHour / 24;
        untilHour %= 24;

        String day_result = "";
        String hour_result = "";
        String min_result = "";
        if (untilDay == 0) {
            day_result = "";
        } else if (untilDay == 1) {
            day_result = context.getString(R.string.day);
        } else {
            day_result = context.getString(R.string.days,
                    Long.toString(untilDay));
        }
        if (untilMin == 0) {
            min_result = "";
        } else if (untilMin == 1) {
            min_result = context.getString(R.string.minute);
        } else {
            min_result = context.getString(R.string.minutes,
                    Long.toString(untilMin));
        }
        if (untilHour == 0) {
            hour_result = "";
        } else if (untilHour == 1) {
            hour_result = context.getString(R.string.hour);
        } else {
            hour_result = context.getString(R.string.hours,
                    Long.toString(untilHour));
        }
        int flag = (untilHour > 0 ? 2 : 0) | (untilDay > 0 ? 1 : 0) | (untilMin > 0 ? 4 : 0);
        String[] array = context.getResources().getStringArray(R.array.alarm_set);
        String formatStr = String.format(array[flag], day_result,
                hour_result, min_result);

        return formatStr;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept in a field because onOptionsItemSelected recognises the delete item by identity.
        deleteMenuItem = menu.add(0, 0, 0, R.string.delete_alarm);
        deleteMenuItem.setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == deleteMenuItem) {
            // Only a stored alarm is deleted. A new alarm, or one reached while the triggered flag
            // is set, just clears the flag before finishing.
            if (-1 != alarmId && !AlarmHelper.getNextAlarmTriggered()) {
                // 删除闹钟
                AlarmHelper.deleteAlarm(SetAlarmOld.this, alarmId);

                //
                // 删除成功后将正在响的闹钟取消
                //
                if (AlarmAlert.currentAlarmId == alarmId) {
                    // If the deleted alarm is ringing now, its alert service is stopped as in
                    // saveAlarm.
                    Context context = getBaseContext();
                    String KLAXON = "com.android.deskclock.ALARM_ALERT";
                    Intent sendIntent = new Intent(KLAXON);
                    sendIntent.setPackage(context.getPackageName());
                    context.stopService(sendIntent);
                    TraceLog.debug("SetAlarmOld onOptionsItemSelected stop AlarmKlaxon Service");
                }
            } else {
                AlarmHelper.setNextAlarmTriggered(false);
            }
            finish();
            return true;
        }
        return false;
    }

    private void handleRingtonePicked(Intent intent) {
        // A result with no data keeps the current alertUri and shows it again as a SHOW_RING
        // choice.
        if (intent == null) {
            TraceLog.debug("data = null");
            alertWay = SHOW_RING_ALERT_WAY;
            setAlertUri(alertUri);
            return;
        }

        try {
            Uri pickedUri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            // The chooser reports its kind in alarmFlag: 0 is music, 1 is record, 3 is wanghong,
            // and anything else counts as SHOW_RING.
            int alarmFlag = intent.getIntExtra("alarmFlag", 0);
            if (0 == alarmFlag) {
                alertWay = MUSIC_ALERT_WAY;
            } else if (1 == alarmFlag) {
                alertWay = RECORD_ALERT_WAY;
            } else if (3 == alarmFlag) {
                alertWay = WANGHONG_ALERT_WAY;
            } else {
                alertWay = SHOW_RING_ALERT_WAY;
            }

            if (null != pickedUri) {
                TraceLog.debug("handleRingtonePicked pickedUri===>" + pickedUri.toString());
            }

            // Called after alertWay is set, because saveRingtone reads alertWay to show or hide
            // the wanghong icon.
            saveRingtone(pickedUri, alertWay);

            // The choice is saved for the next new alarm. Wanghong stores its marker in place of a
            // uri, and only record and music also store a type key.
            if (WANGHONG_ALERT_WAY == alertWay) {
                WangHongHelper.saveMusicPath(getApplicationContext(), lastWanghongKey);
            } else {
                WangHongHelper.saveMusicPath(getApplicationContext(), pickedUri.toString());

                if (RECORD_ALERT_WAY == alertWay) {
                    saveMusicType(lastRecordKey);
                } else if (MUSIC_ALERT_WAY == alertWay) {
                    saveMusicType(lastMusicKey);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave every field unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {

            // 铃声
            case RINGTONE_REQUEST:
                handleRingtonePicked(data);
                break;
            case SELECT_TIME_REQUEST:
                if (data == null) {
                    TraceLog.warn("onActivityResult data = null");
                    return;
                }
                // 取时间
                long alarmMillis = data.getLongExtra("qiku_select_time", 0);

                // A missing extra gives 0, the epoch, read as an hour and minute in the device's
                // time zone.
                Time t = new Time();
                t.set(alarmMillis);

                alarmHour = t.hour;
                alarmMinute = t.minute;
                alarmEnabled = true;
                break;
            case BACKGROUND_REQUEST:
                if (data == null) {
                    TraceLog.warn("onActivityResult data = null");
                    return;
                }

                // The background arrives as a string extra and is parsed back into a uri.
                backgroundUri = Uri.parse(data.getStringExtra("background"));
                break;
            default:
                break;
        }
    }

    /**
     * Name, repeat and music rows open their dialogs or the chooser. Each day button flips its tag
     * between "0" and "1" and its look, and then all seven tags are summed into new repeat bits.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm__name_set: // 闹钟名字
                showNameDialog();
                break;
            // Clicks on the outer repeat container are taken with no action; only the inner row
            // opens the repeat dialog.
            case R.id.alarm_repeat:
                break;
            case R.id.older_repeat:
                showRepeatDialog();
                break;
            case R.id.Button_MONDAY:
                // A "0" tag becomes "1" with the focused look. Any other tag, including "1",
                // becomes "0" with the normal look.
                if ("0".equals(mondayButton.getTag())) {
                    mondayButton.setBackgroundResource(R.drawable.week_focused);
                    mondayButton.setTag("1");
                    mondayButton.setTextColor(focusedTextColor);
                } else {
                    mondayButton.setBackgroundResource(R.drawable.week_on);
                    mondayButton.setTag("0");
                    mondayButton.setTextColor(normalTextColor);
                }
                break;
            case R.id.Button_TUESDAY:
                if ("0".equals(tuesdayButton.getTag())) {
                    tuesdayButton.setBackgroundResource(R.drawable.week_focused);
                    tuesdayButton.setTag("1");
                    tuesdayButton.setTextColor(focusedTextColor);
                } else {
                    tuesdayButton.setBackgroundResource(R.drawable.week_on);
                    tuesdayButton.setTag("0");
                    tuesdayButton.setTextColor(normalTextColor);
                }
                break;
            case R.id.Button_WEDNESDAY:
                if ("0".equals(wednesdayButton.getTag())) {
                    wednesdayButton.setBackgroundResource(R.drawable.week_focused);
                    wednesdayButton.setTag("1");
                    wednesdayButton.setTextColor(focusedTextColor);
                } else {
                    wednesdayButton.setBackgroundResource(R.drawable.week_on);
                    wednesdayButton.setTag("0");
                    wednesdayButton.setTextColor(normalTextColor);
                }
                break;
            case R.id.Button_THURSDAY:
                if ("0".equals(thursdayButton.getTag())) {
                    thursdayButton.setBackgroundResource(R.drawable.week_focused);
                    thursdayButton.setTag("1");
                    thursdayButton.setTextColor(focusedTextColor);
                } else {
                    thursdayButton.setBackgroundResource(R.drawable.week_on);
                    thursdayButton.setTag("0");
                    thursdayButton.setTextColor(normalTextColor);
                }
                break;
            case R.id.Button_FRIDAY:
                if ("0".equals(fridayButton.getTag())) {
                    fridayButton.setBackgroundResource(R.drawable.week_focused);
                    fridayButton.setTag("1");
                    fridayButton.setTextColor(focusedTextColor);
                } else {
                    fridayButton.setBackgroundResource(R.drawable.week_on);
                    fridayButton.setTag("0");
                    fridayButton.setTextColor(normalTextColor);
                }
                break;
            case R.id.Button_SATURDAY:
                if ("0".equals(saturdayButton.getTag())) {
                    saturdayButton.setBackgroundResource(R.drawable.week_focused);
                    saturdayButton.setTag("1");
                    saturdayButton.setTextColor(focusedTextColor);
                } else {
                    saturdayButton.setBackgroundResource(R.drawable.week_on);
                    saturdayButton.setTag("0");
                    saturdayButton.setTextColor(normalTextColor);
                }
                break;
            case R.id.Button_SUNDAY:
                if ("0".equals(sundayButton.getTag())) {
                    sundayButton.setBackgroundResource(R.drawable.week_focused);
                    sundayButton.setTag("1");
                    sundayButton.setTextColor(focusedTextColor);
                } else {
                    sundayButton.setBackgroundResource(R.drawable.week_on);
                    sundayButton.setTag("0");
                    sundayButton.setTextColor(normalTextColor);
                }
                break;
            case R.id.alert__music_choose:
                chooseAlert();
                break;
        }
        if (v.getId() == R.id.Button_MONDAY || v.getId() == R.id.Button_TUESDAY
                || v.getId() == R.id.Button_WEDNESDAY || v.getId() == R.id.Button_THURSDAY
                || v.getId() == R.id.Button_FRIDAY || v.getId() == R.id.Button_SATURDAY
                || v.getId() == R.id.Button_SUNDAY) {

            // Choosing a day while the holiday value is set turns the holiday switch off first.
            // Any value its listener leaves in repeatDays is replaced by the sum computed below.
            if (REPEAT_HOLIDAY == repeatDays.getBits()) {
                holidaySwitch.setCheckedImmediately(false);
            }

            // Every tag must hold an integer string here, because Integer.parseInt throws on
            // anything else.
            int[] IDs = new int[]{Integer.parseInt(mondayButton.getTag().toString()),
                    Integer.parseInt(tuesdayButton.getTag().toString()),
                    Integer.parseInt(wednesdayButton.getTag().toString()),
                    Integer.parseInt(thursdayButton.getTag().toString()),
                    Integer.parseInt(fridayButton.getTag().toString()),
                    Integer.parseInt(saturdayButton.getTag().toString()),
                    Integer.parseInt(sundayButton.getTag().toString())};
            int sum = 0;
            for (int i = 0; i < IDs.length; i++) {
                // Button i adds 2 to the power i; for example, Monday and Wednesday on give 1 + 4
                // = 5. The double result is narrowed back to int by the compound assignment.
                sum += IDs[i] * Math.pow(2, i);
            }

            repeatDays = new Alarm.DaysOfWeek(sum);
            updateNextAlarmText(getBaseContext(), alarmHour, alarmMinute, repeatDays);
        }
    }

    /**
     * Opens the ringtone chooser.
     */
    private void chooseAlert() {
        // Always goes through the local chooser, which falls back to the system picker if it
        // cannot start.
        startShowRingActivity();
    }

    /**
     * Handles the result of the storage permission request.
     *
     * @param requestCode  PERMISSION_REQUEST_CODE for the storage permissions.
     * @param permissions  Permissions.
     * @param grantResults Results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty result array means the request was interrupted, and the activity finishes.
        if (grantResults.length <= 0) {    // permission interrupted
            finish();
            return;
        }

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Each denied permission shows a toast and finishes the activity. Granted ones
                // need no action.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        TraceLog.debug("permission not granted: " + permissions[i]);
                        Toast.makeText(this, R.string.denied_required_permission, Toast
                                .LENGTH_SHORT).show();
                        finish();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Start a ringtone-picker program to choose a ringtone.
     */
    protected void startRingtonePicker() {
        // Asks for alarm sounds only, without the default and silent entries.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);

        List<ResolveInfo> appList = getPackageManager().queryIntentActivities(intent, 0);
        // When no app handles the full intent, a bare picker intent is used instead, dropping the
        // three extras above.
        if (appList == null || appList.size() == 0) {
            intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        }

        TraceLog.debug("mAlert:" + alertUri);
        // The current uri is added after the fallback choice, so either form of the intent carries
        // it.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alertUri);
        startActivityForResult(intent, RINGTONE_REQUEST);
    }

    /**
     * Start the local ringtone chooser, falling back to the system picker.
     */
    private void startShowRingActivity() {
        try {
            // The chooser receives the current alertWay, so it can open on the right kind of
            // sound.
            Intent mIntent = new Intent();
            mIntent.setClass(SetAlarmOld.this, ShowRingActivity.class);
            mIntent.putExtra("ring_key", 9);
            mIntent.putExtra("alertway", alertWay);

            // The global edition hides the wanghong choice in the chooser.
            if (XtimeUtils.isGlobalEdition()) {
                mIntent.putExtra(WangHongHelper.KEY_WANGHONG_VISIBLE_FLAG, false);
            }

            if (WANGHONG_ALERT_WAY != alertWay) {
                // A null alertUri makes this call throw, and the catch below then opens the system
                // picker.
                String alarmFilePath = RingtoneUtils.getRingPath(getBaseContext(), alertUri.toString());

                if (null != alarmFilePath && !"".equals(alarmFilePath)) {
                    if (!alarmFilePath.startsWith("file://") || !alarmFilePath.startsWith
                            ("content:")) {
                        alarmFilePath = "file://" + alarmFilePath;
                    }
                } else {
                    TraceLog.debug("AlarmPreference alarmFilePath == null");
                    alarmFilePath = alertUri.toString();
                }

                mIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        null != alarmFilePath ?
                                Uri.parse(alarmFilePath) : Uri.EMPTY);
                TraceLog.debug("alarmFilePath = " + alarmFilePath);
            } else {
                mIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.EMPTY);
                mIntent.putExtra(WangHongHelper.KEY_WANGHONG_URI_FLAG, true);
            }

            // The device's alarm-alert setting is passed as the chooser's default uri, or
            // Uri.EMPTY when it is unset.
            String defaultAlarm = Settings.System
                    .getString(getBaseContext().getContentResolver(),
                            Settings.System.ALARM_ALERT);

            Uri test = Uri.EMPTY;
            if (defaultAlarm != null) {
                test = Uri.parse(defaultAlarm);
            }

            TraceLog.debug("alarmUri : " + test);
            mIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, test);

            startActivityForResult(mIntent, RINGTONE_REQUEST);
        } catch (Exception e) {
            TraceLog.debug("startShowRingActivity:" + e.getMessage());
            startRingtonePicker();
        }
    }

    private void showNameDialog() {
        // Cancelable is set to false before create and back to true before show, so the shown
        // dialog can be dismissed with back or an outside tap.
        QKAlertDialog.Builder builder = new QKAlertDialog.Builder(SetAlarmOld.this);
        // 设置不能通过点返回键 、点屏幕的方式取消
        builder.setCancelable(false);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // 对话框上的输入框
        final View view = layoutInflater.inflate(R.layout.alarm_name, null);
        builder.setTitle(getString(R.string.label));
        builder.setView(view);

        // 初始化对话框输入框
        nameEditText = (EditText) view.findViewById(R.id.alarm_name);
        // The editor starts with the current name summary.
        nameEditText.setText(nameSummary.getText().toString());
        // 设置输入文字颜色
        int color = getResources().getColor(R.color.black);
        nameEditText.setTextColor(color);

        builder.setIcon(0);
        builder.setPositiveButton(getString(com.norrinix.loader.R.string.ok), new DialogInterface.OnClickListener() {
            // OK copies the text into the summary only. The alarm itself is written later by
            // saveAlarm.
            public void onClick(DialogInterface dialog, int whichButton) {
                // 取得输入框内容，设为摘要
                nameSummary.setText(nameEditText.getText().toString());
                // 隐藏系统键盘
                inputMethodManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cal_button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 隐藏系统键盘
                        inputMethodManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                    }
                });
        builder.create();
        // 设置可以通过点返回键 、点屏幕的方式取消
        builder.setCancelable(true);
        // nameDialog is kept so onDestroy can dismiss it and uiHandler can check whether it is
        // showing.
        nameDialog = builder.show();
        // 输入框长度限制
        nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        // The length filter caps the name at 16 characters, and the watcher shows the length tip
        // on any change that leaves the text at that cap.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.length() >= 16) {
                    Toast.makeText(getApplicationContext(), R.string.length_tip,
                                    Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //
        // Toggle input method
        //
        nameEditText.setFocusable(true);
        nameEditText.requestFocus();
        // Runs after requestFocus, so a focused editor toggles the keyboard on and an unfocused
        // one hides it.
        toggleInputMethod(nameEditText.isFocused(), nameEditText);
    }

    /**
     * Created as a field, so it binds to the looper of the thread that constructs the activity,
     * which is the main thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TraceLog.debug("mHandler handleMessage msg.what:" + msg.what);
            switch (msg.what) {
                // Refocuses the editor and shows the keyboard after 300 ms, only while the name
                // dialog exists and is showing.
                case 2: // show the keyboard for the name editor
                    if (null != nameEditText && null != nameDialog && nameDialog.isShowing()) {
                        nameEditText.setFocusable(true);
                        nameEditText.requestFocus();

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                InputMethodManager inputManager = (InputMethodManager)
                                        nameEditText.getContext().getSystemService(
                                                Context.INPUT_METHOD_SERVICE);

                                inputManager.showSoftInput(nameEditText, 0);
                            }
                        }, 300);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // 显示、隐藏(键盘)
    private void toggleInputMethod(final boolean func, final EditText edt) {
        // func true toggles the soft keyboard, which shows it when it is hidden. false hides it
        // from edt's window. Both actions run after 300 ms on a new handler.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) edt.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                if (func) {
                    inputManager.toggleSoftInput(0,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                } else {
                    inputManager.hideSoftInputFromWindow(edt.getWindowToken(), 0);
                }
            }
        }, 300);
    }

    /**
     * Filled once in onCreate from the holiday cache and used by every updateNextAlarmText call.
     */
    private HolidayPreferences holidayInfo;

    /**
     * Splits the time to the next trigger into days, hours and minutes and shows only the leading
     * non-zero units. For example, 50 minutes away hides the day and hour views and shows "50"
     * minutes.
     */
    private void updateNextAlarmText(Context context, int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
        // alarm time
        long targetMillis = AlarmHelper.computeNextAlarmTime(holidayInfo, hour, minute, daysOfWeek)
                .getTimeInMillis();
        long diff = targetMillis - System.currentTimeMillis();

        // If the alarm is within a minute, the untilTime is 0
        long untilHour = diff / 3600000;
        // Worked example: a 30,000 ms diff gives 0 for hours, minutes and days, so the branch
        // below shows "1" minute in place of "0".
        long untilMin = diff / 1000 / 60 % 60;
        long untilDay = untilHour / 24;
        untilHour %= 24;
        boolean isShowDay = untilDay > 0;
        boolean isShowHour = untilHour > 0;
        boolean isShowMin = untilMin > 0;

        nextAlarmText.setVisibility(View.VISIBLE);

        // Anything under a minute away is shown as one minute with the day and hour views hidden.
        if (!isShowDay && !isShowHour && untilMin < 1) {
            nextAlarmText.setText(R.string.setalarm_onemin);
            minuteCountText.setText("1");
            minuteUnitText.setText(R.string.next_alarm_min);
            minuteCountText.setVisibility(View.VISIBLE);
            minuteUnitText.setVisibility(View.VISIBLE);
            dayCountText.setVisibility(View.GONE);
            dayUnitText.setVisibility(View.GONE);
            hourCountText.setVisibility(View.GONE);
            hourUnitText.setVisibility(View.GONE);
            return;
        } else {
            dayCountText.setText("" + untilDay);
            dayUnitText.setText(R.string.next_alarm_day);
            hourCountText.setText("" + untilHour);
            hourUnitText.setText(R.string.next_alarm_hour);
            minuteCountText.setText("" + untilMin);
            minuteUnitText.setText(R.string.next_alarm_min);

            nextAlarmText.setText(R.string.setalarm_text);
            // Days showing also shows hours and minutes, even when they are 0. Hours showing also
            // shows minutes.
            if (isShowDay) {
                dayCountText.setVisibility(View.VISIBLE);
                dayUnitText.setVisibility(View.VISIBLE);
                hourCountText.setVisibility(View.VISIBLE);
                hourUnitText.setVisibility(View.VISIBLE);
                minuteCountText.setVisibility(View.VISIBLE);
                minuteUnitText.setVisibility(View.VISIBLE);
            } else if (isShowHour) {
                dayCountText.setVisibility(View.GONE);
                dayUnitText.setVisibility(View.GONE);
                hourCountText.setVisibility(View.VISIBLE);
                hourUnitText.setVisibility(View.VISIBLE);
                minuteCountText.setVisibility(View.VISIBLE);
                minuteUnitText.setVisibility(View.VISIBLE);
            } else if (isShowMin) {
                dayCountText.setVisibility(View.GONE);
                dayUnitText.setVisibility(View.GONE);
                hourCountText.setVisibility(View.GONE);
                hourUnitText.setVisibility(View.GONE);
                minuteCountText.setVisibility(View.VISIBLE);
                minuteUnitText.setVisibility(View.VISIBLE);
            }
        }

        // For the "my" language code, the whole countdown, including its heading, is hidden after
        // being filled.
        String locale = Locale.getDefault().getLanguage();
        if ("my".equals(locale)) {
            dayCountText.setVisibility(View.GONE);
            dayUnitText.setVisibility(View.GONE);
            hourCountText.setVisibility(View.GONE);
            hourUnitText.setVisibility(View.GONE);
            minuteCountText.setVisibility(View.GONE);
            minuteUnitText.setVisibility(View.GONE);
            nextAlarmText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a new alarm, and true when the stored row is missing or any field,
     * including the normalised alert string, differs.
     */
    private boolean isAlarmChanged() {
        String name = nameSummary.getText().toString();
        // getAlertString gives the same string saveAlarm would store, so the alert compares fairly
        // with the stored value. It may also reset alertUri as a side effect.
        String filePath = getAlertString(this);
        // 改变闹铃情况
        boolean isAlarmChange = false;

        // 新建闹钟时不算改变
        if (-1 == alarmId) {
            TraceLog.debug("isAlarmChange: getCreatAlarm()---mId=-1");
            return false;
        }

        // A row that has since been deleted counts as changed, so back asks whether to save it
        // again.
        Alarm alarm = AlarmHelper.getAlarmById(getContentResolver(), alarmId);
        if (null == alarm) {
            return true;
        }

        // Every edited field is compared, including the volumes and alertWay, which this screen
        // only carries through unchanged.
        if (alarm.enabled != alarmEnabled || alarm.hour != alarmHour
                || alarm.minutes != alarmMinute
                || alarm.daysOfWeek.getBits() != repeatDays
                .getBits()
                || alarm.vibrate != (this.vibrate)
                || !alarm.label.equals(name)
                || !alarm.alert.toString().equals(filePath)
                || (alarm.volume != alarmVolume
                || alarm.volumehover != alarmVolumeHover || alarm.alertway != alertWay)) {

            isAlarmChange = true;
        }

        TraceLog.debug("isAlarmChange() :" + isAlarmChange);

        return isAlarmChange;
    }

    /**
     * 设置周循环按钮状态的函数
     *
     * @param index 0-6为周一至周日，其余为不合法情况
     */
    void setDayButtonState(int index, boolean on) {
        // Background, text colour and tag are set together. The tag is what onClick's bit sum
        // reads.
        switch (index) {
            case 0:
                if (on) {
                    mondayButton.setBackgroundResource(R.drawable.week_focused);
                    mondayButton.setTag("1");
                    mondayButton.setTextColor(focusedTextColor);
                } else {
                    mondayButton.setBackgroundResource(R.drawable.week_on);
                    mondayButton.setTag("0");
                    mondayButton.setTextColor(normalTextColor);
                }
                break;
            case 1:
                if (on) {
                    tuesdayButton.setBackgroundResource(R.drawable.week_focused);
                    tuesdayButton.setTag("1");
                    tuesdayButton.setTextColor(focusedTextColor);
                } else {
                    tuesdayButton.setBackgroundResource(R.drawable.week_on);
                    tuesdayButton.setTag("0");
                    tuesdayButton.setTextColor(normalTextColor);
                }
                break;
            case 2:
                if (on) {
                    wednesdayButton.setBackgroundResource(R.drawable.week_focused);
                    wednesdayButton.setTag("1");
                    wednesdayButton.setTextColor(focusedTextColor);
                } else {
                    wednesdayButton.setBackgroundResource(R.drawable.week_on);
                    wednesdayButton.setTag("0");
                    wednesdayButton.setTextColor(normalTextColor);
                }
                break;
            case 3:
                if (on) {
                    thursdayButton.setBackgroundResource(R.drawable.week_focused);
                    thursdayButton.setTag("1");
                    thursdayButton.setTextColor(focusedTextColor);
                } else {
                    thursdayButton.setBackgroundResource(R.drawable.week_on);
                    thursdayButton.setTag("0");
                    thursdayButton.setTextColor(normalTextColor);
                }
                break;
            case 4:
                if (on) {
                    fridayButton.setBackgroundResource(R.drawable.week_focused);
                    fridayButton.setTag("1");
                    fridayButton.setTextColor(focusedTextColor);
                } else {
                    fridayButton.setBackgroundResource(R.drawable.week_on);
                    fridayButton.setTag("0");
                    fridayButton.setTextColor(normalTextColor);
                }
                break;
            case 5:
                if (on) {
                    saturdayButton.setBackgroundResource(R.drawable.week_focused);
                    saturdayButton.setTag("1");
                    saturdayButton.setTextColor(focusedTextColor);
                } else {
                    saturdayButton.setBackgroundResource(R.drawable.week_on);
                    saturdayButton.setTag("0");
                    saturdayButton.setTextColor(normalTextColor);
                }
                break;
            case 6:
                if (on) {
                    sundayButton.setBackgroundResource(R.drawable.week_focused);
                    sundayButton.setTag("1");
                    sundayButton.setTextColor(focusedTextColor);
                } else {
                    sundayButton.setBackgroundResource(R.drawable.week_on);
                    sundayButton.setTag("0");
                    sundayButton.setTextColor(normalTextColor);
                }
                break;
            default:
                break;
        }
    }

    /**
     * All seven buttons are greyed and their tags set to "0" whatever the argument is. enabled
     * only controls whether they can be clicked.
     */
    protected void setDayButtonsEnabled(boolean enabled, int textColor) {
        mondayButton.setBackgroundResource(R.drawable.week_disable);
        mondayButton.setTag("0");
        mondayButton.setTextColor(disabledTextColor);
        tuesdayButton.setBackgroundResource(R.drawable.week_disable);
        tuesdayButton.setTag("0");
        tuesdayButton.setTextColor(disabledTextColor);
        wednesdayButton.setBackgroundResource(R.drawable.week_disable);
        wednesdayButton.setTag("0");
        wednesdayButton.setTextColor(disabledTextColor);
        thursdayButton.setBackgroundResource(R.drawable.week_disable);
        thursdayButton.setTag("0");
        thursdayButton.setTextColor(disabledTextColor);
        fridayButton.setBackgroundResource(R.drawable.week_disable);
        fridayButton.setTag("0");
        fridayButton.setTextColor(disabledTextColor);
        saturdayButton.setBackgroundResource(R.drawable.week_disable);
        saturdayButton.setTag("0");
        saturdayButton.setTextColor(disabledTextColor);
        sundayButton.setBackgroundResource(R.drawable.week_disable);
        sundayButton.setTag("0");
        sundayButton.setTextColor(disabledTextColor);

        mondayButton.setClickable(enabled);
        tuesdayButton.setClickable(enabled);
        wednesdayButton.setClickable(enabled);
        thursdayButton.setClickable(enabled);
        fridayButton.setClickable(enabled);
        saturdayButton.setClickable(enabled);
        sundayButton.setClickable(enabled);
    }


    /**
     * Gets the user-displayed string for a given {@link Uri}.
     *
     * @param context The context to use.
     * @param uri     The {@link Uri} to get the title for.
     * @return A {@link CharSequence} with the user-displayed title for the
     *         {@link Uri}, without its file extension, or {@code null} if no
     *         context is given.
     */
    public CharSequence getRingtoneTitle(Context context, Uri uri) {
        // Returns null with no context. Otherwise it starts from the default-ringtone title and
        // refines it by the uri's authority or scheme, and it may overwrite alertUri along the
        // way.
        if (context == null) {
            TraceLog.debug("Unable to update ringtone name, no context provided");
            return null;
        }
        CharSequence tempTitle = context.getResources().getString(R.string.default_ringtone);

        // A null uri gives the unknown-ringtone title, which setAlertUri treats as a reason to
        // switch to the default sound.
        if (uri == null) {
            tempTitle = context.getResources().getString(R.string.Unknown_ringtone);
        } else {
            Cursor cursor = null;
            try {
                // Media store uris are queried for their TITLE column.
                if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                    cursor = context.getContentResolver().query(uri,
                            new String[] { MediaStore.Audio.Media.TITLE }, null, null, null);
                } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    // A settings uri, such as the default alarm setting, is read for its stored
                    // VALUE to find the sound it points at.
                    if (Settings.AUTHORITY.equals(uri.getAuthority())) {
                        try {
                            Cursor valueCursor = context.getContentResolver().query(uri,
                                    new String[]{Settings.System.VALUE}, null,
                                    null, null);
                            // A missing or empty row gives an empty path, which falls through to
                            // the alarm-alert uri below.
                            String defPath = (valueCursor == null || !valueCursor
                                    .moveToFirst()) ? "" : valueCursor.getString(0);
                            Uri defUri;
                            if (defPath != null && !"".equals(defPath)) {

                                defUri = Uri.parse(defPath);
                                // A media store target uses that entry's TITLE.
                                if (MediaStore.AUTHORITY.equals(defUri.getAuthority())) {
                                    Cursor titleCursor = context.getContentResolver()
                                            .query(defUri,
                                                    new String[]{MediaStore.Audio.Media.TITLE},
                                                    null, null, null);
                                    if (titleCursor != null && titleCursor.moveToFirst()) {
                                        tempTitle = titleCursor.getString(0);
                                    }
                                    if (titleCursor != null) {
                                        titleCursor.close();
                                    }
                                } else if (defPath.startsWith("content")) {
                                    // A non-media content target is turned into a file path, and
                                    // the title becomes the file name after the last "/". With no
                                    // path, the alarm-alert uri is used.
                                    defPath = XtimeUtils.getPathFromUri(Uri
                                            .parse(defPath));

                                    if (defPath != null && !"".equals(defPath)) {
                                        defUri = Uri.parse(defPath);
                                        // Show the file name as the title
                                        int index = defPath.lastIndexOf("/");
                                        tempTitle = defPath.subSequence(index + 1, defPath.length());
                                    } else {
                                        defUri = XtimeUtils.getAlarmAlertUri(context);
                                    }
                                } else if (defPath.startsWith("file")) {
                                    // A file target keeps the default-ringtone title.
                                    defUri = Uri.parse(defPath);
                                    tempTitle = context.getResources().getString(R.string.default_ringtone);
                                } else {
                                    defUri = uri;
                                }
                            } else {
                                defUri = XtimeUtils.getAlarmAlertUri(context);
                            }
                            // Whatever target was found replaces alertUri.
                            alertUri = defUri;
                        } catch (Exception e) {
                            TraceLog.debug("get Settings.System.VALUE , error: "
                                    + e.getMessage());
                        }
                    } else {
                        // Other content uris are asked for their display name.
                        cursor = context
                                .getContentResolver()
                                .query(uri,
                                        new String[]{
                                                OpenableColumns.DISPLAY_NAME}, null,
                                        null, null);
                    }
                } else if(uri.toString().startsWith("file://") || uri.toString().startsWith
                        ("/system/")) {
                    String str = uri.toString();
                    int index = str.lastIndexOf("/");
                    // lastIndexOf("/") is never -1 here, because both accepted prefixes contain
                    // "/".
                    int pointIndex = str.lastIndexOf(".");
                    // Title is the file name without its extension, for example "/system/a/b.ogg"
                    // gives "b". A path with no dot after the last "/" keeps the whole file name.
                    tempTitle = pointIndex > index ? str.substring(index + 1, pointIndex)
                            : str.substring(index + 1);
                }
                // A found row supplies the title.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        tempTitle = cursor.getString(0);
                    }
                    // A query that matches no row falls back to the first alarm-alert entry. Its
                    // TITLE becomes the title, and its DATA path replaces alertUri.
                    if (cursor.getCount() == 0) { // If ringtone doesn't exist, use default ring
                        Cursor defaultCursor = XtimeUtils.queryAlarmAlertCursor(context);
                        int dataIndex = defaultCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                        int displayNameIndex = defaultCursor.getColumnIndexOrThrow(MediaStore.Audio
                                .Media.TITLE);
                        int fileNameIndex = defaultCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                        String alertPath = null;
                        if (defaultCursor.moveToFirst()) {
                            // Getting the uri and the path.
                            alertPath = defaultCursor.getString(dataIndex);
                            tempTitle = defaultCursor.getString(displayNameIndex);
                            if (TextUtils.isEmpty(tempTitle)) {
                                tempTitle = defaultCursor.getString(fileNameIndex);
                            }
                        }
                        alertUri = Uri.parse(alertPath);
                    }
                }
            } catch (SQLiteException e) {
                // Unknown title for the ringtone
                TraceLog.debug("Unknown title for the ringtone: " + e.getMessage());
            } catch (IllegalArgumentException e) {
                // Some other error retrieving the column from the
                // provider
                TraceLog.debug("Some other error retrieving the column from the provider: " +
                        e.getMessage());
            } finally {
                // Only the main cursor is closed here.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // The last extension is stripped; for example "Morning.ogg" becomes "Morning" and "a.b.c"
        // becomes "a.b". This also applies to display names, file names and media titles.
        if (tempTitle != null && tempTitle.toString().contains(".")) {
            String tmp = tempTitle.toString();
            tempTitle = tempTitle.subSequence(0, tmp.lastIndexOf("."));
        }
        return tempTitle;
    }

    private String getSavedMusicUri() {
        // The default alarm uri is both the preference fallback and the replacement for an
        // unusable file.
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        SharedPreferences preferences = getSharedPreferences("com.dalrira.android.xtime_preferences",
                Context.MODE_PRIVATE);

        // The value may also be one of the marker keys, which initFromIntent checks for.
        String musicPath = preferences.getString("music_path", alert.toString());
        if(musicPath.startsWith("file://")) {
            File file = new File(musicPath.replaceFirst("file://", ""));
            if (file.exists()) {
                alert = RingtoneUtils.getUriFromPath(this, musicPath.replaceFirst("file://", ""));
                if (alert == null) {
                    Uri def = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    alert = def;
                }
            } else {
                Uri def = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                alert = def;
            }
            musicPath = alert.toString();
        }

        return musicPath;
    }

    private void saveMusicType(String type) {
        SharedPreferences.Editor editor = getSharedPreferences("com.dalrira.android.xtime_preferences",
                Context.MODE_PRIVATE).edit();
        // apply writes the preference in the background without waiting.
        editor.putString("music_type", type);
        editor.apply();
    }

    private String getSavedMusicType() {
        SharedPreferences preferences = getSharedPreferences("com.dalrira.android.xtime_preferences",
                Context.MODE_PRIVATE);
        // The default "3" matches neither the record key nor the music key, so a new alarm keeps
        // its starting alertWay.
        String type = preferences.getString("music_type", "3");
        if(type.startsWith("file://")) {
            Uri alert;
            File file = new File(type.replaceFirst("file://", ""));
            if (file.exists()) {
                alert = RingtoneUtils.getUriFromPath(this, type.replaceFirst("file://", ""));
                if (alert == null) {
                    Uri def = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    alert = def;
                }
            } else {
                Uri def = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                alert = def;
            }
            type = alert.toString();
        }
        return type;
    }

    private void showRepeatDialog() {
        final String[] items = getResources().getStringArray(R.array.setalarm_repeat_items_older);

        // Maps the current bits to the pre-checked item. Holiday maps to the custom item, and any
        // other mix of days passes 4, a position none of the named items uses.
        int bits = repeatDays.getBits();
        int choice;

        switch (bits) {
            case REPEAT_NONE:
                choice = REPEAT_ITEM_NEVER;
                break;
            case REPEAT_EVERY_DAY:
                choice = REPEAT_ITEM_EVERY_DAY;
                break;
            case REPEAT_WEEKDAYS:
                choice = REPEAT_ITEM_WEEKDAYS;
                break;
            case REPEAT_HOLIDAY:
                choice = REPEAT_ITEM_CUSTOM;
                break;
            default:
                choice = 4;
                break;
        }

        new QKAlertDialog.Builder(SetAlarmOld.this).setTitle(getString(R.string.alarm_repeat_title))
                .setIcon(0).setSingleChoiceItems(items, choice, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case 0: // everyday
                                // Every day and never set the bits and summary directly. Weekdays
                                // also refreshes the countdown.
                                repeatDays = new Alarm.DaysOfWeek(REPEAT_EVERY_DAY);
                                repeatSummary.setText(items[whichButton]);
                                dialog.dismiss();
                                break;
                            case 1: // repeat on Mon. Tue. Wen. Thur. Fri.
                                repeatDays = new Alarm.DaysOfWeek(REPEAT_WEEKDAYS);
                                updateNextAlarmText(getBaseContext(), alarmHour, alarmMinute, repeatDays);
                                repeatSummary.setText(items[whichButton]);
                                dialog.dismiss();
                                break;
                            case 2: // never
                                repeatDays = new Alarm.DaysOfWeek(REPEAT_NONE);
                                repeatSummary.setText(items[whichButton]);
                                dialog.dismiss();
                                break;
                            case 3: // custom
                                // Custom closes this dialog and opens the per-day dialog, which
                                // sets the bits only when OK is pressed.
                                dialog.dismiss();
                                showRepeatDaysDialog();
                                break;
                            default:
                                break;
                        }
                    }
                }).setCancelable(true).show();
    }

    private void showRepeatDaysDialog() {
        int bits = repeatDays.getBits();
        String[] items = getResources().getStringArray(R.array.setalarm_repeat_days);
        // All days start unchecked, and the holiday value keeps them that way instead of decoding
        // its eight bits.
        repeatChecked = new boolean[]{false, false, false, false, false, false, false};

        if (REPEAT_HOLIDAY != bits) {
            for (int daynum = 0; daynum < 7; daynum++) {
                if (((1 << daynum) & bits) != 0) {
                    repeatChecked[daynum] = true;
                } else {
                    repeatChecked[daynum] = false;
                }
            }
        }

        new QKAlertDialog.Builder(SetAlarmOld.this).setTitle(getString(R.string
                .alarm_repeat_title))
                .setMultiChoiceItems(items, repeatChecked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton,
                                                boolean isChecked) {
                                // Only the shared array changes while the dialog is open.
                                // repeatDays is rebuilt from it on OK.
                                repeatChecked[whichButton] = isChecked;
                            }
                        }).setPositiveButton(getString(com.norrinix.loader.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Day j adds 2 to the power j; for example, Saturday and Sunday
                                // checked give 32 + 64 = 96.
                                int[] IDs = new int[7];

                                for (int j = 0; j < 7; j++) {
                                    if (repeatChecked[j]) {
                                        IDs[j] = 1;
                                    } else {
                                        IDs[j] = 0;
                                    }
                                }

                                int sum = 0;
                                for (int i = 0; i < IDs.length; i++) {
                                    sum += IDs[i] * Math.pow(2, i);
                                }

                                repeatDays = new Alarm.DaysOfWeek(sum);
                                String summary = repeatDays.getRepeatDescription(
                                        getBaseContext(), false);

                                // An empty description leaves the previous summary text in place.
                                if (null != summary && 0 != summary.length()) {
                                    repeatSummary.setText(summary);
                                }
                            }
                        }).setNegativeButton(getString(R.string.cal_button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).setCancelable(true).show();
    }
}
