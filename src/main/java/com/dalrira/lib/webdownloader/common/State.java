/*
 * Holds the integer state codes of the downloader, grouped by phase: download in the 20s, silent
 * install from 40 to 47, app opening at 60 and 61, and clean-up at 80.
 */
package com.dalrira.lib.webdownloader.common;

import android.support.annotation.Keep;

@Keep
public class State {
    /**
     * 下载阶段
     */
    public static final int STATE_DOWNLOAD_REQUEST    = 20;
    /**
     * Has the same value as STATE_DOWNLOAD_REQUEST, so once either is sent as an int the two names
     * cannot be told apart; the first two constants of each later phase pair up in the same way.
     */
    public static final int STATE_DOWNLOAD            = 20;
    public static final int STATE_DOWNLOAD_REFUSED    = 21;
    public static final int STATE_DOWNLOAD_ENQUEUE    = 22;
    public static final int STATE_DOWNLOAD_CANCEL     = 23;
    public static final int STATE_DOWNLOAD_START      = 24;
    public static final int STATE_DOWNLOADING         = 25;
    public static final int STATE_DOWNLOAD_READY      = 26;
    public static final int STATE_DOWNLOAD_FAILED     = 27;
    public static final int STATE_DOWNLOAD_SUCCESS    = 28;

    /**
     * 静默安装阶段
     */
    public static final int STATE_INSTALL_PREPARE    = 40;
    /**
     * Equals STATE_INSTALL_PREPARE, 40.
     */
    public static final int STATE_INSTALL            = 40;
    public static final int STATE_INSTALLING         = 41;
    public static final int STATE_INSTALL_FAILED     = 42;
    public static final int STATE_FORCE_CARRY_START  = 43;
    public static final int STATE_FORCE_CARRY_SUCCESS= 44;
    public static final int STATE_FORCE_CARRY_FAILED = 45;
    public static final int STATE_INSTALL_WITH_EXCEPTION = 46;
    public static final int STATE_NORMAL_CARRY_START = 47;

    /**
     * 打开应用阶段
     */
    public static final int STATE_AUTO_OPEN_SUCCESS = 60;
    /**
     * Shares 60 with STATE_AUTO_OPEN_SUCCESS.
     */
    public static final int STATE_OPEN              = 60;
    public static final int STATE_AUTO_OPEN_FAILED  = 61;

    /**
     * 清理工作
     */
    public static final int STATE_CLEAN_WORK                  = 80;
    /**
     * Shares 80 with STATE_CLEAN_WORK.
     */
    public static final int STATE_CLEAN_WORK_REMOVE_REDUNDANT_FILE  = 80;
}
