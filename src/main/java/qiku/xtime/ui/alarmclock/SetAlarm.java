/*
 * Drives the screen that creates or edits one alarm. loadAlarmFromIntent either copies a stored
 * alarm into the activity's fields or builds defaults from the current time and the last sound
 * picked. The time picker, the weekday buttons, the holiday switch, the name dialog and the sound
 * chooser then edit those same fields, and each schedule change refreshes the countdown text.
 * saveAlarm turns the fields into one AlarmHelper update or insert, cancels the alarm's
 * notification and stops the alert service if this alarm is the one ringing. Weekday selection
 * lives in the button tags "0"/"1" and is folded into a DaysOfWeek mask with Monday as bit 0.
 */
package qiku.xtime.ui.alarmclock;

import android.Manifest;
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
import android.os.Message;
import android.provider.MediaStore;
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
import android.view.WindowManager;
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

import qiku.xtime.logic.holiday.HolidayPreferences;
import qiku.xtime.logic.holiday.HolidayUtils;
import qiku.xtime.logic.utils.RingtoneUtils;
import qiku.xtime.logic.utils.TypefaceManager;
import qiku.xtime.logic.utils.WeakHandler;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.base.StatusBarActivity;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.showring.ShowRingActivity;
import qiku.xtime.ui.view.SelectTopBar;
import qiku.xtime.ui.wanghong.WangHongHelper;

/**
 * Acts as the click listener for the name, repeat and sound rows and for the seven weekday
 * buttons. The WeakHandler callback it implements receives messages but does nothing with them.
 */
public class SetAlarm extends StatusBarActivity implements View.OnClickListener, WeakHandler.WeakHandlerCallback {

    /**
     * Codes stored with an alarm as its alertway. ALERT_HOLIDAY, ALERT_OTHER and ALERT_SYSTEM
     * reuse the values 3, 4 and 1, so a stored code cannot tell them apart from ALERT_WANGHONG,
     * ALERT_MUSIC and ALERT_DEFAULT.
     */
    public static final int ALERT_RANDOM = 0;
    public static final int ALERT_DEFAULT = 1;
    public static final int ALERT_FILE = 2;
    public static final int ALERT_WANGHONG = 3;
    public static final int ALERT_MUSIC = 4;
    public static final int ALERT_RECORD = 5;
    public static final int ALERT_HOLIDAY = 3;
    public static final int ALERT_OTHER = 4;
    public static final int ALERT_SYSTEM = 1;

    /**
     * Masks for daysOfWeek. 0 means no repeat days. 255 sets all eight low bits and serves as the
     * holiday-switch marker, which applyAlarm and onClick test for exact equality.
     */
    private static final int NO_DAYS = 0;
    private static final int ALL_DAYS = 255;

    /**
     * Only applyAlarm assigns this, from the loaded alarm. saveAlarm writes it back unchanged, and
     * a new alarm keeps the int default 0.
     */
    private int volumeHover;
    private QkSwitch vibrateSwitch;
    private SelectTopBar topBar;
    private QkSwitch holidaySwitch;
    private EditText nameEdit;
    private QKAlertDialog nameDialog;
    private InputMethodManager inputMethodManager;
    private MenuItem deleteMenuItem;
    private QKAlertDialog saveDialog;
    /**
     * A value of -1 means the screen is creating a new alarm. saveAlarm replaces it with the id
     * returned by insertAlarm.
     */
    private int alarmId;
    /**
     * Copied from an edited alarm, but saveAlarm sets it to true before writing, so every saved
     * alarm is enabled.
     */
    private boolean enabled;
    private int hour;
    private int minute;
    private boolean is24Hour;
    private TimePicker timePicker;
    private TextView alarmNameText;
    /**
     * The sense is inverted. 0 means vibration on (switch checked) and 1 means off, as the vibrate
     * switch listener and loadAlarmFromIntent both use it.
     */
    private int vibrate;
    /**
     * New alarms start at 7. An edited alarm keeps its stored value, because nothing on this
     * screen changes it.
     */
    private int volume;
    /**
     * Bit i stands for weekday button i, Monday at bit 0 through Sunday at bit 6. onClick builds
     * the mask this way and applyAlarm reads it the same way.
     */
    private Alarm.DaysOfWeek daysOfWeek = new Alarm.DaysOfWeek(NO_DAYS);
    private LinearLayout nameSetLayout;
    private LinearLayout repeatLayout;
    private LinearLayout musicChooseLayout;
    private TextView holidayTitleText;
    private TextView nextAlarmText;
    private TextView musicSummaryText;
    private View wanghongIcon;

    /**
     * Starts as an empty Uri and is replaced only by a request-4 activity result. saveAlarm stores
     * it as a string.
     */
    private Uri background = Uri.parse("");
    /**
     * The current alarm sound. setAlert, getAlertString, applyAlertDisplay and getRingtoneTitle
     * can all reassign it as a side effect, so reading the display title can change what is saved.
     */
    private Uri alertUri;
    /**
     * Holds one of the ALERT_* codes. It selects the summary text and the wanghong icon, and it is
     * saved with the alarm.
     */
    private int alertWay = ALERT_DEFAULT;
    private final int REPEAT_NONE = 0;
    private final int REPEAT_ONCE = 1;
    private AudioManager audioManager;

    private WeakHandler alarmHandler = new WeakHandler(this);
    private final int DAYS_IN_WEEK = 7;
    /**
     * These strings are stored as preference values, not used as preference keys. lastWanghongKey
     * goes into "music_path" to mark a wanghong choice, and the other three go into "music_type".
     */
    private String lastWanghongKey = "key_last_wanghong";
    private String lastRecordKey = "key_last_record";
    private String lastMusicKey = "key_last_music";
    private String lastOtherKey = "key_last_other";
    /**
     * initViews overwrites the selected and unselected colours from resources. The disabled colour
     * keeps this literal.
     */
    int selectedTextColor = -1;
    int unselectedTextColor = 0xFF808080;
    int disabledTextColor = 0xAA808080;

    /**
     * A final field with a constant initializer, so it is a compile-time constant and can serve as
     * the case label in onRequestPermissionsResult.
     */
    final int permissionRequestCode = 64;
    /**
     * Each button's tag holds "0" or "1" for its selection. onClick parses all seven tags with
     * Integer.parseInt, so every tag must hold one of those strings before a weekday is tapped.
     */
    protected Button mondayButton;
    protected Button tuesdayButton;
    protected Button wednesdayButton;
    protected Button thursdayButton;
    protected Button fridayButton;
    protected Button saturdayButton;
    protected Button sundayButton;
    /**
     * Set to true once a save has been issued, so time-picker callbacks that arrive while the
     * activity finishes no longer touch hour, minute or the countdown.
     */
    private boolean saving = false;

    /**
     * Holiday data passed to computeNextAlarmTime by updateNextAlarmText. It is loaded once in
     * onCreate.
     */
    private HolidayPreferences holidayInfo;
    /**
     * Decides whether leaving by the back key should ask to save.
     */
    private boolean isAlarmChanged() {
        String label = alarmNameText.getText().toString();
        // The alert string is normalised the same way saveAlarm stores it, so it can be compared
        // with the stored alert text. Building it can replace alertUri with the default.
        String alert = getAlertString(this);

        // A new alarm reports no change, so back on the add screen finishes without a prompt even
        // after edits.
        if (-1 == alarmId) {
            TraceLog.debug("isAlarmChange: getCreatAlarm()---mId=-1");
            return false;
        } else {
            Alarm alarm = AlarmHelper.getAlarmById(getContentResolver(), alarmId);
            if (null == alarm) {
                // A stored row that has disappeared counts as changed, which brings up the save
                // dialog.
                return true;
            }

            boolean ischange = false;
            // Compares every value saveAlarm writes except background. For example, renaming the
            // label alone makes the result true.
            if (alarm.enabled != enabled || alarm.hour != hour
                    || alarm.minutes != minute
                    || alarm.daysOfWeek.getBits() != daysOfWeek.getBits()
                    || alarm.vibrate != vibrate
                    || !alarm.label.equals(label)
                    || !alarm.alert.toString().equals(alert)
                    || alarm.volume != volume
                    || alarm.volumehover != volumeHover
                    || alarm.alertway != alertWay) {
                ischange = true;
            }
            TraceLog.debug("isAlarmChange() :" + ischange);
            return ischange;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarmclock_setalarm);
        initTopBar();
        TypefaceManager.getInstance().applyDefaultTypeface();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (holidayInfo == null) {
            holidayInfo = HolidayUtils.getHolidayCache(this);
        }

        // The permission request is asynchronous, and setup continues regardless. A denial is
        // handled later in onRequestPermissionsResult, which closes the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int per = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED || per != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
        initViews();
        // Global and abroad builds hide the repeat row. The weekday buttons and the switches are
        // still wired.
        if(XtimeUtils.isGlobalEdition() || XtimeUtils.isAbroadBuild()){
            repeatLayout.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        // With no intent, nothing is loaded and no time listener is attached, so the picker does
        // not update hour or minute.
        if (null == intent) return;
        loadAlarmFromIntent(intent);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute, boolean isChanged) {
                // Ignores picker changes after a save so the saved values and the closing screen
                // stay as they were.
                if (saving) {
                    return;
                }
                hour = hourOfDay;
                SetAlarm.this.minute = minute;
                // Guards against a null mask, which applyAlarm can copy from an alarm, before
                // computing the countdown.
                if (daysOfWeek == null) {
                    daysOfWeek = new Alarm.DaysOfWeek(NO_DAYS);
                }
                updateNextAlarmText(getBaseContext(), hour, SetAlarm.this.minute, daysOfWeek);
            }
        });
    }

    /**
     * Wires the top bar buttons. The positive button saves and closes, and the negative button
     * closes without saving.
     */
    private void initTopBar() {
        topBar = (SelectTopBar) findViewById(R.id.topbar);
        topBar.setTitle(R.string.set_alarm);
        topBar.setPosButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveAlarm runs before the next-alarm flag is cleared because it reads that flag
                // to choose between update and insert. Clearing the flag first would turn an
                // insert into an update.
                saveAlarm();
                AlarmHelper.setNextAlarmTriggered(false);
                saving = true;
                if (!AlarmApplication.isUserExperience()) {
                    // Refreshes the shared alarm cursor after the write, except in user-experience
                    // mode.
                    AlarmApplication.refreshCursor();
                }
                SetAlarm.this.finish();
            }
        });
        topBar.setNegButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling only clears the next-alarm flag and hides the keyboard. Nothing is
                // written.
                if (AlarmHelper.getNextAlarmTriggered()) {
                    AlarmHelper.setNextAlarmTriggered(false);
                }
                if(getCurrentFocus() != null){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
               SetAlarm.this.finish();
            }
        });
    }


    /**
     * Returns false even after handling back. The back key is then not tracked, so its key-up
     * runs no onBackPressed() and the dialog decides whether to save.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys are not handled here. They fall through to the shared return false.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            boolean isalarmclockchange = isAlarmChanged();

            // Nothing changed (or a new alarm), so the screen closes at once. Otherwise a dialog
            // asks whether to save.
            if (!isalarmclockchange) {
                AlarmHelper.setNextAlarmTriggered(false);
                finish();
            } else {
                saveDialog = new QKAlertDialog.Builder(this)
                        .setTitle(getString(R.string.save_alarm))
                        .setMessage(getString(R.string.save_alarm_confirm))
                        .setPositiveButton(R.string.cal_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same order as the top-bar save: the save runs first because it
                                // reads the next-alarm flag.
                                saveAlarm();
                                AlarmHelper.setNextAlarmTriggered(false);
                                saving = true;
                                finish();
                            }
                        }).setNegativeButton(R.string.cal_button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Discards the edits. The flag is cleared only if it is set.
                                if (AlarmHelper.getNextAlarmTriggered()) {
                                    AlarmHelper.setNextAlarmTriggered(false);
                                }
                                finish();
                            }
                        }).create();
                saveDialog.show();
            }
        }
        return false;
    }

    /**
     * Binds the views and listeners. It must run before loadAlarmFromIntent, which writes into
     * these views.
     */
    private void initViews() {
        timePicker = (TimePicker) findViewById(R.id.timepicker_view);
        // Follows the system 12/24-hour setting. loadAlarmFromIntent applies it to the picker.
        is24Hour = DateFormat.is24HourFormat(getApplication());
        musicSummaryText = (TextView) findViewById(R.id.alert_music_summary);
        alarmNameText = (TextView) findViewById(R.id.alert_name_summary);
        musicChooseLayout = (LinearLayout) findViewById(R.id.alert__music_choose);
        nameSetLayout = (LinearLayout) findViewById(R.id.alarm__name_set);
        repeatLayout = (LinearLayout) findViewById(R.id.alarm_repeat);
        holidayTitleText = (TextView) findViewById(R.id.holidayalarm_title);
        nextAlarmText = (TextView) findViewById(R.id.next_alarm);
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
        selectedTextColor = getResources().getColor(R.color.topbar_tab_text_color_selected);
        unselectedTextColor = getResources().getColor(R.color.topbar_tab_text_color_unSelected);

        // Checked stores 0 and unchecked stores 1, matching the inverted sense of the vibrate
        // field.
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    vibrate = 0;
                } else {
                    vibrate = 1;
                }
            }
        });

        holidaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Holiday mode sets the mask to ALL_DAYS. The weekday buttons are drawn disabled
                // with their tags reset to "0" and are made unclickable, since the first argument
                // of setDaysDisabled is false.
                if (isChecked) {
                    daysOfWeek = new Alarm.DaysOfWeek(ALL_DAYS);
                    updateNextAlarmText(getBaseContext(), hour, minute, daysOfWeek);
                    setDaysDisabled(false, unselectedTextColor);
                } else {
                    // Leaving holiday mode clears every repeat day (mask 0) and makes the seven
                    // buttons clickable and unselected again. Any earlier weekday choice is lost.
                    daysOfWeek = new Alarm.DaysOfWeek(NO_DAYS);
                    updateNextAlarmText(getBaseContext(), hour, minute, daysOfWeek);
                    mondayButton.setClickable(true);
                    tuesdayButton.setClickable(true);
                    wednesdayButton.setClickable(true);
                    thursdayButton.setClickable(true);
                    fridayButton.setClickable(true);
                    saturdayButton.setClickable(true);
                    sundayButton.setClickable(true);

                    mondayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    mondayButton.setTextColor(unselectedTextColor);

                    tuesdayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    tuesdayButton.setTextColor(unselectedTextColor);

                    wednesdayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    wednesdayButton.setTextColor(unselectedTextColor);

                    thursdayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    thursdayButton.setTextColor(unselectedTextColor);

                    fridayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    fridayButton.setTextColor(unselectedTextColor);

                    saturdayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    saturdayButton.setTextColor(unselectedTextColor);

                    sundayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    sundayButton.setTextColor(unselectedTextColor);
               }
            }
        });

        // All of these clicks go to onClick, which tells them apart by view id.
        musicChooseLayout.setOnClickListener(this);
        nameSetLayout.setOnClickListener(this);
        repeatLayout.setOnClickListener(this);
        mondayButton.setOnClickListener(this);
        tuesdayButton.setOnClickListener(this);
        wednesdayButton.setOnClickListener(this);
        thursdayButton.setOnClickListener(this);
        fridayButton.setOnClickListener(this);
        saturdayButton.setOnClickListener(this);
        sundayButton.setOnClickListener(this);

        ScrollView scrollView = (ScrollView) findViewById(R.id.alarm_set_scrowview);
        // Hands the enclosing scroll view to the picker.
        timePicker.setParentScrollView(scrollView);
    }

    /**
     * Reads the "alarm_id" extra. An id whose row no longer exists is treated as -1, so the screen
     * falls back to adding a new alarm.
     */
    private void loadAlarmFromIntent(Intent intent) {
        alarmId = intent.getIntExtra("alarm_id", -1);
        TraceLog.debug("In SetAlarm, alarm id = " + alarmId);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (alarmId != -1 && AlarmHelper.getAlarmById(getContentResolver(), alarmId) == null) {
            alarmId = -1;
        }

        // The stored alarm is edited only when the next-alarm flag is clear. With the flag set,
        // the add-alarm defaults are used even for a valid id, and saveAlarm then inserts.
        if (-1 != alarmId && !AlarmHelper.getNextAlarmTriggered()) {
            topBar.setTitle(R.string.set_alarm);
            Alarm alarm = AlarmHelper.getAlarmById(getContentResolver(), alarmId);
            String alertString = alarm.alert.toString();
            // An alarm whose alert is "1q2w_AlarmTest" or whose label is "Create Alarm Test" gets
            // the system Mute.ogg file as its sound, provided that file exists.
            if (alertString.equals("1q2w_AlarmTest") || alarm.label.toString().equals("Create Alarm Test")) {
                String mute = "file:///system/media/audio/alarms/Mute.ogg";
                // Strips the scheme to get a filesystem path that File.exists can check.
                mute = mute.replaceFirst("file://", "");
                if (new File(mute).exists()) {
                    TraceLog.debug("Mute.ogg is  exists ");
                    alarm.alert = Uri.parse("file:///system/media/audio/alarms/Mute.ogg");
                }
            }
            applyAlarm(alarm);
        } else {
            // New alarm: it starts at the current hour and minute, and its sound comes from the
            // last choice stored in preferences.
            topBar.setTitle(R.string.add_alarm);
            Time time = new Time();
            time.set(System.currentTimeMillis());
            hour = time.hour;
            minute = time.minute;
            // Returns the default alarm URI when nothing was saved, or when a saved file cannot be
            // resolved.
            String musicPath = getMusicPath();
            String musicType = getMusicType();
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // The wanghong marker is not a URI, so it is never parsed. The default URI stays in
            // place for that case.
            if (!TextUtils.isEmpty(musicPath)&&!musicPath.equals(lastWanghongKey)) {
                uri = Uri.parse(musicPath);
            }
            // On the global edition the marker takes the else branch, so setAlert shows the
            // default alarm sound instead of wanghong.
            if (musicPath.equals(lastWanghongKey) && !XtimeUtils.isGlobalEdition()) {
              musicSummaryText.setText(getString(R.string.choose_wanghong));
                alertWay = ALERT_WANGHONG;
            } else {
                // setAlert returns false when a ringtone was resolved. An unresolved sound gives
                // ALERT_DEFAULT. Otherwise the stored music type selects record or music, and any
                // other type keeps the field's initial ALERT_DEFAULT.
                boolean alertChanged = setAlert(uri);
                TraceLog.debug("SetAlarm mIsAlertChange = " + alertChanged);
                if (alertChanged) {
                    alertWay = ALERT_DEFAULT;
                } else if (musicType.equals(lastRecordKey)) {
                    alertWay = ALERT_RECORD;
                } else if (musicType.equals(lastMusicKey)) {
                    alertWay = ALERT_MUSIC;
                }

            }

            // New alarms vibrate (0 means on) and start at volume 7.
            vibrate = 0;
            volume = 7;
            updateNextAlarmText(getBaseContext(), hour, minute, daysOfWeek);
        }
        // Both the edit and the add path end by pushing hour and minute into the picker.
        timePicker.setIs24HourView(is24Hour);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        if (alertWay == ALERT_WANGHONG) {
            wanghongIcon.setVisibility(View.VISIBLE);
        } else {
            wanghongIcon.setVisibility(View.GONE);
        }
        // The switch is only ever checked here. A value of 1 leaves it in its layout state.
        if (vibrate == 0) {
            vibrateSwitch.setCheckedImmediately(true);
        }

        // Holiday mode is shown only when the mask equals exactly 255. Any other mask is drawn
        // through the weekday buttons by applyAlarm.
        if (ALL_DAYS == daysOfWeek.getBits()) {
            holidaySwitch.setCheckedImmediately(true);
        }
    }

    /**
     *@return false  success
     */
    public boolean setAlert(Uri uri) {
        // Stores the URI first, then resolves it to a Ringtone to fill the summary. A null or
        // unresolved URI returns true, and a resolved URI or the test string returns false.
        TraceLog.debug("setAlert:" + uri);
        alertUri = uri;
        boolean changed = true;
        if (uri != null) {

            // The test alert string shows the silent summary and skips any ringtone lookup.
            if ("1q2w_AlarmTest".equals(uri.toString())) {
                musicSummaryText.setText(getString(R.string.slient_ogg));
                return false;
            }
            Context mContext = getBaseContext();
            Ringtone r = RingtoneManager.getRingtone(mContext, uri);
            if (r != null) {
                TraceLog.debug("r != null");
                String unKnowRing = mContext.getResources().getString(R.string.Unknown_ringtone);
                String defaultRing = mContext.getResources().getString(R.string.default_ringtone);
                TraceLog.debug(r.getTitle(getBaseContext()));
                if (r.getTitle(mContext).equals(unKnowRing)) {
                    musicSummaryText.setText(defaultRing);
                    // A ringtone titled "unknown" makes the actual default alarm sound the current
                    // alert, labelled as default.
                    alertUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_ALARM);
                } else {
                    CharSequence summary = getRingtoneTitle(mContext, alertUri);
                    musicSummaryText.setText(summary);
                }
                changed = false;
            } else if (2 != alertWay) {
                TraceLog.debug("r == null");
                // Only the local variable gets the default URI, and only for the summary title.
                // alertUri keeps the unresolved URI.
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (RingtoneManager.getRingtone(mContext, uri) != null) {
                    CharSequence summary = getRingtoneTitle(mContext, uri);
                    musicSummaryText.setText(summary);
                } else {
                    TraceLog.debug("def_r == null");
                }

            }

            // Random mode replaces whatever title the lookup above wrote.
            if (alertWay == ALERT_RANDOM) {
                musicSummaryText.setText(R.string.rand_ring);
            } else if (2 == alertWay && uri.toString().lastIndexOf("/") < 0) {
                return changed;
            }
            return changed;
        } else {
            // A null URI shows the silent summary and reports true.
            TraceLog.debug("setAlert alert == null");
            musicSummaryText.setText(R.string.silent_alarm_summary);
            return true;
        }
    }

    public String getAlertString(Context context) {
        TraceLog.debug("AlarmPreference getAlertString:" + alertUri);
        if (alertUri != null) {
            if (alertUri.toString().contains("file://")) {
                return alertUri.toString();
            }
            // If the alert is the actual default ringtone, return the default ringtone URI
            if (alertUri.equals(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM))) {
                return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
            } else {
                String str = RingtoneUtils.getRingPath(context, alertUri.toString());
                TraceLog.debug("getAlertString str:" + str);
                if (str != null) {
                    return "file://" + str;
                } else {
                    // When no path resolves, the default URI is both returned and written into
                    // alertUri.
                    alertUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    if (alertUri != null) {
                        return alertUri.toString();
                    } else {
                        TraceLog.debug("getAlertString mAlert == null");
                        return null;
                    }
                }

            }
        } else {
            // Without any alert, the fixed system Alarm.ogg path is stored.
            return "file:///system/media/audio/alarms/Alarm.ogg";
        }
    }

    /**
     * 设置铃声及更新显示
     */
    protected void applyAlertDisplay(Uri uri,int alertway) {
        // The icon follows the alertWay field while the branches below follow the parameter.
        // handlePickedRingtone passes the field, so the two agree there.
        if (alertWay == ALERT_WANGHONG) {
            wanghongIcon.setVisibility(View.VISIBLE);
        } else {
            wanghongIcon.setVisibility(View.GONE);
        }
        if (ALERT_FILE == alertway) {
            String filePath = uri.toString();
            int index = filePath.lastIndexOf("/");
            if (index < 0) {
                return;
            }
            String fileName = filePath.substring(index + 1, filePath.length());
            musicSummaryText.setText(fileName);
            alertUri = uri;
        } else if (ALERT_WANGHONG == alertway) {
            musicSummaryText.setText(getString(R.string.choose_wanghong));
        } else {
            if (uri != null) {
                String alarmFilePath = uri.toString();
                if (alarmFilePath.startsWith("file://")) {
                    alarmFilePath = alarmFilePath.replace("file://", "");
                    uri = RingtoneUtils.getUriFromPath(getBaseContext(), alarmFilePath);
                }
                setAlert(uri);
            } else {
                TraceLog.debug("AlarmPreference onSaveRingtone: ringtoneUri==null");
            }
        }
    }


    /**
     * Copies a stored alarm into the fields and repairs its sound. A wanghong alarm becomes
     * default on the global edition. A missing alert becomes the default URI. A file alert is
     * converted to a media URI when the file exists, and falls back to default when it does not.
     */
    private void applyAlarm(Alarm alarm) {
        if (alarm != null) {
            enabled = alarm.enabled;
            alarmNameText.setText(alarm.label);
            hour = alarm.hour;
            minute = alarm.minutes;
            vibrate = alarm.vibrate;
            daysOfWeek = alarm.daysOfWeek;
            volume = alarm.volume;
            volumeHover = alarm.volumehover;
            if (alarm.background != null) {
                background = alarm.background;
            }
            // On the global edition a stored wanghong way is shown and saved as ALERT_DEFAULT.
            if (alarm.alertway == ALERT_WANGHONG && XtimeUtils.isGlobalEdition()) {
                alertWay = ALERT_DEFAULT;
            } else {
                alertWay = alarm.alertway;
            }
            TraceLog.debug("alarm.alert:" + alarm.alert);
            if (alarm.alert == null) {
                alarm.alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            } else {
                String alert = alarm.alert.toString();
                // File URIs are kept only for ALERT_FILE. Every other way gets a resolvable media
                // URI or the default.
                if (alert.startsWith("file://") && alertWay !=ALERT_FILE) {
                    String alarmFilePath = alert.replaceFirst("file://", "");
                    if (new File(alarmFilePath).exists()) {
                        alarm.alert = RingtoneUtils.getUriFromPath(this, alarmFilePath);
                        if (alarm.alert == null) {
                            alarm.alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                        }
                    } else {
                        // A recording or music alarm whose file is gone is downgraded to default.
                        // The field change is what saveAlarm later writes.
                        if (alertWay == ALERT_RECORD || alertWay == ALERT_MUSIC) {
                            alertWay = ALERT_DEFAULT;
                            alarm.alertway = alertWay;
                        }
                        alarm.alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                    }
                }
            }
            // Wanghong has no URI to resolve, so only its label is shown.
            if (alertWay == ALERT_WANGHONG && !XtimeUtils.isGlobalEdition()) {
                musicSummaryText.setText(getString(R.string.choose_wanghong));
            } else {
                setAlert(alarm.alert);
            }
            updateNextAlarmText(getBaseContext(), hour, minute, daysOfWeek);
            TraceLog.warn("mvolume+" + volume);

            // Bit i checks button i. For example, bits 21 (1+4+16) select Monday, Wednesday and
            // Friday.
            int bits = alarm.daysOfWeek.getBits();
            // At 255 the buttons are left alone, because the holiday switch checked in
            // loadAlarmFromIntent stands for that mask.
            if (bits != ALL_DAYS) {
                for (int i = 0; i < 7; i++) {
                    if (((1 << i) & bits) != 0) {
                        setDayChecked(i, true);
                    } else {
                        setDayChecked(i, false);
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
        if (inputMethodManager != null && nameEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        }
        if (nameDialog != null) {
            nameDialog.dismiss();
        }
        if (saveDialog != null) {
            saveDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        if (AlarmHelper.getNextAlarmTriggered()) {
            AlarmHelper.setNextAlarmTriggered(false);
        }
        finish();
    }

    private void saveAlarm() {
        // The alert string is built first because building it can reset alertUri to the default.
        String alert = getAlertString(this);
        String label = alarmNameText.getText().toString();
        enabled = true;
        // Updates the stored row only for an existing alarm with the next-alarm flag clear.
        // Otherwise it inserts, passing the current id, and keeps the id returned.
        if (-1 != alarmId && !AlarmHelper.getNextAlarmTriggered()) {
            AlarmHelper.updateAlarmFull(this, alarmId, enabled, hour, minute, daysOfWeek, vibrate, label, alert, volume, volumeHover, background.toString(), alertWay);
            // Only an update triggers initSkipAlarm. An insert does not.
            AlarmHelper.initSkipAlarm(getBaseContext());
            TraceLog.warn("saveAlarm mvolume:" + volume);
        } else {
            boolean deleted = false;
            alarmId = AlarmHelper.insertAlarm(this, alarmId, enabled, hour, minute, daysOfWeek, vibrate, label, alert, volume, volumeHover, deleted, background.toString(), alertWay);
            TraceLog.warn("saveAlarm when create mvolume:" + volume);
        }
        NotificationManager mNm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The alarm id is used as the notification id, so any notification this alarm raised is
        // removed after the save.
        mNm.cancel(alarmId);
        // If this alarm is ringing right now, its alert service is stopped so the edited settings
        // replace it.
        if (AlarmAlert.currentAlarmId == alarmId) {
            Context context = getBaseContext();
            Intent stopIntent = new Intent("com.android.deskclock.ALARM_ALERT");
            stopIntent.setPackage(context.getPackageName());
            context.stopService(stopIntent);
            TraceLog.debug("setAlarm alertId equals mId stop AlarmKlaxon service");
        }
        //隐藏软键盘
        if(getCurrentFocus() != null){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Countdown text from an hour, a minute and a repeat mask.
     */
    static String getAlarmCountdown(Context context, int hourOfDay, int minute, Alarm.DaysOfWeek daysOfWeek) {
        return formatAlarmCountdown(context, hourOfDay, minute, daysOfWeek);
    }

    /**
     * Countdown text from an absolute alarm time in milliseconds.
     */
    static String getAlarmCountdown(Context context, long alarmTime) {
        return formatAlarmCountdown(context, alarmTime);
    }

    static String formatAlarmCountdown(Context context, int hourOfDay, int minute, Alarm.DaysOfWeek daysOfWeek) {
        // The holiday cache is read from the context on each call, unlike updateNextAlarmText,
        // which reuses the cached holidayInfo.
        long offset = AlarmHelper.computeNextAlarmTime(HolidayUtils.getHolidayCache(context),
                                        hourOfDay, minute, daysOfWeek).getTimeInMillis() - System.currentTimeMillis();
        long displayTime = offset;
        // Integer division drops the seconds. For example, 90,061,000 ms gives 25 hours and 1
        // minute, which then splits into 1 day and 1 hour.
        long hour = displayTime / 3600000L;
        long minu = (displayTime / 60000L) % 60;
        long day = hour / 24;
        hour = hour % 24;

        String hourstr;
        String minustr;
        String daystr;

        // Each unit gets an empty string at zero, a singular resource at one, and a formatted
        // plural otherwise.
        if (day == 0) {
            daystr = "";
        } else if (day == 1) {
            daystr = context.getString(R.string.day);
        } else {
            daystr = context.getString(R.string.days, Long.toString(day));
        }

        if (minu == 0) {
            minustr = "";
        } else if (minu == 1) {
            minustr = context.getString(R.string.minute);
        } else {
            minustr = context.getString(R.string.minutes, Long.toString(minu));
        }

        if (hour == 0) {
            hourstr = "";
        } else if (hour == 1) {
            hourstr = context.getString(R.string.hour);
        } else {
            hourstr = context.getString(R.string.hours, Long.toString(hour));
        }

        boolean dayb = day > 0;
        boolean hourb = hour > 0;
        boolean minub = minu > 0;

        // The index bits are day=1, hour=2 and minute=4. The 1 day, 1 hour, 1 minute example gives
        // 7, and a gap under a minute gives 0. R.array.alarm_set therefore needs eight formats.
        int index = (dayb ? 1 : 0) | (hourb ? 2 : 0) | (minub ? 4 : 0);

        String[] formats = context.getResources().getStringArray(R.array.alarm_set);
        // Every format receives all three strings in day, hour, minute order. Empty ones are
        // passed even when unused.
        return String.format(formats[index], daystr, hourstr, minustr);
    }

    static String formatAlarmCountdown(Context context, long alarmTime) {
        // The offset is the gap to the given time. For example, exactly 2 hours ahead gives 0
        // days, hour 2 and minute 0, so the index is 2.
        long offset = alarmTime - System.currentTimeMillis();
        long displayTime = offset;
        long hour = displayTime / 3600000L;
        long minu = (displayTime / 60000L) % 60;
        long day = hour / 24;
        hour = hour % 24;

        String hourstr;
        String minustr;
        String daystr;

        if (day == 0) {
            daystr = "";
        } else if (day == 1) {
            daystr = context.getString(R.string.day);
        } else {
            daystr = context.getString(R.string.days, Long.toString(day));
        }

        if (minu == 0) {
            minustr = "";
        } else if (minu == 1) {
            minustr = context.getString(R.string.minute);
        } else {
            minustr = context.getString(R.string.minutes, Long.toString(minu));
        }

        if (hour == 0) {
            hourstr = "";
        } else if (hour == 1) {
            hourstr = context.getString(R.string.hour);
        } else {
            hourstr = context.getString(R.string.hours, Long.toString(hour));
        }

        boolean dayb = day > 0;
        boolean hourb = hour > 0;
        boolean minub = minu > 0;

        int index = (dayb ? 1 : 0) | (hourb ? 2 : 0) | (minub ? 4 : 0);

        String[] formats = context.getResources().getStringArray(R.array.alarm_set);
        return String.format(formats[index], daystr, hourstr, minustr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        deleteMenuItem = menu.add(0, 0, 0, R.string.delete_alarm);
        deleteMenuItem.setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == deleteMenuItem) {
            // Only a stored alarm opened for editing is deleted, and its alert service is stopped
            // if it is ringing. Otherwise the item only clears the next-alarm flag before the
            // screen closes.
            if (-1 != alarmId && !AlarmHelper.getNextAlarmTriggered()) {
                AlarmHelper.deleteAlarm(this, alarmId);
                if (AlarmAlert.currentAlarmId == alarmId) {
                    Context context = getBaseContext();
                    Intent stopIntent = new Intent("com.android.deskclock.ALARM_ALERT");
                    stopIntent.setPackage(context.getPackageName());
                    context.stopService(stopIntent);
                    TraceLog.debug("onOptionsItemSelected stop AlarmKlaxon Service");
                }
            } else {
                AlarmHelper.setNextAlarmTriggered(false);
            }
            finish();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the result of the sound chooser. With no data, the way resets to default and the
     * current alertUri is shown again.
     */
    private void handlePickedRingtone(Intent intent) {
        if (intent == null) {
            TraceLog.debug("data = null");
            alertWay = ALERT_DEFAULT;
            setAlert(alertUri);
        } else {
            try {
                Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // The "alarmFlag" extra maps 0 to music, 1 to recording and 3 to wanghong.
                // Anything else, including a missing extra (-1), means default.
                int alertway = intent.getIntExtra("alarmFlag", -1);
                if (alertway == 0) {    //如果选择了音乐
                    alertWay = ALERT_MUSIC;
                } else if (alertway == 1) {   //如果选择了录音机
                    alertWay = ALERT_RECORD;
                } else if (alertway == ALERT_WANGHONG) {   //如果选择了网红铃声
                    alertWay = ALERT_WANGHONG;
                } else {   //如果选择了手机默认
                    alertWay = ALERT_DEFAULT;
                }
                if (uri != null) {
                    TraceLog.debug("handleRingtonePicked pickedUri===>" + uri.toString());
                }
                // The field is assigned before this call so the wanghong icon matches the new way.
                applyAlertDisplay(uri,alertWay);

                // Persists the choice so the next new alarm starts with it. Wanghong stores its
                // marker as music_path and leaves music_type as it was.
                if (alertWay == ALERT_WANGHONG) {
                    WangHongHelper.saveMusicPath(getApplicationContext(), lastWanghongKey);
                } else {
                    WangHongHelper.saveMusicPath(getApplicationContext(), uri.toString());
                    if (alertWay == ALERT_RECORD) {
                        saveMusicType(lastRecordKey);
                    } else if (alertWay == ALERT_MUSIC) {
                        saveMusicType(lastMusicKey);
                    } else {
                        saveMusicType(lastOtherKey);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1:
                handlePickedRingtone(data);
                break;
            case 3:
                if (null == data) {
                    TraceLog.warn("onActivityResult data = null");
                    return;
                }
                // A missing extra reads as 0 millis, which Time turns into the hour and minute of
                // the epoch in the local zone. Only the fields change; the picker and the
                // countdown are not touched here.
                long selectTimeMillis = data.getLongExtra("qiku_select_time", 0);
                Time time = new Time();
                time.set(selectTimeMillis);
                hour = time.hour;
                minute = time.minute;
                enabled = true;
                break;
            case 4:
                if (null == data) {
                    TraceLog.warn("onActivityResult data = null");
                    return;
                }
                String backg = data.getStringExtra("background");
                // The string is parsed without a null check.
                background = Uri.parse(backg);

                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.alarm__name_set) {
            showNameDialog();
        } else if (id == R.id.alarm_repeat) {

        } else if (id == R.id.alert__music_choose) {
            chooseAlarmSound();
        }

        switch (id) {
            case R.id.Button_MONDAY:
                if ("0".equals(mondayButton.getTag())) {
                    mondayButton.setBackgroundResource(R.drawable.week_focused);
                    mondayButton.setTag("1");
                    mondayButton.setTextColor(selectedTextColor);
                } else {
                    mondayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    mondayButton.setTag("0");
                    mondayButton.setTextColor(unselectedTextColor);
                }
                break;
            case R.id.Button_TUESDAY:
                if ("0".equals(tuesdayButton.getTag())) {
                    tuesdayButton.setBackgroundResource(R.drawable.week_focused);
                    tuesdayButton.setTag("1");
                    tuesdayButton.setTextColor(selectedTextColor);
                } else {
                    tuesdayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    tuesdayButton.setTag("0");
                    tuesdayButton.setTextColor(unselectedTextColor);
                }
                break;
            case R.id.Button_WEDNESDAY:
                if ("0".equals(wednesdayButton.getTag())) {
                    wednesdayButton.setBackgroundResource(R.drawable.week_focused);
                    wednesdayButton.setTag("1");
                    wednesdayButton.setTextColor(selectedTextColor);
                } else {
                    wednesdayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    wednesdayButton.setTag("0");
                    wednesdayButton.setTextColor(unselectedTextColor);
                }
                break;
            case R.id.Button_THURSDAY:
                if ("0".equals(thursdayButton.getTag())) {
                    thursdayButton.setBackgroundResource(R.drawable.week_focused);
                    thursdayButton.setTag("1");
                    thursdayButton.setTextColor(selectedTextColor);
                } else {
                    thursdayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    thursdayButton.setTag("0");
                    thursdayButton.setTextColor(unselectedTextColor);
                }
                break;
            case R.id.Button_FRIDAY:
                if ("0".equals(fridayButton.getTag())) {
                    fridayButton.setBackgroundResource(R.drawable.week_focused);
                    fridayButton.setTag("1");
                    fridayButton.setTextColor(selectedTextColor);
                } else {
                    fridayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    fridayButton.setTag("0");
                    fridayButton.setTextColor(unselectedTextColor);
                }
                break;
            case R.id.Button_SATURDAY:
                if ("0".equals(saturdayButton.getTag())) {
                    saturdayButton.setBackgroundResource(R.drawable.week_focused);
                    saturdayButton.setTag("1");
                    saturdayButton.setTextColor(selectedTextColor);
                } else {
                    saturdayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    saturdayButton.setTag("0");
                    saturdayButton.setTextColor(unselectedTextColor);
                }
                break;
            case R.id.Button_SUNDAY:
                if ("0".equals(sundayButton.getTag())) {
                    sundayButton.setBackgroundResource(R.drawable.week_focused);
                    sundayButton.setTag("1");
                    sundayButton.setTextColor(selectedTextColor);
                } else {
                    sundayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    sundayButton.setTag("0");
                    sundayButton.setTextColor(unselectedTextColor);
                }
                break;

            default:
                break;
        }
        if (id == R.id.Button_MONDAY || id == R.id.Button_TUESDAY || id == R.id.Button_WEDNESDAY || id == R.id.Button_THURSDAY || id == R.id.Button_FRIDAY || id == R.id.Button_SATURDAY || id == R.id.Button_SUNDAY) {
            // Any weekday tap while the mask is 255 turns the holiday switch off.
            if (ALL_DAYS == daysOfWeek.getBits()) {
                holidaySwitch.setCheckedImmediately(false);
            }
            // Reads all seven tags rather than the one tapped, so the mask always reflects every
            // button.
            int mondayValue = Integer.parseInt(mondayButton.getTag().toString());
            int tuesdayValue = Integer.parseInt(tuesdayButton.getTag().toString());
            int wednesdayValue = Integer.parseInt(wednesdayButton.getTag().toString());
            int thursdayValue = Integer.parseInt(thursdayButton.getTag().toString());
            int fridayValue = Integer.parseInt(fridayButton.getTag().toString());
            int saturdayValue = Integer.parseInt(saturdayButton.getTag().toString());
            int sundayValue = Integer.parseInt(sundayButton.getTag().toString());

            int[] alarmValueArray = {mondayValue, tuesdayValue, wednesdayValue, thursdayValue, fridayValue, saturdayValue, sundayValue};
            int daysValue = 0;
            for (int i = 0; i < alarmValueArray.length; i++) {
                // Math.pow returns a double, and the compound += casts the sum back to int. For
                // example, Monday and Friday selected give 1 + 16 = 17.
                daysValue += alarmValueArray[i] * Math.pow(2, i);
            }
            daysOfWeek = new Alarm.DaysOfWeek(daysValue);
            updateNextAlarmText(getBaseContext(), hour, minute, daysOfWeek);
        }
    }

    /**
     * Index 0 is Monday through 6 Sunday, matching the mask bits. Other indexes are ignored.
     */
    void setDayChecked(int which, boolean val) {
        switch (which) {
            case 0:
                if (val) {
                    mondayButton.setBackgroundResource(R.drawable.week_focused);
                    mondayButton.setTag("1");
                    mondayButton.setTextColor(selectedTextColor);
                } else {
                    mondayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    mondayButton.setTag("0");
                    mondayButton.setTextColor(unselectedTextColor);
                }
                break;
            case 1:
                if (val) {
                    tuesdayButton.setBackgroundResource(R.drawable.week_focused);
                    tuesdayButton.setTag("1");
                    tuesdayButton.setTextColor(selectedTextColor);
                } else {
                    tuesdayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    tuesdayButton.setTag("0");
                    tuesdayButton.setTextColor(unselectedTextColor);
                }
                break;
            case 2:
                if (val) {
                    wednesdayButton.setBackgroundResource(R.drawable.week_focused);
                    wednesdayButton.setTag("1");
                    wednesdayButton.setTextColor(selectedTextColor);
                } else {
                    wednesdayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    wednesdayButton.setTag("0");
                    wednesdayButton.setTextColor(unselectedTextColor);
                }
                break;
            case 3:
                if (val) {
                    thursdayButton.setBackgroundResource(R.drawable.week_focused);
                    thursdayButton.setTag("1");
                    thursdayButton.setTextColor(selectedTextColor);
                } else {
                    thursdayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    thursdayButton.setTag("0");
                    thursdayButton.setTextColor(unselectedTextColor);
                }
                break;
            case 4:
                if (val) {
                    fridayButton.setBackgroundResource(R.drawable.week_focused);
                    fridayButton.setTag("1");
                    fridayButton.setTextColor(selectedTextColor);
                } else {
                    fridayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    fridayButton.setTag("0");
                    fridayButton.setTextColor(unselectedTextColor);
                }
                break;
            case 5:
                if (val) {
                    saturdayButton.setBackgroundResource(R.drawable.week_focused);
                    saturdayButton.setTag("1");
                    saturdayButton.setTextColor(selectedTextColor);
                } else {
                    saturdayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    saturdayButton.setTag("0");
                    saturdayButton.setTextColor(unselectedTextColor);
                }
                break;
            case 6:
                if (val) {
                    sundayButton.setBackgroundResource(R.drawable.week_focused);
                    sundayButton.setTag("1");
                    sundayButton.setTextColor(selectedTextColor);
                } else {
                    sundayButton.setBackgroundResource(R.drawable.week_on_drawable);
                    sundayButton.setTag("0");
                    sundayButton.setTextColor(unselectedTextColor);
                }
                break;
            default:
                return;
        }
    }

    /**
     * Resets every tag to "0" and draws the disabled look, so a later weekday tap starts from an
     * empty mask. Clickability follows the first argument.
     */
    protected void setDaysDisabled(boolean clickable, int color) {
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

        mondayButton.setClickable(clickable);
        tuesdayButton.setClickable(clickable);
        wednesdayButton.setClickable(clickable);
        thursdayButton.setClickable(clickable);
        fridayButton.setClickable(clickable);
        saturdayButton.setClickable(clickable);
        sundayButton.setClickable(clickable);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty result array, as when the request is interrupted, closes the screen.
        if (grantResults.length <= 0) {
            finish();
            return;
        }
        switch (requestCode) {
            case permissionRequestCode:
                // Each denied permission shows a toast and finishes the activity.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        TraceLog.debug("permission not granted: " + permissions[i]);
                        Toast.makeText(this, R.string.denied_required_permission,
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * 打开系统铃声选择
     */
    protected void pickRingtone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Hide the 'Default' item
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
        // Hide the 'Silent' item
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        // If no activity resolves the configured intent, a plain picker intent replaces it and
        // drops those extras. The current sound is still passed, and the result comes back as
        // request 1.
        if (list == null || list.size() == 0) {
            intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        }

        // Mark the current alarm sound
        TraceLog.debug("mAlert:" + alertUri);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alertUri);
        startActivityForResult(intent, 1);

    }

    /***
     * 选择闹钟提示音
     */
    private void chooseAlarmSound() {
        openShowRingActivity();

    }


    private void openShowRingActivity() {
        // Passes the current way and the current sound. Any exception while building or starting
        // the intent falls back to pickRingtone.
        try {
            Intent intent = new Intent();
            intent.setClass(this, ShowRingActivity.class);
            intent.putExtra("ring_key", 9);
            intent.putExtra("alertway", alertWay);
            // The global edition tells the ring screen to hide the wanghong entry.
            if (XtimeUtils.isGlobalEdition()) {  //如果是国际版，隐藏关注旺红
                intent.putExtra(WangHongHelper.KEY_WANGHONG_VISIBLE_FLAG, false);
            }
            if (alertWay != ALERT_WANGHONG) {
                // A non-wanghong sound is passed as its resolved file path when one exists, and
                // otherwise as its own URI string.
                String alarmFilePath = RingtoneUtils.getRingPath(getBaseContext(), alertUri.toString());
                if (alarmFilePath != null && !"".equals(alarmFilePath)) {
                    if (!alarmFilePath.startsWith("file://") || !alarmFilePath.startsWith("content:")) {
                        alarmFilePath = "file://" + alarmFilePath;
                    }
                } else {
                    TraceLog.debug("AlarmPreference alarmFilePath == null");
                    alarmFilePath = alertUri.toString();
                }

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarmFilePath != null ? Uri.parse(alarmFilePath) : Uri.EMPTY);
                TraceLog.debug("alarmFilePath = " + alarmFilePath);
            } else {
                // Wanghong has no sound URI, so an empty URI is sent along with a flag marking the
                // wanghong choice.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.EMPTY);
                intent.putExtra(WangHongHelper.KEY_WANGHONG_URI_FLAG, true);

            }
            // The system alarm setting becomes the default URI offered. A missing setting gives an
            // empty URI.
            String alarmAlert = Settings.System.getString(getBaseContext().getContentResolver(), Settings.System.ALARM_ALERT);
            Uri defaultUri = Uri.EMPTY;
            if (alarmAlert != null) {
                defaultUri = Uri.parse(alarmAlert);
            }
            TraceLog.debug("alarmUri : " + defaultUri);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultUri);
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
            TraceLog.debug("startShowRingActivity:" + ex.getMessage());
            pickRingtone();
        }
    }

    /**
     * Edits the label in a dialog. OK copies the text to alarmNameText, which saveAlarm reads
     * later. Cancel leaves the label unchanged. nameEdit stays in a field so onDestroy can hide
     * its keyboard.
     */
    private void showNameDialog() {
        QKAlertDialog.Builder adb = new QKAlertDialog.Builder(this);
        adb.setCancelable(false);
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = factory.inflate(R.layout.alarm_name, null);
        adb.setTitle(getString(R.string.label));
        adb.setView(layout);
        nameEdit = (EditText) layout.findViewById(R.id.alarm_name);
        nameEdit.setText(alarmNameText.getText().toString());
        final int DEFAULT_COLOR = getResources().getColor(R.color.black);
        nameEdit.setTextColor(DEFAULT_COLOR);
        adb.setIcon(0);
        adb.setPositiveButton(getString(com.norrinix.loader.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alarmNameText.setText(nameEdit.getText().toString());
                inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        adb.setNegativeButton(getString(R.string.cal_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        // This later call overrides the earlier setCancelable(false), so the dialog can be
        // cancelled.
        adb.setCancelable(true);
        nameDialog = adb.create();
        nameDialog.show();
        // Input is cut at 16 characters. The watcher is added after the prefill, so an existing
        // 16-character label raises no toast until the text changes again.
        final int MAX_NAME_LENGTH = 16;
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_NAME_LENGTH)});
        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reaching 16 characters, for example by typing the 16th, shows the length tip.
                if (s != null && s.length() >= MAX_NAME_LENGTH) {
                    Toast.makeText(getApplicationContext(), R.string.length_tip, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Asks for the keyboard when the dialog window gets focus, and toggleKeyboard below shows
        // it as well.
        nameDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        nameEdit.setFocusable(true);
        nameEdit.requestFocus();
        toggleKeyboard(nameEdit.isFocused(), nameEdit);
    }

    /**
     * A focused field toggles the soft keyboard, which shows it when hidden. An unfocused field
     * hides it.
     */
    private void toggleKeyboard(boolean isFocused, EditText healthEdit) {
        if (isFocused) {
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            inputMethodManager.hideSoftInputFromWindow(healthEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void updateNextAlarmText(Context context, int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
        // Uses the holiday data cached in onCreate, so skipped holidays are reflected in the
        // countdown.
        long nextAlarmTime = AlarmHelper.computeNextAlarmTime(holidayInfo, hour, minute, daysOfWeek).getTimeInMillis();
        long now = System.currentTimeMillis();
        long interval = nextAlarmTime - now;
        long displayTime = interval;
        long hour1 = displayTime / (1000 * 60 * 60);
        long minu = (displayTime / (1000 * 60)) % 60;
        long day1 = hour1 / 24;
        hour1 = hour1 % 24;
        int dayPlural, hourPlural, minPlural;
        dayPlural = day1 < 0 ? -1 : (day1 == 0 ? 0 : 1);
        hourPlural = hour1 < 0 ? -1 : (hour1 == 0 ? 0 : 1);
        minPlural = minu < 0 ? -1 : (minu == 0 ? 0 : 1);
        // XtimeUtils formats the raw gap in milliseconds.
        nextAlarmText.setText(XtimeUtils.formatAlarmDuration(context, interval, false));
        // A selected TextView is what lets a marquee-ellipsized label scroll.
        nextAlarmText.setSelected(true);
    }

    @Override
    public void onMessageReceived(Message message) {
    }

    /**
     * Resolves a display title for a sound URI and may reassign alertUri on the way. Media URIs
     * use TITLE, other content URIs use DISPLAY_NAME, the settings URI is followed to its stored
     * value, and file or system paths use the file name.
     */
    public CharSequence getRingtoneTitle(Context context, Uri uri) {
        if (context == null) {
            TraceLog.debug("Unable to update ringtone name, no context provided");
            return null;
        }
        // Starts as the default-ringtone label. A null URI gives the unknown label, which setAlert
        // treats as "use the default".
        CharSequence title = context.getResources().getString(R.string.default_ringtone);

        if (uri == null) {
            title = context.getResources().getString(R.string.Unknown_ringtone);
        } else {
            Cursor cursor = null;
            try {

                if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
                    cursor = context.getContentResolver().query(uri,
                            new String[]{MediaStore.Audio.Media.TITLE}, null, null, null);
                } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    if (!Settings.AUTHORITY.equals(uri.getAuthority())) {
                        cursor = context.getContentResolver().query(uri,
                                new String[]{MediaStore.Audio.Media.DISPLAY_NAME}, null, null, null);
                    } else {
                        // A settings URI is read for its VALUE, that value is resolved to a title,
                        // and the resolved target is written into alertUri.
                        try {
                            Cursor c = context.getContentResolver().query(uri,
                                    new String[]{Settings.System.VALUE}, null, null, null);
                            // An empty or missing setting falls back to
                            // XtimeUtils.getAlarmAlertUri.
                            String setting = "";
                            if (c != null && c.moveToFirst()) {
                                setting = c.getString(0);
                            }
                            Uri setUri;
                            if (setting != null && !"".equals(setting)) {
                                setUri = Uri.parse(setting);
                                Cursor cc = null;
                                if (MediaStore.AUTHORITY.equals(setUri.getAuthority())) {
                                    cc = context.getContentResolver().query(setUri,
                                            new String[]{MediaStore.Audio.Media.TITLE}, null, null, null);
                                    if (cc != null && cc.moveToFirst()) {
                                        title = cc.getString(0);
                                    }
                                } else if (setting.startsWith(ContentResolver.SCHEME_CONTENT)) {
                                    // A non-media content value is turned into a file path, and
                                    // its last segment becomes the title.
                                    String imgPath = XtimeUtils.getPathFromUri(Uri.parse(setting));
                                    if (imgPath != null && !"".equals(imgPath)) {
                                        setUri = Uri.parse(imgPath);
                                        title = imgPath.subSequence(imgPath.lastIndexOf("/") + 1,
                                                imgPath.length());
                                    } else {
                                        setUri = XtimeUtils.getAlarmAlertUri(context);
                                    }
                                } else if (setting.startsWith("file")) {
                                    setUri = Uri.parse(setting);
                                    title = context.getResources().getString(R.string.default_ringtone);
                                } else {
                                    setUri = uri;
                                }
                                if (cc != null) {
                                    cc.close();
                                }
                            } else {
                                setUri = XtimeUtils.getAlarmAlertUri(context);
                            }
                            alertUri = setUri;
                        } catch (Exception ex) {
                            TraceLog.debug("get Settings.System.VALUE , error: " + ex.getMessage());
                        }
                    }
                } else if (uri.toString().startsWith("file://") || uri.toString().startsWith("/system/")) {
                    // Takes the text after the last "/", without its extension. For example,
                    // "/system/media/audio/alarms/Alarm.ogg" gives "Alarm".
                    String alarmAlert = uri.toString();
                    int index = alarmAlert.lastIndexOf("/");
                    int pointIndex = alarmAlert.lastIndexOf(".");
                    // A path with no "." after the last "/" keeps the whole file name.
                    title = pointIndex > index ? alarmAlert.substring(index + 1, pointIndex)
                            : alarmAlert.substring(index + 1);
                }


                if (cursor != null && cursor.moveToFirst()) {
                    title = cursor.getString(0);
                }
                // A query that matched no rows falls back to the first row of the alarm-sound list
                // and makes its data path the current alert.
                if (cursor != null && cursor.getCount() == 0) {
                    Cursor internalCursor = XtimeUtils.queryAlarmAlertCursor(context);
                    int dataColumnIndex = internalCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    int titleColumnIndex = internalCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                    int displayNameIndex = internalCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                    String dataColumn = null;
                    if (internalCursor.moveToFirst()) {
                        dataColumn = internalCursor.getString(dataColumnIndex);
                        title = internalCursor.getString(titleColumnIndex);
                        if (TextUtils.isEmpty(title)) {
                            title = internalCursor.getString(displayNameIndex);
                        }
                    }
                    Uri localUri = Uri.parse(dataColumn);
                    alertUri = localUri;
                }
            } catch (SQLiteException sqle) {
                TraceLog.debug("Unknown title for the ringtone: " + sqle.getMessage());
            } catch (IllegalArgumentException iae) {
                TraceLog.debug("Some other error retrieving the column from the provider: " + iae.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (title != null && title.toString().contains("."))
            title = title.subSequence(0, title.toString().lastIndexOf("."));

        return title;

    }

    private String getMusicPath() {
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        SharedPreferences sp = this.getSharedPreferences("com.dalrira.android.xtime_preferences", Context.MODE_PRIVATE);
        String defaultPath = defaultUri.toString();
        String path = sp.getString("music_path", defaultPath);
        if (path.startsWith("file://")) {
            Uri uri = defaultUri;
            String soundPath = path;
            soundPath = soundPath.replaceFirst("file://", "");
            if (new File(soundPath).exists()) {
                uri = RingtoneUtils.getUriFromPath(this, path.replaceFirst("file://", ""));
                if (uri == null) {
                    uri = defaultUri;
                }
            }
            path = uri.toString();

        }
        return path;
    }

    /**
     * apply() writes the preference asynchronously.
     */
    private void saveMusicType(String musicType) {
        SharedPreferences.Editor sharedata = this.getSharedPreferences("com.dalrira.android.xtime_preferences", Context.MODE_PRIVATE).edit();
        sharedata.putString("music_type", musicType);
        sharedata.apply();
    }

    /**
     * Defaults to lastOtherKey. A recording or music type is reported as other when its saved file
     * path no longer exists, matching the default sound getMusicPath then returns.
     */
    private String getMusicType() {
        SharedPreferences sp = this.getSharedPreferences("com.dalrira.android.xtime_preferences", Context.MODE_PRIVATE);
        String type = sp.getString("music_type", lastOtherKey);
        String path = sp.getString("music_path", "");
        if (path.startsWith("file://")) {
            String soundPath = path;
            soundPath = soundPath.replaceFirst("file://", "");
            if (!new File(soundPath).exists() && (type.equals(lastRecordKey) || type.equals(lastMusicKey))) {
                type = lastOtherKey;
            }
        }
        return type;
    }

}
