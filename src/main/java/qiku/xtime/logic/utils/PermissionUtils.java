/*
 * Maps a permission category to its Android permission strings, checks which of them the activity
 * lacks, and requests only the missing ones. The grant results reach the activity later and can be
 * passed to verifyPermissions. A call to checkPermissions or checkAndRequestPermissions starts the
 * request and tags it with a request code.
 */
package qiku.xtime.logic.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    private static String [] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static String [] READ_PHONE_STATE_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE
    };

    public enum PermissionType {
        LOCATION, READ_PHONE_STATE,
    }

    public static String [] getPermissions(PermissionType type) {
        switch (type) {
            case LOCATION:
                return LOCATION_PERMISSIONS;
            case READ_PHONE_STATE:
                return READ_PHONE_STATE_PERMISSIONS;
            default:
                // Only reached by a constant added without a case; the null then makes
                // checkAndRequestPermissions report every permission as granted.
                return null;
        }
    }

    public static boolean checkPermissions(Activity activity, PermissionType type, int reqCode) {
        return checkAndRequestPermissions(activity, getPermissions(type), reqCode);
    }

    /**
     * check all permissions
     * @param activity
     * @return boolean if all has permissions
     *      false need show requset dialog
     */
    public static boolean checkAndRequestPermissions(Activity activity , String [] permissions, int requestCode) {
        if (permissions == null) return true;
        boolean hasAll = true;
        List<String > lacks = new ArrayList<String>();
        for (int i = 0;i < permissions.length;i ++) {
            // Only the missing permissions are collected, so the request asks for nothing already
            // granted; for example, fine location denied and coarse granted means only fine
            // location is requested.
            if (activity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                hasAll = false;
                lacks.add(permissions[i]);
            }
        }
        if (!hasAll) {
            String[] re = new String[lacks.size()];
            lacks.toArray(re);
            // The request is asynchronous: this call still returns false, and the outcome arrives
            // later under requestCode.
            activity.requestPermissions(re, requestCode);
        }

        return hasAll;
    }

    public static boolean verifyPermissions(String[] permissions, int[] grantResults) {
        // Empty arrays count as not granted rather than as a vacuous success.
        if (permissions == null || grantResults == null || permissions.length == 0||
                grantResults.length == 0) {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
