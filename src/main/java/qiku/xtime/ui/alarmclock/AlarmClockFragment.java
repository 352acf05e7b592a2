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
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.TextViewCompat;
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
import qiku.xtime.logic.utils.TaskRunner;
import qiku.xtime.logic.utils.TypefaceManager;
import qiku.xtime.logic.utils.WeakHandler;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.setting.XTimeSettingsActivity;
import qiku.xtime.ui.view.XtimeDigitalClock;

// Fragment showing the list of alarms.
public class AlarmClockFragment extends Fragment
		implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,WeakHandler.WeakHandlerCallback{

    // Broadcast sent when an alarm has been skipped.
    public static final String ACTION_ALARM_SKIP = "com.dalrira.android.xtime_alarm_skip";

    static final int MAX_ALARMS = 24;
    private static final int MSG_SET_ADAPTER = 1;
    private static final int MSG_REFRESH = 2;
    private static final int MSG_UPDATE_NEXT = 3;

    private ViewStub nextAlarmStub;
    private ViewStub emptyTipStub;
    private QKAlertDialog.Builder optionsDialog;
    private QKAlertDialog.Builder skipDialog;
    private QKAlertDialog.Builder deleteDialog;
    private Toast maxAlarmToast; // for add alarm
    private AlarmCursorAdapter alarmAdapter;
    private String amText;
    private String pmText;
    private LinearLayout emptyView;
    private boolean isListShown;
    private ImageButton addButton;
    private ImageButton settingsButton;
    private TextView nextAlarmText;
    private RelativeLayout nextAlarmLayout;
    private Context appContext;
    private boolean isReceiverEnabled = true;
    SharedPreferences preferences = null;
    public ListView alarmsList;
    public HolidayPreferences holidays;
    boolean alarmToggled = false;
    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	TraceLog.debug("onReceive--getAction = " + intent.getAction());
            if (intent.getAction().equals(ACTION_ALARM_SKIP)) {
            	TraceLog.debug("action = com.dalrira.android.xtime_alarm_skip");
                // MSG_REFRESH has no break in the handler, so this message also recomputes the
                // next-alarm banner; the MSG_UPDATE_NEXT sent just below then runs it a second
                // time.
                uiHandler.sendEmptyMessage(MSG_REFRESH);
            }
            // Every received action, including time ticks, time and time zone changes and
            // "AlarmChange", ends here so the next-alarm banner follows the clock.
            uiHandler.sendEmptyMessage(MSG_UPDATE_NEXT);
        }
    };

    private final static int TOAST_WHAT = 100;
    private final static int TOAST_DELAY_MS = 4000;
    private boolean toastShowing = false;
    private WeakHandler toastHandler = new WeakHandler(this);
    View rootView;

	private final Handler handler = new Handler();
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case MSG_SET_ADAPTER:{
                	try{
                		alarmsList.setAdapter(alarmAdapter);
                        refreshAlarmList();
                	} catch(Exception e){
                		e.printStackTrace();
                	}
                }
                    break;
                case MSG_REFRESH:
                    refreshAlarmList();
                // Reached from MSG_REFRESH by fall-through as well as directly; a break added
                // above would stop refreshes from updating the banner.
                case MSG_UPDATE_NEXT:
                    updateNextAlarm(true);
                    break;
            }
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == settingsButton) {
                startActivity(new Intent(getActivity(), XTimeSettingsActivity.class));
            } else if (v == addButton) {
                addAlarm();
            }
        }
    };
	int listBottomMargin;
    private int nextAlarmHeight;
    private int listPaddingBottom;
	View bottomBar;

    public static AlarmClockFragment newInstance() {
        return new AlarmClockFragment();
    }

    @Override
    public void onMessageReceived(Message message) {
        if (message.what== TOAST_WHAT) {
            toastShowing = false;
        }
    }

    private boolean isAlarmActive(Alarm alarm) {
        long systemTime = System.currentTimeMillis();
        // A one-shot alarm whose time has already passed counts as inactive even if its enabled
        // flag is still set, unless it is in a delayed (snoozed) state.
        if (alarm.enabled && !alarm.daysOfWeek.isRepeatSet() && alarm.time < systemTime && !alarm.delayenabled) {
            return false;
        } else if (alarm.enabled && alarm.skiponce < System.currentTimeMillis()) {
            return true;
        } else if (alarm.delayenabled && alarm.delayalerttime > 0 && alarm.skiponce < System.currentTimeMillis()) {
        	return true;
        }

        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        TraceLog.debug("timelog: ", "alarmclock onAttach 1");
        // The holiday cache is loaded once per fragment instance on a low-priority thread; until
        // the thread sets it, holidays stays null and users such as bindView and
        // computeNextAlarmTime must cope with that.
        if (holidays == null) {
            // This sets the daemon flag on a throwaway Thread that is never started, so it has no
            // effect on t.
            new Thread().setDaemon(true);
            Thread t = new Thread() {
                public void run() {
                    // getActivity() is read on the background thread and may be null if the
                    // fragment detaches before the thread runs.
                    holidays = HolidayUtils.getHolidayCache(getActivity());
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
        TraceLog.debug("timelog: ", "alarmclock onAttach 2");

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TraceLog.debug("AlarmClockFragment onCreateView");
        appContext = getContext().getApplicationContext();
        // Balanced by decrementActivityCount in onDestroy; the shared cursor is closed only when
        // the count shows no active screens remain.
        AlarmApplication.incrementActivityCount();
        nextAlarmHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.nextalarm_text_view_hight);
        listPaddingBottom = 0;
        rootView = inflater.inflate(R.layout.alarmclock_clock_list, container, false);
        bottomBar = rootView.findViewById(R.id.bottom_bar_layout);
        // Index 0 is the AM string and index 1 the PM string, per DateFormatSymbols.
        String[] ampm = new DateFormatSymbols().getAmPmStrings();
        amText = ampm[0];
        pmText = ampm[1];

        // Kept for AlarmCursorAdapter.newView, which inflates rows with this inflater.
        this.inflater = inflater;

        // The first banner update after the view is created applies its layout at once, without
        // animating, and clears this flag.
        needsLayout = true;
        nextAlarmStub = (ViewStub) rootView.findViewById(R.id.next_alarmlist_view);
        emptyTipStub = (ViewStub) rootView.findViewById(R.id.unSetTipView);
        // The stub is inflated right away so nextAlarmLayout and nextAlarmText exist before
        // updateNextAlarm reads them.
        nextAlarmLayout = (RelativeLayout) nextAlarmStub.inflate();
        nextAlarmText = (TextView) nextAlarmLayout.findViewById(R.id.next_alarm);
		// Auto-size range of 9 to 12 sp in steps of 1 lets long duration strings fit in the
		// banner.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(nextAlarmText, 9, 12, 1, 1);

        TypefaceManager.getInstance().setTypeface(AppUtils.ALARM_TYPEFACE);
        // The receiver is registered only while this flag is true, and onDestroy unregisters under
        // the same flag, so the two calls must stay paired.
        if (isReceiverEnabled) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            intentFilter.addAction("AlarmChange");
            intentFilter.addAction(ACTION_ALARM_SKIP);
            // Passing handler makes onReceive run on the main thread, where it posts to uiHandler.
            getActivity().registerReceiver(alarmReceiver, intentFilter, null, handler);
        }
        alarmsList = (ListView) rootView.findViewById(R.id.alarms_list);
        alarmsList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        isListShown = true;
        alarmsList.setVerticalScrollBarEnabled(true);
        alarmsList.setOnItemClickListener(this);
        alarmsList.setOnItemLongClickListener(this);
        // Called before the adapter is set; the banner work runs on its own thread and posts its
        // view changes, so it does not depend on the list contents.
        updateNextAlarm(true);
        TraceLog.debug("timelog: ", "alarmclock onCreateView 2");
        // The adapter wraps the cursor held by AlarmApplication rather than one owned by this
        // fragment; that cursor is shared and closed in onDestroy.
        alarmAdapter = new AlarmCursorAdapter(getActivity(), AlarmApplication.getCursor());
        alarmsList.setAdapter(alarmAdapter);
        updateEmptyView();
        addButton = (ImageButton) rootView.findViewById(R.id.alarm_clock_bottombar_add);
        addButton.setOnClickListener(buttonClickListener);
        settingsButton = (ImageButton) rootView.findViewById(R.id.alarm_clock_bottombar_setting);
        settingsButton.setOnClickListener(buttonClickListener);
        // 100 dp converted to pixels for this device's density.
        listBottomMargin = XtimeUtils.dpToPx(getActivity(), 100.0F);
        preferences = getActivity().getSharedPreferences("com.dalrira.android.xtime_preferences", Context.MODE_PRIVATE);
        return rootView;
    }

    protected void updateNextAlarm(boolean delayed) throws NullPointerException{
        // The banner is skipped before the view exists or after onDestroy has cleared alarmsList.
        if (!isAdded() || alarmsList == null || nextAlarmLayout == null) {
            return;
        }

        // The next-alarm lookup runs off the main thread; every view change it causes is posted
        // back through rootView.post.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Alarm alarm = AlarmHelper.getNextDelayedAlarm(appContext, false);
                // 0 means no upcoming alarm; updateNextAlarmView hides the banner for any value
                // that is not positive.
                long nextAlarmTime = 0;
                if (alarm != null) {
                	nextAlarmTime = alarm.latestalerttime;
                }

                updateNextAlarmView(nextAlarmTime);

                if (nextAlarmTime > 0) {
                	showNextAlarmText(nextAlarmTime);
                } else {
                	rootView.post(new Runnable() {
                		@Override
                		public void run() {
                			nextAlarmText.setVisibility(View.GONE);
                		}
                	});
                }
            }
        }).start();
        return;
    }

    private void showNextAlarmText(final long nextAlarmTime){
    	Locale cs = Locale.getDefault();
    	// The time left until the alarm, in milliseconds; for example 93,780,000 ms gives 26
    	// hours, then 1 day and 2 hours, plus 3 minutes.
    	long alarmlabel_gap = nextAlarmTime - System.currentTimeMillis();
        long alarm_gap_hour = alarmlabel_gap / (60 * 60 * 1000);
        long alarm_gap_minute = alarmlabel_gap / (60 * 1000) % 60;
        long alarm_gap_day = alarm_gap_hour / 24;
        alarm_gap_hour %= 24;
        // The sign values computed below are never read; only time_gap reaches the displayed text.
        int alarm_label_day = 0;
        int alarm_label_hour = 0;
        int alarm_minute_day = 0;
        if (alarm_gap_day < 0) {
            alarm_label_day = -1;
        } else if (alarm_gap_day == 0) {
            alarm_label_day = 0;
        } else if (alarm_gap_day > 0) {
            alarm_label_day = 1;
        }

        if (alarm_gap_hour < 0) {
            alarm_label_hour = -1;
        } else if (alarm_gap_hour == 0) {
            alarm_label_hour = 0;
        } else if (alarm_gap_hour > 0) {
            alarm_label_hour = 1;
        }

        if (alarm_gap_minute < 0) {
            alarm_minute_day = -1;
        } else if (alarm_gap_minute == 0) {
            alarm_minute_day = 0;
        } else if (alarm_gap_minute > 0) {
            alarm_minute_day = 1;
        }
        // Copied into a final local so the posted Runnable can capture it.
        final long time_gap = alarmlabel_gap;
        rootView.post(new Runnable() {
			@Override
			public void run() {
				nextAlarmText.setVisibility(View.VISIBLE);
				nextAlarmText.setText(XtimeUtils.formatAlarmDuration(
                        appContext, time_gap, true));
			}
		});
    }

    private void updateNextAlarmView(final long nextAlarmTime){
    	rootView.post(new Runnable() {
			@Override
			public void run() {
				if (nextAlarmTime > 0) {
	                // The banner is changed only when it is not yet shown or on the first layout,
	                // so repeated ticks do not restart the animation.
	                if (nextAlarmLayout != null && (!nextAlarmShown || needsLayout)) {
	                    // On the first layout the list is moved and padded by nextAlarmHeight
	                    // without animation.
	                    if (needsLayout) {
	                        needsLayout = false;
	                        nextAlarmShown = true;
	                        if (alarmsList != null) {
	                            alarmsList.setTranslationY(nextAlarmHeight);
	                            // The right padding is set from getPaddingTop() here, unlike
	                            // animateNextAlarm, which uses getPaddingRight().
	                            alarmsList.setPadding(alarmsList.getPaddingLeft(), alarmsList.getPaddingTop(),
	                                    alarmsList.getPaddingTop(),
	                                    listPaddingBottom + nextAlarmHeight);
	                        }
	                        nextAlarmLayout.setTranslationY(0);
	                    } else {
	                        animateNextAlarm(true);
	                    }
	                    nextAlarmLayout.setVisibility(View.VISIBLE);
	                }
	            } else {
	            	// The same rule applies when hiding: act only if the banner is shown, or on
	            	// the first layout.
	            	if (nextAlarmLayout != null && (nextAlarmShown || needsLayout)) {
	            		if (needsLayout) {
	                        needsLayout = false;
	                        nextAlarmShown = false;
	                        if (alarmsList != null) {
	                            alarmsList.setTranslationY(0);
	                            alarmsList.setPadding(alarmsList.getPaddingLeft(), alarmsList.getPaddingTop(),
	                                    alarmsList.getPaddingTop(), listPaddingBottom);
	                        }
	                    } else {
	                        animateNextAlarm(false);
	                    }
	                    nextAlarmLayout.setVisibility(View.GONE);
	                }
	            }
			}
		});
    }

    private void refreshAlarmList() {
        if (alarmAdapter != null) {
            alarmAdapter.notifyDataSetChanged();
            updateEmptyView();
        }
    }

    private void updateEmptyView() {
        if (alarmAdapter != null) {
            // The empty tip is shown only when the adapter has no rows; the stub is inflated once
            // and reused later.
            if (alarmAdapter.getCount() == 0 && isListShown) {
                if (emptyView == null) {
                    emptyView = (LinearLayout) emptyTipStub.inflate();
                }
                emptyView.setVisibility(View.VISIBLE);
            } else {
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                // The list is made visible again once rows exist.
                alarmsList.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        StatisticsHelper.trackPageStart(getContext(), getClass().getName());
        refreshAlarmList();
        // initSkipAlarm runs on a background task so database work stays off the main thread when
        // the screen resumes.
        TaskRunner.execute(new Runnable() {
			@Override
			public void run() {
				AlarmHelper.initSkipAlarm(appContext);
			}
		});
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticsHelper.trackPageEnd(getContext(), getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dialogs are dismissed when the fragment stops so they do not outlive a hidden screen;
        // references are nulled so onDestroy does not dismiss them again.
        if (optionsDialog != null) {
            optionsDialog.dismiss();
            optionsDialog = null;
        }

        if (skipDialog != null) {
            skipDialog.dismiss();
            skipDialog = null;
        }

        if (deleteDialog != null) {
        	deleteDialog.dismiss();
        	deleteDialog = null;
        }
    }

    @Override
    public void onDestroy() {
    	TraceLog.debug("AlarmClockFragment onDestroy");
        super.onDestroy();
        // The adapter's cursor is not closed here; the shared cursor is closed only if no other
        // screen is still using it.
        onDestroyOptionsMenu();
        AlarmApplication.decrementActivityCount();
        alarmsList = null;
        AlarmResources.release();
        // The count is decremented before this check, so this screen no longer counts as an active
        // user.
        if(AlarmApplication.getCursor() != null && !AlarmApplication.hasActiveActivities()){
    		try {
    			AlarmApplication.getCursor().close();
    			AlarmApplication.setCursor(null);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        } 
        if (isReceiverEnabled) {
            // Must match the registration in onCreateView; unregistering a receiver that was never
            // registered throws IllegalArgumentException.
            getActivity().unregisterReceiver(alarmReceiver);
        }
        if (optionsDialog != null) {
            optionsDialog.dismiss();
            optionsDialog = null;
        }

        if (skipDialog != null) {
            skipDialog.dismiss();
            skipDialog = null;
        }

        if (deleteDialog != null) {
        	deleteDialog.dismiss();
        	deleteDialog = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
    	// Opening an existing alarm clears the flag that addAlarm sets when creating one.
    	AlarmHelper.setNextAlarmTriggered(false);
        Intent intent = new Intent(getActivity(), SetAlarm.class);
        // The row id is the alarm id; SetAlarm receives -1 for a new alarm, as in addAlarm.
        intent.putExtra("alarm_id", (int) id);
        startActivity(intent);
    }

    // Called when the user long-clicks an alarm.
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos, final long id) {
        // The adapter's item is the cursor moved to pos, so the Alarm is read from that row.
        Cursor c = (Cursor) alarmsList.getAdapter().getItem(pos);
        final Alarm alarm = new Alarm(c);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, alarm.hour);
        calendar.set(Calendar.MINUTE, alarm.minutes);
        String alarmTxt = AlarmHelper.formatCalendarTime(getActivity(), calendar);
        String txt = alarmTxt + "  " + alarm.label;
        int resId;
        // The first option enables the alarm only when it is neither enabled nor delayed;
        // otherwise it disables it.
        if (!alarm.enabled && !alarm.delayenabled) {
            resId = R.string.enable_alarm;
        } else {
            resId = R.string.disable_alarm;
        }
        String[] items = {getResources().getString(resId),getResources().getString(R.string.delete_alarm)};
        optionsDialog = new QKAlertDialog.Builder(getActivity());
        optionsDialog.setTitle(txt);
        optionsDialog.setSingleChoiceItems (items,-1,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // The skip-once state is cleared before toggling, so enabling from this
                        // menu never keeps an old skip.
                        AlarmHelper.skipAlarmOnce(getActivity(), alarm.id, true);
                        AlarmHelper.enableAlarm(getActivity(), alarm.id,
                                !(alarm.enabled | alarm.delayenabled));
                        break;

                    case 1:
                        deleteDialog = new QKAlertDialog.Builder(getActivity());
                        deleteDialog.setMessage(getString(R.string.delete_alarm_confirm));

                        deleteDialog.setPositiveButton(R.string.delete,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int button) {
                                        // The ringing service is stopped only when the alarm id
                                        // equals INVALID_ALARM_ID.
                                        if (AlarmHelper.INVALID_ALARM_ID == alarm.id) {
                                        	TraceLog.debug("onclick to stop the alarming stop AlarmKlaxon service "
                                                    + "id equals");
                                            final Context context = getActivity();
                                            final Intent stopIntent = new Intent("com.android.deskclock.ALARM_ALERT");
                                            stopIntent.setPackage(context.getPackageName());
                                            stopIntent.putExtra("alarm_id", alarm.id);
                                            context.stopService(stopIntent);
                                        }
                                        // The row id is used to delete, not alarm.id; both come
                                        // from the same cursor row.
                                        AlarmHelper.deleteAlarm(appContext, (int) id);

                                        // Update the list of alarms.
                                        uiHandler.sendEmptyMessage(MSG_REFRESH);
                                    }
                                })
                                .setNegativeButton(R.string.cal_button_cancel, null)
                                .create();
                        // Runs right after the confirm dialog is shown, before the user has chosen
                        // to delete.
                        deleteDialog.setType(0);
                        deleteDialog.show();
                        AlarmHelper.initSkipAlarm(appContext);
                        break;

                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        optionsDialog.show();
        return true;
    }

    public void addAlarm() {
        // With no list or adapter yet, the code takes the same path as a full list and shows the
        // max toast.
        if (alarmsList == null || alarmsList.getAdapter() == null || alarmsList.getAdapter().getCount() >= MAX_ALARMS) {
            if (maxAlarmToast == null) {
                maxAlarmToast = Toast.makeText(getActivity(), getString(R.string.alarmclock_max_number),
                        Toast.LENGTH_SHORT);
                toastShowing = false;
            }
            // toastShowing stops repeated taps from stacking toasts; onMessageReceived clears it
            // after TOAST_DELAY_MS, 4000 ms.
            if (!toastShowing) {
                maxAlarmToast.show();
                toastShowing = true;
                toastHandler.sendEmptyMessageDelayed(TOAST_WHAT, TOAST_DELAY_MS);
            }
        } else {
        	Intent intent = new Intent(getActivity(), SetAlarm.class);
            intent.putExtra("alarm_id", -1);
            startActivity(intent);
            // Set after starting SetAlarm for a new alarm; onItemClick clears it for edits.
            AlarmHelper.setNextAlarmTriggered(true);
        }
    }

    // format 'skip alarm once' delay label
    private String formatSkipLabel(long nextAlarmMillis) {
        Calendar calendarnow = Calendar.getInstance();
        calendarnow.set(Calendar.HOUR_OF_DAY, 0);
        calendarnow.set(Calendar.SECOND, 0);
        calendarnow.set(Calendar.MINUTE, 0);
        // Midnight plus 1 ms is the base; a time on that exact millisecond would give a gap of -1
        // and still count as today.
        calendarnow.set(Calendar.MILLISECOND, 1);
        long todayLong = calendarnow.getTimeInMillis();
        String skiplabel = getString(R.string.alarms_delay_once);
        String datetime;
        Calendar tmpCal;
        tmpCal = Calendar.getInstance();
        tmpCal.setTimeInMillis(nextAlarmMillis);
        int month = tmpCal.get(Calendar.MONTH) + 1;
        int date = tmpCal.get(Calendar.DATE);
        long gaptime = nextAlarmMillis - todayLong;
        // The gap from the start of today: under 86,400,000 ms (one day) is today, under
        // 172,800,000 ms (two days) is tomorrow, and later times show month.day, for example
        // "3.7".
        if (gaptime < 86400000L) {
            datetime = skiplabel + "(" + getString(R.string.today)
                    + ")";
        } else if (gaptime < 172800000L) {
            datetime = skiplabel + "(" + getString(R.string.tomorrow)
                    + ")";
        } else {
            datetime = skiplabel + "(" + month + "." + date + ")";
        }
        return datetime;
    }

    // Adapter for ListView.
    private class AlarmCursorAdapter extends CursorAdapter {
        // Maps a switch's hash code to its cursor position.
        private HashMap<Integer, Integer> positionById = new HashMap<Integer, Integer>();

        public AlarmCursorAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        // Holds the views of one list item.
        private class AlarmItemHolder {
            public QkSwitch enableSwitch;
            private TextView timeDisplay;
            private TextView skipText;
            private TextView daysOfWeekText;
            private TextView labelText;
            private TextView amLabel;
            private TextView pmLabel;
            private ImageView wanghongIcon;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final AlarmItemHolder holder = new AlarmItemHolder();
            View view = null;
            view = inflater.inflate(R.layout.alarmclock_time_cal, parent, false);
            ((TextView) view.findViewById(R.id.am)).setText(amText);
            ((TextView) view.findViewById(R.id.pm)).setText(pmText);
            XtimeDigitalClock mDC = (XtimeDigitalClock) view.findViewById(R.id.digitalClock);
            mDC.setLive(false);
            mDC.setChangeFont(false);
            holder.enableSwitch = (QkSwitch) view.findViewById(R.id.alarm_on_off_switch);
            holder.timeDisplay = (TextView) view.findViewById(R.id.timeDisplay);
            holder.skipText = (TextView) view.findViewById(R.id.skip_alarm);
            holder.daysOfWeekText = (TextView) view.findViewById(R.id.daysOfWeek);
            holder.labelText = (TextView) view.findViewById(R.id.label);
            holder.amLabel = (TextView) view.findViewById(R.id.am);
            holder.pmLabel = (TextView) view.findViewById(R.id.pm);
            holder.wanghongIcon = (ImageView) view.findViewById(R.id.icon_wanghong);
            view.setTag(holder);
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This reads the application-wide cursor rather than the one passed to the adapter, so
            // the two must be the same object.
            final Cursor cursor = AlarmApplication.getCursor();
            cursor.moveToPosition(position);
            View v = convertView;
            if (v == null) {
                v = newView(mContext, cursor, parent);
            }
            // The rows read the shared cursor, which was moved to position above.
            bindView(v, mContext, AlarmApplication.getCursor());
            return v;
        }

        /**
         * Binds all the alarm data into the provided view
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	Alarm alarm = null;
        	 try {
                 alarm = new Alarm(cursor);
             } catch (Exception ex) {
                 // A row that cannot be read as an Alarm is left with whatever the recycled view
                 // last showed.
                 return;
             }

            final AlarmItemHolder holder = (AlarmItemHolder) view.getTag();

            // Use the disabled text colors for an alarm that is off.
            if (!alarm.enabled && !(alarm.delayenabled && alarm.delayalerttime > 0)) {
                holder.timeDisplay.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
                holder.daysOfWeekText.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
                holder.labelText.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
                holder.amLabel.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
                holder.pmLabel.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
            } else {
                holder.timeDisplay.setTextColor(getResources().getColor(R.color.oscolor_list_maintitle));
                holder.daysOfWeekText.setTextColor(getResources().getColor(R.color.oscolor_list_maintitle));
                holder.labelText.setTextColor(getResources().getColor(R.color.oscolor_list_label));
                holder.amLabel.setTextColor(getResources().getColor(R.color.oscolor_list_ampm));
                holder.pmLabel.setTextColor(getResources().getColor(R.color.oscolor_list_ampm));
            }

            positionById.put(holder.enableSwitch.hashCode(), cursor.getPosition());

            // Set the initial state of the clock "checkbox"
            boolean isAlarmEnabled = isAlarmActive(alarm);

            // Grey out an alarm that will not ring.
            if (!isAlarmEnabled) {
                holder.timeDisplay.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
                holder.daysOfWeekText.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
                holder.labelText.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
                holder.amLabel.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
                holder.pmLabel.setTextColor(getResources().getColor(R.color.oscolor_list_disable_color));
            }

            // If the alarm is skipped once, show the skip label under the time display.
            if (alarm.enabled && alarm.skiponce > System.currentTimeMillis()) {
                long skipTime = alarm.skiponce;
                String skiplabel = formatSkipLabel(skipTime);
                holder.skipText.setVisibility(View.VISIBLE);
                holder.skipText.setText(skiplabel);
            } else {
                // Otherwise hide it.
                holder.skipText.setVisibility(View.GONE);
                // The text is cleared because views are recycled and could still hold another
                // row's label.
                holder.skipText.setText("");
            }

            // alertway value 3 shows the icon outside the global edition.
            if (alarm.alertway == 3 && !XtimeUtils.isGlobalEdition()) {
                holder.wanghongIcon.setVisibility(View.VISIBLE);
            } else {
                holder.wanghongIcon.setVisibility(View.GONE);
            }

            // Bind the onOff switch listener.
            holder.enableSwitch.setOnCheckedChangeListener(null);

            holder.enableSwitch.setCheckedImmediately(isAlarmEnabled);
            holder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final QkSwitch sw = (QkSwitch) buttonView;
                    // The row is found through the switch's hashCode, which bindView recorded; a
                    // missing entry does nothing.
                    final Integer pos = positionById.get(buttonView.hashCode());
                    if (pos != null) {
                    	// The cursor may be closed by onDestroy while a switch event is still
                    	// pending.
                    	if (AlarmApplication.getCursor().isClosed()){
                    		return;
                    	}
                        AlarmApplication.getCursor().moveToPosition(pos);
                        final Alarm alarm = new Alarm(AlarmApplication.getCursor());

                        final boolean state = isChecked;
                        boolean haschanged;
                        // No change when the switch already matches the stored state; this also
                        // catches the state bindView just set.
                        if (state == (alarm.enabled || (alarm.delayenabled && alarm.delayalerttime > 0))) {
                            haschanged = false;
                        } else {
                            // This lets the next banner change animate instead of jumping;
                            // onAnimationEnd clears the flag.
                            alarmToggled = true;
                            haschanged = true;
                        }

                        if (haschanged) {
                            if (state == false) {
                                final Context context = getActivity();
                                AlarmNotificationHelper.cancelNotification(context, alarm.id);
                                if (AlarmHelper.INVALID_ALARM_ID ==  alarm.id){
                                    TraceLog.debug("onclick to stop the alarming stop AlarmKlaxon service");
                                    final Intent stopIntent = new Intent("com.android.deskclock.ALARM_ALERT");
                                    stopIntent.setPackage(context.getPackageName());
                                    stopIntent.putExtra("alarm_id", alarm.id);
                                    context.stopService(stopIntent);
                                }
                            }
                            // Turning off a repeating alarm asks whether to skip only its next
                            // occurrence, labelled with the date of that occurrence.
                            if (state == false && alarm.daysOfWeek.isRepeatSet()) {
                                long currentAlarmTime = System.currentTimeMillis();
                                long delayTime = alarm.delayalerttime;
                                long skiptime = AlarmHelper.computeNextAlarmTime(holidays, alarm.hour, alarm.minutes,
                                        alarm.daysOfWeek).getTimeInMillis();

                                String skiplabel = formatSkipLabel(skiptime);

                                String[] alarms_list = getResources().getStringArray(R.array.alarms_delay_nextalarm);
                                // The first choice in the resource array is replaced with the
                                // dated skip label.
                                alarms_list[0] = skiplabel;

                                skipDialog = new QKAlertDialog.Builder(getActivity());
                                skipDialog.setTitle(R.string.alarms_delay_title);
                                skipDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Cancelling the dialog puts the switch back on, because
                                        // the alarm is still enabled.
                                        sw.setCheckedImmediately(true);
                                    }
                                });
                                skipDialog.setSingleChoiceItems(alarms_list, -1,
                                        new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch  (which) {
                                            case 0 :
                                            	TraceLog.debug("onclick skipAlarmbyclick--alarmid= " + alarm.id
                                                        + "alarmhour= " + alarm.hour + "alarmmin= " + alarm.minutes);
                                                AlarmHelper.skipAlarmOnce(getActivity(), alarm.id, state);
                                                AlarmHelper.initSkipAlarm(mContext);
                                                AlarmHelper.updateNextAlert(mContext, false);
                                                dialog.dismiss();
                                                break;
                                            case 1 :
                                                AlarmHelper.enableAlarm(getActivity(), alarm.id, state);
                                                dialog.dismiss();
                                                break;
                                            default :
                                                break;
                                        }
                                    } });
                                skipDialog.show();
                            } else {
                                if (alarm.daysOfWeek.isRepeatSet()) {
                                    // Clears any skip-once when a repeating alarm is switched on
                                    // or off directly.
                                    AlarmHelper.skipAlarmOnce(getActivity(), alarm.id, state);
                                }
                                AlarmHelper.enableAlarm(getActivity(), alarm.id, state);
                            }
                        } else {
                            // Turning on an alarm that is already enabled but has skiponce set
                            // clears the skip and shows it as active again.
                            if (state && alarm.skiponce != 0) {
                                AlarmHelper.skipAlarmOnce(getActivity(), alarm.id, state);
                                AlarmHelper.enableAlarm(getActivity(), alarm.id, state);
                                uiHandler.sendEmptyMessage(MSG_REFRESH);
                            }
                        }

                    }
                }
            });

            XtimeDigitalClock mDC = (XtimeDigitalClock) view.findViewById(R.id.digitalClock);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, alarm.hour);
            cal.set(Calendar.MINUTE, alarm.minutes);
            mDC.updateTime(cal);
            TextView daysOfWeekTextView = (TextView)mDC.findViewById(R.id.daysOfWeek);
            boolean hasYearHoliday = false;
            // holidays may still be null while the background load in onAttach runs; then the year
            // is treated as having no holiday data.
            if(holidays != null){
            	hasYearHoliday = holidays.hasYearData(cal.get(Calendar.YEAR));
            }
            String daysOfWeekStr = alarm.daysOfWeek.getRepeatText(
                    getActivity(), false, hasYearHoliday);
            if (daysOfWeekStr != null && daysOfWeekStr.length() != 0) {
            	daysOfWeekTextView.setText(daysOfWeekStr);
                daysOfWeekTextView.setVisibility(View.VISIBLE);
            } else {
            	// The view's visibility is left as it was, so the default text shows only if the
            	// layout already makes it visible.
            	daysOfWeekTextView.setText(getString(R.string.tip_default_repeat));
            }

            // Display the label
            TextView labelView = (TextView)mDC.findViewById(R.id.label);
            if (alarm.label != null && alarm.label.length() != 0) {
            	labelView.setText(alarm.label + ",");
            	labelView.setVisibility(View.VISIBLE);
            } else {
            	labelView.setVisibility(View.GONE);
            }
            return;
        	
        }
    }

    private LayoutInflater inflater;
    private boolean nextAlarmShown = false;
    private boolean needsLayout = false;

    /**
     * The call is synchronized on the fragment; it runs from posted Runnables on the main thread.
     */
    @SuppressLint("NewApi")
    private synchronized void animateNextAlarm(final boolean show) throws NullPointerException{

        if (alarmsList != null && nextAlarmLayout != null) {
            // This value is not read anywhere below.
            final float start = show ? 0 : nextAlarmHeight;
            if (show) {
                nextAlarmShown = true;
            } else {
                alarmsList.requestLayout();
                nextAlarmShown = false;
            }
            // The 0 to 100 range is not used; updates use the animated fraction from 0 to 1.
            ValueAnimator valueAnimator = ObjectAnimator.ofFloat(new float[]{
                    0.0F, 100.0F
            });
            valueAnimator.setDuration(350);

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                public void onAnimationUpdate(ValueAnimator ani) {
                    float factor = ani.getAnimatedFraction();

                    if (alarmsList != null && nextAlarmLayout != null) {
                        if (show) {
                            // When showing, the list slides down by nextAlarmHeight while the
                            // banner slides in from -nextAlarmHeight to 0.
                            alarmsList.setTranslationY(factor * nextAlarmHeight);
                            nextAlarmLayout.setTranslationY((-nextAlarmHeight) * (1 - factor));
                            alarmsList.setPadding(alarmsList.getPaddingLeft(), alarmsList.getPaddingTop(),
                                    alarmsList.getPaddingRight(), (int) (listPaddingBottom + nextAlarmHeight * factor));
                        } else {
                            alarmsList.setTranslationY(nextAlarmHeight * (1 - factor));
                            nextAlarmLayout.setTranslationY((-nextAlarmHeight) * factor);
                        }
                    } else {
                        return;
                    }
                }
            });

            valueAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    if (!show) {
                        // On hide the bottom padding drops to its base at the start, not step by
                        // step.
                        alarmsList.setPadding(alarmsList.getPaddingLeft(), alarmsList.getPaddingTop(),
                                alarmsList.getPaddingRight(), listPaddingBottom);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    alarmToggled = false;
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }
            });
            // Animation runs only after a user toggle; other changes, such as a time tick, jump
            // straight to the end state.
            if (alarmToggled) {
                valueAnimator.start();
            } else {
                if (show) {
                    alarmsList.setTranslationY(nextAlarmHeight);
                    nextAlarmLayout.setTranslationY(0);
                    alarmsList.setPadding(alarmsList.getPaddingLeft(), alarmsList.getPaddingTop(),
                            alarmsList.getPaddingRight(), listPaddingBottom + nextAlarmHeight);
                } else {
                    alarmsList.setTranslationY(0);
                    nextAlarmLayout.setTranslationY(-nextAlarmHeight);
                    alarmsList.setPadding(alarmsList.getPaddingLeft(), alarmsList.getPaddingTop(),
                            alarmsList.getPaddingRight(), listPaddingBottom);
                }
            }
        }

    }
}
