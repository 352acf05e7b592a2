/*
 * Keeps the featured-video bean shown by the alarm screen, and picks which bean comes next. The
 * current bean is stored as JSON in the private "key_wanghong" preferences file, next to the
 * auto-download flag. Candidate beans are fetched on a background thread and returned through a
 * Handler. pickBean first tries an ad whose period covers the next alarm and that matches the
 * device model and weather city. Otherwise it picks a random non-ad bean other than the stored
 * one, which it reads back through loadBean. The remaining helpers check the network,
 * do-not-disturb switches, ringer state, download files, HTTP status and a looping float
 * animation.
 */
package qiku.xtime.ui.wanghong;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dalrira.android.xtime.R;
import com.dalrira.serversdk.custom.AppConf;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import qiku.xtime.logic.config.ConfigManager;
import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.alarmclock.Alarm;
import qiku.xtime.ui.alarmclock.AlarmHelper;
import qiku.xtime.ui.main.TraceLog;

public class WangHongHelper {
	/**
	 * Name of the preferences file that saveBean, loadBean, setAutoDownload and isAutoDownload all
	 * open; it holds the serialized bean under KEY_WANGHONG_DATE and the auto-download boolean.
	 */
	private static String PREFS_NAME = "key_wanghong";
	public static String KEY_WANGHONG_URI_FLAG = "wanghong_uri_flag";
	public static String KEY_WANGHONG_VISIBLE_FLAG = "wanghong_visiable_flag";
	public static String KEY_WANGHONG_DATE = "key_wanghong_date";
	public static String KEY_AUTO_DOWNLOAD_WANGHONG = "key_auto_download_wanghong";
	public static String PROFILE_URL_PREFIX = "huajiao://huajiao.com/goto/profile?from=os_naozhong&userid=";
	public static String DOWNLOAD_APK_URL = "http://huajiao.dl.keniub.com/app/android/apk/shoujizhushou.apk";
	
	/**
	 * Message codes sent by fetchWangHongFromServer; a success message carries the fetched bean in
	 * its data Bundle under KEY_WANGHONG_DATE, while a failure message is empty.
	 */
	public static final int MSG_LOAD_SUCCESS = 100;
	public static final int MSG_LOAD_FAILED = 101;
	
	public static final String FORMAL_VIDEO_NAME="formal.mp4";
	public static final String TEMP_VIDEO_NAME = "temp.mp4";
	/**
	 * deleteTempFiles removes every downloads-directory file whose name starts with this prefix,
	 * so TEMP_VIDEO_NAME is removed and FORMAL_VIDEO_NAME is kept.
	 */
	public static final String TEMP_FILE_PREFIX = "temp";
	
	public static final int VIDEO_STATE_FORMAL = 0x01;
	public static final int VIDEO_STATE_TEMP = 0x02;

	/**
	 * Writes with commit, so the write finishes before this returns and a loadBean right after
	 * sees the new bean; any earlier stored bean is replaced.
	 */
	public static void saveBean(Context mCxt, WangHongBean bean) {
		SharedPreferences preferences = mCxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String saveDate = beanToJson(bean);
		Editor editor = preferences.edit();
		editor.putString(KEY_WANGHONG_DATE, saveDate);
		editor.commit();
	}

	/**
	 * Never returns null. An empty preference, malformed JSON or JSON missing any key read by
	 * jsonToBean all give null there, so the resource-built default bean is returned; that default
	 * is not saved.
	 */
	public static WangHongBean loadBean(Context mCxt) {
		SharedPreferences preferences = mCxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String loadDate = preferences.getString(KEY_WANGHONG_DATE, "");
		WangHongBean bean = jsonToBean(loadDate);
		if (bean == null) {
			bean = createDefaultBean(mCxt);
		}
		return bean;
	}

	public static void setAutoDownload(Context mCxt, boolean auto) {
		SharedPreferences preferences = mCxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean(KEY_AUTO_DOWNLOAD_WANGHONG, auto);
		editor.commit();
	}

	/**
	 * Defaults to true when setAutoDownload has never been called.
	 */
	public static boolean isAutoDownload(Context mCxt) {
		SharedPreferences preferences = mCxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_AUTO_DOWNLOAD_WANGHONG, true);
	}

	/**
	 * Key names must match those read in jsonToBean. JSONObject.put with a null value removes the
	 * key, so a bean with a null string field is saved without that key; loading it later fails
	 * and loadBean falls back to the default bean.
	 */
	public static String beanToJson(WangHongBean bean) {
		JSONObject json = new JSONObject();
		try {
			json.put("name", bean.getName());
			json.put("id", bean.getId());
			json.put("image", bean.getImage());
			json.put("video", bean.getVideo());
			json.put("start_id", bean.getStart_id());
			json.put("avatar", bean.getAvatar());
			json.put("startDate", bean.getStartDate());
			json.put("startTime", bean.getStartTime());
			json.put("endDate", bean.getEndDate());
			json.put("endTime", bean.getEndTime());
			json.put("isAd", bean.isAd());
			json.put("phone", bean.getPhone());
			json.put("region", bean.getRegion());
			json.put("isInclude", bean.isInclude());
			json.put("ad_url", bean.getAdUrl());
			json.put("ad_package", bean.getAdPackage());
			json.put("ad_text",bean.getAdText());
			json.put("ad_image",bean.getAdImage());
			json.put("view_url", bean.getViewUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Returns null when the platform reports the app-specific external Downloads directory as
	 * unavailable; otherwise returns a File for that name, which may not exist yet.
	 */
	public static File getDownloadFile(Context context, String name) {
		File dir = context
				.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			return null;
		}
		String path = dir.getPath() + "/" + name;
		File file = new File(path);
		return file;
	}

	public static boolean downloadFileExists(Context context, String name) {
		File file = getDownloadFile(context, name);
		return file.exists();
	}

	/**
	 * Every key is required: getString, getInt and getBoolean throw JSONException for an absent
	 * key, and that is caught and turned into null, so a partly filled record counts as no record.
	 */
	public static WangHongBean jsonToBean(String jsonStr) {
		if (jsonStr == null || jsonStr.equals("")) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(jsonStr);
			WangHongBean bean = new WangHongBean();
			bean.setName(json.getString("name"));
			bean.setVideo(json.getString("video"));
			bean.setImage(json.getString("image"));
			bean.setStart_id(json.getString("start_id"));
			bean.setId(json.getInt("id"));
			bean.setAvatar(json.getString("avatar"));
			bean.setStartDate(json.getString("startDate"));
			bean.setStartTime(json.getString("startTime"));
			bean.setEndDate(json.getString("endDate"));
			bean.setEndTime(json.getString("endTime"));
			bean.setAd(json.getBoolean("isAd"));
			bean.setPhone(json.getString("phone"));
			bean.setRegion(json.getString("region"));
			bean.setInclude(json.getBoolean("isInclude"));
			bean.setAdUrl(json.getString("ad_url"));
			bean.setAdPackage(json.getString("ad_package"));
			bean.setAdText(json.getString("ad_text"));
			bean.setAdImage(json.getString("ad_image"));
			bean.setViewUrl(json.getString("view_url"));
			return bean;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sets only the video, name, avatar, start id and ad flag; all other fields keep
	 * WangHongBean's initial values.
	 */
	private static WangHongBean createDefaultBean(Context mCxt) {
		WangHongBean bean = new WangHongBean();
		bean.setVideo(mCxt.getString(R.string.default_wanghong_video));
		bean.setName(mCxt.getString(R.string.default_wanghong_name));
		bean.setAvatar(mCxt.getString(R.string.default_wanghong_avatar));
		bean.setStart_id(mCxt.getString(R.string.default_wanghong_id));
		bean.setAd(false);
		return bean;
	}

	/**
	 * The fetch runs on a new thread, and the result reaches the caller as a message handled on
	 * the handler's looper. The try covers only building AppConf and starting the thread, so an
	 * exception thrown inside run sends no message.
	 */
	public static void fetchWangHongFromServer(final Handler handler,
			final Context context, final BaseBean baseBean) {
		try {
			final AppConf appConf = new AppConf("{'resourceUrl':'api/list/'}");
			new Thread() {
				@Override
				public void run() {
					HashMap<String, String> customParams = new HashMap<String, String>();
					// Requests from baseBean's API URL with empty custom parameters; baseBean then
					// parses the returned JSON, and its null result is what counts as failure.
					JSONObject jsonObject = appConf.getAppConfSync("Xtime",
							"V1.001", baseBean.getApiUrl(), "0", customParams);
					BaseBean bean = baseBean.getBeanFromJson(
							jsonObject, context);
					if (bean != null) {
						Message msg = new Message();
						msg.what = MSG_LOAD_SUCCESS;
						Bundle bundle = new Bundle();
						// The bean travels as a Serializable, and the success handler must read it
						// back under this same key.
						bundle.putSerializable(KEY_WANGHONG_DATE, bean);
						msg.setData(bundle);						
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(MSG_LOAD_FAILED);
					}
				}
			}.start();

		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(MSG_LOAD_FAILED);
		}
	}

	/**
	 * An ad chosen by pickAlarmBean wins. The result can be null when no ad fits and every non-ad
	 * bean has the stored bean's start id.
	 */
	public static WangHongBean pickBean(Context mCxt, ArrayList<WangHongBean> beans) {
		WangHongBean alarmBean = pickAlarmBean(mCxt, beans);
		
		if (alarmBean != null) {
			return alarmBean;
		}
		
		return pickRandomBean(mCxt, beans);
	}

	/**
	 * Returns null when no alarm is scheduled, when there is no ad, or when the ad under test
	 * fails the model or region check.
	 */
	private static WangHongBean pickAlarmBean(Context mCxt, ArrayList<WangHongBean> beans) {
		ArrayList<WangHongBean> ads = filterAdBeans(beans);
		
		Alarm mAlarm = AlarmHelper.getNextAlarm(mCxt);
		// Start and end strings must match this pattern: a dot-separated year.month.day and a
		// 24-hour time, joined by a space. A string that fails to parse is logged and that ad is
		// skipped.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		String model = android.os.Build.MODEL;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mCxt);
		String cityName = preferences.getString("xtime_weather_city",
				"");
		WangHongBean adBean = null;
		if (ads != null && ads.size()>0 && mAlarm!=null) {
			for(int i=0;i<ads.size();i++) {
				String start = ads.get(i).getStartDate() + " " + ads.get(i).getStartTime();
				String end = ads.get(i).getEndDate() + " " + ads.get(i).getEndTime();
				try {
					long startTimeLong = sf.parse(start).getTime();
					long endTimeLong = sf.parse(end).getTime();
					// The window includes both ends and is tested against the next alarm's time,
					// not the current time as isOutsideValidPeriod uses.
					if (mAlarm.time >= startTimeLong
							&& mAlarm.time <= endTimeLong) {
						boolean flag1 = true;
						boolean flag2 = true;
						String adPhone = ads.get(i).getPhone();
						String region = ads.get(i).getRegion();
						boolean isInclude = ads.get(i).isInclude();
						// A non-empty phone list must contain this device's model
						if (!adPhone.equals("")) {
							String[] phones = adPhone.split(",");
							flag1 = false;
							for (String phone : phones) {
								if (phone.equals(model)) {
									flag1 = true;
									break;
								} else {
									flag1 = false;
								}
							}
						}
						
						// flag2 changes only when the city name contains an area, and then it
						// takes isInclude. With region "A,B", isInclude false and a city
						// containing "A", flag2 becomes false and the ad is rejected. With
						// isInclude true and no match, the ad still passes. An empty city or
						// region skips the check.
						if (!cityName.equals("") && !region.equals("")) {
							String[] areas = region.split(",");
							flag2 = true;
							for (String area : areas) {
								if (cityName.contains(area)) {
									flag2 = isInclude ? true : false;
								}
							}
						} 
						if (flag1 && flag2) {
							adBean = ads.get(i);
						}
						// Returns after the first ad whose window covers the alarm, even when the
						// filters rejected it and adBean is still null.
						return adBean;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return adBean;
	}

	/**
	 * The break stops at the first ad, so the returned list holds zero or one bean.
	 */
	private static ArrayList<WangHongBean> filterAdBeans(ArrayList<WangHongBean> beans) {
		ArrayList<WangHongBean> ads = new ArrayList<WangHongBean>();
		for (int i = 0; i < beans.size(); i++) {
			if (beans.get(i).isAd()) {
				ads.add(beans.get(i));
				break;
			}
		}
		return ads;
	}

	// Picks a random non-ad bean other than the currently stored one; null when there is none
	private static WangHongBean pickRandomBean(Context mCxt, ArrayList<WangHongBean> beans) {
		// loadBean never returns null, so this always has a start id to compare, possibly the
		// default bean's from resources.
		WangHongBean curBean = loadBean(mCxt);
		ArrayList<WangHongBean> others = new ArrayList<WangHongBean>();
		for (WangHongBean bean : beans) {
			if (!bean.isAd() && !curBean.getStart_id().equals(bean.getStart_id())) {
				others.add(bean);
			}
		}
		if (others.isEmpty()) {
			return null;
		}
		// With three candidates, nextInt(3) yields 0, 1 or 2, each equally likely.
		return others.get(new Random().nextInt(others.size()));
	}
	
	/**
	 * Does nothing when the downloads directory is unavailable.
	 */
	public static void deleteTempFiles(Context mCxt) {
		File dir = mCxt.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if(dir!=null) {
			File[] files = dir.listFiles();
			for(File file : files) {
				if(file.getName().startsWith(TEMP_FILE_PREFIX)) {
					file.delete();
				}
			}
		}
	}
	
	/**
	 * True only when there is an active network that reports isConnected and whose state is
	 * CONNECTED.
	 */
	public static boolean isNetworkConnected(Context mCxt) {
		ConnectivityManager cm = (ConnectivityManager) mCxt
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				if (ni.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Starts true and becomes false when there is no active network, the network is not available,
	 * or it is not Wi-Fi. Any Throwable while checking is logged and also gives false.
	 */
	public static boolean isWifiAvailable(Context mCxt) {
		boolean ret = true;
		try {
			ConnectivityManager cm = (ConnectivityManager) mCxt
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null || !ni.isAvailable()
					|| ni.getType() != ConnectivityManager.TYPE_WIFI) {
				ret = false;
			}
		} catch (Throwable e) {
			ret = false;
			TraceLog.debug("check WIFI available failed(Throwable): "
					+ e.getMessage());
		}
		return ret;
	}
	
	/**
	 * True only for the exact pair: smart switch "1" and reminder switch "0". The empty strings
	 * from failed queries give false.
	 */
	public static boolean isSmartSwitchOff(Context mCxt) {
		String smartSwitch = querySmartSwitch(mCxt);
		String reminderSwitch = queryReminderSwitch(mCxt);
		boolean isOff = "1".equals(smartSwitch)
		        && "0".equals(reminderSwitch);
		return isOff;
	}
	
	/**
	 * Both provider queries run on the calling thread before the message is sent; the receiver
	 * reads the boolean under "key_wurao" for message code 1002.
	 */
	public static void sendWuraoState(Context mCxt, Handler handler) {
		boolean smartSwitchOff = isSmartSwitchOff(mCxt);
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean("key_wurao", smartSwitchOff);
		msg.setData(bundle);
		msg.what = 1002;
		handler.sendMessage(msg);
	}
	
	// True unless the ringer is silent and the "xtime_mute_ring" preference is not "1"
	public static boolean canRing(Context mCxt) {
		boolean canRing = false;
		String muteRing = XtimeUtils.getStringPreference(mCxt, "xtime_mute_ring",
				ConfigManager.getInstance().getConfig().getAlarmRingMute());
		AudioManager am = (AudioManager) mCxt.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();
		if (ringerMode != AudioManager.RINGER_MODE_SILENT
				|| "1".equals(muteRing)) {
			canRing = true;
		}
		return canRing;
	}
	
	/**
	 * The second provider URI is queried only when the first returns a null cursor or no rows. The
	 * value is confValue from the last row read, and "" when neither yields a row or a query
	 * throws.
	 */
	public static String querySmartSwitch(Context mCxt) {
		String value = "";
		Uri uri = Uri.parse("content://com.dalrira.android.safe.interrupiton.provider/Smart");
		Uri uri2 = Uri.parse("content://com.dalrira.android.coolsafe.interrupiton.provider/Smart");
		String[] selectionArgs = new String[]{"smart_switch"};
		Cursor cursor = null;
		try {
			cursor = mCxt.getContentResolver().query(uri, null, "confKey=?", selectionArgs, null);
			if(null != cursor && cursor.getCount() > 0){
				while(cursor.moveToNext()){
					value = cursor.getString(cursor.getColumnIndex("confValue"));
				}
	        }else{
	        	cursor = mCxt.getContentResolver().query(uri2, null, "confKey=?", selectionArgs, null);
		            if(null != cursor && cursor.getCount() >0){
		            while(cursor.moveToNext()){
		            	value = cursor.getString(cursor.getColumnIndex("confValue"));
		            }
			    }
	        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return value;
	}
	
	/**
	 * Same two-provider fallback as querySmartSwitch, but against the Reminder path with the
	 * reminder_switch key.
	 */
	public static String queryReminderSwitch(Context mCxt) {
		String value = "";
		Uri uri = Uri.parse("content://com.dalrira.android.safe.interrupiton.provider/Reminder");
		Uri uri2 = Uri.parse("content://com.dalrira.android.coolsafe.interrupiton.provider/Reminder");
		String[] selectionArgs = new String[]{"reminder_switch"};
		Cursor cursor = null;
		try {
			cursor = mCxt.getContentResolver().query(uri, null, "confKey=?",selectionArgs , null);
			if(null != cursor && cursor.getCount() >0) {
				while(cursor.moveToNext()){
					value = cursor.getString(cursor.getColumnIndex("confValue"));
				}
			}else{
				cursor = mCxt.getContentResolver().query(uri2, null, "confKey=?",selectionArgs, null);
				if(null != cursor && cursor.getCount()>0) {
					while(cursor.moveToNext()) {
						value = cursor.getString(cursor.getColumnIndex("confValue"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return value;
	}
	
	/**
	 * Reads the app's named preferences file and falls back to the configured gradual-up value
	 * when the key was never written.
	 */
	public static String getGraduallyRing(Context mCxt){
		SharedPreferences preferences = mCxt.getSharedPreferences(
                "com.dalrira.android.xtime_preferences", Context.MODE_PRIVATE);
		return preferences.getString("xtime_gradually_ring",
                ConfigManager.getInstance().getConfig().getGradualUp());
	}
	
	/**
	 * JELLY_BEAN_MR2 is API 18, so the check is true for API 19 (KitKat) and later.
	 */
	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
	}
	
	/**
	 * Each 1000 ms cycle moves the view from 0 to distance and fades it by 1 − f², then restarts
	 * forever. At fraction 0.5 the view is at distance/2 with alpha 0.75.
	 */
	public static void animateViewFloat(final ImageView iv, final float distance) {
		final ValueAnimator va = ValueAnimator.ofFloat(0,1);
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = animation.getAnimatedFraction();
				iv.setTranslationY(distance*value);
				iv.setAlpha((float) (1.0 - Math.pow(value, 2.0)));
			}
		});
		va.setRepeatMode(ValueAnimator.RESTART);
		va.setRepeatCount(ValueAnimator.INFINITE);
		va.setDuration(1000);
		va.start();
	}
	
	/**
	 * Reads the whole body, from the input stream for 2xx codes and from the error stream
	 * otherwise, logs it, and returns the status code. Any exception, such as a malformed URL or a
	 * failed connection, gives -1.
	 */
	public static int requestUrlCode(String url) {
		try {
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			con.setDoOutput(true);
			con.connect();
			int responseCode = con.getResponseCode();
			BufferedReader br = null;
			if (HttpURLConnection.HTTP_OK <= responseCode
					&& responseCode <= 299) {
				br = new BufferedReader(new InputStreamReader(
						con.getInputStream()));
			} else {
				br = new BufferedReader(new InputStreamReader(
						con.getErrorStream()));
			}

			String line;
			StringBuilder result = new StringBuilder();
			while ((line = br.readLine()) != null) {
				result.append(line);
			}

			TraceLog.debug("url: " + url + ", code: " + responseCode
					+ "result: " + result.toString());
			return con.getResponseCode();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * An empty list matches any string. Otherwise it matches case-insensitively against the
	 * comma-separated entries without trimming, so in "a, b" the entry is " b" and does not match
	 * "b".
	 */
	private static boolean isInList(String mStr, String list) {
		if (TextUtils.isEmpty(list)) {
			return true;
		}
		String[] strArr = list.split(",");
		for (String arr : strArr) {
			if (mStr.equalsIgnoreCase(arr)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A percent of 0 acts as a wildcard; any other value must equal rand exactly.
	 */
	private static boolean isValueMatch(int rand, int percent) {
		return (percent == 0 || percent == rand);
	}
	
	public static String getDeviceModel() {
		return SystemProperties.get("ro.product.model");
	}
	
	public static String getChannelNumber() {
		return SystemProperties.get("ro.vendor.channel.number");
	}
	
	/**
	 * Only an ad can be outside its period: null, a non-ad, or dates that fail to parse all give
	 * false. An ad whose end is earlier than the current time gives true; both ends count as
	 * inside.
	 */
	public static boolean isOutsideValidPeriod(WangHongBean bean) {
		try {
			if (bean != null && bean.isAd()) {
				SimpleDateFormat sf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
				String start = bean.getStartDate() + " " + bean.getStartTime();
				String end = bean.getEndDate() + " " + bean.getEndTime();
				long currentTimeLong = System.currentTimeMillis();
				long startTimeLong = sf.parse(start).getTime();
				long endTimeLong = sf.parse(end).getTime();
				if (currentTimeLong >= startTimeLong && currentTimeLong <= endTimeLong) {
					return false;
				}
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Writes asynchronously with apply, into the same named preferences file that getGraduallyRing
	 * reads.
	 */
	public static void saveMusicPath(Context mCxt, String musicPath) {
		SharedPreferences sharedPrefs = mCxt.getSharedPreferences("com.dalrira.android.xtime_preferences",
				Context.MODE_PRIVATE);
		Editor editor = sharedPrefs.edit();
		editor.putString("music_path", musicPath);
		editor.apply();
	}
	
}
