/*
 * Forwards page, lifecycle and event tracking to the QHStatAgent analytics SDK only when every
 * gate passes. The gates are the enabled switch, a build-mode check, an accepted disclaimer when
 * that dialog is in use, and completed initialization. initStatistics must run first: on abroad
 * builds it sets initialized only inside the remote config callback, and calls made before then
 * are dropped silently rather than queued. Each tracking method repeats the same gates in the same
 * order, except that trackEventWithParams checks isGlobalEdition in place of isDefaultMode.
 */
package qiku.xtime.logic.utils;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.norrinix.sdk.report.QHConfig;
import com.norrinix.sdk.report.QHStatAgent;
import com.norrinix.sdk.report.ReportServerAddress;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import qiku.xtime.ui.main.TraceLog;

public class StatisticsHelper
{
	/**
	 * Set true only inside initStatistics, never reset, and read through isEnabled.
	 */
	private static boolean initialized = false;
	/**
	 * Master switch changed by setEnabled; when false, every tracking method and initStatistics
	 * return immediately.
	 */
	private static boolean enabled = true;

	public StatisticsHelper()
	{

	}

	public static void trackPageResume(Context context, String pageName)
	{
		if (!enabled)
		{
			return;
		}
		if (!AppUtils.isDefaultMode())
		{
			return;
		}
		if (isDisclaimerPending(context)) {
			return;
		}
		if(!isEnabled()) return;
		// Pairs with trackPageSuspend, which sends the matching onPause and onPageEnd for the same
		// pageName.
		QHStatAgent.onResume(context);
		QHStatAgent.onPageStart(context, pageName);
	}

	public static void trackPageSuspend(Context context, String pageName)
	{
		if (!enabled)
		{
			return;
		}
		if (!AppUtils.isDefaultMode())
		{
			return;
		}
		if (isDisclaimerPending(context)) {
			return;
		}
		if(!isEnabled()) return;
		QHStatAgent.onPause(context);
		QHStatAgent.onPageEnd(context, pageName);
	}

	public static void trackResume(Context context)
	{
		if (!enabled)
		{
			return;
		}
		if (!AppUtils.isDefaultMode())
		{
			return;
		}
		if (isDisclaimerPending(context)) {
			return;
		}
		if(!isEnabled()) return;
        QHStatAgent.onResume(context);
	}

	/**
	 * Returns true only when the disclaimer dialog feature is on and the stored Disclaimer_State
	 * flag is false.
	 */
	private static boolean isDisclaimerPending(Context context)
	{
		if(!AppUtils.isExpressDialogEnabled())
		{
			return false;
		}
		return !AppUtils.getBooleanPreference(context,
				"Disclaimer_State");
	}

	public static void trackPause(Context context)
	{
		if (!enabled)
		{
			return;
		}
		if (!AppUtils.isDefaultMode())
		{
			return;
		}
		if (isDisclaimerPending(context)) {
			return;
		}
		if(!isEnabled()) return;
		QHStatAgent.onPause(context);
	}

	public static void trackPageStart(Context context, String page)
	{
		if (!enabled)
		{
			return;
		}
		if (!AppUtils.isDefaultMode())
		{
			return;
		}
		if (isDisclaimerPending(context)) {
			return;
		}
		if(!isEnabled()) return;
		QHStatAgent.onPageStart(context, page);
	}

	public static void trackPageEnd(Context context, String page)
	{
		if (!enabled)
		{
			return;
		}
		if (!AppUtils.isDefaultMode())
		{
			return;
		}
		if (isDisclaimerPending(context)) {
			return;
		}
		if(!isEnabled()) return;
		QHStatAgent.onPageEnd(context, page);
	}

	public static void trackEvent(Context context, String event)
	{
		if (!enabled)
		{
			return;
		}
		if (!AppUtils.isDefaultMode())
		{
			return;
		}
		if (isDisclaimerPending(context)) {
			return;
		}
		if(!isEnabled()) return;
		QHStatAgent.onEvent(context, event);
	}
	public static void trackEventWithParams(Context context, String pageName, Map<String, String> params) {
		if (!enabled)
		{
			return;
		}
		// Unlike the other tracking methods, this one tests isGlobalEdition rather than
		// isDefaultMode.
		if(AppUtils.isGlobalEdition()) {
			return;
		}
		if (isDisclaimerPending(context)) {
			return;
		}
		if(!isEnabled()) return;
		QHStatAgent.onEvent(context, pageName, params);
	}

	public static boolean isEnabled()
	{
		return initialized;
	}

	public static void initStatistics(final Application context)
	{
		if (!enabled)
		{
			return;
		}

		if (isDisclaimerPending(context)) {
			return;
		}
		// Abroad builds first fetch the report server settings remotely, so SDK setup and the
		// initialized flag wait for onDomainsLoaded.
		if(AppUtils.isAbroadBuild()) {
			try {
				ConfigManager.getInstance().fetchDomains(context, new ConfigManager.ConfigCallback() {
					@Override
					public void onDomainsLoaded(HashMap<String, String> config) {
						// The server, encryption and config values all come from the fetched map;
						// a missing key arrives as null.
						String server = config.get("qdas_server");
						String qdasEncrypt = config.get("qdas_encrypt");
						String qdasConfig = config.get("qdas_config");

						QHConfig.setReportServer(new ReportServerAddress(server, qdasEncrypt, qdasConfig));
						QHStatAgent.setChannel(context, getSystemProperty("ro.vendor.channel.number", "LEVersion"));
						// init
						QHStatAgent.openActivityDurationTrack(context, false);
						QHStatAgent.registerActivity(context);
						QHStatAgent.setLoggingEnabled(true);
						QHConfig.setDataGatherSwitch(context, 212351L);
						QHConfig.setFileNameUseAppkey(true);
						QHStatAgent.init(context);
						QHStatAgent.onError(context);
						QHStatAgent.survivalFeedback(context);
						// Reached only when the callback runs, so initialized stays false if the
						// fetch never calls back.
						initialized = true;
					}});
			} catch (Throwable e) {
				TraceLog.debug("init QDas failed: " + e);
			}
		} else {
			// Domestic builds initialize synchronously with the built-in server settings, so
			// tracking is live as soon as this returns.
			QHStatAgent.setChannel(context, getSystemProperty("ro.vendor.channel.number", "LEVersion"));
			QHStatAgent.openActivityDurationTrack(context, false);
			QHConfig.setFileNameUseAppkey(true);
			QHStatAgent.registerActivity(context);
			QHStatAgent.init(context);
			initialized = true;
		}
	}

	/**
	 * 获取系统属性值
	 */
	public static String getSystemProperty(String key, String defaultValue) {
		try {
			// android.os.SystemProperties is not public API, so its static get(String) is reached
			// by reflection. invoke ignores the receiver for a static method.
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getMethod("get", String.class);
			String value = (String) method.invoke(clazz, key);
			// An empty or missing property and any reflection failure both yield defaultValue.
			return TextUtils.isEmpty(value) ? defaultValue : value;
		} catch (Exception e) {
			return defaultValue;
		}
	}


	/**
	 * Turning this off blocks further calls but does not undo an initialization that has already
	 * happened.
	 */
	public static void setEnabled(boolean enable)
	{
		enabled = enable;
	}
}
