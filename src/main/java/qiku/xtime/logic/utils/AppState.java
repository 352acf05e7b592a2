/*
 * Process-wide holder for the application Context, read through a lazily created singleton whose
 * own fields carry no state. The context sits in a static field set by setApplicationContext.
 */
package qiku.xtime.logic.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

/**
 * 应用状态管理类
 * 用于保存需要伴随进程生命周期存在的全局状态
 */
public class AppState {
    
    @SuppressLint("StaticFieldLeak")
    private static AppState instance;

    private static final String TAG = "ClockAppState";

    // 应用上下文
    @SuppressLint("StaticFieldLeak")
    private static Context applicationContext = null;

    /**
     * Creates the instance on first call and returns the same object afterwards.
     */
    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }
    
    private AppState() {
        // 私有构造函数，确保单例
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(Context context) {
        if (applicationContext != null) {
            Log.w(TAG,"setApplicationContext called twice! old="+applicationContext+" new="+context);
        }
        // Stores context.getApplicationContext() rather than the argument, so passing an Activity
        // does not keep that Activity alive. A second call logs a warning but still overwrites.
        applicationContext = context.getApplicationContext();
    }

}
