/*
 * Produces a device identifier string and keeps it stable by caching it in a static field and
 * storing it in system settings, a system property and shared preferences. getDeviceId returns the
 * cache or calls resolveDeviceId, which first looks for a stored ID and copies whatever it finds
 * into the other stores. Only when no stored ID is valid does it build a new "first-second" ID and
 * write it to all three stores. The first half comes from reflective dual-SIM telephony lookups or
 * the platform TelephonyManager, else from model plus serial or a timestamp. The second half comes
 * from those lookups or ANDROID_ID, else a timestamp. Throughout, a valid ID is one that is
 * non-empty and not made only of zeros.
 */
package com.selrelia.android.weather.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceIdUtil {

    private static final String TAG = "Device";

	/**
	 * Single key name shared by the shared-preferences entry, the Settings.System entry and the
	 * system property, so all three stores hold the same ID under one name.
	 */
	private static final String DEVID_KEY = "persit.coolcloud.devid";
	
	/**
	 * Process-wide cache; it is read and written only inside the synchronized getDeviceId, so
	 * resolution runs at most once per process once it succeeds.
	 */
	private static String cachedDeviceId = null;

	public static String getDeviceModel() {
		String model = null;
		// Brand is prefixed only when the model does not already start with it, and spaces are
		// then stripped: brand "abc" with model "Z 5" gives "abcZ5", and model "abc Z 5" also
		// gives "abcZ5".
		if(	android.os.Build.MODEL.startsWith(Build.BRAND)) model = Build.MODEL;
		else model = new StringBuilder(Build.BRAND).append(Build.MODEL).toString();
		if(isEmptyString(model) == false) model = model.replaceAll(" ", "");
		return model;
	}
	
	/**
	 * Synchronized so concurrent first callers do not each build and persist a different ID; with
	 * a null context and no valid cache it returns the current cache, which is null on the first
	 * call.
	 */
	public synchronized static String getDeviceId(Context context) {
		if(isValidId(cachedDeviceId))
			return cachedDeviceId;
		
		if(context != null)
			cachedDeviceId = resolveDeviceId(context);
		else 
			Log.w(TAG, "get device failed(null context)");
		
		return cachedDeviceId;
	}

    private static String resolveDeviceId(Context context) {
        // A stored ID always wins over building a new one. A composed ID always contains "-", so
        // it is always valid and therefore always saved.
        String deviceId = loadStoredDeviceId(context);
        if(isValidId(deviceId) == false) {
            deviceId = buildTelephonyDeviceId(context);
            if(isValidId(deviceId)) saveDeviceId(context, deviceId);
        }
        return deviceId;
    }

	/**
	 * Tries one reflective telephony class with slots 1 and 2, and only if that throws does it try
	 * a second class with slots 0 and 1. The two raw values go to composeDeviceId, which handles
	 * empty or null results.
	 */
	private static String buildTelephonyDeviceId(Context context) {
		String dualDeviceId1 = "";
		String dualDeviceId2 = "";

		boolean bValid = false;
		String cpTelephonyManager = "com.yulong.android.telephony.CPTelephonyManager";
		try {
			Class<?> clazz = Class.forName(cpTelephonyManager);
			Method getDefault = clazz.getMethod("getDefault");
			Method getDualDeviceId = clazz.getMethod("getDualDeviceId", int.class);
			Object cpTelephonyManagerObj = getDefault.invoke(null);
			dualDeviceId1 = (String) getDualDeviceId.invoke(cpTelephonyManagerObj, 1);
			dualDeviceId2 = (String) getDualDeviceId.invoke(cpTelephonyManagerObj, 2);
			// Set even when both returned values are null or empty, so the second source is
			// skipped whenever the first class merely exists and answers.
			bValid = true;
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "invoke getDualDeviceId failed(ClassNotFoundException): " + e.getMessage());
		} catch (NoClassDefFoundError e) {
			Log.w(TAG, "invoke getDualDeviceId failed(NoClassDefFoundError): " + e.getMessage());
		} catch (Throwable e) {
			Log.w(TAG, "invoke getDualDeviceId failed(Throwable): " + e.getMessage());
		}
		
		if(bValid == false) {
			String telephonyManager = "com.mediatek.telephony.TelephonyManagerEx";
			try {
				Class<?> clazz = Class.forName(telephonyManager);
				Method getDefault = clazz.getMethod("getDefault");
				Method getDeviceId = clazz.getMethod("getDeviceId", int.class);
				Object managerEx = getDefault.invoke(null);
				dualDeviceId1 = (String) getDeviceId.invoke(managerEx, 0);
				dualDeviceId2 = (String) getDeviceId.invoke(managerEx, 1);
			} catch (ClassNotFoundException e) {
				Log.w(TAG, "invoke getDeviceId failed(ClassNotFoundException): " + e.getMessage());
			} catch (NoClassDefFoundError e) {
				Log.w(TAG, "invoke getDeviceId failed(NoClassDefFoundError): " + e.getMessage());
			} catch (Throwable e) {
				Log.w(TAG, "invoke getDeviceId failed(Throwable): " + e.getMessage());
			}
		}
		
		return composeDeviceId(context, dualDeviceId1, dualDeviceId2);
	}

	/**
	 * Builds "first-second" from the two raw IDs. "111","222" gives "111-222"; "111","111" gives
	 * "111-" plus ANDROID_ID; "","222" gives "DEV" plus model and serial, then "-222"; two empty
	 * values try the platform device ID first.
	 */
	private static String composeDeviceId(Context context, String deviceId1, String deviceId2) {
		String finalId1 = null;
		String finalId2 = null;
		// When either raw value is valid, deviceId1 is kept even if it alone is invalid; the next
		// check then replaces it with the fallback.
		if (isValidId(deviceId1) || isValidId(deviceId2)) {
			finalId1 = deviceId1;
		} else {
			finalId1 = getTelephonyDeviceId(context);
		}
		if (isValidId(finalId1) == false)
			finalId1 = generateFallbackId();
		// The second half must differ from the first half; otherwise ANDROID_ID or a timestamp is
		// used instead.
		if (isValidId(deviceId2) && isSameString(finalId1, deviceId2) == false)
			finalId2 = deviceId2;
		else
			finalId2 = getAndroidIdOrTime(context);
		String deviceId = new StringBuilder(finalId1).append("-").append(finalId2).toString();

		Log.i(TAG, "[deviceId:" + deviceId + "] generate deviceId done ...");
		return deviceId;
	}

    private static String generateFallbackId() {
        // Model and serial are concatenated and then reduced to ASCII letters and digits. When
        // nothing valid remains, a timestamp is used, and the "DEV" prefix is always added.
        String baseInfo = new StringBuilder(getDeviceModel())
                .append(getBuildSerial())
                .toString();
        if(isEmptyString(baseInfo) == false)
            baseInfo = baseInfo.replaceAll("[^0-9a-zA-Z]", "");
        if(isValidId(baseInfo) == false)
            baseInfo = getTimestampId();
        return "DEV" + baseInfo;
    }

    private static String getAndroidIdOrTime(Context context) {
        String deviceId = getAndroidId(context);
        if(isValidId(deviceId) == false)
            deviceId = getTimestampId();
        return deviceId;
    }

    /**
     * Any failure yields "", which isValidId rejects, so the caller falls through to the
     * timestamp.
     */
    private static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            Log.w(TAG, "get android ID failed(Throwable): " + e.getMessage());
            return "";
        }
    }

    /**
     * Returns null when the telephony service is missing or the call throws SecurityException;
     * composeDeviceId then uses the fallback ID.
     */
    private static String getTelephonyDeviceId(Context context) {
        String deviceId = null;
        TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyMgr != null) {
            try {
                deviceId = telephonyMgr.getDeviceId();
            } catch (SecurityException e) {
                Log.w(TAG, "get telephony device id failed(SecurityException): " + e.getMessage());
            }
        } else Log.e(TAG, "get telephony service failed");
        return deviceId;
    }

	private static boolean isValidId(String value) {
        // null, "", "0" and "000" are all invalid; "0A" is valid.
        return (isEmptyString(value) == false) && !value.matches("[0]+");
	}

	private static boolean isEmptyString(String value) {
		return (value == null || value.length() <= 0); 
	}
	
	/**
	 * Treats null as "", so null and "" compare equal.
	 */
	private static boolean isSameString(String string1, String string2) {
		if(string1 == null) string1 = "";
		if(string2 == null) string2 = "";
		return string1.equals(string2);
	}
	
	private static String getTimestampId() {
		// Seventeen digits running from year to milliseconds, so two calls within the same
		// millisecond give the same value.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
		String timestampId = dateFormat.format(new Date());
		return timestampId;
	}

    /**
     * Writes to all three stores; each write logs its own failure and the results are ignored
     * here.
     */
    private static void saveDeviceId(Context context, String deviceId) {
        writeSharedPreferences(context, deviceId);
        persistDeviceId(context, deviceId);
    }

    /**
     * Settings and the system property are checked first; a hit is mirrored into preferences.
     * Otherwise preferences are checked, and a hit is copied back into settings and the property.
     */
    private static String loadStoredDeviceId(Context context) {
        String cachedDeviceId = readDeviceIdFromSettings(context, null);
        if(isValidId(cachedDeviceId)) {
            savePreferenceIfChanged(context, cachedDeviceId);
        } else {
            cachedDeviceId = readSharedPreferences(context, null);
            if(isValidId(cachedDeviceId)) {
                persistDeviceId(context, cachedDeviceId);
            }
        }
        return  cachedDeviceId;
    }

    private static String readDeviceIdFromSettings(Context context, String defaultValue) {
        // Settings take priority; the system property is read only when settings hold no valid ID.
        String cachedDeviceId = readSettings(context, null);
        if(isValidId(cachedDeviceId) == false)
            cachedDeviceId = readSystemProperty(null);
        return cachedDeviceId;
    }

    private static void persistDeviceId(Context context, String deviceId) {
        writeSettings(context, deviceId);
        writeSystemProperty(deviceId);
    }

    /**
     * Skips the write when preferences already hold the same ID, and returns true in that case.
     */
    private static boolean savePreferenceIfChanged(Context context, String deviceId) {
        String cachedDeviceId = readSharedPreferences(context, "");
        if(isSameString(deviceId, cachedDeviceId) == false) {
            return writeSharedPreferences(context, deviceId);
        }
        return true;
    }

    private static boolean writeSharedPreferences(Context context, String deviceId) {
        boolean result = false;
        try {
            // The preference file name "deivce" must match the one in readSharedPreferences, or
            // stored IDs will not be found.
            SharedPreferences cacheFile = context.getSharedPreferences("deivce", Context.MODE_PRIVATE);
            SharedPreferences.Editor settings = cacheFile.edit();
            settings.putString(DEVID_KEY, deviceId);
            // commit writes synchronously and reports whether the write succeeded.
            result = settings.commit();
            Log.i(TAG, "[deviceId:" + deviceId + "] write to shared references(" + result + ")");
        } catch(Throwable e) {
            Log.w(TAG, "[deviceId:" + deviceId + "] write to shared references failed(Throwable): " + e.getMessage());
        }
        return result;
    }

    private static String readSharedPreferences(Context context, String defaultDeviceId) {
        String deviceId = defaultDeviceId;
        try {
            SharedPreferences sharedFile = context.getSharedPreferences("deivce", Context.MODE_PRIVATE);
            // Returns defaultDeviceId when the key is absent or any error is thrown.
            deviceId = sharedFile.getString(DEVID_KEY, defaultDeviceId);
            Log.i(TAG, "[default:" + defaultDeviceId + "] read from shared references(" + deviceId + ")");
        } catch(Throwable e) {
            Log.w(TAG, "[defaultDeviceId:" + defaultDeviceId + "] read from shared references failed(Throwable): " + e.getMessage());
        }
        return deviceId;
    }

    private static boolean writeSettings(Context context, String deviceId) {
        boolean result = false;
        try {
            // Returns false when putString reports failure or throws; a thrown error is only
            // logged.
            result = Settings.System.putString(context.getContentResolver(), DEVID_KEY, deviceId);
            Log.i(TAG, "[deviceId:" + deviceId + "] write to settings(" + result + ")");
        } catch(Throwable e) {
            Log.w(TAG, "[deviceId:" + deviceId + "] write to settings failed(Throwable): " + e.getMessage());
        }
        return result;
    }

    private static String readSettings(Context context, String defaultDeviceId) {
        String deviceId = defaultDeviceId;
        try {
            deviceId = Settings.System.getString(context.getContentResolver(), DEVID_KEY);
            // An empty stored value is mapped to the default, which is null on the only call path.
            if(isEmptyString(deviceId)) deviceId = defaultDeviceId;
            Log.i(TAG, "[default:" + defaultDeviceId + "] read from settings(" + deviceId + ")");
        } catch(Throwable e) {
            Log.w(TAG, "[defaultDeviceId:" + defaultDeviceId + "] read from settings failed(Throwable): " + e.getMessage());
        }
        return deviceId;
    }

    private static boolean writeSystemProperty(String value) {
        try {
            // SystemProperties is reached by reflection; set is static, so the receiver passed to
            // invoke is ignored. True is returned only when invoke returns without throwing.
            Class<?> sysProp = Class.forName("android.os.SystemProperties");
            Method set = sysProp.getDeclaredMethod("set", String.class, String.class);
            set.invoke(sysProp, DEVID_KEY, value);
            Log.i(TAG, "[deviceId:" + value + "] write to system properties(true)");
            return true;
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "[deviceId:" + value + "] invoke(set) failed(ClassNotFoundException): " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "[deviceId:" + value + "] invoke(set) failed(NoSuchMethodException): " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "[deviceId:" + value + "] invoke(set) failed(IllegalArgumentException): " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.w(TAG, "[deviceId:" + value + "] invoke(set) failed(IllegalAccessException): " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.w(TAG, "[deviceId:" + value + "] invoke(set) failed(InvocationTargetException): " + e.getMessage());
        } catch(Throwable e) {
            Log.w(TAG, "[deviceId:" + value + "] invoke(set) failed(Throwable): " + e.getMessage());
        }
        return false;
    }

    private static String readSystemProperty(String defaultValue) {
    	String value = defaultValue;
        try {
            Class<?> sysProp = Class.forName("android.os.SystemProperties");
            Method get = sysProp.getDeclaredMethod("get", String.class, String.class);
            value = (String) get.invoke(sysProp, DEVID_KEY, defaultValue);
            Log.i(TAG, "[default:" + defaultValue +  "] read from system properties(" + value + ")");
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "[defaultValue:" + defaultValue +  "] invoke(get) failed(ClassNotFoundException): " + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "[defaultDeviceId:" + defaultValue + "] invoke(get) failed(NoSuchMethodException): " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "[defaultDeviceId:" + defaultValue + "] invoke(get) failed(IllegalArgumentException): " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.w(TAG, "[defaultDeviceId:" + defaultValue + "] invoke(get) failed(IllegalAccessException): " + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.w(TAG, "[defaultDeviceId:" + defaultValue + "] invoke(get) failed(InvocationTargetException): " + e.getMessage());
        } catch(Throwable e) {
            Log.w(TAG, "[defaultDeviceId:" + defaultValue + "] invoke(get) failed(Throwable): " + e.getMessage());
        }
        
        return value;
    }

    @SuppressLint("NewApi")
    private static String getBuildSerial() {
        // Build.ID is kept as the value when reading Build.SERIAL throws.
        String serial = Build.ID;
        try {
            serial = Build.SERIAL;
        } catch(NoSuchFieldError e) {
            Log.w(TAG, "get build serial failed(NoSuchFieldError): " + e.getMessage());
        } catch(Throwable e) {
            Log.w(TAG, "get build serial failed(Throwable): " + e.getMessage());
        }
        return serial;
    }
    
    public static String getDeviceType() {
    	return "mobile";
    }
}
