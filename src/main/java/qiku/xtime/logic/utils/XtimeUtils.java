/*
 * Static helpers for an alarm and world-clock app. Each one reads system properties, services,
 * resources or preferences when called and keeps nothing between calls; the only shared state is
 * CPU_COUNT and the low-priority jsonLoaderExecutor sized from it. Alarm vibration goes through
 * handleAlarmVibration or its override variant, which check the call state with isPhoneIdle and
 * then call startVibration or cancelVibration. Both of those probe hasLinearVibrator by reflection
 * before choosing between a reflected method and the standard Vibrator calls. Ringtone and media
 * paths are resolved by getRingtoneTitle and by getPathFromUri, which hands non-file URIs to
 * resolveMediaPath. Durations become styled text in formatAlarmDuration and formatRelativeTime
 * through getQuantityText and applySpanStyle, and ad images go through loadAdImage, which
 * dispatches to a Glide file or URL loader.
 */
package qiku.xtime.logic.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.norrinix.loader.AdInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.dalrira.android.xtime.R;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qiku.xtime.logic.config.ConfigManager;
import qiku.xtime.ui.alarmclock.Alarm;
import qiku.xtime.ui.alarmclock.AlarmApplication;
import qiku.xtime.ui.main.TraceLog;
import qiku.xtime.ui.setting.ClockBroadcastPrefs;
import qiku.xtime.ui.worldclock.CityInfo;

public class XtimeUtils {

	public static final String QIKU_SHOW_PACKAGE = "com.dalrira.android.qikushow";

	/**
	 * True only when both the system property and the config's elder-mode value equal "1"; an
	 * unset property defaults to "0" and counts as off.
	 */
	public static boolean isOldManMode() {
		boolean oldManProp = SystemProperties.get("persist.qiku.oldman.mode", "0").equals("1");
		boolean oldManConfig = ConfigManager.getInstance().getConfig().getElderMode().equals("1");
		return (oldManProp && oldManConfig);
	}

	/**
	 * Returns true only when the system setting "isCarmodeRunning" equals 1 and the top activity
	 * of one of the scanned running tasks is one of the five listed class names. A missing setting
	 * reads as 0, and a null ActivityManager or a null task list gives false.
	 */
	public static boolean isCarModeActive(Context context) {

        String currentModeActivity = "";

        if (Settings.System.getInt(context.getContentResolver(),"isCarmodeRunning", 0) == 1) {

            ActivityManager am;
            am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return false;
            } else {
                // getRunningTasks(3) limits the scan to at most three tasks, so a matching
                // activity in a fourth task is not seen.
                List<ActivityManager.RunningTaskInfo> rsl = am.getRunningTasks(3);
                if (rsl == null) {
                    return false;
                } else {
                    for (ActivityManager.RunningTaskInfo info : rsl) {
                        if (info != null && info.topActivity != null)
                            currentModeActivity = info.topActivity.getClassName();

                        if ("com.dalrira.carmode.gui.MainActivity"
                                .equals(currentModeActivity)
                                || "com.dalrira.carmode.gui.MusicActivity"
                                .equals(currentModeActivity)
                                || "com.dalrira.carmode.gui.CallActivity"
                                .equals(currentModeActivity)
                                || "com.dalrira.carmode.gui.DialActivity"
                                .equals(currentModeActivity)
                                || "com.dalrira.carmode.gui.POIGrammarManageActivity"
                                .equals(currentModeActivity)) {
                            return true;
                        } else {
                            continue;
                        }
                    }
                }
            }
        }
        return false;
    }

	/**
	 * True only for the five listed codes, compared as exact strings; a null argument throws
	 * NullPointerException because equals is called on it.
	 */
	public static boolean isSpecialOperatorCode(String operatorCode){
		return operatorCode.equals("310") || operatorCode.equals("505")
                || operatorCode.equals("724") || operatorCode.equals("334")
                || operatorCode.equals("510");
	}

	/**
	 * Folds several codes onto one so callers compare a single value: 311, 313 and 316 become 310,
	 * 235 becomes 234, 293 becomes 212 and 405 becomes 404. Any other code comes back unchanged,
	 * and null throws.
	 */
	public static String normalizeOperatorCode(String operatorCode){
		if(operatorCode.equals("311") || operatorCode.equals("313")
				|| operatorCode.equals("316")){
			return "310";
		}else if(operatorCode.equals("235")){
			return "234";
		}else if(operatorCode.equals("293")){
			return "212";
		}else if(operatorCode.equals("405")){
			return "404";
		}
		return operatorCode;
	}

	/**
	 * Falls back to PHONE_TYPE_NONE when the telephony service is unavailable, so callers need not
	 * null-check the manager.
	 */
	public static int getPhoneTypeForSlot(Context context, int slotId) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null ? tm.getCurrentPhoneType(slotId) : TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Returns "" rather than null when the telephony service is missing.
	 */
	public static String getNetworkOperatorForSlot(Context context, int slotId) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null ? tm.getNetworkOperatorForPhone(slotId) : "";
	}

    private static List<Object> loadCpTelephony(){
    	Class<?> cpTelephony = null;
    	Constructor<?> cons = null;
    	Object instance = null;
    	List<Object> list = new ArrayList<Object>();
        try {
        	cpTelephony = Class.forName("com.dalrira.android.telephony.CPTelephonyManager");
        } catch (ClassNotFoundException e) {
        	e.printStackTrace();
        }
    	if(cpTelephony != null){
	        try {
				cons = cpTelephony.getDeclaredConstructor();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
	        if(cons != null){
	        	cons.setAccessible(true);
		        try {
					instance = cons.newInstance();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
	        }
    	}
        list.add(cpTelephony);
        list.add(instance);
        return list;
    }

    /**
     * Turns a string like "R.drawable.icon" into a resource id. It splits on dots, takes the
     * second segment as the type and the last as the name, and looks them up in the context's own
     * package: "R.drawable.icon" gives getIdentifier("icon", "drawable", pkg). Returns 0 for null
     * or empty input, a missing "R." prefix, fewer than three segments, a null context, an unknown
     * name or any lookup exception.
     */
    public static int getResourceIdByName(Context pContext, String pResName) {
        int iResID = 0;

        String pDefPackage;
        String pResType;
        String pResourceName;
        String[] pResNmStrArry;

        if (pResName == null || pResName.length() == 0) {
            return iResID;
        }

        if (!pResName.startsWith("R.")) {
            return iResID;
        }

        // The dot is escaped because split takes a regular expression; with more segments, such as
        // "R.a.b.c", the type is "a" and the name is "c".
        pResNmStrArry = pResName.split("\\.");
        if (pResNmStrArry.length < 3) {
            return iResID;
        }

        pResType = pResNmStrArry[1];
        pResourceName = pResNmStrArry[pResNmStrArry.length - 1];

        try {
            if (pContext != null) {
                pDefPackage = pContext.getPackageName();
                if (pDefPackage != null) {
                    iResID = pContext.getResources().getIdentifier(
                            pResourceName, pResType, pDefPackage);
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return iResID;
    }

	/**
	 * Set once at class initialization; static fields initialize in textual order, so this is
	 * ready before jsonLoaderExecutor below uses it as the pool size.
	 */
	public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

	/**
	 * Scans every NetworkInfo and stops at the first one in CONNECTED state; null entries and null
	 * states are skipped, and a null array gives false.
	 */
	public static boolean isAnyNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean haveConnected = false;
		NetworkInfo[] infos = cm.getAllNetworkInfo();
		if (infos == null) {
			return false;
		}
		for (int i = 0, len = infos.length; i < len; i++) {
			if (infos[i] != null && infos[i].getState() != null && infos[i].getState() == NetworkInfo.State.CONNECTED) {
				haveConnected = true;
				break;
			}
		}
		return haveConnected;
	}

	/**
	 * The pattern demands one or more ASCII letters from start to end, so "" and strings with
	 * digits, spaces or accented letters give false; a null argument throws.
	 */
	public static boolean isAlphabetic(String str) {
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}

	/**
	 * Concatenates the decimal code of each character and parses the result, so "AB" gives "65" +
	 * "66" = 6566. An empty string, or digits beyond the int range such as "ABCDE" giving
	 * 6566676869, make parseInt throw NumberFormatException.
	 */
	public static int charCodesToInt(String str) {
		char[] array = str.toCharArray();
		StringBuilder builder = new StringBuilder();
		for (char ch : array) {
			builder.append((int) ch);
		}
		return Integer.parseInt(builder.toString());
	}

	/**
	 * True when the device model string contains "8908" anywhere in it.
	 */
	public static boolean isModel8908() {
		if (Build.MODEL.contains("8908")) {
			return true;
		}
		return false;
	}

	/**
	 * When the Vibrator reports a linear vibrator, stops it through the reflected
	 * stopPlayingEffect method; otherwise, or if any reflective step throws, it falls back to the
	 * standard cancel().
	 */
	public static void cancelVibration(final Vibrator vibrator) {
	    try {
        	boolean hasLinear = hasLinearVibrator(vibrator);
        	if(!hasLinear){
        		vibrator.cancel();
        	}else{
        		Method method = Class.forName("android.os.Vibrator").getMethod("stopPlayingEffect");
        		method.invoke(vibrator);
        	}
	    } catch (Exception e) {
	    	vibrator.cancel();
	    }
	}

	/**
	 * Does nothing unless the phone is idle, and a null TelephonyManager counts as not idle.
	 * Vibration starts only when alarm.vibrate is 0 or 2 and override is false; any other vibrate
	 * value, or override, cancels it. The context argument is not read.
	 */
	public static void handleAlarmVibration(Context context, Alarm alarm, Vibrator vibrator, TelephonyManager teleManager, boolean override) {
		if (isPhoneIdle(teleManager)){
            if ((alarm.vibrate !=0 && alarm.vibrate !=2) || override) {
                cancelVibration(vibrator);
                TraceLog.warn("cancleVibrate -> alarm.vibrate:" + alarm.vibrate);
            } else {
                startVibration(vibrator);
                TraceLog.warn("vibrate -> alarm.vibrate:" + alarm.vibrate);
            }
        }
	}

	/**
	 * Same decision as handleAlarmVibration with one more way to cancel: playedAlarm being true
	 * also stops vibration. playedAlarm is unboxed when the first two tests are false, so a null
	 * value then throws NullPointerException.
	 */
	public static void handleAlarmVibrationOverride(Context context, Alarm alarm, Vibrator vibrator, TelephonyManager teleManager, Boolean playedAlarm, boolean override) {
		if (isPhoneIdle(teleManager)){
            if ((alarm.vibrate !=0 && alarm.vibrate !=2) || override || playedAlarm) {
                cancelVibration(vibrator);
                TraceLog.warn("cancleVibrate -> alarm.vibrate:" + alarm.vibrate);
            } else {
                startVibration(vibrator);
                TraceLog.warn("vibrate -> alarm.vibrate:" + alarm.vibrate);
            }
		}
	}

	/**
	 * A null manager gives false, so callers treat an unknown call state as busy and leave
	 * vibration unchanged.
	 */
	public static boolean isPhoneIdle(TelephonyManager manager){
		if(manager == null){
			return false;
		} else {
			return (manager.getCallState() == TelephonyManager.CALL_STATE_IDLE);
		}
	}

	/**
	 * A repeating pattern of 500 ms on and 500 ms off; repeat index 0 loops the whole pattern
	 * until cancelVibration stops it.
	 */
	public static void startVibration(final Vibrator vibrator) {
	    final long vibrateDuration = 500;
	    final long vibratePause = 500;
        final long[] vibrateAttentionPattern = new long[] {vibrateDuration, vibratePause};
        try {
        	// Scans Vibrator's public methods for one named playEffectSequenceRepeat, ignoring
        	// case. If it is found and the vibrator is linear, that method is invoked with 100. If
        	// it is found but the vibrator is not linear, the plain pattern plays. If the loop
        	// ends without a match, the plain pattern plays, and any exception also falls back to
        	// the pattern.
        	Method[] methods = Class.forName("android.os.Vibrator").getMethods();
        	for(int i = 0; i < methods.length; i ++){
        		if(methods[i].getName().equalsIgnoreCase("playEffectSequenceRepeat")){
    	        	boolean hasLinear = hasLinearVibrator(vibrator);
    	        	if(!hasLinear){
    	        		vibrator.vibrate(vibrateAttentionPattern, 0);
    	        	}else{
    	        		methods[i].invoke(vibrator, new Integer(100));
    	        	}
    	        	break;
    	        }
	        	// Runs only on iterations without a match, because a match breaks out first, so
	        	// the loop starts the plain pattern at most once.
	        	if(i == methods.length - 1){
	        		vibrator.vibrate(vibrateAttentionPattern, 0);
	        	}
        	}
	    } catch (Exception e) {
	    	vibrator.vibrate(vibrateAttentionPattern, 0);
	    	e.printStackTrace();
	    }
	}

	/**
	 * Looks up a hasLinearVibrator method by reflection; any failure, including the method's
	 * absence, gives false, so callers take the standard vibrate or cancel path.
	 */
	private static boolean hasLinearVibrator(Vibrator vibrator){
		try {
    		Method method = Class.forName("android.os.Vibrator").getMethod("hasLinearVibrator");
    		return (Boolean) method.invoke(vibrator);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Uses PreferenceManager's default preferences, while getBooleanPreference and
	 * putStringPreference below open a preferences file by explicit name.
	 */
	public static String getStringPreference(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	/**
	 * With no background set, picks a random default: Math.random()*9+1 lies in [1,10), so the
	 * drawable suffix is 1 to 9. Otherwise the alarm's own background string is used.
	 * loadImageSync blocks the calling thread until the image is decoded.
	 */
	public static Bitmap loadAlarmBackground(Alarm ala) {
		String uri = null;
		ImageLoader imageLoader = ImageLoader.getInstance();
		if ((ala.background == null) || "".equals(ala.background.toString())) {
			int RanNum = (int) (Math.random() * 9 + 1);
			uri = ImageDownloader.Scheme.DRAWABLE.wrap("R.drawable.xtime_default_alarmbkg_" + RanNum);
	    } else {
			uri = ala.background.toString();
	    }
		Bitmap bm = imageLoader.loadImageSync(uri);
		return bm;
	}

	/**
	 * Differs from loadAlarmBackground in two ways. The random suffix is 3 to 9, because
	 * Math.random()*7+3 lies in [3,10). The drawable name is also resolved to a numeric id in the
	 * fixed package before being wrapped; an unknown name yields 0, and that 0 is what gets
	 * wrapped.
	 */
	public static Bitmap loadAlarmBackgroundWithContext(Alarm ala, Context context) {
		String uri = null;
		ImageLoader imageLoader = ImageLoader.getInstance();
		if ((ala.background == null) || (ala.background.toString().equals(""))) {
			int RanNum = (int) (Math.random() * 7 + 3);
			int resourceId = context.getResources().getIdentifier("xtime_default_alarmbkg_" + RanNum, "drawable", "com.dalrira.android.xtime");
			uri = ImageDownloader.Scheme.DRAWABLE.wrap("" + resourceId);
	    } else {
			uri = ala.background.toString();
	    }

        return imageLoader.loadImageSync(uri);
    }

	/**
	 * Plays a one-second entrance built as one set with a shared decelerate interpolator. The view
	 * rotates from -60° to 0 about its centre, fades from transparent to opaque and shrinks from
	 * 110% to 100% about its centre. The set passed to startAnimation at the end is what runs.
	 */
	public static void animateViewIn(View view) {
		// in
		RotateAnimation rotate = new RotateAnimation(-60.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        view.setAnimation(rotate);
        rotate.start();
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(1000);
        view.setAnimation(alpha);
        ScaleAnimation scale = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(1000);
        view.setAnimation(scale);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(alpha);
        animSet.addAnimation(rotate);
        animSet.addAnimation(scale);
        animSet.setDuration(1000);
        animSet.setInterpolator(new DecelerateInterpolator());
        view.startAnimation(animSet);
	}

	/**
	 * Same entrance as animateViewIn, but the rotate and scale constructors used here take
	 * absolute pivot coordinates, so pivotX and pivotY are pixels in the view, not fractions of
	 * its size.
	 */
	public static void animateViewInAtPivot(View view, float pivotX, float pivotY) {
		// in
		RotateAnimation rotate = new RotateAnimation(-60.0f, 0.0f, pivotX, pivotY);
        rotate.setDuration(1000);
        view.setAnimation(rotate);
        rotate.start();
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(1000);
        view.setAnimation(alpha);
        ScaleAnimation scale = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f,
                pivotX, pivotY);
        scale.setDuration(1000);
        view.setAnimation(scale);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(alpha);
        animSet.addAnimation(rotate);
        animSet.addAnimation(scale);
        animSet.setDuration(1000);
        animSet.setInterpolator(new DecelerateInterpolator());
        view.startAnimation(animSet);
	}

    /**
     * Returns at the first network in CONNECTED state; a null manager, a null array or an empty
     * array give false.
     */
    public static boolean isNetworkConnected(Context context) {

        boolean result = false;
        //判断网络连接状态
        ConnectivityManager cMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cMgr == null) {
            return false;
        }
        NetworkInfo[] infos = cMgr.getAllNetworkInfo();
        if (infos != null && infos.length > 0) {
            for (int i = 0; i < infos.length; i++) {
                if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                    result = true;
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Booleans live as the strings "true" and "false" in the named file, so only the exact string
     * "true" reads as true and a missing key reads as false. A value stored there with putBoolean
     * would make getString throw ClassCastException, so writers must go through
     * putStringPreference.
     */
    public static boolean getBooleanPreference(Context context, String key){
		SharedPreferences sp = context.getSharedPreferences("com.dalrira.android.xtime_preferences",Context.MODE_PRIVATE);
		String str = sp.getString(key, "false");
		return "true".equals(str);
	}

	/**
	 * A null key or value skips the write; commit() saves synchronously and blocks until the file
	 * is written.
	 */
	public static void putStringPreference(Context context, String key, String value){
		SharedPreferences sp = context.getSharedPreferences("com.dalrira.android.xtime_preferences",Context.MODE_PRIVATE);
		if (sp != null && key != null && value != null) {

			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}

	/**
	 * An unset property defaults to "-1", which counts as default mode just like "0".
	 */
	public static boolean isDefaultMode(){
		String mode = SystemProperties.get("persist.qiku.defaultmode", "-1");
		return mode.equals("0") || mode.equals("-1");
	}

	/**
	 * On only when the integer property equals 1; an unset property reads as 0.
	 */
	public static boolean isExpressDialogEnabled() {
		return SystemProperties.getInt("persist.qiku.express.dialog", 0) == 1;
	}

	public static boolean isAbroadBuild() {
		return "QK_Xtime".equals("QK_XtimeAbroad");
	}

	/**
	 * True for the abroad build, or whenever the default locale's language is not "zh".
	 */
	public static boolean isGlobalEdition() {
    	boolean guojibanIpc = isAbroadBuild();
    	if (guojibanIpc)
    		return true;
    	else
    		return !isChineseLocale();
	}

	/**
	 * 判断是否可以进行语音播报，外国版&&英文环境&&已安装google tts
	 */
	public static boolean isTtsAvailable() {
		// The installed-package check alone can return false; only when the package is present
		// does the result depend on the abroad build and an English locale.
		boolean available = isAbroadBuild() && isEnglishLocale();
		if (!isPackageInstalled("com.google.android.tts")) {
			TraceLog.debug(" do not install google tts...");
			return false;
		}

		return available;
	}

    /**
     * Uses the application context from AppState; a null or empty name, or a package the
     * PackageManager cannot find, gives false.
     */
    private static boolean isPackageInstalled(String pkgName) {
		if (pkgName == null || "".equals(pkgName)) {
			return false;
		}

		Context context = AppState.getInstance().getApplicationContext();
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pkgName, 0);
			return applicationInfo != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
    }

	/**
	 * Needs both text-to-speech availability and the clock broadcast setting from
	 * ClockBroadcastPrefs to be true.
	 */
	public static boolean isVoiceAvailable() {
		return isTtsAvailable() && ClockBroadcastPrefs.isEnabled();
	}

	/**
	 * True for the abroad build or when low-RAM optimization is on. Otherwise it is true unless
	 * the product type is empty, which is the property's default, or contains "FE".
	 */
	public static boolean isSpecialDevice(){
    	String productType = getProductType();
    	return isAbroadBuild() ? true : (isLowRamOptimized() ? true : (productType.contains("FE") || "".equals(productType)? false : true));
	}

	/**
	 * Compares only the language code, so every "zh" locale counts regardless of country or
	 * script.
	 */
	private static boolean isChineseLocale() {
		String language = Locale.getDefault().getLanguage();
		if(language.equals("zh")){
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Linear interpolation of one channel, rounded: left 0, right 255 and progress 0.5 give
	 * round(127.5) = 128.
	 */
	private static int interpolateComponent(final int left, final int right, final float progress) {
		return Math.round(left + (right - left) * progress);
	}

	/**
	 * Blends each ARGB channel separately; equal colors and a progress of exactly 0 or 1 return
	 * early. For example, 0xFF000000 to 0xFFFFFFFF at 0.5 keeps alpha 255 and puts each color
	 * channel at 128, giving 0xFF808080. Progress outside 0..1 is not clamped here.
	 */
	public static int blendColors(final int startColor, final int endColor, final float progress) {
		if (startColor == endColor) {
			return endColor;
		} else if (progress == 0f) {
			return startColor;
		} else if (progress == 1f) {
			return endColor;
		}
		final int alpha = interpolateComponent(Color.alpha(startColor), Color.alpha(endColor), progress);
		final int red = interpolateComponent(Color.red(startColor), Color.red(endColor), progress);
		final int green = interpolateComponent(Color.green(startColor), Color.green(endColor), progress);
		final int blue = interpolateComponent(Color.blue(startColor), Color.blue(endColor), progress);
		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * Adding 0.5 before truncating rounds positive values to the nearest pixel: 10 dp at density
	 * 2.75 is 27.5 + 0.5 = 28.
	 */
	public static int dpToPx(final Context context, final float dp) {
		return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Same rounding as dpToPx, but uses scaledDensity, which also includes the user's font-size
	 * scale.
	 */
	public static int spToPx(final Context context, final float sp) {
		return (int)(sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	/**
	 * True only when both the low_ram flag and the per_opt property are true; each defaults to
	 * false when unset.
	 */
	private static boolean isLowRamOptimized(){
    	boolean lowRamOptimized = SystemProperties.getBoolean("ro.config.low_ram", false);
    	boolean performanceOptimized = SystemProperties.getBoolean("persist.qiku.per_opt", false);
    	return lowRamOptimized && performanceOptimized;
	}

	/**
	 * 获取实际屏幕的高度（包含虚拟按键的高度）
	 */
	public static int getRealScreenHeight(Activity context) {
		// getRealSize reports the full physical display, while getScreenHeight below uses getSize,
		// which leaves out areas taken by system decorations such as the navigation bar.
		WindowManager windowManager = context.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);
		return size.y;
	}
	/**
	 * 获取去掉虚拟按键之后的屏幕高度
	 */
	public static int getScreenHeight(Activity context) {
		WindowManager windowManager = context.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.y;
	}

	/**
	 * Asks the window manager service for the display's initial density; a RemoteException gives
	 * -1.
	 */
	public static int getInitialDisplayDensity(int displayId){
		try{
			return WindowManagerGlobal.getWindowManagerService().getInitialDisplayDensity(displayId);
		}catch(RemoteException e){
			return -1;
		}
	}

	/**
	 * Runs only above API level M and with a non-null context. It writes the initial display
	 * density into the resources' configuration and reapplies it, so later resource loading uses
	 * that density. restoreDisplayDensity writes back the densityDpi held in the current display
	 * metrics.
	 */
	public static void applyInitialDensity(Context context){
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M && context != null){
			Configuration configuration = context.getResources().getConfiguration();
			configuration.densityDpi = getInitialDisplayDensity(Display.DEFAULT_DISPLAY);
			context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
		}
	}

	/**
	 * Same guards as applyInitialDensity; copies densityDpi from the resources' display metrics
	 * back into the configuration and reapplies it.
	 */
	public static void restoreDisplayDensity(Context context){
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M && context != null){
			Configuration configuration = context.getResources().getConfiguration();
			configuration.densityDpi = context.getResources().getDisplayMetrics().densityDpi;
			context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
		}
	}

	/**
	 * An unset property defaults to "mt", so a missing platform value counts as true, and any
	 * value containing "mt" anywhere also matches.
	 */
	public static boolean isMediaTekPlatform() {
		String platform = SystemProperties.get("ro.board.platform", "mt");
		if (platform.contains("mt")) {
			return true;
		}
		return false;
	}

	/**
	 * 是否是展讯platform
	 * @return true：是展讯platform，false：不是展讯platform
	 */
	public static boolean isSpreadtrumPlatform(){
		// An unset property defaults to "sc" and so counts as true; any value containing "sc"
		// anywhere also matches.
		String platform = SystemProperties.get("ro.board.platform", "sc");
		if (platform.contains("sc")) {
			return true;
		}
		return false;
	}

	public static Drawable getWallpaperDrawable(Context ctx) {
		return WallpaperManager.getInstance(ctx).getDrawable();
	}

    /**
     * Counts regular files recursively, descending into every subdirectory. A plain file passed in
     * gives 0, not 1, and a directory whose listFiles returns null adds 0.
     */
    public static int countFiles(File f) {
        int count = 0;
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files == null) {
                return 0;
            }
            for (File child : files) {
                if (child.isDirectory()) {
                    count += countFiles(child);
                } else {
                    count++;
                }
            }
        }
        return count;
    }

	/**
	 * Looks up a readable title for a ringtone uri, without its file extension.
	 */
	public static CharSequence getRingtoneTitle(Context context, Uri uri) {
		// A null context returns null before any lookup. Otherwise the title starts as the default
		// ringtone string and is replaced by whichever lookup below succeeds.
		Cursor cursor = null;
		if (context == null) {
			TraceLog.debug("Unable to update ringtone name, no context provided");
			return null;
		}
		CharSequence title = context.getResources().getString(R.string.default_ringtone);
		if (uri == null) {
			title = context.getResources().getString(R.string.Unknown_ringtone);
		} else {
			Uri actualUri;
			// a settings uri keeps the real ringtone uri in its value column
			if ("settings".equals(uri.getAuthority())) {
				// If the settings row is missing or empty, Uri.parse("") gives a URI with no
				// authority or scheme, so no branch below matches and the default title stays.
				try {
					Cursor valueCursor = context.getContentResolver().query(
							uri, new String[] { "value" }, null, null, null);
					actualUri = Uri.parse(valueCursor != null && valueCursor.moveToFirst() ? valueCursor.getString(0) : "");
				} catch (Exception e) {
					TraceLog.debug("get Settings.System.VALUE , error: " + e.getMessage());
					actualUri = uri;
				}
			} else {
				actualUri = uri;
			}
			try {
				// For media-provider URIs, Chinese locales read the title column and other locales
				// the display name; the display name usually carries a file extension, which the
				// return step strips.
				if ("media".equals(actualUri.getAuthority())) {
					if (Locale.getDefault().getLanguage().equals("zh")) {
						cursor = context.getContentResolver().query(
								actualUri, new String[] { "title" }, null, null, null);
					} else {
						cursor = context.getContentResolver().query(
								actualUri, new String[] { "_display_name" }, null, null, null);
					}
				} else if ("content".equals(actualUri.getScheme())) {
					cursor = context.getContentResolver().query(
							actualUri, new String[] { "_display_name" }, null, null, null);
				} else if (actualUri.toString().startsWith("file://")) {
					String path = actualUri.toString();
					int index = path.lastIndexOf("/");
					int pointIndex = path.lastIndexOf(".");
					// A name with no "." after the last "/" keeps the whole file name.
					title = pointIndex > index ? path.substring(index + 1, pointIndex)
							: path.substring(index + 1);
				}
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						title = cursor.getString(0);
					}
					// An empty result means the URI points at no row, so the title falls back to
					// the title of the system's default alarm ringtone.
					if (cursor.getCount() == 0) {
						title = RingtoneManager.getRingtone(context,
								RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)).getTitle(context);
					}
				}
			} catch (SQLiteException e) {
				TraceLog.debug("Unknown title for the ringtone: " + e.getMessage());
			} catch (IllegalArgumentException e) {
				TraceLog.debug("Some other error retrieving the column from the provider: " + e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// Cuts everything from the last dot: "Wake.Up.ogg" becomes "Wake.Up", and a title without
		// a dot is returned as it is. A dotted title with no extension is cut the same way.
		return title != null && title.toString().contains(".")
				? title.subSequence(0, title.toString().lastIndexOf(".")) : title;
	}

    /**
     * The property is read without a default, so an unset value comes back as an empty string.
     */
    public static String getUiVersion() {
    	String uiVersion = SystemProperties.get("ro.build.uiversion");
        TraceLog.debug("uiVersion : " + uiVersion);
    	return uiVersion;
    }

    /**
     * Returns "" when the property is unset; isSpecialDevice treats that empty value as not
     * special.
     */
    public static String getProductType() {
    	return SystemProperties.get("ro.qiku.product.type", "");
    }

    /**
     * Joins language and country with "-", as in "en-US"; a locale without a country gives "en-".
     */
    public static String getLocaleTag() {
		return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }

	/**
	 * Like isPhoneIdle, but fetches the TelephonyManager from the context itself; a missing
	 * service gives false.
	 */
	public static boolean isCallIdle(Context context){
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return ((telManager != null) && (telManager.getCallState() == TelephonyManager.CALL_STATE_IDLE));
	}

	public static String getExternalStoragePath() {
		File file = Environment.getExternalStorageDirectory();
		return file.getAbsolutePath();
	}
	public static String getExternalStorageRoot() {
		File file = Environment.getExternalStorageDirectory();
		return file.getAbsolutePath();
	}

	@SuppressLint("InflateParams")
	public static void showLongToast(String content,Activity activity){
		Toast toast = Toast.makeText(activity, content, Toast.LENGTH_LONG);
		toast.show();
	}
	@SuppressLint("InflateParams")
	public static void showShortToast(String content,Activity activity){
		Toast toast = Toast.makeText(activity, content, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static long getElapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Finds the internal audio entry whose display name equals the trimmed ro.config.alarm_alert
	 * property. The caller owns the returned cursor and must close it, as getAlarmAlertUri does.
	 */
	public static final Cursor queryAlarmAlertCursor(Context context) {
		String path = SystemProperties.get("ro.config.alarm_alert").trim();
		final String query_where = "_display_name" + " = ?";
        ContentResolver resolver = context.getContentResolver();
        return resolver.query(
        		MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
				null,
				query_where,
                new String[] { path },
				null);
	}

	/**
	 * 取设置中Alarm alert sound
	 */
	public static final Uri getAlarmAlertUri(Context context){
		// Reads the DATA column, the file path, of the first matching row. With no cursor or no
		// row the path stays "", and Uri.parse("") is returned rather than null.
		// getColumnIndexOrThrow throws IllegalArgumentException if the column is absent.
		String path = "";
		Cursor cursor = null;
			cursor = queryAlarmAlertCursor(context);
		try {
			if (cursor != null) {
				int columnIndex = cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				if (cursor.moveToFirst()) {
					path = cursor.getString(columnIndex);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return Uri.parse(path);
	}

	/**
	 * 根据Uri取路径
	 */
	public static String getPathFromUri(Uri uri) {
		String path = "file".equals(uri.getScheme()) ? uri.getPath() : resolveMediaPath(uri.getPath());
        if(path ==null)  return "";
		return path.replace("file://", "");
	}

	private static String resolveMediaPath(String mediaStr) {
		if (TextUtils.isEmpty(mediaStr)) return null;
		if(mediaStr.startsWith("file://")) return mediaStr;
		String[] mediaColumnStrArry = { MediaStore.Audio.Media.DATA };
		String[] Selection_Args = null;
		String pathStr = null;
		long mediaID = 0L;

		int lastIndex = mediaStr.lastIndexOf("/");
		if (lastIndex < 0)
			return null;

		String mediaIdStr = mediaStr.substring(lastIndex + 1, mediaStr.length());
		try {
			mediaID = Long.parseLong(mediaIdStr);
		} catch (NumberFormatException e) {
			return null;
		}

		String Selection_Where = MediaStore.Audio.Media._ID + " = ?";
		Selection_Args = new String[] { "" + mediaID };

		Cursor cursor = null;
		try {
			if (mediaStr.indexOf("internal") > -1)
				cursor = qiku.xtime.ui.showring.AppState.getInstance().getContext().getContentResolver().query(
						MediaStore.Audio.Media.INTERNAL_CONTENT_URI, mediaColumnStrArry,
						Selection_Where, Selection_Args, null);
			else if (mediaStr.indexOf("external") > -1)
				cursor = qiku.xtime.ui.showring.AppState.getInstance().getContext().getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,mediaColumnStrArry,
						Selection_Where, Selection_Args, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				pathStr = cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (TextUtils.isEmpty(pathStr))
			return null;
		else
			return  "file://" + pathStr;
	}

	public static boolean isRtlLocale() {
		return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	}

	public static float maxOf(float first, float second, float third) {
		return Math.max(first, Math.max(second, third));
	}

	/**
	 * Largest of the circle timer's circle, dot and marker sizes.
	 */
	public static float getCircleTimerMaxSize(Resources resources) {
		// A null Resources gives 0, so callers get a size without a null check.
		if (resources != null) {
			return maxOf(resources.getDimension(R.dimen.circletimer_circle_size),
					resources.getDimension(R.dimen.circletimer_dot_size),
					resources.getDimension(R.dimen.circletimer_marker_size));
		}
		return 0.0f;
	}

	/**
	 * Treats a null entries list the same as an empty one.
	 */
	public static boolean hasNoEntries() {
		return AlarmApplication.getEntries() == null || AlarmApplication.getEntries().size() <= 0;
	}

	public static boolean isEnglishLocale() {
		String language = Locale.getDefault().getLanguage();
		if (language.equals(Locale.ENGLISH.getLanguage())) {
			TraceLog.debug(" isEnglish() = true ");
			return true;
		}
		return false;
	}

	public static boolean isAtLeastMarshmallow() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M; // API lvl 23 API 23: Android 6.0 Marshmallow
	}

	/**
	 Formats a duration as days, hours and minutes using the alarm_set formats;
	 when isPlaying is set, the numbers get a highlighted style.
	 */
	public static SpannableString formatAlarmDuration(Context applicationContext, long durationMillis, boolean isPlaying) {
		// Start Converting the durations into days hours and mins
		String compactDuration;
		// The alarm_set array is indexed by a three-bit mask below, so it needs at least eight
		// format strings.
		SpannableString snoozeTxt;
		String durationFormat;
		String text;

		final String[] DURATION_FORMAT_ARRAY = applicationContext.getResources().getStringArray(R.array.alarm_set);

		// Any duration under a minute shows as one minute. Format 0 receives the ints 0 and 0 and
		// the one-minute text as its three arguments.
		if ((durationMillis) < 60000) {
			// For less than a minute
			// no need to check plural  since 1 is singular
			String min = getQuantityText(
					applicationContext, R.plurals.Nminutes_description, 1);

			compactDuration = min;
			text = String.format(DURATION_FORMAT_ARRAY[0], 0, 0, compactDuration);
			snoozeTxt = new SpannableString(text);
			// Highlights the first "1" character in the formatted text; if there is none, indexOf
			// returns -1 and applySpanStyle does nothing.
			int index = text.indexOf("1");

			if (isPlaying) {
				applySpanStyle(index, index+1, snoozeTxt);
			}

		} else { // For More than a minute
			int diff = 0;
			// Add one minute to the duration
			//need to ceil the duration so seconds to round up to
			//the correct minute
			if((diff = (int) (durationMillis %60000)) != 0)
			     diff = 60000 - diff;
			durationMillis += (diff);

			// The int cast holds durations up to Integer.MAX_VALUE ms, about 24.8 days; 120,000 ms
			// gives 0 hours, 2 minutes and 0 days.
			int millis = (int) durationMillis;
			int hours = millis / 3600000;
			int minutes = millis / 60000 % 60;
			int days = hours / 24;
			hours %= 24;

			String day, hour, minute;

			// Plurals for one and multiple for days, hours, minutes
			day = getQuantityText(applicationContext, R.plurals.Ndays_description, days);
			minute = getQuantityText(applicationContext, R.plurals.Nminutes_description, minutes);
			hour = getQuantityText(applicationContext, R.plurals.Nhours_description, hours);

			// Set the format.
			boolean hasDays = days > 0;
			boolean hasHours = hours > 0;
			boolean hasMins = minutes > 0;

			// Bit 1 marks days, 2 hours and 4 minutes, so 1 day, 0 hours and 5 minutes gives 1|4 =
			// 5. The rounded duration here is at least a minute, so at least one bit is set and
			// index 0 is used only by the under-a-minute branch.
			int index = (hasDays ? 0x1 : 0) | (hasHours ? 0x2 : 0) | (hasMins ? 0x4 : 0);

			durationFormat = DURATION_FORMAT_ARRAY[index];
			text = String.format(durationFormat, day, hour, minute);
			snoozeTxt = new SpannableString(text);

			if (isPlaying) {
				// Every run of digits gets the highlight, such as both "2" and "15" in a text
				// reading 2 hours 15 minutes.
				Pattern p = Pattern.compile("\\d+");
				Matcher m = p.matcher(text);
				while (m.find()) {
					int start = m.start();
					int end = m.end();
					applySpanStyle(start, end, snoozeTxt);
				}
			}
		}

		return snoozeTxt;
	}

	/**
	 * Picks the "earlier" or "later" format array and rounds up to whole minutes the same way
	 * formatAlarmDuration does. Index 0 is hours only, 1 minutes only and 2 both; a zero duration
	 * matches none and gives "". For example, 3,600,001 ms rounds to 3,660,000, which is 1 hour
	 * and 1 minute and uses format 2. Hours are not reduced modulo 24 here.
	 */
	public static String formatRelativeTime(Context applicationContext, long durationMillis, boolean isEarlier) {
		int formatStringResId = R.array.hours_later_set;
        if(isEarlier) formatStringResId = R.array.hours_earlier_set;
		final String[] DURATION_FORMAT_ARRAY = applicationContext.getResources().getStringArray(formatStringResId);
		int formatIndex = -1;

        int diff = 0;
        // Add one minute to the duration
        //need to ceil the duration so seconds to round up to
        //the correct minute
        if((diff =(int) (durationMillis %60000)) != 0)
            diff = 60000 - diff;
        durationMillis += (diff);

		int millis = (int) durationMillis;
		int hours = millis / 3600000;
		int minutes = millis / 60000 % 60;
        String minutesStr, hoursStr;

        minutesStr = getQuantityText(applicationContext, R.plurals.Nminutes_description, minutes);
        hoursStr = getQuantityText(applicationContext, R.plurals.Nhours_description, hours);

        boolean hasMins = minutes > 0 && (hours <= 0);
        boolean hasMinsAndHours = minutes > 0 && (hours > 0);
        boolean hasHoursOnly = hours > 0 && (minutes <= 0);
        
        if(hasHoursOnly) formatIndex = 0;
        	else if(hasMins) formatIndex = 1;
        		else if(hasMinsAndHours) formatIndex = 2;

        // Every format receives both the hour and the minute strings, so a format may leave either
        // one out.
        if(formatIndex != -1) return String.format(DURATION_FORMAT_ARRAY[formatIndex], hoursStr, minutesStr);
        	else return "";
	}

	/**
	 * The quantity is passed twice, once to pick the plural form and once as the format argument;
	 * 3, for example, selects the plural form for 3 and fills in "3".
	 */
	public static String getQuantityText(Context context, int id, int quantity) {
	        return context.getResources().getQuantityString(id, quantity,
	                quantity);
	    }

	/**
	 * A start of -1 means indexOf found nothing, and styling is skipped. Three spans then cover
	 * the same range: opaque black text, a size factor of 50/25, which is integer division giving
	 * 2, and a typeface span from TypefaceManager.
	 */
	private static void applySpanStyle(int start, int end, SpannableString snoozeTxt) {
		if (start == -1) {
			return;
		}
		ForegroundColorSpan span =  new ForegroundColorSpan(0xFF000000);
		snoozeTxt.setSpan(span, start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		RelativeSizeSpan span2 = new RelativeSizeSpan(50/25);
		snoozeTxt.setSpan(span2, start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		Object span3 = TypefaceManager.getInstance().createTypefaceSpan();
		snoozeTxt.setSpan(span3, start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * A missing NotificationManager makes both cancel and post do nothing.
	 */
	public static void cancelNotification(final Context context, int id) {
		NotificationManager manager = getNotificationManager(context);
		if(manager != null) manager.cancel(id);
	}

	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * A null notification is ignored rather than passed to notify.
	 */
	public static void postNotification(final Context context, int id, Notification notification) {
		if(null != notification){
			NotificationManager manager = getNotificationManager(context);
			if(manager != null) manager.notify(id, notification);
		}
	}

    /**
     * 线程池
     */
    public static final ExecutorService jsonLoaderExecutor = Executors.newFixedThreadPool(CPU_COUNT, new ThreadFactory() {
        // The fixed pool creates up to CPU_COUNT threads. Each thread lowers its own priority to
        // the lowest level and renames itself with its id once it starts running, then runs the
        // task.
        @Override
        public Thread newThread(final Runnable r) {
            return new Thread(r) {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                    setName("CoolShowThreadPoolJsonLoader#" + getId());
                    super.run();
                }
            };
        }
    });

    public static int identityValue(int value) {
        return value;
    }


	/**
	 * The name is replaced by the taiwan string only when it equals the china_taiwan string and
	 * the config says that form is not shown; every other name passes through unchanged.
	 */
	public static String localizeRegionName(String regionName, Context context) {
		if (regionName.equals(context.getString(R.string.china_taiwan))) {
			if (!ConfigManager.getInstance().getConfig().isChinaTaiwanShown()) {
				return context.getString(R.string.taiwan);
			}
		}
		return regionName;
	}

    /**
     * Reads the OP_POST_NOTIFICATION constant and calls checkOpNoThrow by reflection for this
     * app's uid and package. Only MODE_ALLOWED gives true; any other mode, or any reflective
     * failure, gives false.
     */
    public static boolean isNotificationAllowed(Context context){
        AppOpsManager mAppOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        final String pkg = context.getApplicationContext().getPackageName();
        final int uid = appInfo.uid;
        int result = AppOpsManager.MODE_DEFAULT;
        try{
            Class<?> clazz=Class.forName(AppOpsManager.class.getName());
            Field f =  clazz.getDeclaredField("OP_POST_NOTIFICATION");
            // The field is static, so the object passed to get is ignored.
            int op = (Integer)f.get(Integer.class);
            Method m = clazz.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            result = (Integer)m.invoke(mAppOps, op, uid, pkg);
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        if(result == AppOpsManager.MODE_ALLOWED){
            return true;
        }else{
            return false;
        }
    }

    /**
     * A null context gives false; otherwise the result is true when the package manager finds an
     * activity to handle the intent.
     */
    public static boolean canResolveIntent(Intent intent, Context context) {
		if (context != null && intent.resolveActivity(context.getPackageManager()) != null){
			return true;
		} else {
			return false;
		}
    }

	/**
	 * A null file sends the request to the URL loader with imagePath; otherwise the local file is
	 * loaded and imagePath is not used.
	 */
	public static void loadAdImage(Context context, final AdInfo adInfo, File adimageFile, String imagePath, ImageView adImageview) {
		if (adimageFile == null) {
			loadAdImageFromUrl(context, adInfo, imagePath, adImageview);
		} else {
			loadAdImageFromFile(context, adInfo, adimageFile, adImageview);
		}
	}

	/**
	 * GIFs are picked by the ".gif" name suffix and loaded straight into the ImageView; the
	 * listener returns false, so Glide still shows the drawable, and the listener only reveals the
	 * view and reports the show. Other files decode to a full-size bitmap in a SimpleTarget that
	 * sets it on the view itself. Both cache decoded resources on disk. In the bitmap path adInfo
	 * is used without a null check, so it must be non-null there.
	 */
	private static void loadAdImageFromFile(Context context, final  AdInfo adInfo, File imageFile, final ImageView imageView) {
			if (imageFile.getName().endsWith(".gif")) {
				RequestOptions myOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
				Glide.with(context)
						.asGif()
						.load(imageFile)
						.apply(myOptions)
						.listener(new RequestListener() {
							@Override
							public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
								return false;
							}

							@Override
							public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
								return onGifResourceReady((GifDrawable) resource, model, target, dataSource, isFirstResource);
							}

							public boolean onGifResourceReady(GifDrawable gifDrawable, Object mode, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource){
								if (imageView != null && gifDrawable != null&&adInfo != null) {
									imageView.setVisibility(View.VISIBLE);
									adInfo.onAdShow(imageView);
								}
								return false;
							}
						}).into(imageView);
			} else {
				RequestOptions myOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
				Glide.with(context)
						.asBitmap()
						.load(imageFile)
						.apply(myOptions)
						.into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
							@Override
							public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
								if (imageView != null && resource != null) {
									imageView.setImageBitmap(resource);
									imageView.setVisibility(View.VISIBLE);
									adInfo.onAdShow(imageView);
								}
							}
						});
			}
	}

	/**
	 * An empty path returns without loading. Unlike the file loader, this one makes the view
	 * visible before the request starts. Its bitmap branch applies no disk-cache option and checks
	 * adInfo for null before reporting the show.
	 */
	private static void loadAdImageFromUrl(Context context, final  AdInfo adInfo, String imagePath, final ImageView imageView) {
		if (TextUtils.isEmpty(imagePath)) {
			return;
		}
		if (imageView != null) {
			imageView.setVisibility(View.VISIBLE);
		}
		if (imagePath.endsWith(".gif")) {
			TraceLog.debug("imageUrl = " + imagePath);
			RequestOptions myOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
			Glide.with(context)
					.asGif()
					.load(imagePath)
					.apply(myOptions)
					.listener(new RequestListener() {
						@Override
						public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
							return false;
						}

						@Override
						public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
							return onGifResourceReady((GifDrawable) resource, model, target, dataSource, isFirstResource);
						}

						public boolean onGifResourceReady(GifDrawable gifDrawable, Object mode, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource){
							if (imageView != null && gifDrawable != null&&adInfo != null) {
								imageView.setVisibility(View.VISIBLE);
								adInfo.onAdShow(imageView);
							}
							return false;
						}
					}).into(imageView);
		} else {
			Glide.with(context)
					.asBitmap()
					.load(imagePath)
					.into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
						@Override
						public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
							if (imageView != null && resource != null) {
								imageView.setImageBitmap(resource);
								imageView.setVisibility(View.VISIBLE);
								if(adInfo != null) {
									adInfo.onAdShow(imageView);
								}
							}
						}
					});
		}
	}

	/**
	 * Only Beijing and Algiers have replacements, chosen by the default locale's language code;
	 * other names and languages pass through unchanged.
	 */
	public static String localizeCityName(String regionName) {
		Locale locale = Locale.getDefault();

		// A city name in French is different form its English name
		if (locale.getLanguage().equals("fr") && regionName.equals("Beijing")) {
			regionName = "P\u00e9kin";
		} else if (locale.getLanguage().equals("ar") && regionName.equals("Beijing")) {
			regionName = "\u0628\u0643\u064a\u0646";
		} else if (locale.getLanguage().equals("bo") && regionName.equals("Beijing")) {
			regionName = "\u0f54\u0f7a\u0f0b\u0f45\u0f72\u0f44\u0f0d ";
		} else if (locale.getLanguage().equals("fr") && regionName.equals("Algiers")) {
			regionName = "Alger";
		} else if (locale.getLanguage().equals("ar") && regionName.equals("Algiers")) {
			regionName = "\u0627\u0644\u062c\u0632\u0627\u0626\u0631 \u0627\u0644\u0639\u0627\u0635\u0645\u0629";
		} else if (locale.getLanguage().equals("sk") && regionName.equals("Beijing")) {
			regionName = "Peking";
		}
		return regionName;
	}


	/**
	 * 读取世界城市
	 */
	public static ArrayList<CityInfo> loadWorldCities(Context context) {
		// Each city_ids entry is both a resource reference and a string of the form
		// "name|timezone". Entry 0 holding "London|Europe/London" becomes CityInfo("1", "London",
		// "Europe/London"), since ids are 1-based positions. A missing resource id, a null string,
		// or anything other than exactly two parts throws IllegalStateException, and the finally
		// block recycles the TypedArray either way.
		final Resources resources = context.getResources();
		final TypedArray ar = resources.obtainTypedArray(R.array.city_ids);
		final int len        = ar.length();
		final ArrayList<CityInfo> result = new ArrayList<>();
		try {
			for (int i = 0 ; i < len; i++) {
				final int resId = ar.getResourceId(i, 0);
				if (resId == 0)
					throw new IllegalStateException(String.format(Locale.ENGLISH, "Unable to locate city resource id for index %d", i));

				// 资源id
				String cityResId = resources.getResourceEntryName(resId);
				// 城市名|城市时区(TimeZoneId)
				String cityName = ar.getString(i);
				if (cityName == null)
					throw new IllegalStateException(String.format("Unable to locate city with id %s", cityResId));

				// param = cityname|cityTimeZone
				String[] param = cityName.split("[|]");
				if (param.length != 2)
					throw new IllegalStateException(String.format("Error parsing malformed city %s", cityName));

				result.add(new CityInfo(String.valueOf(i+1), param[0], param[1]));
			}
		} finally {
			ar.recycle();
		}
		return result;
	}
}
