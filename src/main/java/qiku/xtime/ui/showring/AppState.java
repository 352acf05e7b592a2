/*
 * Holds one process-wide Context, kept from the first init call that passes a non-null one, and
 * exposes it through a lazily built singleton; getContext returns null until then.
 */
package qiku.xtime.ui.showring;

import android.content.Context;

public class AppState {

    public static final String TAG = "CoolShowAppState";

    private static Context context;

    // 单例模式
    private static AppState instance = null;

    private AppState() {
    }

    public static void init(Context aContext) {
        if (context == null) {
            context = aContext;
        }
    }

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
