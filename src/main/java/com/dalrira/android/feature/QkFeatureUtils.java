/*
 * Reads flag values by name from the QikuFeature constants and caches each answer in a map guarded
 * by its own lock. Every typed getter funnels into getObjectInner, which checks the cache first
 * and falls back to reflectGet on a miss. Misses are stored as a sentinel and the cache is never
 * cleared, so each name is resolved by reflection at most once.
 */
package com.dalrira.android.feature;

import java.lang.reflect.Field;

public class QkFeatureUtils {
    /**
     * Sentinel stored for names with no readable field; no field value can be this object, so it
     * tells a cached miss apart from an absent key.
     */
    private static final Object OBJ_FAKE_NULL = new Object();
    private static QkArrayMap<String, Object> sFeatureCache = new QkArrayMap<String, Object>();

    public static boolean getBoolean(String name) {
        return (boolean) getObjectInner(name, false);
    }

    public static boolean getBooleanDef(String name, boolean def) {
        return (boolean) getObjectInner(name, def);
    }

    public static String getString(String name) {
        return getStringDef(name, "");
    }

    public static String getStringDef(String name, String def) {
        return (String) getObjectInner(name, def);
    }

    public static int getInt(String name) {
        return getIntDef(name, 0);
    }

    public static int getIntDef(String name, int def) {
        return (int) getObjectInner(name, def);
    }

    private static Object getObjectInner(String name, Object def) {
        synchronized (sFeatureCache) {
            if (sFeatureCache.containsKey(name)) {
                Object obj = sFeatureCache.get(name);
                // The default is never cached, so each caller's own def applies to a cached miss.
                return (obj == OBJ_FAKE_NULL) ? def : obj;
            } else {
                Object obj = reflectGet(name);
                if (obj == null) {
                    sFeatureCache.put(name, OBJ_FAKE_NULL);
                    return def;
                } else {
                    sFeatureCache.put(name, obj);
                    return obj;
                }
            }
        }
    }

    private static Object reflectGet(String name) {
        Class cls = null;
        // Any failure, such as the class not being found, no public field with the name, or an
        // access error, is swallowed and reported as null, which the caller then caches as a miss.
        try {
            cls = Class.forName("com.dalrira.android.feature.QikuFeature");
            if (cls != null) {
                Field field = null;
                field = cls.getField(name);
                if (field != null) {
                    return field.get(cls);
                }
            }
        } catch (Exception ee) {
        }

        return null;
    }
}
