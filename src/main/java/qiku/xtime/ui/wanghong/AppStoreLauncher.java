/*
 * Opens the app store on a page for a given package so that it can be updated. It picks one of two
 * sets of intent extras based on the installed store's version code, then starts the store's
 * launch activity in a new task. The result is 0 on success or -3 on failure.
 */
package qiku.xtime.ui.wanghong;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppStoreLauncher {
    private static final String LOG_TAG = "UpdateUtils";
    private static final String ACTIVITY_KEY = "activityKey";
    private static final String APP_INFO = "appInfo";
    private static final String SEARCH_CONTENT_KEY = "search_content";
    private static final String FROM_OUT_SIDE_START_TYPE_KEY = "from_out_side_start_type";
    private static final String START_ACTIVITY_INDEX_KEY = "start_activity_index";
    private static final int ACTIVITY_INDEX = 30;
    private static final String AUTO_DOWNLOAD_KEY = "auto_download";
    private static final String FROM_OUT_SIDE_KEY = "from_out_side";
    // app store package name
    public static final String APP_STORE_PACKAGE = "com.qihoo.appstore";

    /**
     * start app store to update the specific package
     *
     * @return 0: success
     * -3: other exception
     */
    public static int launchAppStore(Context con, String packageName, boolean autoDownload) {
        // This stays 0 unless some step throws; the catch then sets -3, so callers never see the
        // exception.
        int r = 0;
        try {
            PackageManager pm = con.getPackageManager();
            // This is null when the store is not installed, so the next putExtra throws and the
            // method returns -3.
            Intent i = pm.getLaunchIntentForPackage(AppStoreLauncher.APP_STORE_PACKAGE);
            i.putExtra(FROM_OUT_SIDE_START_TYPE_KEY, 90001);
            i.putExtra("startype", 90001);
            // A non-Activity Context can only start an activity in a new task; without this flag
            // the start throws, which would also end in -3.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final boolean setStrArr = true;
            // Older stores receive a search for the package name. Newer ones receive a page index,
            // the package name and the autoDownload flag, which the older branch never uses.
            if (isLegacyAppStore(con)) {
                i.putExtra(ACTIVITY_KEY, APP_INFO);
                i.putExtra(SEARCH_CONTENT_KEY, packageName);
                i.putExtra("exit_directly", setStrArr);
            } else {
                i.putExtra(START_ACTIVITY_INDEX_KEY, ACTIVITY_INDEX);
                i.putExtra(FROM_OUT_SIDE_KEY, "com.dalrira.android.xtime");
                i.putExtra("pkg_name", packageName);
                i.putExtra(AUTO_DOWNLOAD_KEY, autoDownload);
                i.putExtra("support_diff_update", setStrArr);
                i.putExtra("exit_directly", setStrArr);
            }
            con.startActivity(i);
        } catch (Exception e) {
            r = -3;
        }
        return r;
    }

    /**
     * check if app store is too low
     */
    private static boolean isLegacyAppStore(Context con) {
        // This starts as true, so a missing store is treated as legacy.
        boolean legacy = true;
        PackageManager pm = con.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(APP_STORE_PACKAGE, 0);
            // For example, version code 199800 stays legacy, while 199801 or higher selects the
            // newer extras.
            if (pInfo.versionCode >= 199801) {
                legacy = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return legacy;
    }
}
