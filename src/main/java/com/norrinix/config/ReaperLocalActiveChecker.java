/*
 * Tracks device activation days in local files. init stores the context and reads the current day
 * count; it must run before dealLocalActiveTime. dealLocalActiveTime takes a server timestamp and
 * a reset-day threshold, either of which Device test values can override. It writes the
 * first-activation record once, as JSON with the timestamp and a reset flag, then compares the
 * previous action time with the new timestamp. If the idle gap reaches the threshold, the
 * first-activation time is rewritten once and flagged as reset. Records go to the hold file when
 * hold permission is available and to the app's own file otherwise, and the day count is refreshed
 * at the end.
 */
package com.norrinix.config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.norrinix.common.Device;
import com.norrinix.common.utils.Logger;
import com.norrinix.e.ActiveTimeFiles;
import com.norrinix.e.TimeStampText;

public class ReaperLocalActiveChecker {
    private static String TAG = "ReaperLocalActiveChecker";

    private Context mContext;

    // 文件系统激活自然日天数
    private int localActiveDays = 0;

    private static ReaperLocalActiveChecker mReaperLocalActiveChecker;

    /**
     * Lazily creates the shared instance on first call.
     */
    public static ReaperLocalActiveChecker getInstance() {
        if (mReaperLocalActiveChecker == null) {
            mReaperLocalActiveChecker = new ReaperLocalActiveChecker();
        }

        return mReaperLocalActiveChecker;
    }

    /**
     * Stores the context that every later file read and write uses.
     */
    public void init(Context mContext) {
        this.mContext = mContext;
        this.localActiveDays = ActiveTimeFiles.activeDays(this.mContext);
    }

    /**
     * Holds the value from the last init or dealLocalActiveTime call.
     */
    public int getLocalActiveDays() {
        return localActiveDays;
    }

    public void dealLocalActiveTime(String timeStamp, String globalResetDay) {

        // 如果set文件中，操作时间戳字段有返回，处理激活时间问题
        if (!TextUtils.isEmpty(Device.testTimeStamp())) {
            // A test timestamp passes through TimeStampText.parse, while a server value is used as
            // given and must later parse as a long.
            timeStamp = TimeStampText.parse(Device.testTimeStamp());
            Logger.debug(TAG, "get test time_stamp : " + timeStamp);
        }

        // 如果set文件中，系统距离激活自然日天数需要清零的天数字段有返回，处理激活时间问题
        if (!TextUtils.isEmpty(Device.testGlobalResetDay())) {
            // A test threshold replaces the server value as is and must parse as an int when used.
            globalResetDay = Device.testGlobalResetDay();
            Logger.debug(TAG, "get test global_reset_day : " + globalResetDay);
        }

        // 如果服务器返回了timeStamp，那么就在/data/data/目录下保存当前激活时间的时间戳
        if (!TextUtils.isEmpty(timeStamp)) {
            // 处理逻辑：timeStamp,刚激活时间戳，则保存在hold文件/data/data/xxx.xxx中
            if (Build.VERSION.SDK_INT >= 23) {
                // 如果是6.0或以上手机，先尝试hold文件
                if (ActiveTimeFiles.checkHoldPermission(mContext)) {
                    // holdfile权限正常
                    // 保存首次激活时间
                    saveFirstActiveTimeStamp(timeStamp, mContext, ActiveTimeFiles.hasHoldPermission());
                    //更新之前激活的时间
                    updateActiveTime(mContext, globalResetDay, timeStamp, ActiveTimeFiles.hasHoldPermission());
                } else {
                    // holdfile失败
                    saveFirstActiveTimeStamp(timeStamp, mContext, false);
                    //更新之前激活的时间
                    updateActiveTime(mContext, globalResetDay, timeStamp, false);
                }

            } else {
                // 如果手机是5.x或以下，则直接写文件
                // 保存首次激活时间
                saveFirstActiveTimeStamp(timeStamp, mContext, ActiveTimeFiles.hasHoldPermission());
                //更新之前激活的时间
                updateActiveTime(mContext, globalResetDay, timeStamp, ActiveTimeFiles.hasHoldPermission());
            }
        } else {
            // Without a timestamp no file is written, but the day count is still refreshed
            // afterwards.
            Logger.error("The time_stamp field is not returned");
        }

        // 更新本地激活的日期数
        this.localActiveDays = ActiveTimeFiles.activeDays(this.mContext);
    }

    /**
     * 不管手机版本，根据holdfile权限是否正常，操作/data/data/xxx.xxx和internal file两种类型的文件
     *
     * @param permissionObtained true为Holdfile权限正常
     */
    private static void saveActionTime(String time, Context context, boolean permissionObtained) {

        // Overwritten on each call with the latest timestamp, which becomes the "previous action"
        // on the next call.
        if (permissionObtained) {
            // 记录操作时间
            ActiveTimeFiles.writeHoldFile(context, ReaperConfig.REAPER_ACTION_FILENAME, time);
        } else {
            // 记录操作时间
            ActiveTimeFiles.writeOwnFile(context, ReaperConfig.REAPER_ACTION_FILENAME, time);
        }
    }

    /**
     * 保存第一次激活的时间戳
     *
     * @param permissionObtained: true为Holdfile权限正常
     */
    private static void saveFirstActiveTimeStamp(String firstTime, Context context, boolean permissionObtained) {
        // The record starts as NO_RESET so that updateActiveTime will still run the idle check on
        // it.
        JSONObject timeStampJson = new JSONObject();
        timeStampJson.put(ReaperConfig.TIME_STAMP, firstTime);
        timeStampJson.put(ReaperConfig.RESET_FLAG, ReaperConfig.NO_RESET);

        // Writes only when the record is absent, so the first timestamp sticks until
        // updateFirstTimeStamp replaces it.
        if (permissionObtained) {
            // 如果hold文件存在则跳过，如果hold文件不存在，则创建hold文件并写入首次激活时间戳
            if (!ActiveTimeFiles.holdFileExists(ReaperConfig.REAPER_ACTIVATE_FILENAME)) {
                ActiveTimeFiles.writeHoldFile(context, ReaperConfig.REAPER_ACTIVATE_FILENAME, timeStampJson.toJSONString());
            }
        } else {
            // 如果文件存在则跳过，如果文件不存在，则创建文件并写入首次激活时间戳
            if (!ActiveTimeFiles.ownFileExists(context, ReaperConfig.REAPER_ACTIVATE_FILENAME)) {
                ActiveTimeFiles.writeOwnFile(context, ReaperConfig.REAPER_ACTIVATE_FILENAME, timeStampJson.toJSONString());
            }
        }
    }

    /**
     * 更新激活的时间戳
     *
     * @param permissionObtained: true为Holdfile权限正常
     */
    private static void updateFirstTimeStamp(String newTime, Context context, boolean permissionObtained) {
        // Overwrites unconditionally and marks the record IS_RESET, so later calls skip the idle
        // check for good.
        Logger.debug(TAG, "updateFirstTimeStamp");
        JSONObject timeStampJson = new JSONObject();
        timeStampJson.put(ReaperConfig.TIME_STAMP, newTime);
        timeStampJson.put(ReaperConfig.RESET_FLAG, ReaperConfig.IS_RESET);

        if (permissionObtained) {
            ActiveTimeFiles.writeHoldFile(context, ReaperConfig.REAPER_ACTIVATE_FILENAME, timeStampJson.toJSONString());
        } else {
            ActiveTimeFiles.writeOwnFile(context, ReaperConfig.REAPER_ACTIVATE_FILENAME, timeStampJson.toJSONString());
        }
    }

    /**
     * 每个用户的激活时间都是不一样的，需要把每次激活的时间戳记录下来。如果前后两个时间戳间隔达到一定天数，需要更改
     * 首次激活时间为新的激活时间戳。
     *
     * @param timeStamp: json的formatString时间戳
     * @param permissionObtained: true为Holdfile权限正常
     */
    private static void updateActiveTime(Context context, String globalResetTime, String timeStamp, boolean permissionObtained) {
        // Reads the first-activation record from the same storage kind that the save step used,
        // chosen by permissionObtained.
        String firstActiveTime = null;

        if (permissionObtained) {
            firstActiveTime = ActiveTimeFiles.readHoldFile(ReaperConfig.REAPER_ACTIVATE_FILENAME);
        } else {
            firstActiveTime = ActiveTimeFiles.readOwnFile(context, ReaperConfig.REAPER_ACTIVATE_FILENAME);
        }

        // 根据首次激活时间戳是否清零进行查表，如果已经清零，则不再进行任何处理
        if (!TextUtils.isEmpty(firstActiveTime)) {

            String resetFlag = JSONObject.parseObject(firstActiveTime).getString(ReaperConfig.RESET_FLAG);
            Logger.debug("the reset_flag is : " + resetFlag);

            // Only a record that was never reset is compared; after a reset, just the action time
            // is refreshed.
            if (resetFlag.equals(ReaperConfig.NO_RESET)) {

                String actionTimeStr = "";
                if (permissionObtained) {
                    // 获取前一次时间戳
                    actionTimeStr = ActiveTimeFiles.readHoldFile(ReaperConfig.REAPER_ACTION_FILENAME);
                } else {
                    // 获取前一次时间戳
                    actionTimeStr = ActiveTimeFiles.readOwnFile(context, ReaperConfig.REAPER_ACTION_FILENAME);
                }

                if (!TextUtils.isEmpty(actionTimeStr)) {
                    try {
                        // A non-numeric stored or new timestamp lands in the catch, which skips
                        // the reset check, and the action time is still saved afterwards.
                        long actionTime = Long.parseLong(actionTimeStr);
                        long newActiveTime = Long.parseLong(timeStamp);
                        int globalResetDay = 0;

                        // 计算闲置天数
                        int idleDay = ActiveTimeFiles.wholeDays(newActiveTime - actionTime);

                        if (!TextUtils.isEmpty(globalResetTime)) {
                            globalResetDay = Integer.parseInt(globalResetTime);
                            // For example, if wholeDays gives 30 and the threshold is "30", then
                            // 30 >= 30 rewrites the first-activation time. An empty threshold
                            // never resets.
                            if (idleDay >= globalResetDay) {
                                // 更新激活的时间戳
                                updateFirstTimeStamp(timeStamp, context, permissionObtained);
                            }
                            Logger.debug("actionTime is : " + TimeStampText.format(actionTime)
                                    + " , timeStamp is : "+ TimeStampText.format(newActiveTime)
                                    + " , global_reset_day is : " + globalResetDay
                                    + " , ldle_day is " + idleDay);
                        } else {
                            Logger.debug(TAG, "global_reset_day is null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.debug(TAG, "actionTime is null");
                }
            }

            // 保存当前时间
            saveActionTime(timeStamp, context, permissionObtained);
        } else {
            // With no first-activation record, even the action time is left unsaved.
            Logger.error(TAG, "the activetime is null");
        }
    }
}
