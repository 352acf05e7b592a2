package com.norrinix.common.utils;

import java.lang.reflect.Method;

public class ReflectionUtils {
    /**
     * Invokes a (possibly hidden) method; returns null when it is missing or throws.
     */
    public static Object invokeMethod(Object target, Class<?> clazz, String name,
                                      Class<?>[] paramTypes, Object[] args) {
        try {
            // getDeclaredMethod finds only methods declared on clazz itself, not inherited ones.
            // Pass a null target for static methods.
            Method method = clazz.getDeclaredMethod(name, paramTypes);
            method.setAccessible(true);
            // A method that returns null, or a void method, also yields null, so null alone does
            // not mean failure.
            return method.invoke(target, args);
        } catch (Exception e) {
            Logger.error("ReflectionUtils", "invokeMethod " + name + ": " + e);
            return null;
        }
    }
}
