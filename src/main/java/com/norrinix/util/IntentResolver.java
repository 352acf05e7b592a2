/*
 * Decides whether an arbitrary string can launch something on the device, and launches it. The
 * string is tried in turn as a URI to view, an intent: URI, a plain action and a flattened
 * component name for activities, and only when none of those resolves, as a service action or
 * component. Each successful lookup is wrapped in a ResolveResult so the start path reuses the
 * exact intent that matched. Lookup failures are logged and turned into null or false rather than
 * thrown to the caller.
 */
package com.norrinix.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.norrinix.common.utils.Logger;

import java.util.List;

public class IntentResolver {

    /**
     * Pairs the intent that resolved with the component it resolved to; startAction only uses the
     * intent.
     */
    private static class ResolveResult {
        Intent intent;
        ComponentName componentName;

        ResolveResult(Intent intent, ComponentName componentName) {
            this.intent = intent;
            this.componentName = componentName;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder("ResolveResult : intent = ");
            b.append(intent).append(", componentName = ").append(componentName);
            return b.toString();
        }
    }

    /**
     * 是否可以启动该action
     */
    public static boolean canHandleAction(Context context, String action) {
        // Same lookup order as startAction, but nothing is started.
        ResolveResult resolveResult = findActivityResult(context, action);
        if (resolveResult == null) {
            resolveResult = findServiceResult(context, action);
        }
        return resolveResult != null;
    }

    /**
     * startAction
     *
     * @return 是否可以成功启动
     */
    public static boolean startAction(Context context, String action) {
        ResolveResult resolveResult = findActivityResult(context, action);
        if (resolveResult != null) {
            try {
                context.startActivity(resolveResult.intent);
                return true;
            } catch (Exception e) {
                Logger.error("startAction Exception: " + e);
            }
        }

        // Services are tried only when no activity matched; an activity that matched but threw on
        // start leaves resolveResult non-null and ends in false.
        if (resolveResult == null) {
            resolveResult = findServiceResult(context, action);
            if (resolveResult != null) {
                try {
                    context.startService(resolveResult.intent);
                    return true;
                } catch (Exception e) {
                    Logger.error("startAction Exception: " + e);
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * 判断action对应的Activity
     */
    private static ResolveResult findActivityResult(Context context, String action) {
        // 1. 处理 Scheme intent
        Uri uri = Uri.parse(action);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the intent start from a non-activity context such as an application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName componentName = resolveActivity(context, intent);
        if (componentName != null) {
            return new ResolveResult(intent, componentName);
        }

        // Strings that are not valid intent URIs throw here; the error is logged and the next
        // interpretation is tried.
        try {
            // 2. 作为 intent URI 解析
            intent = Intent.parseUri(action, Intent.URI_INTENT_SCHEME);
            // After parseUri reads an intent: URI, BROWSABLE is added and component, selector and
            // URI grant flags are cleared, so the string can only reach activities that accept
            // browsable intents by matching and cannot grant URI access.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            componentName = resolveActivity(context, intent);
            if (componentName != null) {
                return new ResolveResult(intent, componentName);
            }
        } catch (Exception e) {
            Logger.error("resolveActivity: " + e);
        }

        // 3. 可能就是一个 Activity 的 action 定义
        intent = new Intent(action);
        // Treats the whole string as an action name; EXCLUDE_FROM_RECENTS keeps the started
        // activity out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        componentName = resolveActivity(context, intent);
        if (componentName != null) {
            return new ResolveResult(intent, componentName);
        }

        try {
            // 4. 可能是一个 ComponentName 的 flatten string
            intent = new Intent();
            // unflattenFromString expects "package/class" and returns null otherwise, leaving an
            // intent with no component.
            intent.setComponent(ComponentName.unflattenFromString(action));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            componentName = resolveActivity(context, intent);
            // Besides resolving, the component's package must also pass isPackageInstalled.
            if (componentName != null && isPackageInstalled(context, componentName.getPackageName())) {
                return new ResolveResult(intent, componentName);
            }
        } catch (Exception e) {
            Logger.error("resolveActivity: " + e);
        }

        return null;
    }

    /**
     * Tries the string as a service action, then as a flattened component; a candidate counts only
     * if resolveServiceIntent finds exactly one match and resolveService then confirms it.
     */
    private static ResolveResult findServiceResult(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            Intent serviceIntent = resolveServiceIntent(context, intent);
            if (serviceIntent == null) {
                intent = new Intent();
                intent.setComponent(ComponentName.unflattenFromString(action));
                serviceIntent = resolveServiceIntent(context, intent);
            }
            if (serviceIntent != null) {
                Logger.debug("resolveService: serviceIntent = " + serviceIntent + ", intent = " + intent);
                ComponentName componentName = resolveService(context, serviceIntent);
                if (componentName != null) {
                    return new ResolveResult(intent, componentName);
                }
            }
        } catch (Exception e) {
            Logger.error("resolveService: " + e);
        }

        return null;
    }

    private static ComponentName resolveActivity(Context context, Intent intent) {
        try {
            PackageManager pm = context.getPackageManager();
            // Returns null when no activity matches the intent.
            ComponentName resolveActivity = intent.resolveActivity(pm);
            return resolveActivity;
        } catch (Exception ignore) {
            Logger.error(" resolveActivityFromIntent " + ignore);
        }
        return null;
    }

    private static ComponentName resolveService(Context context, Intent intent) {
        try {
            PackageManager pm = context.getPackageManager();
            // MATCH_DEFAULT_ONLY limits matches to filters declaring the default category; a null
            // ResolveInfo means no match.
            ResolveInfo info = pm.resolveService(intent, PackageManager.MATCH_DEFAULT_ONLY);
            Logger.debug("resolveServiceFromIntent: info = " + info);
            return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        } catch (Exception ignore) {
            Logger.error(" resolveServiceFromIntent " + ignore);
        }
        return null;
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        try {
            // GET_UNINSTALLED_PACKAGES also finds apps removed with their data kept; an unknown
            // package throws and gives false.
            context.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static Intent resolveServiceIntent(Context ctx, Intent intent) {
        List<ResolveInfo> resolves = ctx.getPackageManager().queryIntentServices(intent, 0);
        // Zero or several matches, e.g. two apps exporting the same action, give null; one match
        // gives a copy of the intent made explicit with that service, leaving the argument
        // unchanged.
        if (null != resolves && resolves.size() == 1) {
            ResolveInfo serviceInfo = resolves.get(0);
            String pkg = serviceInfo.serviceInfo.packageName;
            String cls = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(pkg, cls);
            Intent ret = new Intent(intent);
            ret.setComponent(component);
            return ret;
        }
        return null;
    }
}
