package qiku.xtime.logic.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds its callback weakly so a pending message does not keep the callback's owner alive;
 * messages arriving after it is collected are dropped.
 */
public class WeakHandler extends Handler {

    /**
     * The listener.
     */
    private WeakReference<WeakHandlerCallback> listener;

    /**
     * <p>
     * Constructs the handler instance.
     * </p>
     *
     * @param callback the callback implementing on Message received
     */
    public WeakHandler(WeakHandlerCallback callback) {
        listener = new WeakReference<WeakHandlerCallback>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        // Always false after the constructor, kept as a guard.
        if (listener == null) {
            return;
        }

        WeakHandlerCallback callback = listener.get();
        if (callback != null) {
            callback.onMessageReceived(msg);
        }
    }

    /**
     * Callback interface
     *
     */
    public interface WeakHandlerCallback {

        /**
         * On message received.
         *
         * @param msg the msg
         */
        void onMessageReceived(Message msg);
    }

}
