package com.android.hanyupinyin;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Hanyu pinyin of a text on top of pinyin4j: one lower-case syllable without tone per character
 * (the first reading of a Hanzi); other characters are kept as they are.
 */
public class PinyinHelper {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        // WITH_V writes ü as v, so a syllable comes out like "lv".
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * There is one entry per UTF-16 unit, so the array length equals text.length(), and empty text
     * gives an empty array.
     */
    public static String[] convertToPinyinStrings(String text) throws BadHanyuPinyinOutputFormatCombination {
        String[] result = new String[text.length()];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String[] readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            // Only the first reading of a character with several is used. Non-Hanzi become their
            // own one-character string.
            result[i] = readings != null && readings.length > 0 ? readings[0] : String.valueOf(c);
        }
        return result;
    }
}
