package com.norrinix.util;

import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.norrinix.common.utils.ReflectionUtils;

/**
 * Wraps the Bundle binder accessors so callers get one API on every SDK level.
 */
public class BundleBinderUtils {
    
    /**
     * Returns the IBinder value mapped to the given key in this Bundle, or null if no IBinder is 
     * mapped to the key.
     */
    public static IBinder getBinder(Bundle bundle, String key) {
        IBinder binder = null;
        if (bundle != null) {
            // API 18 added the public getBinder; older levels only have the hidden getIBinder,
            // reached by reflection.
            if (Build.VERSION.SDK_INT >= 18) {
                binder = bundle.getBinder(key);
            } else {
                // Whatever invokeMethod returns is cast straight to IBinder, so a non-binder
                // result would throw ClassCastException here.
                binder = (IBinder) ReflectionUtils.invokeMethod(
                    bundle, Bundle.class, "getIBinder",
                    new Class[]{String.class}, new Object[]{key});
            }
        }
        return binder;
    }

    /**
     * Inserts an IBinder value into the mapping of this Bundle, replacing any existing value for 
     * the given key. 
     */
    public static void putBinder(Bundle bundle, String key, IBinder binder) {
        // Same SDK 18 split as getBinder: below it, the hidden putIBinder is invoked by
        // reflection.
        if (Build.VERSION.SDK_INT >= 18) {
            bundle.putBinder(key, binder);
        } else {
            ReflectionUtils.invokeMethod(
                bundle, Bundle.class, "putIBinder",
                new Class[]{String.class, IBinder.class}, new Object[]{key, binder});
        }
    }
    
}
