/*
 * Lazily created singleton, using the holder-class idiom, that hands out Notification.Builder
 * instances. On API 26 and above it also registers a low-importance channel whose id is the
 * package name and attaches that channel to every builder.
 */
package qiku.xtime.logic.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationBuilderHelper {


    private NotificationBuilderHelper(){

    }

    public static NotificationBuilderHelper getInstance()
    {
        return NotificationBuilderHelper.InstanceHolder.INSTANCE;
    }

    @SuppressWarnings("deprecation")
    public Notification.Builder createNotificationBuilder(Context context)
    {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The deprecated one-argument constructor is used, and the channel is attached
            // afterwards with setChannelId.
            builder = new Notification.Builder(context);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String packageName = context.getPackageName();
            // Runs on every call. For an existing channel id, the platform keeps the channel's
            // current importance and only updates its name. From API 26, the channel's importance
            // rather than the builder's setPriority decides how intrusive a notification is.
            NotificationChannel channel = new NotificationChannel(packageName, "channel2", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            builder.setChannelId(packageName);
        } else {
            builder = new Notification.Builder(context);
        }

        return builder;
    }

    /**
     * The JVM initializes this class only on the first getInstance call, which makes creation lazy
     * and thread-safe without locking.
     */
    private static final class InstanceHolder {
        private static final NotificationBuilderHelper INSTANCE = new NotificationBuilderHelper();
    }

}
