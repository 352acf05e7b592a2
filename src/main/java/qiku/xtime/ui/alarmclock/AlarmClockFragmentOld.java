/*
 * Shows the alarm list from the shared cursor held by AlarmApplication, with an optional header
 * panel that counts down to the next alarm, add and settings buttons, a long-press dialog to
 * toggle or delete an alarm, and an on/off switch on each row. onCreateView must run first: it
 * builds every view, registers a receiver for time and alarm-change broadcasts, and binds
 * AlarmAdapter. The receiver and the dialogs post to a main-thread Handler, which re-binds the
 * rows and re-checks the empty tip. The fields nextPanelShown, panelPending and alarmChanged
 * decide whether the header appears instantly or slides in. onDestroy reverses the setup and
 * closes the shared cursor only when no other screen still counts as active.
 */
package qiku.xtime.ui.alarmclock;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrira.android.app.QKAlertDialog;
import com.dalrira.android.widget.QkSwitch;
import com.dalrira.android.xtime.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import qiku.xtime.logic.holiday.HolidayPreferences;
import qiku.xtime.logic.holiday.HolidayUtils;
import qiku.xtime.logic.utils.AlarmNotificationHelper;
import qiku.xtime.logic.utils.AppUtils;
import qiku.xtime.logic.utils.StatisticsHelper;
import qiku.xtime.logic.utils.WeakHandler;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.setting.XTimeSettingsActivity;
import qiku.xtime.ui.view.XtimeDigitalClock;

/**
 * Fragment that lists alarms and forwards row clicks, row long clicks and WeakHandler messages to
 * itself.
 */
public class AlarmClockFragmentOld extends Fragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, WeakHandler.WeakHandlerCallback {

    private TextView numMin;
    private TextView strMin;

    private RelativeLayout nextAlarmLayout;

    private Context appContext;

    private int nextAlarmHeight;
    private int basePaddingBottom;
    private ViewStub nextAlarmStub;
    private ViewStub emptyStub;

    private LayoutInflater inflater;

    private AlarmAdapter alarmAdapter;

    private String amText;

    private String pmText;

    private LinearLayout emptyView;
    private boolean listReady;

    private ImageButton addButton;

    private ImageButton settingsButton;

    private TextView nextAlarmText;
    private TextView nextAlarmLessText;
    private TextView numDay;
    private TextView strDay;
    private TextView numHour;
    private TextView strHour;

    /**
     * Registration in onCreateView and unregistration in onDestroy both check this flag, so the
     * receiver is added and removed as a pair.
     */
    private boolean receiverEnabled = true;
    SharedPreferences prefs = null;
    private final Handler uiHandler = new Handler();
    /**
     * Broadcast action for a skipped alarm; alarmReceiver answers it with a list refresh in
     * addition to the reload every broadcast gets.
     */
    public final static String SKIP_ACTION = "com.dalrira.android.xtime_alarm_skip";

    /**
     * onAddAlarmClicked opens the editor only while the list holds fewer than this many rows; at
     * 24 it shows the limit toast.
     */
    final static int MAX_ALARM_COUNT = 24;

    private static final int MSG_SET_ADAPTER = 1;
    private static final int MSG_REFRESH = 2;
    private static final int MSG_RELOAD = 3;

	/**
	 * Sent through weakHandler 4000 ms after the limit toast is shown, to clear toastShown so the
	 * toast can be shown again.
	 */
	private final int TOAST_UNLOCK_MSG = 100;
    private final int toastDelayMs = 4000;
    private Toast maxToast;
    private boolean toastShown = false;

    /**
     * Delivers messages back to onMessageReceived through a WeakHandler.
     */
    private WeakHandler weakHandler = new WeakHandler(this);

    /**
     * Handles only TOAST_UNLOCK_MSG, which lifts the limit-toast latch; other codes are ignored.
     */
    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            case TOAST_UNLOCK_MSG:
                toastShown = false;
                break;
            default:
                break;
        }
    }

    private QKAlertDialog.Builder optionsDialog;
    private QKAlertDialog.Builder confirmDialog;

    View rootView;

    /**
     * Decides the state of the row switch and the text colours. After the one-shot check, an
     * enabled alarm is active only if skiponce is earlier than now. A delayed alarm is active only
     * if it has a positive delayalerttime and no future skip. Example: an enabled repeating alarm
     * whose skiponce is tomorrow returns false, so its switch shows off while the skip is pending.
     */
    private boolean isAlarmActive(Alarm alarm) {
        // A one-shot alarm whose time has passed is inactive unless it was delayed.
        long now = System.currentTimeMillis();
        if (alarm.enabled && !alarm.daysOfWeek.isRepeating() && (alarm.time < now
                && !alarm.delayenabled)) {
            return false;
        } else if (alarm.enabled && alarm.skiponce < System.currentTimeMillis()) {
            return true;
        } else if (alarm.delayenabled && alarm.delayalerttime > 0 && alarm.skiponce < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }
    
    /**
     * Filled by the background thread started in onAttach, so it can still be null when the first
     * rows are bound or a switch is toggled.
     */
    public HolidayPreferences holidayCache;

    View bottomBar;
    /**
     * 100 dp converted to pixels in onCreateView.
     */
    int dpOffset;


    @Override
    public void onAttach(Activity activity) {
    	TraceLog.debug("timelog: ", "alarmclock onAttach 1");
    	// The holiday cache is loaded only once per fragment instance, on a minimum-priority
    	// thread, so attaching does not wait for it.
    	if (holidayCache == null ) {
    		Thread thread = new Thread();
    		thread.setDaemon(true);
    		thread = new Thread() {
    			@Override
    			public void run() {
    				holidayCache = HolidayUtils.getHolidayCache(getActivity());
    			}
    		};
    		thread.setPriority(Thread.MIN_PRIORITY);
    		thread.start();
    	}
    	TraceLog.debug("timelog: ", "alarmclock onAttach 2");
    	super.onAttach(activity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
             Bundle savedInstanceState) {
    	TraceLog.debug("AlarmClockFragment onCreateView");
        // Paired with decrementActivityCount in onDestroy; that count decides whether the shared
        // cursor may be closed.
        AlarmApplication.incrementActivityCount();

        appContext = getContext().getApplicationContext();

        final Resources resources = getActivity().getResources();
        nextAlarmHeight = resources.getDimensionPixelSize(R.dimen.nextalarm_text_view_hight);
        basePaddingBottom = 0;
        rootView = inflater.inflate(R.layout.alarmclock_clock_list_old, parent, false);

        bottomBar = rootView.findViewById(R.id.bottom_bar_layout);
        // The AM/PM strings come from the default locale and are written into each row in newView.
        String[] ampmStrings = new DateFormatSymbols().getAmPmStrings();
        amText = ampmStrings[0];
        pmText = ampmStrings[1];
        this.inflater = inflater;

        // Makes the next updateNextAlarmLayout call place the header panel at once rather than
        // animate it.
        panelPending = true;

        nextAlarmStub = (ViewStub)rootView.findViewById(R.id.next_alarmlist_view);
        emptyStub = (ViewStub)rootView.findViewById(R.id.unSetTipView);

        // The header stub is inflated now, but the empty-list stub is inflated only when
        // updateEmptyView first needs it.
        nextAlarmLayout = (RelativeLayout)nextAlarmStub.inflate();
        nextAlarmText = (TextView) nextAlarmLayout.findViewById(R.id.nextalarm);
        nextAlarmLessText = (TextView) nextAlarmLayout.findViewById(R.id.nextalarm_less);
        numDay = (TextView) nextAlarmLayout.findViewById(R.id.num_day);
        strDay = (TextView) nextAlarmLayout.findViewById(R.id.str_day);
        numHour = (TextView) nextAlarmLayout.findViewById(R.id.num_hour);
        strHour = (TextView) nextAlarmLayout.findViewById(R.id.str_hour);
        numMin = (TextView) nextAlarmLayout.findViewById(R.id.num_min);
        strMin = (TextView) nextAlarmLayout.findViewById(R.id.str_min);

        numDay.setTypeface(AppUtils.boldTypeface);
        numHour.setTypeface(AppUtils.boldTypeface);
        numMin.setTypeface(AppUtils.boldTypeface);

        if (receiverEnabled) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction("AlarmChange");
            filter.addAction(SKIP_ACTION);
            // Passing uiHandler makes onReceive run on the main thread; ACTION_TIME_TICK arrives
            // each minute, so the rows are re-bound as time passes.
            getActivity().registerReceiver(alarmReceiver, filter,null,uiHandler);
        }
        alarmsList = (ListView) rootView.findViewById(R.id.alarms_list);
        alarmsList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Must be true before updateEmptyView runs, otherwise the empty tip is never shown.
        listReady = true;
        alarmsList.setVerticalScrollBarEnabled(true);
        alarmsList.setOnItemClickListener(this);
        alarmsList.setOnItemLongClickListener(this);
        TraceLog.debug("timelog: ", "alarmclock onCreateView 2");
        // The adapter wraps AlarmApplication's shared cursor, and getView reads that same cursor
        // directly, so both must refer to one cursor.
        alarmAdapter = new AlarmAdapter(getActivity(), AlarmApplication.getCursor());
        alarmsList.setAdapter(alarmAdapter);
        updateEmptyView();
       
        addButton = (ImageButton) rootView.findViewById(R.id.alarm_clock_bottombar_add);
        addButton.setOnClickListener(clickListener);

        settingsButton = (ImageButton) rootView.findViewById(R.id.alarm_clock_bottombar_setting);
        // In old-man mode the settings button is hidden; its listener is still attached.
        if (XtimeUtils.isOldManMode()) {
            settingsButton.setVisibility(View.GONE);
        }
        settingsButton.setOnClickListener(clickListener);
        dpOffset = XtimeUtils.dpToPx(getActivity(), 100.0F);

        prefs = getActivity().getSharedPreferences("com.dalrira.android.xtime_preferences", Context.MODE_PRIVATE);

        return rootView;
    }

    /**
     * Tells the two bottom-bar buttons apart by view identity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == settingsButton) {
                startActivity(new Intent(getActivity(), XTimeSettingsActivity.class));
            } else if (v == addButton) {
                onAddAlarmClicked();
            }
        }
    };

    /**
     * Splits the time left with integer division. Example: 98,740,000 ms gives 27 total hours,
     * then 1 day and 3 hours, and 1645 minutes % 60 = 25 minutes. A delta under one minute,
     * including a negative one, gives zero days, hours and minutes and shows the "less than 1
     * minute" text. The numbers are computed on the caller's thread, and the view changes are
     * posted to rootView.
     */
    private void refreshNextAlarmCountdown(final long nextAlarmMillis) {
        final Locale locale = Locale.getDefault();
        long delta = nextAlarmMillis -  System.currentTimeMillis();
        long totalHours = delta / (1000 * 60 * 60);
        final long minutes = delta / (1000 * 60) % 60;
        final long days = totalHours / 24;
        final long hours = totalHours % 24;
        final boolean daysRemaining = days > 0;
        final boolean hoursRemaining = hours > 0;
        final boolean minutesRemaining = minutes > 0;
        rootView.post(new Runnable() {
            @Override public void run() {
                nextAlarmText.setVisibility(View.VISIBLE);
                nextAlarmLessText.setVisibility(View.VISIBLE);
                // For the Burmese locale the str* views get the digits and the num* views get the
                // unit strings, the reverse of the other branch, and the second label line is
                // hidden.
                if ("my".equals(locale.getLanguage())) {
                    nextAlarmLessText.setVisibility(View.GONE);
                    if (!daysRemaining && !hoursRemaining && minutes < 1) {
                        nextAlarmText.setText(R.string.next_alarm_remind_text);
                        nextAlarmLessText.setText(R.string.next_alarm_remind_less);
                        strMin.setText("1");
                        numMin.setText(R.string.next_alarm_min);
                        setCountdownVisibility(View.GONE, View.GONE, View.VISIBLE);
                        return;
                    }
                    strDay.setText(days+"");
                    numDay.setText(R.string.next_alarm_day);
                    strHour.setText(hours+"");
                    numHour.setText(R.string.next_alarm_hour);
                    strMin.setText(minutes+"");
                    numMin.setText(R.string.next_alarm_min);
                    nextAlarmText.setText(R.string.next_alarm_remind_text);
                    nextAlarmLessText.setText(R.string.next_alarm_remind_rest);
                } else {
                    if (!daysRemaining && !hoursRemaining && minutes < 1) {
                        nextAlarmText.setText(R.string.next_alarm_remind_text);
                        nextAlarmLessText.setText(R.string.next_alarm_remind_less);
                        numMin.setText("1");
                        strMin.setText(R.string.next_alarm_min);
                        setCountdownVisibility(View.GONE, View.GONE, View.VISIBLE);
                        return;
                    }
                    numDay.setText(days+"");
                    strDay.setText(R.string.next_alarm_day);
                    numHour.setText(hours+"");
                    strHour.setText(R.string.next_alarm_hour);
                    numMin.setText(minutes+"");
                    strMin.setText(R.string.next_alarm_min);
                    nextAlarmText.setText(R.string.next_alarm_remind_text);
                    nextAlarmLessText.setText(R.string.next_alarm_remind_rest);
                }
                // Smaller units stay visible under larger ones. For example, 2 hours 0 minutes
                // shows hours and minutes with a 0 minute value. Days are shown only when at least
                // one whole day remains.
                if (daysRemaining) {
                    setCountdownVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE);
                } else if (hoursRemaining) {
                    setCountdownVisibility(View.GONE, View.VISIBLE, View.VISIBLE);
                } else if (minutesRemaining) {
                    setCountdownVisibility(View.GONE, View.GONE, View.VISIBLE);
                }
            }
        });
    }

    /**
     * A value of 0 or less means there is no next alarm, and the panel is hidden. Outside the
     * first placement (panelPending), it acts only when the shown or hidden state actually
     * changes, and then calls animateNextAlarmPanel. The list is shifted down and padded by
     * nextAlarmHeight while the panel is shown, so the panel does not cover the first row.
     */
    private void updateNextAlarmLayout(final long nextAlarmMillis) {
        rootView.post(new Runnable() {
            @Override public void run() {
                if (nextAlarmMillis <= 0) {
                    if (nextAlarmLayout != null && (nextPanelShown || panelPending)) {
                        if (panelPending) {
                            panelPending = false;
                            nextPanelShown = false;
                            if (alarmsList != null) {
                                alarmsList.setTranslationY(0);
                                alarmsList.setPadding(alarmsList.getPaddingLeft(),
                                        alarmsList.getPaddingTop(),
                                        alarmsList.getPaddingTop(),
                                        basePaddingBottom);
                            }
                            nextAlarmLayout.setVisibility(View.GONE);
                        } else {
                            animateNextAlarmPanel(false);
                            nextAlarmLayout.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Runs on the first placement, or when the panel is currently hidden.
                    if (nextAlarmLayout != null && (!nextPanelShown || panelPending)) {
                        if (panelPending) {
                            panelPending = false;
                            nextPanelShown = true;
                            if (alarmsList != null) {
                                alarmsList.setTranslationY(nextAlarmHeight);
                                alarmsList.setPadding(alarmsList.getPaddingLeft(),
                                        alarmsList.getPaddingTop(),
                                        alarmsList.getPaddingTop(),
                                        nextAlarmHeight + basePaddingBottom);
                            }
                            nextAlarmLayout.setTranslationY(0);
                        } else {
                            animateNextAlarmPanel(true);
                        }
                        nextAlarmLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Each number view and its unit view always share the same visibility.
     */
    private void setCountdownVisibility(int dayVisible, int hourVisible, int minVisible) {
        numDay.setVisibility(dayVisible);
        strDay.setVisibility(dayVisible);
        numHour.setVisibility(hourVisible);
        strHour.setVisibility(hourVisible);
        numMin.setVisibility(minVisible);
        strMin.setVisibility(minVisible);
    }


    public static AlarmClockFragment newInstance() {
        return new AlarmClockFragment();
    }

    /**
     * notifyDataSetChanged re-binds the rows from the cursor; after that the empty tip is
     * re-checked, because the row count may have changed.
     */
    private void refreshAlarmList() {
        if (alarmAdapter != null) {
            alarmAdapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }

    /**
     * Once inflated, the empty view is kept and only toggled. This method never hides the ListView
     * itself.
     */
    private void updateEmptyView() {
        if (alarmAdapter == null) {
            return;
        }
        final int alarmCount = alarmAdapter.getCount();
        if (alarmCount == 0 && listReady) {
            if (emptyView == null) {
                emptyView = (LinearLayout) emptyStub.inflate();
            }
            emptyView.setVisibility(View.VISIBLE);
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            alarmsList.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        StatisticsHelper.trackPageStart(getContext(), getClass().getName());
        // Re-binds on every resume, so changes made in the editor screen appear when the user
        // returns.
        refreshAlarmList();
        AlarmHelper.initSkipAlarm(appContext);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        StatisticsHelper.trackPageEnd(getContext(), getClass().getName());
    }

    /**
     * Dismisses any open dialogs when the fragment stops. The fields are set to null so that later
     * checks in onDestroy skip them.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (optionsDialog != null) {
            optionsDialog.dismiss();
            optionsDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * Set to null in onDestroy; onAddAlarmClicked and the panel methods check for null before
     * using it.
     */
    public ListView alarmsList;

    @Override
    public void onDestroy() {
    	TraceLog.debug("AlarmClockFragment onDestroy");
        super.onDestroy();
        onDestroyOptionsMenu();
        AlarmApplication.decrementActivityCount();
        alarmsList = null;
        AlarmResetter.reset();
        // The shared cursor is closed and cleared only when no other counted screen is still
        // active; a failure to close is printed and ignored.
        if (AlarmApplication.getCursor() != null) {
            if (!AlarmApplication.hasActiveActivities()) {
                try{
                    AlarmApplication.getCursor().close();
                    AlarmApplication.setCursor(null);
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (receiverEnabled) {
            getActivity().unregisterReceiver(alarmReceiver);
        }
        if (optionsDialog != null) {
            optionsDialog.dismiss();
            optionsDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    
    /**
     * Opens the editor for the clicked row, passing the row id as an int. onAddAlarmClicked passes
     * -1 instead, and the two set the next-alarm-triggered flag to opposite values.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
    	AlarmHelper.setNextAlarmTriggered(false);
        Intent intent = new Intent(getActivity(), SetAlarmOld.class);
        intent.putExtra("alarm_id", (int) id);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int pos,
            final long id) {
        // Reads the long-pressed row from the adapter's cursor to build the dialog title, which is
        // the alarm time followed by its label.
        Cursor c = (Cursor)alarmsList.getAdapter().getItem(pos);

        final long rowId = id;
        final Alarm alarm = new Alarm(c);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, alarm.hour);
        cal.set(Calendar.MINUTE, alarm.minutes);
        String timeLabel = AlarmHelper.formatCalendarTime(getActivity(), cal);
        timeLabel += "  " + alarm.label;

        // The first option reads "enable" only when the alarm is neither enabled nor
        // delay-enabled; otherwise it reads "disable".
        int enableDescription = !alarm.enabled && !alarm.delayenabled ?
                R.string.enable_alarm : R.string.disable_alarm;
        String[] odialogitems = new String[] {
                getResources().getString(enableDescription),
                getResources().getString(R.string.delete_alarm)
        };
        // -1 means no item starts out selected.
        final int singleOdialogitems = -1;

        optionsDialog = new QKAlertDialog.Builder(getActivity());
        optionsDialog.setTitle(timeLabel);
        optionsDialog.setSingleChoiceItems(odialogitems, singleOdialogitems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Calls skipAlarmOnce with true, then flips the state: the new value is
                        // !(enabled | delayenabled). An enabled alarm becomes disabled, and an
                        // alarm with both flags false becomes enabled.
                        AlarmHelper.skipAlarmOnce(AlarmClockFragmentOld.this.getActivity(),alarm.id,true);
                        AlarmHelper.enableAlarm(AlarmClockFragmentOld.this.getActivity(),alarm.id, !(alarm.enabled | alarm.delayenabled));
                        break;
                    case 1:
                        confirmDialog = new QKAlertDialog.Builder(getActivity());
                        confirmDialog.setMessage(getString(R.string.delete_alarm_confirm));
                        confirmDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // When the id equals INVALID_ALARM_ID, the alert service is
                                // stopped by an intent bound to this package before the row is
                                // deleted.
                                if (AlarmHelper.INVALID_ALARM_ID == alarm.id) {
                                    TraceLog.debug("old onclick to stop the alarming stop AlarmKlaxon service id equals");
                                    Context context = getActivity();
                                    Intent newIntent = new Intent(
                                            "com.android.deskclock.ALARM_ALERT");
                                    newIntent.setPackage(context.getPackageName());
                                    newIntent.putExtra(
                                            "alarm_id", alarm.id);
                                    context.stopService(newIntent);
                                }
                                AlarmHelper.deleteAlarm(appContext,(int) rowId);
                                // The delete runs outside the adapter, so a refresh is needed to
                                // re-bind the rows and update the empty tip.
                                handler.sendEmptyMessage(MSG_REFRESH);
                            }
                        }).setNegativeButton(R.string.cal_button_cancel,null).create();
                        confirmDialog.setType(0);
                        confirmDialog.show();
                        AlarmHelper.initSkipAlarm(AlarmClockFragmentOld.this.appContext);
                        break;
                    default:
                        break;
                }
                // Closes the options dialog after either choice; the confirm dialog is a separate
                // builder and stays open.
                dialog.dismiss();
            }

        });
        optionsDialog.show();
        return true;
    }


    public void onAddAlarmClicked() {
        // New alarms are allowed only while the list has fewer than MAX_ALARM_COUNT rows. The
        // editor receives id -1.
        if (alarmsList != null && alarmsList.getAdapter() != null && alarmsList.getAdapter().getCount() < MAX_ALARM_COUNT) {
            Intent addAlarm = new Intent(getActivity(), SetAlarmOld.class);
            addAlarm.putExtra("alarm_id", -1);
            startActivity(addAlarm);
            AlarmHelper.setNextAlarmTriggered(true);
            return;
        }
        // The limit toast is built once and reused. toastShown latches it, so repeated taps within
        // 4 seconds show nothing until TOAST_UNLOCK_MSG clears the latch.
        if (maxToast == null) {
            maxToast = Toast.makeText(getActivity(), getString(R.string.alarmclock_max_number), Toast.LENGTH_SHORT);
            toastShown = false;
        }
        if (!toastShown) {
            maxToast.show();
            toastShown = true;
            weakHandler.sendEmptyMessageDelayed(TOAST_UNLOCK_MSG, toastDelayMs);
        }
    }

    /**
     * Set when a row switch really changes an alarm's state. animateNextAlarmPanel animates only
     * while this is true, and the animator resets it when it ends.
     */
    boolean alarmChanged = false;

    /**
     * Every broadcast sends MSG_RELOAD; the skip action also sends MSG_REFRESH, which re-binds the
     * rows.
     */
    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TraceLog.debug("onReceive--getAction = "+intent.getAction());
            if (intent.getAction().equals(SKIP_ACTION)) {
            	TraceLog.debug("action = com.dalrira.android.xtime_alarm_skip");
                handler.sendEmptyMessage(MSG_REFRESH);
            }
            handler.sendEmptyMessage(MSG_RELOAD);
        }
    };
    /**
     * True while the header panel is shown; updateNextAlarmLayout and animateNextAlarmPanel use it
     * to skip calls that change nothing.
     */
    private boolean nextPanelShown;
    /**
     * True from onCreateView until the first updateNextAlarmLayout call, which places the panel
     * without animating it.
     */
    private boolean panelPending;

    /**
     * Created on the main thread at construction, so the dialog and receiver callbacks that post
     * here update views on the UI thread.
     */
    private final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message m) {
                switch(m.what) {
                    case MSG_SET_ADAPTER:
                        try {
                        	// Re-attaches the adapter and refreshes; any exception is printed and
                        	// ignored.
                        	alarmsList.setAdapter(alarmAdapter);
                            refreshAlarmList();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    	break;
                    case MSG_REFRESH:
                    	refreshAlarmList();
                    	break;
                    case MSG_RELOAD:
                    	break;
                }
            }
        };
        
        /**
         * Expanding moves the list down and slides the panel from -nextAlarmHeight to 0 over 350
         * ms; collapsing does the reverse. Example: with a height of 120 px and an expand fraction
         * of 0.25, the list translation is 30, the panel is at -90 and the bottom padding is base
         * + 30. Without a switch change (alarmChanged false), the views jump straight to their end
         * positions.
         */
        @SuppressLint("NewApi") 
        private synchronized void animateNextAlarmPanel(final boolean expand)
                throws NullPointerException {
            if (alarmsList == null || nextAlarmLayout == null) {
                return;
            }
            float offset;
            if (expand) {
                nextPanelShown = true;
            	offset = 0f;
            } else {
                alarmsList.requestLayout();
                nextPanelShown = false;
                offset = nextAlarmHeight;
            }

            // The 0–100 values are not read; only the animated fraction drives the translations.
            ValueAnimator animXOutNext = ObjectAnimator.ofFloat(new float[]{0f, 100f});
            long duration = 350;
            animXOutNext.setDuration(duration); 
            final float startOffset = offset;
            animXOutNext.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = 	startOffset;
                    float fracVal = animation.getAnimatedFraction();
                    if (alarmsList==null || nextAlarmLayout == null) return;
                    if (expand) {
                    	float trans=  nextAlarmHeight * fracVal;
                    	alarmsList.setTranslationY(trans);
                    	nextAlarmLayout.setTranslationY(-nextAlarmHeight * (1f - fracVal));
                        alarmsList.setPadding(alarmsList.getPaddingLeft(),
                        		alarmsList.getPaddingTop(),
                                alarmsList.getPaddingRight(),
                                (int)(basePaddingBottom + nextAlarmHeight * fracVal));
                    } else {
                        float trans= nextAlarmHeight * (1f - fracVal);
                        alarmsList.setTranslationY(trans);
                        nextAlarmLayout.setTranslationY(-nextAlarmHeight * fracVal);
                    }
                }
            });
            animXOutNext.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                   alarmChanged =false;
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
                @Override
                public void onAnimationStart(Animator animation) {
                    // When collapsing, the extra bottom padding is removed at the start of the
                    // animation, not frame by frame.
                    if (!expand) {
                        alarmsList.setPadding(alarmsList.getPaddingLeft(),
                        		alarmsList.getPaddingTop(),
                                alarmsList.getPaddingRight(),
                                basePaddingBottom);
                    }
                }
            });
            if (alarmChanged) {
                animXOutNext.start();
            } else {
                if (expand) {

                    alarmsList.setTranslationY(nextAlarmHeight);
                    nextAlarmLayout.setTranslationY(0);
                    alarmsList.setPadding(alarmsList.getPaddingLeft(),
                    		alarmsList.getPaddingTop(),
                            alarmsList.getPaddingRight(),
                            basePaddingBottom + nextAlarmHeight);
                } else {
                    alarmsList.setTranslationY(0);
                    nextAlarmLayout.setTranslationY(-nextAlarmHeight);
                    alarmsList.setPadding(alarmsList.getPaddingLeft(),
                    		alarmsList.getPaddingTop(),
                            alarmsList.getPaddingRight(),
                            basePaddingBottom);
                }
            }
        }

    /**
     * Measures from 00:00:00.001 today. Under 24 hours after that gives "today", under 48 hours
     * gives "tomorrow", and anything later gives month.day. Example: tomorrow at 07:00 is about 31
     * hours after, so the label is "tomorrow". A time before today's midnight gives a negative
     * delay and also reads "today".
     */
    private String formatDelayedLabel(long time) {
    	
    	Calendar startTime=Calendar.getInstance();
    	startTime.set(Calendar.HOUR_OF_DAY, 0);
    	startTime.set(Calendar.SECOND, 0);
    	startTime.set(Calendar.MINUTE, 0);
    	startTime.set(Calendar.MILLISECOND, 1);
    	long startTime2=startTime.getTimeInMillis();
        String delayedLabel= getString(R.string.alarms_delay_once);
        
    	Calendar friendlyTime=Calendar.getInstance();
    	friendlyTime.setTimeInMillis(time);
    	
    	// Calendar.MONTH is zero-based, so 1 is added for display.
    	int month=friendlyTime.get(Calendar.MONTH) + 1;
    	int day=friendlyTime.get(Calendar.DAY_OF_MONTH);
        long delay = time - startTime2;
        if (delay < 24 * 60 * 60 * 1000) {
        	delayedLabel = delayedLabel+ "(" + getString(R.string.today)+ ")" ;
        } else if (delay < (24 * 60 * 60 * 1000)*2){
        	delayedLabel = delayedLabel+ "(" + getString(R.string.tomorrow)+ ")" ;
        }else {
        	delayedLabel = delayedLabel+ "("+month+"."+day+")" ;
        }

        return delayedLabel;
    }
    
    /**
     * A CursorAdapter whose getView positions AlarmApplication's shared cursor instead of its own.
     * idToPosition maps each row switch's hashCode to the cursor position it was last bound to, so
     * a switch listener finds the right row even after the view is recycled.
     */
    private class AlarmAdapter extends CursorAdapter {
        

        private HashMap<Integer, Integer> idToPosition = new HashMap<Integer, Integer>();
        public AlarmAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        /**
         * Builds a row, fills the AM/PM labels once, sets the digital clock to a fixed, non-live
         * display, and stores the child views in a ViewHolder tag for bindView.
         */
        @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                ViewHolder vh = new ViewHolder();
                View view = inflater.inflate(R.layout.alarmclock_time_cal_old, parent, false);
                ((TextView) view.findViewById(R.id.am)).setText(amText);
                ((TextView) view.findViewById(R.id.pm)).setText(pmText);
                XtimeDigitalClock digclock = (XtimeDigitalClock)view.findViewById(R.id.digitalClock);
                digclock.setLive(false);
                digclock.setChangeFont(false);
                vh.alarmSwitch = (QkSwitch) view.findViewById(R.id.alarm_on_off_switch);
                vh.timeDisplay = (TextView) view.findViewById(R.id.timeDisplay);
                vh.skipAlarm = (TextView) view.findViewById(R.id.skip_alarm);
                
                vh.daysOfWeekText = (TextView) view.findViewById(R.id.daysOfWeek);
                vh.labelText = (TextView) view.findViewById(R.id.label);
                vh.amText = (TextView) view.findViewById(R.id.am);
                vh.pmText = (TextView) view.findViewById(R.id.pm);
                vh.iconView = (ImageView) view.findViewById(R.id.icon_wanghong);
                view.setTag(vh);
                return view;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Fails loudly if the position is outside the shared cursor, rather than binding a
                // wrong row.
                if(!AlarmApplication.getCursor().moveToPosition(position)) {
                    throw new IllegalStateException("couldn't move cursor to position " + position);
                }
                View v;
                if (convertView == null) {
                    v = newView(mContext, AlarmApplication.getCursor(), parent);
                } else {
                    v = convertView;
                }
                bindView(v, mContext, AlarmApplication.getCursor());
                return v;
            }

            /**
             * Colours the row from the stored flags. An alarm counts as on when it is enabled, or
             * delay-enabled with a positive delayalerttime. isAlarmActive can then grey the row
             * out again, for example for a past one-shot alarm or a pending skip.
             */
            @Override
            public void bindView(View view, Context context, Cursor cursor) {

                final Alarm alarm = new Alarm(cursor);
                final ViewHolder vh = (ViewHolder) view.getTag();
                if (alarm.enabled || alarm.delayenabled && alarm.delayalerttime > 0) {
					vh.timeDisplay.setTextColor(getResources().getColor(R.color.oscolor_list_maintitle));
					vh.daysOfWeekText.setTextColor(getResources().getColor(R.color.black));
					vh.labelText.setTextColor(getResources().getColor(R.color.black));
					vh.amText.setTextColor(getResources().getColor(R.color.black));
					vh.pmText.setTextColor(getResources().getColor(R.color.black));
				} else {
					vh.timeDisplay.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
					vh.daysOfWeekText.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
					vh.labelText.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
					vh.amText.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
					vh.pmText.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
                }
                // Records the position for this switch on each bind, so a recycled view points at
                // its current row.
                idToPosition.put(vh.alarmSwitch.hashCode(),cursor.getPosition());
                boolean isAlarm = isAlarmActive(alarm);
                if(!isAlarm) {
                	vh.timeDisplay.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
    				vh.daysOfWeekText.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
    				vh.labelText.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
    				vh.amText.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
    				vh.pmText.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
                }
                long alarmTime = alarm.skiponce;
                // The skip label appears only for an enabled alarm whose skiponce time is still in
                // the future.
                if (alarm.enabled && alarmTime > System.currentTimeMillis()) {
                    String timeValue = formatDelayedLabel(alarmTime);
                    vh.skipAlarm.setVisibility(View.VISIBLE);
                    vh.skipAlarm.setText(timeValue);
                } else {
                    vh.skipAlarm.setVisibility(View.GONE);
                    vh.skipAlarm.setText("");
                }
                // The icon appears only for alertway 3 outside the global edition.
                if (alarm.alertway == 3 && (!XtimeUtils.isGlobalEdition())) {
                    vh.iconView.setVisibility(View.VISIBLE);
                }else{
                    vh.iconView.setVisibility(View.GONE);
                }
                vh.alarmSwitch.setCheckedImmediately(isAlarm);
                vh.alarmSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                        QkSwitch switchView = (QkSwitch) buttonView;
                        // Looks up the row from the switch's hashCode, then reloads the alarm from
                        // the shared cursor, because the alarm captured at bind time may be stale.
                        final Integer alarmPosition = AlarmAdapter.this.idToPosition.get(buttonView.hashCode());
                        if(alarmPosition==null || AlarmApplication.getCursor().isClosed()) {
                            return;
                        }
                        AlarmApplication.getCursor().moveToPosition(alarmPosition);
                        final Alarm alarm = new Alarm(AlarmApplication.getCursor());
                        // Acts only when the new switch state differs from the stored on state,
                        // and marks alarmChanged so the header panel animates.
                        if( isChecked != (alarm.enabled || alarm.delayenabled && alarm.delayalerttime > 0)) {
                        	alarmChanged =true;
                            if (!isChecked) {
								Context context = getActivity();
								AlarmNotificationHelper.cancelNotification(context, alarm.id);
								if (AlarmHelper.INVALID_ALARM_ID == alarm.id) {
									TraceLog.debug("old onclick to stop the alarming stop AlarmKlaxon service");
									Intent newIntent = new Intent(
											"com.android.deskclock.ALARM_ALERT");
									newIntent.setPackage(context.getPackageName());
									newIntent.putExtra(
											"alarm_id", alarm.id);
									context.stopService(newIntent);
								}
                            }
                            // Turning off a repeating alarm computes its next alarm time from the
                            // holiday cache and builds a label for it, then disables the alarm.
                            if (!isChecked && alarm.daysOfWeek.isRepeating()) {
                            	long now = System.currentTimeMillis();
                            	long delayTime = alarm.delayalerttime;
                            	Calendar datetime = AlarmHelper.computeNextAlarmTime(holidayCache, alarm.hour, alarm.minutes, alarm.daysOfWeek);
                            	long nextAlarmMillis = datetime.getTimeInMillis();
                            	
                				String timeValue = formatDelayedLabel(nextAlarmMillis);
                				Resources r = getResources();
                				String[] delayTimeArray = r
                						.getStringArray(R.array.alarms_delay_nextalarm);
                				delayTimeArray[0] = timeValue;
                			
                                AlarmHelper.enableAlarm(getActivity(),alarm.id, isChecked);
                            } else {
                            	// For repeating alarms, skipAlarmOnce receives the new switch
                            	// state before enableAlarm is called.
                            	if(alarm.daysOfWeek.isRepeating()) {
                            	AlarmHelper.skipAlarmOnce(AlarmClockFragmentOld.this.getActivity(),alarm.id,isChecked);
                            	}
                                AlarmHelper.enableAlarm(getActivity(),alarm.id, isChecked);
                            }
                        } else {
                            // The state already matches, but the switch was turned on while a skip
                            // is recorded. Example: an enabled repeating alarm skipped once shows
                            // off; switching it on clears the skip through skipAlarmOnce(true) and
                            // refreshes the rows.
                            if (isChecked && alarm.skiponce != 0) {
                                AlarmHelper.skipAlarmOnce(AlarmClockFragmentOld.this.getActivity(),alarm.id, isChecked);
                                handler.sendEmptyMessage(MSG_REFRESH);
                            }
                        }
                    }
                });
                XtimeDigitalClock digclock = (XtimeDigitalClock) view.findViewById(R.id.digitalClock);
                // Shows the alarm's hour and minute on today's date.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, alarm.hour);
                cal.set(Calendar.MINUTE, alarm.minutes);
                digclock.updateTime(cal);

                TextView daysOfWeek = (TextView)digclock.findViewById(R.id.daysOfWeek);
                if (holidayCache != null) {
                    holidayCache.hasYearData(cal.get(Calendar.YEAR));
                }
                String daysOfWeekStr = alarm.daysOfWeek.format(
                        getActivity(), false);
                // An empty repeat description is replaced by the default repeat tip.
                if (daysOfWeekStr != null && daysOfWeekStr.length()!= 0) {
                    daysOfWeek.setText(daysOfWeekStr);
                    daysOfWeek.setVisibility(View.VISIBLE);
                } else {
                    daysOfWeek.setText(getString(R.string.tip_default_repeat));
                }
                TextView labelView = (TextView)digclock.findViewById(R.id.label);
                // A non-empty label is shown with a trailing comma; an empty one hides the view.
                if (alarm.label != null && alarm.label.length()!= 0) {
                    labelView.setText(alarm.label + ",");
                    labelView.setVisibility(View.VISIBLE);
                } else {
                    labelView.setVisibility(View.GONE);
                }
            }
            
            /**
             * Caches a row's child views in its tag, so bindView does not search for them on every
             * bind.
             */
            private class ViewHolder {
                public QkSwitch alarmSwitch;
                private TextView timeDisplay;
                private TextView skipAlarm;
                private TextView daysOfWeekText;
                private TextView labelText;
                private TextView amText;
                private TextView pmText;
                private ImageView iconView;
            }
        }

}
