/* Stand-in for the Xposed framework's API (see IXposedHookLoadPackage). */
package de.robv.android.xposed;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XposedHelpers {
    private XposedHelpers() { }

    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException error) {
            // A missing class gives NoClassDefFoundError in this stub, unlike Xposed, which throws
            // its own XposedHelpers.ClassNotFoundError.
            throw new NoClassDefFoundError(className);
        }
    }

    /** The last value is the callback; the ones before it are parameter classes or class names. */
    public static void findAndHookMethod(Class<?> type, String name, Object... typesAndCallback) {
        // Nothing is returned here, unlike Xposed, whose findAndHookMethod gives back an Unhook
        // for the new hook.
        try {
            hook(type.getDeclaredMethod(name, types(type.getClassLoader(), typesAndCallback)),
                typesAndCallback);
        } catch (NoSuchMethodException error) {
            throw new NoSuchMethodError(type.getName() + "#" + name);
        }
    }

    public static void findAndHookMethod(String className, ClassLoader classLoader, String name,
        Object... typesAndCallback) {
        findAndHookMethod(findClass(className, classLoader), name, typesAndCallback);
    }

    public static void findAndHookConstructor(String className, ClassLoader classLoader,
        Object... typesAndCallback) {
        Class<?> type = findClass(className, classLoader);
        try {
            hook(type.getDeclaredConstructor(types(classLoader, typesAndCallback)), typesAndCallback);
        } catch (NoSuchMethodException error) {
            throw new NoSuchMethodError(className + "#<init>");
        }
    }

    public static Object callMethod(Object object, String name, Object... args) {
        // The first acceptable overload that getDeclaredMethods lists is called, not the most
        // specific one Xposed picks, and hooks run only because the call goes through
        // XposedBridge.invoke.
        return XposedBridge.invoke(bestMatch(object.getClass(), name, args), object, args);
    }

    public static Object callStaticMethod(Class<?> type, String name, Object... args) {
        return XposedBridge.invoke(bestMatch(type, name, args), null, args);
    }

    public static Object newInstance(Class<?> type, Object... args) {
        return XposedBridge.invoke(bestMatch(type, "<init>", args), null, args);
    }

    public static Object getObjectField(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (IllegalAccessException error) {
            // An inaccessible field gives IllegalStateException in this stub, unlike Xposed, which
            // throws IllegalAccessError.
            throw new IllegalStateException(error);
        }
    }

    public static boolean getBooleanField(Object object, String name) {
        return (Boolean) getObjectField(object, name);
    }

    public static Object getStaticObjectField(Class<?> type, String name) {
        try {
            return field(type, name).get(null);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    public static void setObjectField(Object object, String name, Object value) {
        try {
            field(object.getClass(), name).set(object, value);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    public static void setIntField(Object object, String name, int value) {
        setObjectField(object, name, value);
    }

    public static void setLongField(Object object, String name, long value) {
        setObjectField(object, name, value);
    }

    private static void hook(Executable member, Object[] typesAndCallback) {
        member.setAccessible(true);
        // A last argument that is no callback fails here with ClassCastException, unlike Xposed's
        // IllegalArgumentException.
        XposedBridge.hookMethod(member,
            (XC_MethodHook) typesAndCallback[typesAndCallback.length - 1]);
    }

    private static Class<?>[] types(ClassLoader classLoader, Object[] typesAndCallback) {
        Class<?>[] types = new Class<?>[typesAndCallback.length - 1];
        for (int i = 0; i < types.length; i++) {
            Object type = typesAndCallback[i];
            types[i] = type instanceof Class ? (Class<?>) type : findClass((String) type, classLoader);
        }
        return types;
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // Looked up in the superclass next.
            }
        }
        throw new NoSuchFieldError(type.getName() + "#" + name);
    }

    /** The first member, from the class itself upwards, whose parameters accept the arguments. */
    private static Member bestMatch(Class<?> type, String name, Object[] args) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            List<Executable> candidates = new ArrayList<>(Arrays.asList(current.getDeclaredMethods()));
            if (name.equals("<init>")) candidates = Arrays.asList(current.getDeclaredConstructors());
            for (Executable candidate : candidates) {
                if ((candidate instanceof Method && !candidate.getName().equals(name))
                    || !accepts(candidate.getParameterTypes(), args)) continue;
                candidate.setAccessible(true);
                return candidate;
            }
            if (name.equals("<init>")) break;
        }
        throw new NoSuchMethodError(type.getName() + "#" + name + Arrays.toString(args));
    }

    private static boolean accepts(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) return false;
        for (int i = 0; i < args.length; i++) {
            Class<?> parameter = parameters[i];
            if (args[i] == null ? parameter.isPrimitive() : !box(parameter).isInstance(args[i])) return false;
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }
}
