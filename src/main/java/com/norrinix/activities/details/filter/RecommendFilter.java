/*
 * Picks, in input order, at most MAX_COUNT apps, skipping the queried package and any app that
 * ApkInstaller reports as launchable on the device.
 */
package com.norrinix.activities.details.filter;

import android.content.Context;
import android.text.TextUtils;

import com.norrinix.aidl.AppDetails;
import com.norrinix.cache.downloader.ApkInstaller;

import java.util.ArrayList;
import java.util.List;

public class RecommendFilter {

    public static final int MAX_COUNT = 4;

    public static List<AppDetails> filterApps(final Context context,
                                              final List<AppDetails> adInfos,
                                              final String queryPackageName) {
        // 最多推荐四个应用
        final List<AppDetails> list = new ArrayList<>(MAX_COUNT);
        int count = 0;
        for (final AppDetails adInfo : adInfos) {
            final String packageName = adInfo.getPackageName();
            // With six candidates where the second is the queried app, items one, three, four and
            // five are kept and the loop stops before the sixth.
            if (count >= MAX_COUNT) {
                break;
            }
            // 其中，不能包含当前应用
            if (TextUtils.equals(queryPackageName, packageName)) {
                continue;
            }
            // 其中，不能已经安装
            if (ApkInstaller.canLaunchApp(context, packageName)) {
                continue;
            }
            list.add(adInfo);
            count++;
        }
        return list;
    }
}
