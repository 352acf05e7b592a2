package com.norrinix.common.utils;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Keyguard state, and work that must wait until the user has unlocked the device.
 */
public class ScreenLockUtils {

    public interface Callback {
        void success();
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as unlocked.
        return km != null && km.isKeyguardLocked();
    }

    /**
     * Runs the callback at once when unlocked; otherwise on the next ACTION_USER_PRESENT.
     */
    public static void runWhenUnlocked(Context context, final Callback callback) {
        if (!isScreenLocked(context)) {
            callback.success();
            return;
        }
        // The receiver is registered on the application context so it does not depend on the
        // caller's lifetime.
        final Context appContext = context.getApplicationContext();
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Unregistering first means the callback runs once. Each call made while locked
                // registers its own receiver.
                appContext.unregisterReceiver(this);
                callback.success();
            }
        }, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }
}
