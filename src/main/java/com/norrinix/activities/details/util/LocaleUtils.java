/*
 * Reports whether the language code of the default locale contains "zh", which selects the
 * ten-thousand units in DownloadCountFormatter.
 */
package com.norrinix.activities.details.util;

import java.util.Locale;

public class LocaleUtils {
    public static boolean isChinese() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        if(lang.contains("zh")){
            return true;
        }else{
            return false;
        }
    }

    private static final String CHINESE_LANGUAGE = "zh";
}
