package com.norrinix.common.utils;

/**
 * Older name of DigestUtils.md5.
 */
public class Md5Utils {
    /**
     * Same uppercase hex as DigestUtils.md5, and "" for null.
     */
    public static String md5(String s) {
        return DigestUtils.md5(s);
    }
}
