/*
 * Wraps the world clock content provider with static lookups that map between city ids, names,
 * time zone ids and mcc values, and adds two helpers that format GMT offsets. Most lookups build a
 * selection and pass it to queryCities, which picks the name column for the default locale and
 * turns each cursor row into a CityBean. A few lookups query a single column straight from the
 * resolver instead. Lookups by time zone use a LIKE pattern, so they match on any substring and
 * return the first row the provider gives. When nothing matches or a query fails, the lookups
 * return null or -1.
 */
package qiku.xtime.db.worldclock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import qiku.xtime.ui.main.TraceLog;

public class WorldClockDao {
	public static final Uri CONTENT_URI = Uri.parse("content://com.dalrira.android.worldclock.provider");

	public static final String[] TIMEZONE_ID_PROJECTION = { "timezone_id" };
	public static final String[] MCC_ID_PROJECTION = { "mcc_id" };
	/**
	 * In each projection the localized name is column 0, which queryCities reads by position as
	 * the city name; the English column in the two Chinese projections is never read.
	 */
	public static final String[] PROJECTION_ZH = { "city_name_zh", "city_name_en", "gmt", "city_id", "mcc_id", "timezone_id", "py_first_letter" };
	public static final String[] PROJECTION_TAI = { "city_name_tai", "city_name_en", "gmt", "city_id", "mcc_id", "timezone_id", "py_first_letter" };
	public static final String[] PROJECTION_EN = { "city_name_en", "gmt", "city_id", "mcc_id", "timezone_id", "py_first_letter" };
	public static final String[] PROJECTION_KO = { "city_name_ko", "gmt", "city_id", "mcc_id", "timezone_id", "py_first_letter" };
	public static final String[] PROJECTION_JA = { "city_name_ja", "gmt", "city_id", "mcc_id", "timezone_id", "py_first_letter" };
	public static final String[] PROJECTION_MS = { "city_name_ms", "gmt", "city_id", "mcc_id", "timezone_id", "py_first_letter" };
	public static final String[] PROJECTION_MY = { "city_name_my", "gmt", "city_id", "mcc_id", "timezone_id", "py_first_letter" };
	public static final String[] PROJECTION_IN = { "city_name_in", "gmt", "city_id", "mcc_id", "timezone_id", "py_first_letter" };
	public static final String[] PROJECTION_TH = { "city_name_th", "gmt", "city_id", "mcc_id", "timezone_id", "py_first_letter" };
	public static final String[] PROJECTION_VI = { "city_name_vi", "gmt", "city_id", "mcc_id", "timezone_id", "py_first_letter" };


	static String lastCityName;
	/**
	 * Returns matches in cursor order. The result is an empty list when the cursor is null or has
	 * no rows, and null only when an exception is thrown, so callers must check for both.
	 */
	public static List<CityBean> queryCities(Context context, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		Locale locale = Locale.getDefault();
		try {
			String targetLanguage;
			// Language zh with country CN uses the simplified column, and zh with any other
			// country, such as zh_TW, uses the traditional one. Languages with no branch of their
			// own fall back to English.
			if (Locale.SIMPLIFIED_CHINESE.getLanguage().equals(locale.getLanguage())) {
				if (Locale.SIMPLIFIED_CHINESE.getCountry().equals(locale.getCountry())) {
					targetLanguage = "city_name_zh";
					c = context.getContentResolver().query(CONTENT_URI, PROJECTION_ZH, selection, selectionArgs, sortOrder);
				} else {
					//other Chinese regions
					targetLanguage = "city_name_tai";
					c = context.getContentResolver().query(CONTENT_URI, PROJECTION_TAI, selection, selectionArgs, sortOrder);
				}
			} else if (Locale.TRADITIONAL_CHINESE.getLanguage().equals(locale.getLanguage())) {
				targetLanguage = "city_name_tai";
				c = context.getContentResolver().query(CONTENT_URI, PROJECTION_TAI, selection, selectionArgs, sortOrder);
			} else if ("ko".equals(locale.getLanguage())) {
				targetLanguage = "city_name_ko";
				c = context.getContentResolver().query(CONTENT_URI, PROJECTION_KO, selection, selectionArgs, sortOrder);
			} else if ("ja".equals(locale.getLanguage())) {
				targetLanguage = "city_name_ja";
				c = context.getContentResolver().query(CONTENT_URI, PROJECTION_JA, selection, selectionArgs, sortOrder);
			} else if ("ms".equals(locale.getLanguage())) {
				targetLanguage = "city_name_ms";
				c = context.getContentResolver().query(CONTENT_URI, PROJECTION_MS, selection, selectionArgs, sortOrder);
			} else if ("my".equals(locale.getLanguage())) {
				targetLanguage = "city_name_my";
				c = context.getContentResolver().query(CONTENT_URI, PROJECTION_MY, selection, selectionArgs, sortOrder);
			}else if ("in".equals(locale.getLanguage())) {
				targetLanguage = "city_name_in";
				c = context.getContentResolver().query(CONTENT_URI, PROJECTION_IN, selection, selectionArgs, sortOrder);
			}else if ("th".equals(locale.getLanguage())) {
				targetLanguage = "city_name_th";
				c = context.getContentResolver().query(CONTENT_URI, PROJECTION_TH, selection, selectionArgs, sortOrder);
			}else if ("vi".equals(locale.getLanguage())) {
				targetLanguage = "city_name_vi";
				c = context.getContentResolver().query(CONTENT_URI, PROJECTION_VI, selection, selectionArgs, sortOrder);
			} else {
				targetLanguage = "city_name_en";
				c = context.getContentResolver().query(CONTENT_URI, PROJECTION_EN, selection, selectionArgs, sortOrder);
			}


			List<CityBean> list = new ArrayList<>();

			if (c != null && c.getCount() > 0) {
				if (c.moveToFirst()) {
					do {
						CityBean bean = new CityBean();
						if (c.getString(0) != null) {
							bean.setCityName(c.getString(0).trim());
						}
						String cityNameWithQuery = c.getString(c.getColumnIndex(targetLanguage));
						// Rows whose localized name is null or empty are dropped, so the list can
						// be shorter than getCount().
						if (cityNameWithQuery != null && !"".equals(cityNameWithQuery)) {
							if (cityNameWithQuery != null) {
								bean.setLocalizedName(cityNameWithQuery.trim());
							}
							// The remaining columns are read by name, so their position within the
							// projection does not matter.
							String gmt = c.getString(c.getColumnIndex("gmt"));
							if (gmt != null) {
								bean.setGmt(gmt.trim());
							}
							int cityId = c.getInt(c.getColumnIndex("city_id"));
							bean.setCityId(cityId);
							String mccId = c.getString(c.getColumnIndex("mcc_id"));
							if (mccId != null) {
								bean.setMccId(mccId.trim());
							}
							String timeZoneId = c.getString(c.getColumnIndex("timezone_id"));
							if (timeZoneId != null) {
								bean.setTimezoneId(timeZoneId.trim());
							}
							String py_first = c.getString(c.getColumnIndex("py_first_letter"));
							if (py_first != null) {
								bean.setPyFirstLetter(py_first.trim());
							}
							list.add(bean);
						}
					} while (c.moveToNext());
				}
			} else {
				TraceLog.warn("no serarch city");
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();

			if (c != null && !c.isClosed()) {
				c.close();
			}
			TraceLog.warn("DAO getcity error");
			return null;
		}
	}



	/**
	 * The selection is passed with no arguments, so any values must already be written into its
	 * text.
	 */
	public static void deleteCities(Context context, String selection){
		context.getContentResolver().delete(CONTENT_URI, selection, null);
	}



	public static void updateCities(Context context, ContentValues values, String selection, String[] selectionArgs) {
		context.getContentResolver().update(CONTENT_URI, values, selection, selectionArgs);
	}

	public static String getCityNameById(Context context, int cityId) {
		// cityId is an int, so the selection is always a plain numeric comparison, for example
		// city_id = 12.
		String selection = "city_id = " + cityId;
		List<CityBean> list = queryCities(context, selection, null, null);
		// Null covers both a missing city and a failed query.
		if (list!= null&&!list.isEmpty()) {
			return list.get(0).getCityName();
		}
		return null;
	}

	public static List<CityBean> getCitiesByMcc(Context context, int mccId) {
		// Hands back queryCities' result unchanged, so it can be empty or null.
		String selection = "mcc_id = " + mccId;
		List<CityBean> list = queryCities(context, selection, null, null);
		return list;
	}

	/**
	 * returns -1 if not found
	 *
	 * @param context
	 * @param timeZoneId
	 * @return
	 */
	public static int getCityIdByTimezone(Context context, String timeZoneId) {
		// Wildcards on both sides make this a substring match: Europe/London matches any stored
		// value that contains it, and the first row returned wins. timeZoneId must not be null,
		// because trim is called on it.
		String selection = "timezone_id like ?";
		String[] selectionArgs = { "%" + timeZoneId.trim() + "%" };
		List<CityBean> list = queryCities(context, selection, selectionArgs, null);
		if (list!= null && !list.isEmpty()) {
			return list.get(0).getCityId();
		}
		return -1;
	}

	public static int getCityIdByName(Context context, String cityName) {
		String selection = null;
		String[] selectionArgs = null;
		Locale locale = Locale.getDefault();
		String colum;
		// Any Chinese language searches the simplified column and every other language searches
		// English, whichever projection queryCities later picks.
		if (locale.getLanguage().equals(Locale.CHINA.getLanguage())) {
			colum = "city_name_zh";
		} else {
			colum = "city_name_en";
		}
		// With a null name the selection stays null, so every row matches and the method returns
		// the id of the first city.
		if (cityName != null) {
			selection = colum + " like ?";
			selectionArgs = new String[] { "%" + cityName.trim() + "%" };
		}
		List<CityBean> list = queryCities(context, selection, selectionArgs, null);

		if (list!= null&&!list.isEmpty()) {
			return list.get(0).getCityId();
		}
		return -1;
	}

	/**
	 * may be null
	 *
	 * @param context
	 * @param timeZoneId
	 * @return
	 */
	public static String getCityNameByTimezone(Context context, String timeZoneId) {
		String selection = "timezone_id like ?";
		String[] selectionArgs = { "%" + timeZoneId.trim() + "%" };
		List<CityBean> list = queryCities(context, selection, selectionArgs, null);
		if (list!= null&&!list.isEmpty()) {
			return list.get(0).getCityName();
		}
		return null;
	}





	public static String getTimezoneIdByCityId(Context context, int cityId) {
		String selection;
		selection = "city_id = " + cityId;
		// Reads the single column directly rather than through queryCities, so no locale
		// projection applies and no row is skipped for an empty name.
		Cursor cursor = context.getContentResolver().query(CONTENT_URI,
				TIMEZONE_ID_PROJECTION, selection, null, null);
		String timezoneId = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				timezoneId = cursor.getString(0);
			}
			cursor.close();
		}
		// Trims the first row's value; the result stays null when the cursor is null or empty.
		return timezoneId != null ? timezoneId.trim() : timezoneId;
	}

	public static String getCityNameByCityAndTimezone(Context context, String timeZoneId, int cityId) {
		// Both conditions must hold: an exact city id and a substring match on the zone.
		String selection = "city_id = " + cityId + "   and timezone_id like ?";
		String[] selectionArgs = { "%" + timeZoneId.trim() + "%" };
		List<CityBean> list = queryCities(context, selection, selectionArgs, null);
		if (list!= null&&!list.isEmpty()) {
			return list.get(0).getCityName();
		}
		return null;
	}

	public static String getTimezoneIdByMcc(Context context, String mccId) {
		// mccId is written into the selection text as is, so it must be a value SQL can read
		// without quotes, such as plain digits.
		Cursor cursor = context.getContentResolver().query(CONTENT_URI,
				TIMEZONE_ID_PROJECTION, "mcc_id = " + mccId, null, null);
		String timezoneId = null;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					timezoneId = cursor.getString(0);
				}
			}
			cursor.close();
		}
		return timezoneId != null ? timezoneId.trim() : timezoneId;
	}

	public static List<String> getMccIdsByTimezone(Context context, String timezoneId) {
		Cursor cursor = context.getContentResolver().query(CONTENT_URI,
				MCC_ID_PROJECTION, "timezone_id like ?", new String[] { "%" + timezoneId.trim() + "%" }, null);
		List<String> mccIds = null;
		// Each matching row adds its value, so the list keeps duplicates and null entries. When no
		// row matches, the result is null rather than an empty list.
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			mccIds = new ArrayList<String>(cursor.getCount());
			do {
				mccIds.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		if (mccIds == null)

			TraceLog.debug("no serarch mcc");
		return mccIds;
	}

	public static String getGmtOffsetString(String timeZoneId) {
		long currentTime = Calendar.getInstance().getTimeInMillis();
		// getOffset at the current instant includes daylight saving, so the text can change with
		// the date. An unknown zone id falls back to GMT and gives +0.00.
		final int offset = TimeZone.getTimeZone(timeZoneId).getOffset(currentTime);
		final int offsetAbs = Math.abs(offset);
		final StringBuilder offsetSB = new StringBuilder();
		// Worked example: 19,800,000 ms gives hours 19,800,000 / 3,600,000 = 5 and minutes 330 %
		// 60 = 30, which prints +5.30. A negative offset writes its sign first and then works on
		// the absolute value.
		if (offset < 0) {
			offsetSB.append('-');
		} else {
			offsetSB.append('+');
		}
		// hour
		offsetSB.append(offsetAbs / (60 * 60 * 1000));
		offsetSB.append('.');
		// minute
		int minute = offsetAbs / (60 * 1000) % 60;
		// Pads the minutes to two digits, so a remainder of 5 prints as 05.
		if (minute < 10) {
			offsetSB.append('0');
		}
		offsetSB.append(minute);
		return offsetSB.toString();
	}

	public static String formatGmt(String gmt) {
		if (gmt == null) return "";
		// For example, GMT+08:00 becomes +08.00; unlike getGmtOffsetString, the hour keeps any
		// leading zero in the stored text.
		return gmt.replace("GMT", "").replace(":", ".");
	}
}
