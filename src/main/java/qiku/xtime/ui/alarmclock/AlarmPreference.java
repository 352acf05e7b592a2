package qiku.xtime.ui.alarmclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.util.AttributeSet;

import com.dalrira.android.xtime.R;

import qiku.xtime.logic.utils.RingtoneUtils;
import qiku.xtime.ui.main.TraceLog;

/**
 * Ringtone preference for choosing the alarm or countdown alert.
 */
public class AlarmPreference extends RingtonePreference {
    /**
     * The host Activity receives the picker result under this request code.
     */
    public static final int PICK_RINGTONE_REQUEST = 1;
    /**
     * The current alert. It is null when silent or not yet set, and onClick and getAlertString
     * both read it.
     */
    private Uri alertUri;

    public AlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        if (ringtoneUri != null) {
            // Picker results given as file paths are mapped back to a content URI through
            // RingtoneUtils before being stored.
            if ( ringtoneUri.toString().startsWith("file://")) {
                setAlert(RingtoneUtils.getUriFromPath(getContext(), ringtoneUri.toString().replace("file://", "")));
            } else {
               setAlert(ringtoneUri);
            }
        } else {
            // A null pick is ignored here, so the previous alertUri and summary stay as they were
            // instead of being set to silent.
            TraceLog.debug("AlarmPreference onSaveRingtone: ringtoneUri==null");
        }
    }

    @Override
    protected Uri onRestoreRingtone() {
        return alertUri;
    }



    public void setAlert(Uri alert) {
        TraceLog.debug( "AlarmPreference setAlert:"+ alert);
        alertUri= alert;
        if (alert != null) {
            Context c = getContext();
            Ringtone r = null;
            r = RingtoneManager.getRingtone(c, alert);

           if (r != null) {
                TraceLog.debug( "r != null");
                final String t_string = c.getResources().getString(R.string.Unknown_ringtone);
                final String d_string = c.getResources().getString(R.string.default_ringtone);
                TraceLog.debug(r.getTitle(getContext()));
                // A ringtone whose title is the "unknown" string is shown as the default ringtone,
                // and alertUri is switched to the actual default alarm URI.
                if (r.getTitle(c).equals(t_string)) {
                    setSummary(d_string);
                    alertUri=RingtoneManager.getActualDefaultRingtoneUri(c,RingtoneManager.TYPE_ALARM);
                } else {
                    setSummary(r.getTitle(c));
                }

           } else {
                TraceLog.debug( "r == null");
                // Reassigning alert to the default URI makes the equality check below true. An
                // unresolvable alert therefore ends with alertUri set to the actual default.
                alert=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                Ringtone def_r = RingtoneManager.getRingtone(c, alert);
                if (def_r != null) {
                    setSummary(def_r.getTitle(c));
               } else {
                    TraceLog.debug( "def_r == null");
                }

          }
             // The symbolic default URI is never kept. It is replaced by the concrete URI the
             // system currently uses for alarms.
             if (alert.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))) {
                    alertUri=RingtoneManager.getActualDefaultRingtoneUri(c,RingtoneManager.TYPE_ALARM);
                    TraceLog.debug( "alert.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)");
            }
        } else {
            TraceLog.debug( "setAlert alert == null");
            setSummary(R.string.silent_alarm_summary);
          }
    }


    public String getAlertString(Context context) {


        TraceLog.debug( "AlarmPreference getAlertString：" + alertUri);
        if (alertUri != null) {
            // File URIs are already in the stored form and are returned unchanged.
            if (alertUri.toString().contains("file://")) {
                return alertUri.toString();
            } else {
                // The concrete default is stored back as the symbolic default URI. That way the
                // alarm follows later changes to the system default.
                if (alertUri.equals(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM))) {
                    return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();

                } else {
                     String str = RingtoneUtils.getRingPath(context, alertUri.toString());
                    TraceLog.debug( "getAlertString str：" + str);
                    if (str != null) {
                        return "file://" + str;
                    } else {

                        // When no path can be found, the alert is reset to the current default
                        // alarm URI, both in the field and in the returned value.
                        alertUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
                        return alertUri.toString();

                    }

                }
            }
        } else {
            // A null alert returns a fixed system alarm file rather than null.
            return "file:///system/media/audio/alarms/Alarm.ogg";
        }

    }

    @Override
    public void onClick() {

       // With no alert set, the click does nothing and no picker opens.
       if (alertUri == null) {
           return;
       }
        Context context =null;
       // The custom picker is used only when the resource flag reads "Y". Otherwise the stock
       // RingtonePreference picker opens below.
       if ((getContext()!= null)&&(getContext().getString(R.string.IsCoolSystem).equalsIgnoreCase("Y"))) {
            context = getContext();
            TraceLog.debug( "IsCoolSystem");
            try {

                String alarmFilePath;
                if(getContext()==null){
                    TraceLog.debug( "AlarmPreference getContext()==null");
                    return;
                }
                SharedPreferences sharedPreferences = getContext().getSharedPreferences("qiku.xtime.ui.main.XTimeSettingActivity",
                        Context.MODE_PRIVATE);


                     // The "alarm" key picks an alarm sound as ring_key 9, and any other key is
                     // treated as the countdown sound with ring_key 10.
                     if(getKey().equals("alarm")) {
                        Intent intent=new Intent("com.dalrira.android.show.Ring.activity");
                        intent.putExtra("ring_key", 9);
                        alarmFilePath = RingtoneUtils.getRingPath(context, alertUri.toString());
                        // If the current alert can't be mapped to a file path, the picker is not
                        // opened at all.
                        if(alarmFilePath==null) {
                            TraceLog.debug( "AlarmPreference alarmFilePath == null");
                            return;

                        }

                        alarmFilePath ="file://"+alarmFilePath;
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(alarmFilePath));
                        TraceLog.debug( "alarmFilePath = " + alarmFilePath);


                        // The picker's default entry is the system ALARM_ALERT setting.
                        Uri uri = Uri.parse(Settings.System.getString(getContext().getContentResolver(), Settings.System.ALARM_ALERT));
                        TraceLog.debug( "alarmUri : " + uri);

                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, uri);
                        ((Activity) context).startActivityForResult(intent,PICK_RINGTONE_REQUEST);
                    } else {
                        Intent intent=new Intent("com.dalrira.android.show.Ring.activity");
                        intent.putExtra("ring_key", 10);
                        // The countdown's current sound comes from the settings activity's private
                        // preferences, with a fixed system file when none is stored.
                        Uri tempuri = Uri.parse(sharedPreferences.getString("countdown_ring", "file:///system/media/audio/alarms/Calculagraph.ogg"));
                        Uri uri =null;
                      try {
                            // If reading or parsing the system countdown setting throws, a fixed
                            // file is used as the default instead.
                            uri = Uri.parse(Settings.System.getString(getContext().getContentResolver(), "calculagraph_alert"));
                         } catch (Exception e) {

                            TraceLog.debug( "calcUri error");
                            uri =Uri.parse("file:///system/media/audio/alarms/Calculagraph.ogg");
                        }

                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, tempuri);
                       TraceLog.debug( "tempString = " + tempuri.toString());

                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,uri);
                        ((Activity) context).startActivityForResult(intent,PICK_RINGTONE_REQUEST);


                    }

             } catch (Exception e) {
                // If anything in the custom branch throws, a generic chooser is opened with the
                // current alert preselected. The cast means the context must be an Activity.
                Intent ringIntent = new Intent("qiku.intent.action.CHOOSE_RINGTONE");
                ringIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                TraceLog.debug( "mAlert:" + alertUri.toString());
                ringIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alertUri);
                ((Activity) context).startActivityForResult(ringIntent, PICK_RINGTONE_REQUEST);

             }
           return;
          }

      super.onClick();
    }


}
