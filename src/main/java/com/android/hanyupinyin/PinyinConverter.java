/*
 * Converts Chinese text to pinyin initials using a static map from one-character strings to pinyin
 * strings. The map is loaded by PinyinDictionary.loadDefaultMap when the class initializes.
 * Lookups use each char as a one-character string key. isChinese tests by Unicode range instead of
 * the map. loadDictionary merges more entries into the same shared map, so later lookups see them.
 */
package com.android.hanyupinyin;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Map;

/**
 * 首字母
 */
public final class PinyinConverter {

    private static final Map PINYIN_MAP = PinyinDictionary.loadDefaultMap();

    // [\u4e00-\u9fa5] 中文正则表达式.
    private static final String CHINESE_PATTERN = "[\\u4e00-\\u9fa5]";

    private PinyinConverter() {
    }

    /**
     * 将汉字转换为汉语拼音首字母。注意：如果不是汉字则直接返回。
     *
     * @param chinese 汉字
     * @return 对应的汉语拼音首字母
     */
    public static String convertToInitials(String chinese) {
        // chinese must be non-null. A char with a map entry is replaced by the first char of its
        // value, and any other char is copied as is. For example, if the first of two chars maps
        // to a value starting with 'b' and the second has no entry, the result is 'b' followed by
        // the second char.
        StringBuilder pinyinStringBuilder = new StringBuilder();
        for (int i = 0; i < chinese.length(); i++) {
            char each = chinese.charAt(i);
            String pinyin = (String) PINYIN_MAP.get(String.valueOf(each));
            if (pinyin != null) {
                each = pinyin.charAt(0);
            }
            pinyinStringBuilder.append(each);
        }
        return pinyinStringBuilder.toString();
    }

    /**
     * 判断字符是否是汉字。
     *
     * @param chinese 字符
     * @return 如果是汉字则返回true,否则返回false
     */
    public static boolean isChinese(char chinese) {
        // '〇' (U+3007) lies outside the range tested below, so it is accepted separately.
        if ('〇' == chinese) {
            return true;
        }
        String chineseString = String.valueOf(chinese);
        // matches needs the whole one-char string to match the class, that is, a char from U+4E00
        // to U+9FA5.
        return chineseString.matches(CHINESE_PATTERN);
    }
    private static boolean containsChinese(String chinese) {
        int chineseLength = chinese.length();
        for (int i = 0; i < chineseLength; ++i) {
            if (PinyinConverter.isChinese(chinese.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static char mapChar(char ch) {
        String s = (String) PINYIN_MAP.get(String.valueOf(ch));
        return s != null ? s.charAt(0) : ch;
    }
    private static boolean hasMapping(char ch) {
        return PINYIN_MAP.containsKey(String.valueOf(ch));
    }
    private static String reverseMapString(String pinyin) {
        StringBuilder chineseStringBuilder = new StringBuilder();
        int pinyinLength = pinyin.length();
        for (int i = 0; i < pinyinLength; ++i) {
            char each = pinyin.charAt(i);
            chineseStringBuilder.append(reverseMapChar(each));
        }
        return chineseStringBuilder.toString();
    }
    private static char reverseMapChar(char ch) {
        String ss = String.valueOf(ch);
        // This is a linear scan over every entry. Only values that are exactly this one-char
        // string match, and the first such key in the map's iteration order wins; with no match,
        // the char is returned unchanged.
        Iterator iterator = PINYIN_MAP.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (((String) entry.getValue()).equals(ss)) {
                return ((String) entry.getKey()).charAt(0);
            }
        }
        return ch;
    }
    private static void loadDictionary(String dictionary) throws FileNotFoundException {
        Map partialMap = PinyinDictionary.parse(PinyinDictionary.open(dictionary));
        // putAll overwrites existing keys, so entries from this dictionary take precedence over
        // earlier ones for the same character.
        PINYIN_MAP.putAll(partialMap);
    }

}
