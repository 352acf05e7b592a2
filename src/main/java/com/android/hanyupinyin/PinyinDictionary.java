package com.android.hanyupinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 汉字到拼音的字典。默认字典来自 pinyin4j，每个汉字取第一个读音（大写、无声调）。
 */
final class PinyinDictionary {

    private PinyinDictionary() {
    }

    /**
     * Keys are one-character strings, values the first reading in upper case without tone.
     * Characters with no reading are left out of the map.
     */
    static Map loadDefaultMap() {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        Map<String, String> map = new HashMap<String, String>();
        for (char c = '\u4e00'; c <= '\u9fa5'; c++) {
            put(map, c, format);
        }
        // 〇 lies outside the loop's range, so it is added on its own.
        put(map, '〇', format);
        return map;
    }

    private static void put(Map<String, String> map, char c, HanyuPinyinOutputFormat format) {
        try {
            // Exceptions are caught per character, so one failing character does not stop the
            // whole loop.
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            if (readings != null && readings.length > 0) {
                map.put(String.valueOf(c), readings[0]);
            }
        } catch (Exception e) {
            // no reading for this character
        }
    }

    /**
     * Opens a dictionary from the class path, else from a file.
     */
    static InputStream open(String dictionaryName) throws FileNotFoundException {
        // The class path is tried first. Otherwise the name is used as a file path, relative to
        // the working directory when not absolute.
        InputStream in = PinyinDictionary.class.getClassLoader().getResourceAsStream(dictionaryName);
        return in != null ? in : new FileInputStream(new File(dictionaryName));
    }

    /**
     * Reads "汉=HAN" lines (UTF-8).
     */
    static Map parse(InputStream in) {
        Properties properties = new Properties();
        try {
            // Using a reader decodes UTF-8; Properties.load on a bare stream would read
            // ISO-8859-1.
            properties.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            // After a read error, the pairs loaded so far are still returned.
            e.printStackTrace();
        } finally {
            // The stream is closed whether or not loading failed.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return new HashMap<Object, Object>(properties);
    }
}
