/*
 * Formatting and lookup helpers for the alarm clock: zero-padded time, date, weekday and duration
 * strings, and conversions between ringtone file paths and media-store content URIs.
 * getUriFromPath turns a file path into a media-store audio URI, trying the internal volume and
 * then the external one, and falls back to the default alarm ringtone. getRingPath goes the other
 * way, resolving a settings URI to its stored value first. formatDate chooses its order from the
 * system date_format setting and getLanguageCode. Other helpers check mount points and feature
 * flags, end the process, or notify alarm observers.
 */
package qiku.xtime.logic.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Time;

import com.dalrira.android.xtime.R;

import java.io.File;
import java.util.Locale;

import qiku.xtime.carrier.DeviceSettings;
import qiku.xtime.ui.alarmclock.Alarm;
import qiku.xtime.ui.alarmclock.AlarmAlert;
import qiku.xtime.ui.alarmclock.AlarmHelper;
import qiku.xtime.ui.main.TraceLog;

public class RingtoneUtils {
    public static String formatTime(Context context, Time time){

        int hour = time.hour;
        int minute = time.minute;

        // Time.hour is 0 to 23, so the result uses a 24-hour clock; hour 7 and minute 5 give
        // "07:05".
        return String.format("%s:%s", formatHour(hour), formatMinute(minute));
    }

    public static String formatHour(int hour){
        return format2digit(hour);
    }

    public static String formatMinute(int minute){
        return format2digit(minute);
    }

    /**
     * The year is never shown. "dd-MM-yyyy" puts the day first, e.g. March 2 gives "02.03". An
     * empty setting, "MM-dd-yyyy" and any other value put the month first, giving "03.02".
     */
    public static String formatDate(Context context, Time time){
        int month = time.month;
        int day = time.monthDay;

        String strTimeFormat = Settings.System.getString(context.getContentResolver(), "date_format");

        TraceLog.debug("strTimeFormat:" + strTimeFormat);
		String dateString = null;
		if(TextUtils.isEmpty(strTimeFormat)) {
            if (getLanguageCode() == 1001||getLanguageCode() == 1002) {
                dateString = String.format("%s.%s", formatMonth(month),
                        formatDay(day));
            } else {
                dateString = joinDotted(formatMonth(month), formatDay(day));
            }
        }else if("MM-dd-yyyy".equals(strTimeFormat)) {
            dateString = joinDotted(formatMonth(month), formatDay(day));
        }else if("dd-MM-yyyy".equals(strTimeFormat)){
			dateString = joinDotted(formatDay(day), formatMonth(month));
        }else{
            dateString = joinDotted(formatMonth(month), formatDay(day));
        }
		return dateString;
    }

    public static String joinDotted(String left, String right) {
        return String.format("%s.%s", left, right);
    }

    public static String formatMonth(int month){
        // Time.month counts from 0, so one is added: month 2 (March) gives "03".
        return format2digit(month + 1);
    }

    public static String formatDay(int day){
        return format2digit(day);
    }

    private static String format2digit(int num){
        // Values below 10 get a leading zero and larger values are left as they are: 7 gives "07",
        // 12 gives "12", and 123 stays "123".
        return (num < 10 ? "0" : "") + num;
    }

    public static String getWeekdayName(Context context, Time time) {
        // A null context returns "" because no resources can be read; a null time returns the
        // localized unknown text.
        if (context == null) {
            return "";
        } else if (time == null) {
            TraceLog.warn("context " + context + " ; Time " + time);
            return context.getString(R.string.unknown);
        }
        String strResult = null;
        switch (time.weekDay){
            case Time.SUNDAY:
                strResult = context.getString(R.string.sunday);
                break;
            case Time.MONDAY:
                strResult = context.getString(R.string.monday);
                break;
            case Time.TUESDAY:
                strResult = context.getString(R.string.tuesday);
                break;
            case Time.WEDNESDAY:
                strResult = context.getString(R.string.wednesday);
                break;
            case Time.THURSDAY:
                strResult = context.getString(R.string.thursday);
                break;
            case Time.FRIDAY:
                strResult = context.getString(R.string.friday);
                break;
            case Time.SATURDAY:
                strResult = context.getString(R.string.saturday);
                break;
            // A weekDay outside Sunday to Saturday is logged and shown as unknown.
            default:
                TraceLog.warn("time.weekDay=" + time.weekDay);
                strResult = context.getString(R.string.unknown);
        }
        return strResult;
    }

    static public String formatDuration(long duration){
        // Example: 3,725,042 ms gives ms 42 and 3725 s, so hh 1, mm 2, ss 5 and the result
        // "01:02:05.042". Hours do not wrap at 24.
        long ms = duration % 1000;
        long se = duration / 1000;

        long hh = se / (60 * 60);
        long mm = (se - (hh * 60 * 60)) / 60;
        long ss = se - (hh * 60 * 60) - (mm * 60);
        String result = String.format("%02d:%02d:%02d.%03d", hh,mm, ss, ms);
        return result;
    }

    public static String formatMillis(int ms){
        return String.format("%03d", ms);
    }

    public static Uri getUriFromPath(Context context, String path){
        // Returns a media-store URI with the row _ID for the path, or the default alarm ringtone
        // URI when path is null or no row matches.
        TraceLog.debug("getUriFromPath path:" + path);
        String retPath = null;
        if (path != null) {
            String[] proj = { MediaStore.Audio.Media._ID};
            if (path.contains("'")) {
                 // Single quotes are doubled so the path stays one SQL string literal inside the
                 // selection built below.
                 path = path.replaceAll("'", "''");
            }
            String str = MediaStore.Audio.Media.DATA + "='" + path + "'";
            boolean isInternal = true;
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, proj, str, null, null);
            } catch (Exception e) {
                // The external volume is queried here only when the internal query threw; a query
                // that returns no rows is handled further down.
                isInternal = false;

                try {
                    cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, str, null, null);
                } catch (Exception ee) {
                    cursor = null;
                }
            }

            if (cursor != null) {
                cursor.moveToFirst();
                int columnIndex;
                if (cursor.getCount() > 0) {
                    // The projection has only _ID, so column 0 is the row id. Example: id 42 on
                    // the internal volume gives the internal audio content URI followed by "/42".
                    columnIndex = cursor.getInt(0);
                    StringBuilder sb = new StringBuilder();
                    if (isInternal) {
                        sb.append(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString());
                    } else {
                        sb.append(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
                    }
                    sb.append("/").append(columnIndex);
                    retPath = sb.toString();
                } else if (isInternal) { // Support extend as the folder that is not stored in the internal default, but external default folders.
                    Cursor cursor2 = null;
                    try {
                        cursor2 = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, str, null, null);
                    }  catch (Exception e) {
                        cursor2 = null;
                    }

                    if (cursor2 != null) {
                        cursor2.moveToFirst();
                        if (cursor2.getCount() > 0) {
                            columnIndex = cursor2.getInt(0);
                            retPath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/" + columnIndex;
                        }
                    }
                    if (cursor2 != null) {
                        cursor2.close();
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        Uri retUri = null;
        // With no match, the default alarm URI is returned, so callers never get null from the
        // lookup itself.
        if (retPath == null) {
            retUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        } else {
            // Uri.decode turns percent escapes back into characters before the text is parsed.
            retUri = Uri.parse(Uri.decode(retPath));
        }

        return retUri;
    }

    /**
     * Return true if sdcard is mounted.
     *
     * @return True is sdcard exists.
     */
    public static boolean isSdcardMounted() {
        File sdf = new File("/sdcard");
        // canRead is checked as well, because the directory can exist and still not be readable.
        return sdf.exists() && sdf.isDirectory() && sdf.canRead();
    }

    /**
     * Return true if USB disk is mounted.
     *
     * @return True is USB disk exists.
     */
    public static boolean isUdiskMounted() {
        File uf = new File("/udisk");
        return uf.exists() && uf.isDirectory() && uf.canRead();
    }

    public static String getRingPath(Context context, String uri) {
        // Returns a file-system path for a ringtone URI string, or null when it cannot be
        // resolved.
        TraceLog.debug("getAudioCursorFromUri ringPath:" + uri);
        // Check available uri.
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        Uri uriRing = Uri.parse(uri);
        // Check uri if really from Settings System Uri or not.
        if (Settings.AUTHORITY.equals(uriRing.getAuthority())) { // Maybe format as content://settings/system/key, so should get the "value" value again.
             Cursor cursor = null;
             try {
                 cursor = context.getContentResolver().query(uriRing, new String[] { Settings.System.VALUE }, null, null, null);
                 if (cursor != null && cursor.moveToFirst()) {
                     // getString may give null here, which makes ringUri stay null and leads to
                     // the null return below.
                     uri = cursor.getString(0); // Just service alarm, only need one value.
                 }
             } catch (Exception e) {
                 TraceLog.debug("get Settings.System.VALUE , error: " + e.getMessage());
             }
        }

        Uri ringUri = null;
        if (!TextUtils.isEmpty(uri)) {
            ringUri = Uri.parse(uri);
        }

        if (ringUri != null && uri.startsWith(ContentResolver.SCHEME_FILE)) { // Local file!
            // For a file: URI, the path part is the file path itself.
            return ringUri.getPath();
        } else if (ringUri != null && uri.startsWith(ContentResolver.SCHEME_CONTENT)) { // Local content.
            return XtimeUtils.getPathFromUri(ringUri);
        } else if (uri == null) {
            return null;
        } else if (uri.startsWith("/system/") || uri.startsWith("system/")) { // Local system ringtone.
            return uri;
        } else if (uri.startsWith("/storage/") || uri.startsWith("storage/")) {  // Local external storage.
            return uri;
        }

        return null;
    }

    /**
     * Kills the app process unless the call is manual, an alarm is showing or a change is pending.
     *
     * @param isQuite True when the exit was requested manually.
     */
    public static void exitIfNotAlarm(boolean isQuite) {
        TraceLog.debug("manual:" + isQuite);
        TraceLog.debug("AlarmAlert.isAlert:" + AlarmAlert.isAlertActive());
        // The process is ended only when all three hold: not a manual exit, no alert showing and
        // redioChangePending2 false.
        if (!isQuite && !AlarmAlert.isAlertActive() && !AlarmHelper.redioChangePending2) {
            TraceLog.debug("killProcess--myPid() = " + Process.myPid());
            // Killing its own pid ends the whole app process at once, so nothing after this call
            // in the caller runs.
            Process.killProcess(Process.myPid());
        }
    }

    public static int getCooperationType(){
        // Returns 5 when the "ex_coop_product" feature is enabled and 3 otherwise.
        boolean isWaixie = DeviceSettings.isFeatureEnabled("ex_coop_product");
        TraceLog.debug("waixie:" + isWaixie);

        if (isWaixie){
            return 5;
        } else {
            return 3;
        }
    }

    public static int getLanguageCode() {
        int languageCode = 1003;
        // The display names of the default locale and of the two Chinese locales are compared.
        // Only an exact match counts: zh_CN gives 1001, zh_TW gives 1002, and every other locale,
        // zh_HK included, gives 1003.
        String languageType = Locale.getDefault().getDisplayName();
        if (Locale.SIMPLIFIED_CHINESE.getDisplayName().equals(languageType)) {
            languageCode = 1001;
        } else if (Locale.TRADITIONAL_CHINESE.getDisplayName().equals(languageType)) {
            languageCode = 1002;
        } else {
            languageCode = 1003;
        }
        return languageCode;
    }

    public static boolean isEmpty(String value) {
        // True for null or "" only; a string of spaces is not empty.
        return value == null || value != null && "".equals(value);
    }
	
    public static String formatSeconds(float durationSeconds){
        // The cast drops the fraction; the *100/100 leaves the value unchanged apart from float
        // rounding. Example: 3725.9 gives 3725 s, hours 1, minutes 2, seconds 5 and "01:02:05".
        // Hours appear only when above 0, so 65 gives "01:05".
        int money=(int) (durationSeconds*100/100);
        int hours = money/3600;
        int minutes=(money - hours * 3600)/60;
        int seconds=money - hours * 3600 - minutes * 60;
        String result = "";
        if(hours>0){
             if(hours<10){
                result = "0" + hours+":";
             }else{
                 result = hours+":";
             }
        }
        if(minutes==0){
            result = result+"00:";
        }else if(minutes<10){
            result = result + 0 + minutes+":";
        }else{
             result = result + minutes+":";
        }

        if(seconds==0){
            result = result+"00";
        }else if(seconds<10){
            result = result + 0 + seconds;
        }else{
             result = result + seconds;
        }
      return result;

    }

    /**
     * Tells the observers of the alarm table (the alarm lists) that alarms changed; what names
     * the change.
     */
    public static void notifyChange(String what) {
        TraceLog.debug("notifyChange " + what);
        // When AppState has no application context, the notification is skipped without a log
        // entry.
        Context context = AppState.getInstance().getApplicationContext();
        if (context != null) {
            // The same alarms content URI is notified whatever what says; what only appears in the
            // log.
            context.getContentResolver().notifyChange(Alarm.AlarmColumns.CONTENT_URI, null);
        }
    }

    public static int getDefaultValue(int key) {
        // Returns 0 for every key.
        return 0;
    }
}
