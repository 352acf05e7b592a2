/*
 * Wraps Java reflection so that callers can load classes, build objects, read and write fields,
 * and call methods by name without handling checked exceptions; caught exceptions are logged and
 * turned into null or false. The overloads that take a class name resolve it with forName, and
 * those that take a Class cast it to Object. Each operation then funnels into one core method,
 * where an Object that is itself a Class selects that class's static members. Overloads with
 * defValue return it whenever the core yields null, including when the reflected member itself
 * holds or returns null.
 */
package qiku.xtime.ui.showring;

import android.os.SystemProperties;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil {
    private static final String TAG = "ReflectUtil";

    /**
     * A null or empty name returns null without any lookup. Otherwise Class.forName loads and
     * initializes the class, which runs its static initializers; a ClassNotFoundException is
     * logged and null is returned, and every String-taking overload below passes that null on.
     */
    public static Class<?> forName(String className) {
        if (className == null || className.length() == 0) {
            return null;
        }
        Class<?> cls = null;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "e=" + e);
        }
        return cls;
    }

    /**
     * A null array counts as length 0, so (null, null) reaches getConstructor and selects the
     * public no-argument constructor. Mismatched lengths, such as two types and one argument,
     * return null before any lookup. getConstructor finds only public constructors with exactly
     * these types, and an exception thrown inside the constructor arrives wrapped in
     * InvocationTargetException, is logged, and yields null.
     */
    public static Object newInstance(Class<?> cls, Class<?>[] parameterTypes, Object[] initargs) {
        int lenType = (parameterTypes == null) ? 0 : parameterTypes.length;
        int lenArgs = (initargs != null) ? initargs.length : 0;
        if (cls == null || lenType != lenArgs) {
            return null;
        }

        Object obj = null;
        try {
            Constructor<?> con = cls.getConstructor(parameterTypes);
            obj = con.newInstance(initargs);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "e=" + e);
        } catch (InstantiationException e) {
            Log.e(TAG, "e=" + e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "e=" + e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "e=" + e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "e=" + e);
        }
        return obj;
    }

    /**
     * Parameter types are taken from each argument's runtime class. An Integer argument therefore
     * looks for a constructor declared with Integer rather than int, and a String argument misses
     * one declared with Object. Such misses end in NoSuchMethodException and null. A null element
     * makes getClass throw a NullPointerException, which reaches the caller.
     */
    public static Object newInstance(Class<?> cls, Object[] initargs) {
        Class<?>[] parameterTypes = null;
        if (initargs != null && initargs.length > 0) {
            parameterTypes = new Class<?>[initargs.length];
            for (int i = 0, len = initargs.length; i < len; ++i) {
                parameterTypes[i] = initargs[i].getClass();
            }
        }
        return newInstance(cls, parameterTypes, initargs);
    }

    public static Object newInstance(String className, Class<?>[] parameterTypes, Object[] initargs) {
        return newInstance(forName(className), parameterTypes, initargs);
    }

    public static Object newInstance(String className, Object[] initargs) {
        return newInstance(forName(className), initargs);
    }

    /**
     * getDeclaredField sees only fields declared by this exact class, not inherited ones, and
     * setAccessible is never called. A private field read from outside its class therefore throws
     * IllegalAccessException and yields null. A null result cannot be told apart from a field that
     * holds null.
     */
    public static Object getField(Object obj, String name) {
        if (obj == null || name == null || name.length() == 0) {
            return null;
        }
        Class<?> cls = (obj instanceof Class<?>) ? (Class<?>) obj : obj.getClass();
        Field field = null;
        Object value = null;
        try {
            field = cls.getDeclaredField(name);
            if (field != null) {
                value = field.get(obj);
            }
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "e=" + e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "e=" + e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "e=" + e);
        }
        return value;
    }

    /**
     * defValue also replaces a field whose actual value is null, not just a failed lookup.
     */
    public static Object getField(Object obj, String name, Object defValue) {
        Object value = getField(obj, name);
        return (value == null) ? defValue : value;
    }

    /**
     * The cast to Object picks the core overload; without it, this call would resolve back to this
     * same method and recurse.
     */
    public static Object getField(Class<?> cls, String name) {
        return getField((Object) cls, name);
    }

    public static Object getField(Class<?> cls, String name, Object defValue) {
        return getField((Object) cls, name, defValue);
    }

    public static Object getField(String className, String name) {
        return getField(forName(className), name);
    }

    public static Object getField(String className, String name, Object defValue) {
        return getField(forName(className), name, defValue);
    }

    /**
     * This uses the same lookup as getField and returns true only after set completes. A final
     * field, a value of the wrong type, or null for a primitive field makes set throw; the
     * exception is logged and the method returns false.
     */
    public static boolean setField(Object obj, String name, Object value) {
        if (obj == null || name == null || name.length() == 0) {
            return false;
        }
        Class<?> cls = (obj instanceof Class<?>) ? (Class<?>) obj : obj.getClass();
        boolean setted = false;
        Field field = null;

        try {
            field = cls.getDeclaredField(name);
            if (field != null) {
                field.set(obj, value);
                setted = true;
            }
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "e=" + e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "e=" + e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "e=" + e);
        }
        return setted;
    }

    public static boolean setField(Class<?> cls, String name, Object value) {
        return setField((Object) cls, name, value);
    }

    public static boolean setField(String className, String name, Object value) {
        return setField(forName(className), name, value);
    }

    /**
     * Argument types are inferred from runtime classes here too, so a method declared with a
     * primitive or supertype parameter is not found and the result is null.
     */
    public static Object invokeMethod(Object obj, String name, Object[] args) {
        Class<?>[] parameterTypes = null;
        if (args != null && args.length > 0) {
            parameterTypes = new Class<?>[args.length];
            for (int i = 0, len = args.length; i < len; ++i) {
                parameterTypes[i] = args[i].getClass();
            }
        }
        return invokeMethod(obj, name, parameterTypes, args);
    }

    /**
     * Method.invoke returns null for a void method, so such a call always comes back as defValue.
     */
    public static Object invokeMethod(Object obj, String name, Object[] args, Object defValue) {
        Object value = invokeMethod(obj, name, args);
        return (value == null) ? defValue : value;
    }

    /**
     * Unlike the field helpers, getMethod finds public methods, inherited ones included. When obj
     * is a Class, invoke ignores it for static methods. An instance method reached this way fails
     * with IllegalArgumentException and yields null, the same result as a call that really
     * returned null.
     */
    public static Object invokeMethod(Object obj, String name, Class<?>[] parameterTypes,
            Object[] args) {
        int lenType = (parameterTypes == null) ? 0 : parameterTypes.length;
        int lenArgs = (args != null) ? args.length : 0;
        if (obj == null || name == null || name.length() == 0 || lenType != lenArgs) {
            return null;
        }

        Class<?> cls = (obj instanceof Class<?>) ? (Class<?>) obj : obj.getClass();
        Object result = null;

        try {
            Method method = cls.getMethod(name, parameterTypes);
            if (method != null) {
                result = method.invoke(obj, args);
            }
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "e=" + e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "e=" + e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "e=" + e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "e=" + e);
        }
        return result;
    }

    public static Object invokeMethod(Object obj, String name, Class<?>[] parameterTypes,
            Object[] args, Object defValue) {
        Object value = invokeMethod(obj, name, parameterTypes, args);
        return (value == null) ? defValue : value;
    }

    public static Object invokeMethod(Class<?> cls, String name, Object[] args) {
        return invokeMethod((Object) cls, name, args);
    }

    public static Object invokeMethod(Class<?> cls, String name, Object[] args, Object defValue) {
        return invokeMethod((Object) cls, name, args, defValue);
    }

    public static Object invokeMethod(Class<?> cls, String name, Class<?>[] parameterTypes,
            Object[] args) {
        return invokeMethod((Object) cls, name, parameterTypes, args);
    }

    public static Object invokeMethod(Class<?> cls, String name, Class<?>[] parameterTypes,
            Object[] args, Object defValue) {
        return invokeMethod((Object) cls, name, parameterTypes, args, defValue);
    }

    public static Object invokeMethod(String className, String name, Object[] args) {
        return invokeMethod(forName(className), name, args);
    }

    public static Object invokeMethod(String className, String name, Object[] args, Object defValue) {
        return invokeMethod(forName(className), name, args, defValue);
    }

    public static Object invokeMethod(String className, String name, Class<?>[] parameterTypes,
            Object[] args) {
        return invokeMethod(forName(className), name, parameterTypes, args);
    }

    public static Object invokeMethod(String className, String name, Class<?>[] parameterTypes,
            Object[] args, Object defValue) {
        return invokeMethod(forName(className), name, parameterTypes, args, defValue);
    }

    /**
     * 判断国内版或海外版
     * 
     * @return true, 海外版 false, 国内版
     */
    public static boolean isAbroad() {
        // getInt falls back to 0 when the property is missing or does not parse as a number, so
        // such devices return false. Any nonzero value, including a negative one, returns true.
        return SystemProperties.getInt("persist.qiku.operators.isabroad", 0) != 0;
    }

}
