/*
 * Runs as a short-lived foreground service that unwraps an Intent nested in its start intent and
 * dispatches alarm work by that inner intent's action: stopping the ringing service, cancelling a
 * snooze, preparing for shutdown, the hourly chime, restarting an alarm after a call, NFC alarms
 * and the status bar icon. Any other action is treated as an alarm firing: an Alarm is
 * unmarshalled from the inner intent's byte extra and handed to startAlarm. Slow work runs on new
 * threads, while onStartCommand itself releases AlarmServiceHelper after 500 ms and stops the
 * service after 5 s. It reads and writes static state in AlarmHelper and AlarmAlert.
 */
package qiku.xtime.logic.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;

import com.dalrira.android.xtime.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import qiku.xtime.logic.utils.AlarmNotificationHelper;
import qiku.xtime.logic.utils.AppUtils;
import qiku.xtime.logic.utils.NotificationBuilderHelper;
import qiku.xtime.logic.utils.RingtoneUtils;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.alarmclock.Alarm;
import qiku.xtime.ui.alarmclock.AlarmAlert;
import qiku.xtime.ui.alarmclock.AlarmHelper;
import qiku.xtime.ui.alarmclock.AlarmNfcAlarmService;
import qiku.xtime.ui.alarmclock.AlarmServiceHelper;
import qiku.xtime.ui.alarmclock.LiveStreamAlertService;
import qiku.xtime.ui.alarmclock.SetAlarm;
import qiku.xtime.ui.countdown.CountDownImageRotateFragment;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.main.XTimeActivity;
import qiku.xtime.ui.stopwatch.StopWatchFiveFragment;
import qiku.xtime.ui.worldclock.clockbroadcast.ChimeController;
import qiku.xtime.ui.worldclock.clockbroadcast.ZhengdianBroadcastService;

/**
 * Protect alarm for Android O,avoid to be killed in background by system when
 * there are some alarms ahead
 */
public class ProtectAlarmService extends BaseService {
	
    private static final String SHUTDOWN_ACTION="android.intent.action.ACTION_SHUTDOWN";
    /**
     * Thirty minutes in seconds (1800). startAlarm multiplies by 1000 to compare in milliseconds
     * and does not ring an alarm whose time is further in the past than this.
     */
    private static final int staleSeconds = 30 * 60;
    /**
     * The foreground notification uses this fixed high ID, while alarm notifications posted here
     * use alarm.id, so the two stay apart unless an alarm ID reaches this value.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = Integer.MAX_VALUE - 1;
    @Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A sticky service restarted by the system after being killed gets a null intent, so there
        // is nothing to dispatch and the service ends at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // set the service in foreground, otherwise android system will stop
        // the service after 5s if it is started by function,
        // startForegroundService introduced in Android API 26
        final Intent intentTmp = new Intent(this, ProtectAlarmService.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentTmp, 0);
        // startForeground must come before the dispatch: a service started with
        // startForegroundService that does not call it within a few seconds is stopped by the
        // system.
        startForeground(FOREGROUND_NOTIFICATION_ID, NotificationBuilderHelper.getInstance().createNotificationBuilder(this)
                .setSmallIcon(R.drawable.stat_notify_alarm2)
                .setContentTitle("set foreground")
                .setContentIntent(contentIntent)
                .setContentText("start service to protect xtime do not be killing before alarm")
                .build());
        Intent intent1 = null;
        if (intent != null) {
            // The real request is an Intent nested as a Parcelable extra, and dealWithIntent
            // branches on that inner intent's action.
            intent1 = intent.getParcelableExtra("intent.extra.alarm_raw");
        }
       try {
       	// Exceptions are caught here so that the delayed release and the self-stop below are still
       	// scheduled.
       	dealWithIntent(getApplicationContext(), intent, intent1);
       } catch (Exception e) {
           e.printStackTrace();
       } finally {
            // Handler() binds to the looper of the calling thread, the main thread for
            // onStartCommand, so the release runs there 500 ms later, after synchronous dispatch
            // has returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlarmServiceHelper.release();
                }
            }, 500);
       } 
        // stopSelf() without a start ID stops the service whichever command was last. Threads
        // started by dealWithIntent are not tied to the service and keep running after it stops.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 5000);
        // START_STICKY lets the system recreate the service, and that restart then takes the
        // null-intent path at the top.
        return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Passing true also removes the foreground notification posted in onStartCommand.
        stopForeground(true);
	}
	
    /**
     * Dispatches on intent1's action, returning after the first matching branch. Unmatched actions
     * fall through to parsing and ringing an alarm. intent is the outer start intent and is only
     * used by the NFC branch.
     */
    private void dealWithIntent(final Context ac, final Intent intent, Intent intent1) {  
        TraceLog.warn("dealwithIntent--getAction " +intent1.getAction());
            if ("clear_notification".equals(intent1.getAction())) {// 点击通知栏中的关闭按钮
                Intent intent2 = new Intent("com.android.deskclock.ALARM_ALERT");
                // Setting the package makes the service intent explicit, as stopService requires
                // for service intents on current Android versions.
                intent2.setPackage(ac.getPackageName());
                ac.stopService(intent2);
                TraceLog.debug("ProtectAlarmService dealwithIntent clearNotification stop AlarmKlaxon Service");

                Intent finishIntent = new Intent("finishTestAlarmClockTest");
                ac.sendBroadcast(finishIntent);
                return;
            } else if ("cancel_snooze".equals(intent1.getAction())) {// 点击通知栏中取消稍后提醒
                TraceLog.debug("Alarms.CANCEL_SNOOZE.equals(intent.getAction())");
                // Both extras default to -1 when absent, and these values are passed on to the
                // helpers unchanged.
                int alarmType = intent1.getIntExtra("alarm_isrepeat", -1);
                int alarmId = intent1.getIntExtra("alarm_id", -1);
                AlarmNotificationHelper.clearAlarmNotification(ac, alarmId); // 清掉通知栏
                AlarmHelper.delayAlarm(ac, alarmId, alarmType, -1L);
                AlarmNotificationHelper.refreshNotificationInBackground(ac);
                RingtoneUtils.notifyChange(AppUtils.ALARM_RINGTONE_KEY);
                return;
            } else if (Intent.ACTION_SHUTDOWN.equals(intent1.getAction())) {
                TraceLog.debug("intent.getAction():" + intent1.getAction());
                scheduleShutdownAlarm(ac);
                Intent intent2 = new Intent("com.android.deskclock.ALARM_ALERT");
                intent2.setPackage(ac.getPackageName());
                ac.stopService(intent2);
                TraceLog.debug("stop AlarmKlaxon service for action shutdown");
    
                StopWatchFiveFragment.resetState(ac);
                CountDownImageRotateFragment.clearPrefs(ac);
                return;
            } else if ("qiku.xtime.clock_broadcast_alert".equals(intent1.getAction())) {
                TraceLog.debug("intent.getAction():" + intent1.getAction());
                // Without voice output nothing is spoken and the next chime is not scheduled
                // either.
                if (!XtimeUtils.isVoiceAvailable()) {
                    return;
                }
                
                long alarmTime = intent1.getLongExtra("clock_time", -1L);
                if (ChimeController.isChimeTime(alarmTime)) {
                    final Intent intent3 = new Intent(ac, ZhengdianBroadcastService.class);
                    intent3.putExtra("clock_time", alarmTime);
                    startService(intent3);
                }
                // Runs whether or not this time was a chime time, so the chain of scheduled chimes
                // continues.
                ChimeController.scheduleNext();
                return;
            } else if ("action.phone.disconnected".equals(intent1.getAction()) && AlarmHelper.redioChangePending) {
				TraceLog.debug("AlarmReceiver-" + intent1.getAction());
				AlarmHelper.redioChangePending = false;
				TraceLog.debug("Now AlarmKlaxon Service will be restarted!");
				startAlarmById(ac, AlarmHelper.alarmState);
				return;
            } else if ("com.dalrira.android.NFC_SET_ALARM".equals(intent1.getAction())) {
                TraceLog.debug("Alarms.NFC_SET_ALARM.equals(intent.getAction())");
                // Copies the outer start intent, not intent1, and retargets it at the NFC service.
                Intent startNfcServiece = new Intent(intent);
                startNfcServiece.setClass(ac, AlarmNfcAlarmService.class);
                ac.startService(startNfcServiece);
                return;
            }else if ("qiku.intent.action.REQUEST_SETTING_EXPAND".equals(intent1.getAction())) {
            	// The provider query in updateStatusBarIcon runs off the main thread.
            	new Thread(new Runnable() {
    				
    				@Override
    				public void run() {
    					updateStatusBarIcon(ac);
    				}
    			}).start();
            	return;
            } 
            //get data from receive intent
            byte[] dataArray = null;
            try {
                TraceLog.debug("get data from receiverIntent");
                // The fallback case: the inner intent carries an Alarm marshalled into bytes under
                // the same key name.
                dataArray = intent1.getByteArrayExtra("intent.extra.alarm_raw");
            } catch (Exception e) {
                TraceLog.debug("getdata error，error info" + e.getMessage());
                e.printStackTrace();
            }
            Alarm alarm1 = null;
            if(dataArray != null) {
                TraceLog.debug("data is not null ...");
                //convert data to alarm
                try {
                    Parcel out = Parcel.obtain();
                    out.unmarshall(dataArray, 0, dataArray.length);
                    // unmarshall leaves the read position at the end of the data, so it is reset
                    // to 0 before the Alarm is read back.
                    out.setDataPosition(0);
                    alarm1 = Alarm.CREATOR.createFromParcel(out);
                } catch (Exception e) {
                    TraceLog.debug("convert data to alarm，Exception：" + e.getMessage());
                    e.printStackTrace();
                }
            }
    
            //if failed to parse the alarm from the intent, return
            if (alarm1 == null) {
                TraceLog.debug("AlarmReceiver failed to parse the alarm from the intent");
                return;
            }
    
            // Anything more than 1 s ahead is not rung. For example, alarm.time = now + 5000
            // returns here, while now + 500 continues. On API 23 and above the main activity is
            // opened with start_index 0 instead.
            if (alarm1.time > System.currentTimeMillis() + 1 * 1000) {
                // the alarm time is not reached yet, so do not start alarm
                TraceLog.debug("current Time > alarm,do not start alarm");
                if (Build.VERSION.SDK_INT >= 23) {
                        Intent i = new Intent(this, XTimeActivity.class);
                        i.putExtra("start_index", 0);
                        startActivity(i);
                }
                return;
            } else if (AlarmAlert.isAlertActive() && AlarmAlert.currentAlarmId == alarm1.id) {
                // if the alarm is alreday start , to setnextalarm, then return
                TraceLog.debug(" if the alarm is alreday start , to setnextalarm, then return");
                AlarmHelper.cancelNotification(ac, alarm1.id);
                if(!alarm1.daysOfWeek.isRepeatSet()){
                    //dismiss all not repeat alarm
                    AlarmHelper.enableAlarm(ac, alarm1.id, false);
                } else {
                    AlarmHelper.updateNextAlert(ac, false);
                }
                return;
            }
            startAlarm(ac, alarm1);
    }  
    private void scheduleShutdownAlarm(Context context) {
        // Uses the latestalerttime of the next delayed alarm. With no such alarm, time stays 0 and
        // the target becomes -60000, a moment already in the past.
        Alarm shutdownAlarm = AlarmHelper.getNextDelayedAlarm(context, false);
        long time = 0;
        if (shutdownAlarm != null) {
            time = shutdownAlarm.latestalerttime;
        }
        // One minute before the alert. For example, 08:00:00.000 becomes 07:59:00.000.
        long atTimeInMillis = time - 1 * 60 * 1000;
        AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //创建PendingIntent用来给系统执行
        Intent resetIntent = new Intent();
        // An empty intent under request code 0 with FLAG_UPDATE_CURRENT. It carries no action, so
        // its role is only to register a wake time.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= 23) {
            // setAlarmClock registers the time as a user-visible alarm clock, and the same
            // PendingIntent serves as its show intent.
            mAlarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(atTimeInMillis, sender), sender);
            TraceLog.debug("SHUTDOWN--sdk>=23--to set a null setAlarmClock before one minute , atTimeInMillis = " + atTimeInMillis);
        } else {
            // Older versions get an exact RTC_WAKEUP alarm at the same time.
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, atTimeInMillis, sender);
            TraceLog.debug("SHUTDOWN--sdk<23--to set a null setAlarmClock before one minute , atTimeInMillis = " + atTimeInMillis);

        }
    }
    private void startAlarm(final Context context, final Alarm alarm) {
        // Runs on a new thread because it reads system settings and updates alarms in the
        // provider.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String isLivePlaying = Settings.System.getString(
                            context.getContentResolver(), "StreamingLive");
                    TraceLog.debug("IsLivePlaying = " + isLivePlaying);
                    // While live streaming is flagged, LiveStreamAlertService takes over and the
                    // rest of this method is skipped, including the stale check and the schedule
                    // update.
                    if ("true".equals(isLivePlaying)) {
                        Intent liveAlarmIntent = new Intent();
                        liveAlarmIntent.setClass(context, LiveStreamAlertService.class);
                        liveAlarmIntent.putExtra("alarmId", alarm.id);
                        context.startService(liveAlarmIntent);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                long start = System.currentTimeMillis();
                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS aaa");
                TraceLog.debug("AlarmReceiver.onReceive() id "
                        + alarm.id + " setFor "
                        + format.format(new Date(alarm.time)));

                // Stale check, for example with alarm.time 07:00:00: at 07:31 the sum 07:30 is
                // less than start, so the alarm is skipped. At 07:29 it still rings.
                if (alarm.time + staleSeconds * 1000 < start) {
                    // If the alarm is stale, do not ring it; a one-time alarm
                    // is just disabled.
                    TraceLog.debug("AlarmReceiver ignoring stale alarm");
                    if(!alarm.daysOfWeek.isRepeatSet()){
                        //dismiss all not repeat alarm
                        AlarmHelper.enableAlarm(context, alarm.id, false);
                    }
                    // Runs on the stale path for one-time and repeating alarms alike.
                    RingtoneUtils.notifyChange(AppUtils.ALARM_RINGTONE_KEY);
                    return;
                }

                Intent closeIntent = new Intent(
                        Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                // Closes open system dialogs so they do not cover the alert.
                context.sendBroadcast(closeIntent);

                Intent i = new Intent();
                i.setAction("android.intent.action.MyUnLockaction");
                context.sendBroadcast(i);

                AlarmHelper.cancelNotification(context, alarm.id);
                // The alarm's enabled state or next time is updated before the ringing service
                // starts.
                if(!alarm.daysOfWeek.isRepeatSet()){
                    //dismiss all not repeat alarm
                    AlarmHelper.enableAlarm(context, alarm.id, false);
                } else {
                    AlarmHelper.updateNextAlert(context, false);
                }

                Intent alarmAlert = new Intent("com.android.deskclock.ALARM_ALERT");
                alarmAlert.setPackage(context.getPackageName());
                alarmAlert.putExtra("intent.extra.alarm", alarm);
                alarmAlert.setExtrasClassLoader(Alarm.class.getClassLoader());
                // From API 26 a background start of a service needs startForegroundService, which
                // obliges the ALARM_ALERT service to call startForeground promptly.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(alarmAlert);
                } else {
                    context.startService(alarmAlert);
                }

                // Defaults are drive mode off (0) and alarm speech on (1).
                int drive_mode = Settings.System.getInt(context.getContentResolver(), "drive_mode_switch_key", 0);
                int alarm_tts = Settings.System.getInt(context.getContentResolver(), "drive_mode_alarm_clock_key",1);
                boolean isInCarMode = XtimeUtils.isCarModeActive(context);
                TraceLog.debug("qichemoshi AlarmReceiver: " + drive_mode);
                TraceLog.debug("isCarMode AlarmReceiver: " + isInCarMode);
                TraceLog.debug("alarm_tts: " + alarm_tts);

                // The notification is left out only when drive or car mode is active and alarm_tts
                // is 1. For example, drive_mode = 1 with alarm_tts = 0 still shows it.
                if ((drive_mode == 1||isInCarMode) && alarm_tts == 1) {
                    TraceLog.debug("qichemoshi -> Notification killed");
                } else {
                    AlarmHelper.showAlarmNotification(context, alarm);
                    TraceLog.debug("Alarms.setNotification(context, alarm);");
                }

                TraceLog.debug("startAlarm over");
            }
        }).start();
    }
    /**
     * Restarts the alarm stored in AlarmHelper.alarmState after a call ends. It reloads the alarm
     * from the provider and, unlike startAlarm, has no live-stream or stale check and always shows
     * the notification.
     */
    private void startAlarmById(final Context context, final int alarmId){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Alarm alarm = AlarmHelper.getAlarmById(context.getContentResolver(), alarmId);
                // The alarm may have been deleted meanwhile, and then nothing rings.
                if(alarm == null) {
                    return;
                }
                AlarmHelper.cancelNotification(context, alarm.id);
                if(!alarm.daysOfWeek.isRepeatSet()){
                    //dismiss all not repeat alarm
                    AlarmHelper.enableAlarm(context, alarm.id, false);
                } else {
                    AlarmHelper.updateNextAlert(context, false);
                }

                Intent alarmAlert = new Intent("com.android.deskclock.ALARM_ALERT");
                alarmAlert.setPackage(context.getPackageName());
                alarmAlert.putExtra("intent.extra.alarm", alarm);
                alarmAlert.setExtrasClassLoader(Alarm.class.getClassLoader());
                if(Build.VERSION.SDK_INT>=26){
                    context.startForegroundService(alarmAlert);
                } else {
                    context.startService(alarmAlert);
                }

                AlarmHelper.showAlarmNotification(context, alarm);
            }
        }).start();
    }
    /**
     * Broadcasts true as soon as any row has enabled or delayenabled equal to 1, and false after a
     * full scan with no match. The early return inside try still runs the finally block that
     * closes the cursor, and an exception during the scan leads to the false broadcast.
     */
    private void updateStatusBarIcon(Context context) {
        if (context == null) {
            return;
        }
        Cursor cursor = context.getContentResolver().query(Alarm.AlarmColumns.CONTENT_URI,
        	new String[] { "_id", "enabled", "delayenabled" },
            null,
            null,
            null);

        boolean alertSet = false;
        int enabled = 0;
        int delayEnabled = 0;
        try {
        	// Both a null cursor and an empty table skip the loop, so false is broadcast.
        	if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    enabled = cursor.getInt(cursor.getColumnIndex("enabled"));
                    delayEnabled = cursor.getInt(cursor.getColumnIndex("delayenabled"));
                    if (enabled == 1 || delayEnabled == 1) {
                        TraceLog.debug("enabled:" + enabled + " delayenabled:"+delayEnabled);
                        alertSet = true;
                        AlarmHelper.broadcastAlarmChanged(context, true);
                        return;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        	 TraceLog.debug(e.getMessage() + "cursor:" + cursor + " cursor.getCount():" + cursor.getCount());
		} finally {
			if (cursor != null) {
                cursor.close();
            }
		}
        TraceLog.debug("setStatusBarIcon : false");
        AlarmHelper.broadcastAlarmChanged(context, alertSet);
    }
    /**
     * Posts a notification under alarm.id that opens SetAlarm for this alarm, with text filled in
     * from killedTimes.
     */
    private void showSilencedNotification(Context context, Alarm alarm, int killedTimes) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (alarm == null) {
            TraceLog.debug("Cannot update notification for killer callback");
            return;
        }

        Intent intent = new Intent(context, SetAlarm.class);
        intent.putExtra("alarm_id", alarm.id);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, alarm.id, intent, 0);

        String label = alarm.getLabelOrDefault(context);
        Notification.Builder builder = NotificationBuilderHelper.getInstance().createNotificationBuilder(context);
        builder.setSmallIcon(R.drawable.stat_notify_alarm2)
            .setContentIntent(pendingIntent)
            .setContentTitle(label)
            .setContentText(context.getString(R.string.alarm_alert_alert_silenced, killedTimes))
            .setWhen(System.currentTimeMillis())
            .setOngoing(true);
        Notification n = builder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // Setting when directly after build overrides the earlier setWhen value.
        n.when = 0;
        notificationManager.notify(alarm.id, n);
    }
}
