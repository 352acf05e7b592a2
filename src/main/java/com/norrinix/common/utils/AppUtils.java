package com.norrinix.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

public class AppUtils {
    /**
     * Opens the url in whatever activity handles it; false when none does or the start fails.
     */
    public static boolean openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            // URI_INTENT_SCHEME accepts "intent:" URIs as well as plain ones such as http links.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // With BROWSABLE added and component and selector cleared, only activities that accept
            // browser launches can match, not one named inside the URI.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            // Replaces any flags carried in the URI. NEW_TASK lets a non-Activity context start
            // the activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return false;
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error("AppUtils", "openUrl: " + e);
            return false;
        }
    }

    /**
     * A deep link into a package can open only when that package is installed.
     */
    public static boolean canOpenDeepLink(Context context, String packageName) {
        try {
            // Only the installed package is checked, not whether any activity handles the link.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canResolveDeepLink(Context context, String deepLink) {
        if (TextUtils.isEmpty(deepLink)) {
            return false;
        }
        // A plain ACTION_VIEW, without the BROWSABLE restriction openUrl adds.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
