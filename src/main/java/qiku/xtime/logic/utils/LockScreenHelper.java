/*
 * Static helpers that change an Activity window's status and navigation bars through system UI
 * visibility flags and window flags. adaptLayoutForNavBar combines them: on API 26 and up with a
 * product type containing "FE" it hides the bars and adds two hidden View flags found by
 * reflection. Otherwise it makes the navigation bar transparent and, when a navigation bar exists,
 * moves the layout up by the bar's height. Of the methods that set visibility flags, four read the
 * current flags and change only their own bits, while setTranslucentStatusBar and setImmersiveMode
 * replace the whole set. The device checks use reflection and fall back to false or 0 when it
 * fails.
 */
package qiku.xtime.logic.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dalrira.android.xtime.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import qiku.xtime.ui.main.TraceLog;

public class LockScreenHelper {

    /**
     * 对Activity的状态栏颜色进行修改
     *
     * @param activity Activity对象
     * @param resId 未使用
     */
    @SuppressLint("NewApi")
    public static void setTranslucentStatusBar(Activity activity, int resId) {
        // setStatusBarColor exists only from API 21, so older devices are left unchanged.
        if (Build.VERSION.SDK_INT >= 21) {
            final Window window = activity.getWindow();
            // A status bar color is not applied while the window is translucent, so that flag is
            // cleared first.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // This replaces all existing visibility flags: content is laid out under the status
            // bar and the bar gets dark icons.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            // Draws the system bar backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The color comes from the system_bar resource; resId is ignored.
            window.setStatusBarColor(activity.getResources().getColor(R.color.system_bar));
        }
    }

    /**
     * 当前Activity是否有半透明状态效果
     *
     * @param activity Activity对象
     * @param on 是否设置为半透明状态
     */
    @SuppressLint("InlinedApi")
    private static void setTranslucentFlag(Activity activity, boolean on) {
        // Only FLAG_TRANSLUCENT_STATUS changes; setAttributes must be called again for the edited
        // flags to take effect.
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags = winParams.flags & (~bits);
        }
        win.setAttributes(winParams);
    }

    /**
     * 设置沉浸模式(全屏效果)
     * @param activity
     */
    public static void setImmersiveMode(Activity activity) {
        // API 11 and lower match neither branch and nothing changes; API 12 to 18 replace the
        // flags with the value of View.GONE.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = activity.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = activity.getWindow().getDecorView();
            // IMMERSIVE_STICKY keeps both bars hidden; a swipe shows them only for a moment and
            // they hide again.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN // hide statusBar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide navigation bar
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * 设置底部导航的颜色
     * @param activity
     * @param targetColor
     */
    public static void setNavigationBarColor2(Activity activity, int targetColor) {
        // Devices without a software navigation bar are left unchanged.
        if (!hasNavigationBar()) {
            return;
        }
        TraceLog.debug("setNavigationBarColor has NavigationBar,to reset NavigationBar color");
        View decorView = activity.getWindow().getDecorView();
        int oldSystemUiFlags = decorView.getSystemUiVisibility();
        int newSystemUiFlags = oldSystemUiFlags;
        // The raw bits are set and cleared on a copy of the current flags, so the other flags
        // already on the decor view survive.
        newSystemUiFlags |= 0x20;
        newSystemUiFlags &= ~0x80;
        // Content now extends behind the navigation and status bars, which is why
        // adaptLayoutForNavBar then adds a bottom margin.
        newSystemUiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        decorView.setSystemUiVisibility(newSystemUiFlags);

        //设置导航栏颜色
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setNavigationBarColor(targetColor);
    }


    /**
     * 获取底部导航栏高度
     * @return
     */
    public static int getNavigationBarHeight(Context activity) {
        // Real display height, including system bars, minus the usable display height. Example:
        // 2340 real and 2214 usable gives 126. Returns 0 if the reflective call fails. The
        // parameter may be any Context.
        int navigationBarHeight = 0;
        WindowManager systemService = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE));
        Display display = systemService.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        try {
            //实例化该类对象
            Class<?> clazz = Class.forName("android.view.Display");
            Method method = clazz.getMethod("getRealMetrics",DisplayMetrics.class);
            //调用方法
            method.invoke(display,displayMetrics);
            // 系统高度 - 显示屏高度
            navigationBarHeight=displayMetrics.heightPixels -systemService.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return navigationBarHeight;
    }

    public static boolean hasNavigationBar() {
        boolean hasNavigation = false;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class);
            // "1" means the device has hardware keys, so the result is false. Any other integer
            // gives true. A value that is not an integer, such as an empty one, throws in parseInt
            // and leaves false.
            String result = (String)m.invoke((Object)null, "qemu.hw.mainkeys");
            int keys = Integer.parseInt(result);
            hasNavigation = keys != 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNavigation;
    }

    /**
     * 设置SYSTEM_UI_FLAG_NOT_CONSUME_MOTION_EVENT
     * @param activity
     */
    public static void applyHiddenSystemUiFlags(Activity activity) {
        // Both fields are looked up before the flags change, so if either is missing nothing is
        // applied. The getInt argument is ignored because the fields are static.
        try {
            Class<?> cls = Class.forName("android.view.View");
            final Field focusKeepTouch = cls.getField("SYSTEM_UI_FLAG_NOT_CONSUME_MOTION_EVENT");
            final Field viewGestureDetect = cls.getField("SYSTEM_UI_FLAG_NOT_GESTURE_CONSUME_WINDOW");

            int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
            flags |= focusKeepTouch.getInt(cls);
            flags |= viewGestureDetect.getInt(cls);
            activity.getWindow().getDecorView().setSystemUiVisibility(flags);
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    public static void setLightNavigationBar(Activity activity, boolean mode){
        View decor = activity.getWindow().getDecorView();
        int ui = decor.getSystemUiVisibility();
        // Only the light-navigation-bar bit changes; all other current flags are kept.
        if (mode) {
            ui = ui | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            ui = ui & (~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        decor.setSystemUiVisibility(ui);
    }


    /**
     * 设置底部导航的颜色
     *
     * @param activity
     * @param targetColor
     */
    public static void setNavigationBarColorCompat(Activity activity, int targetColor) {
        //设置导航栏颜色
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the window to paint the navigation bar
        // color, and clearing the translucent flag above stops that flag from overriding it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setNavigationBarColor(targetColor);
    }

    /**
     * 适配导航栏底部遮挡
     *
     * @param activity
     * @param layout
     */
    public static void adaptLayoutForNavBar(Activity activity, RelativeLayout layout) {
        // VERSION_CODES.O is API 26.
        int magicType = Build.VERSION_CODES.O;
        String productType = XtimeUtils.getProductType();

        // 8.0及以上且产品型号含FE时使用沉浸模式
        if (Build.VERSION.SDK_INT >= magicType && productType.contains("FE")) {
            LockScreenHelper.setImmersiveMode(activity);
            applyHiddenSystemUiFlags(activity);

        } else {
            // The qiku_transparent color resource is used as the navigation bar color, then the
            // layout is extended behind the bar.
            int ringUI = activity.getResources().getColor(R.color.qiku_transparent);
            setNavigationBarColor2(activity, ringUI);

            if (LockScreenHelper.hasNavigationBar() && layout != null) {
                // 动态适配FrameLayout的底部空白,避免被导航栏遮挡
                ViewGroup.LayoutParams rootLayoutParams = layout.getLayoutParams();
                // New FrameLayout params are built from the existing ones so a bottom margin can
                // be set; the margin is the measured bar height, or 0 if it could not be measured.
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(rootLayoutParams);
                param.bottomMargin = getNavigationBarHeight(activity);
                layout.setLayoutParams(param);
            }
        }

    }

    public static void setStatusBarColor(Activity activity, int color) {
        // This does not clear FLAG_TRANSLUCENT_STATUS, unlike setTranslucentStatusBar.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
    }

    /** Dark status bar icons on a light bar when light is true. */
    public static void setLightStatusBar(Activity activity, boolean light) {
        View decor = activity.getWindow().getDecorView();
        // Reading the current flags first keeps all other bits when this one is toggled.
        int ui = decor.getSystemUiVisibility();
        if (light) {
            ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            ui &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(ui);
    }
}
