/*
 * Converts Chinese text to pinyin syllables through PinyinHelper, behind a lazily created shared
 * instance, and offers a static helper that capitalizes a word. Conversion never throws: null
 * input, any exception or error, or a null result each yield an array holding one empty string.
 */
package qiku.xtime.logic.weather_appconf;

import android.util.Log;

import com.android.hanyupinyin.PinyinHelper;

import java.util.Arrays;

public class PinyinConverter {
	private static final String HANZI_TAG = "HanziToPinyin";

	protected PinyinConverter() {
	}

	private static PinyinConverter instance;
	public static PinyinConverter getInstance() {
		synchronized (PinyinConverter.class) {
			if (null != instance)
				return instance;
			instance = new PinyinConverter();
			return instance;
		}
	}

	public String[] toPinyinStrings(CharSequence ch) {
		if (ch == null) {
			return new String[] { "" };
		}
		String[] result = null;
		try {
			result = PinyinHelper.convertToPinyinStrings(ch.toString());
		} catch (Exception e) {
		} catch (Error e) {
		}
		if (null == result) {
			result = new String[] { "" };
		}
		Log.i(HANZI_TAG, "HyPinyinHelper : " + Arrays.toString(result));
		return result;
	}
	
	public static String capitalize(String ch) {
	    if (ch == null || ch.length() == 0) {
	      return "";
	    }

	    String lower = ch.toLowerCase();
	    if (Character.isUpperCase(lower.charAt(0))) {
	      return lower;
	    } else {
	      // For example, bEIJING is lowered to beijing and comes back as Beijing; null or empty
	      // input returns an empty string.
	      return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
	    }
	  }
}
