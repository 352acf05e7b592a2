/*
 * Helpers that check whether a package is installed, read package info from an archive file,
 * launch an installed app, and start installation of an archive file. Installation goes from the
 * path overloads, which reject empty paths, to the File overloads, which require an existing file,
 * then through getInstallAppIntent and getIntent to build a VIEW intent. Failures are logged or
 * reported as false or null rather than thrown.
 */
package com.dalrira.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

public class PackageUtils {
    private static final String TAG = "PackageUtils";

    /**
     * An empty name returns false without querying; a failed lookup also maps to false.
     */
    public static boolean isPkgInstalled(Context context, String pkg) {
        if(TextUtils.isEmpty(pkg)) {
            return false;
        } else {
            try {
                context.getPackageManager().getApplicationInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Returns null for a null context, an empty path, a missing file, or when the lookup throws,
     * which is logged.
     */
    public static PackageInfo pkgArchiveInfo(Context context, String filePath) {
        if(context == null) {
            return null;
        } else if(TextUtils.isEmpty(filePath)) {
            return null;
        } else if(!(new File(filePath)).exists()) {
            return null;
        } else {
            PackageInfo packageInfo = null;

            try {
                packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, 1);
            } catch (Exception e) {
                LOG.ex("PackageUtils", e);
            }

            return packageInfo;
        }
    }

    public static void installPkg(Context context, String filePath) {
        if(TextUtils.isEmpty(filePath)) {
            LOG.w("PackageUtils", "U want install pkg by normal type,But ur file path is empty!");
        } else {
            installPkg(context, new File(filePath));
        }

    }

    /**
     * A null file reaches the warning with an empty name in its message instead of failing.
     */
    public static void installPkg(Context context, File file) {
        if(!isFileExists(file)) {
            LOG.w("PackageUtils", String.format("U want install pkg by normal type,But the file \'%1$s\' is not exists.", new Object[]{file == null?"":file.getAbsoluteFile()}));
        } else {
            context.startActivity(getInstallAppIntent(context, file, true));
        }

    }

    private static void installPkg(Activity activity, String filePath, int requestCode) {
        if(TextUtils.isEmpty(filePath)) {
            LOG.w("PackageUtils", "U want install pkg by normal type,But ur file path is empty!");
        } else {
            installPkg(activity, new File(filePath), requestCode);
        }

    }

    /**
     * Passes false for isNewTask, so the intent gets no extra flag before startActivityForResult.
     */
    public static void installPkg(Activity activity, File file, int requestCode) {
        if(!isFileExists(file)) {
            LOG.w("PackageUtils", "U want install pkg by normal type,But the file is not exists.");
        } else {
            activity.startActivityForResult(getInstallAppIntent(activity, file, false), requestCode);
        }

    }

    /**
     * Returns null only for a null file; the public callers check existence first, so they never
     * receive it.
     */
    private static Intent getInstallAppIntent(Context context, File file, boolean isNewTask) {
        if(file == null) {
            return null;
        } else {
            Intent intent = new Intent("android.intent.action.VIEW");
            Object data;
            // Below API 24 a plain file URI is used; otherwise the URI comes from FileProvider
            // with authority set to the app's package name plus ".pkginstall.provider", for
            // example com.example.app.pkginstall.provider.
            if(Build.VERSION.SDK_INT < 24) {
                data = Uri.fromFile(file);
            } else {
                // setFlags replaces any existing flags, which is harmless here because the intent
                // was just created.
                intent.setFlags(1);
                data = FileProvider.getUriForFile(context, context.getPackageName() + ".pkginstall.provider", file);
            }

            intent.setDataAndType((Uri)data, "application/vnd.android.package-archive");
            return getIntent(intent, isNewTask);
        }
    }

    private static boolean isFileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * Adds the flag only when isNewTask is true; otherwise it returns the same intent unchanged.
     */
    private static Intent getIntent(Intent intent, boolean isNewTask) {
        return isNewTask?intent.addFlags(268435456):intent;
    }

    /**
     * Returns false when no launch intent is found, when the lookup throws, or when starting
     * fails. A found intent is always started with the new-task flag.
     */
    public static boolean launchPkg(Context context, String pkg) {
        Intent intent = null;

        try {
            PackageManager packageManager = context.getPackageManager();
            intent = packageManager.getLaunchIntentForPackage(pkg);
        } catch (Exception e) {
            LOG.ex("PackageUtils", e);
        }

        if(intent == null) {
            return false;
        } else {
            try {
                context.startActivity(getIntent(intent, true));
                return true;
            } catch (Exception e) {
                LOG.ex("PackageUtils", e);
                return false;
            }
        }
    }
}
