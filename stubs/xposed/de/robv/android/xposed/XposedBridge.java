/* Stand-in for the Xposed framework's API (see IXposedHookLoadPackage). */
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() { }

    public static void log(String text) { Log.i("Xposed", text); }

    public static void hookMethod(Member member, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(member, key -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** Forgets every hook, as a new process of the host starts without them. */
    public static void unhookAll() { HOOKS.clear(); }

    /**
     * Runs the before-hooks in order until one sets a result or throwable, then the member itself
     * unless one did, then the after-hooks of those that ran, last first.
     */
    static Object invoke(Member member, Object thisObject, Object[] args) {
        List<XC_MethodHook> hooks = HOOKS.getOrDefault(member, List.of());
        // On a device an override reaches a hooked method through its super call; here the hooks of
        // the nearest hooked method it overrides run around it.
        for (Class<?> type = member.getDeclaringClass().getSuperclass();
             hooks.isEmpty() && member instanceof Method && type != null; type = type.getSuperclass()) {
            try {
                hooks = HOOKS.getOrDefault(type.getDeclaredMethod(member.getName(),
                    ((Method) member).getParameterTypes()), List.of());
            } catch (NoSuchMethodException error) {
                // Not declared at this level; look further up.
            }
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = member;
        param.thisObject = thisObject;
        param.args = args;
        int ran = 0;
        while (ran < hooks.size() && !param.returnEarly) {
            try {
                hooks.get(ran++).beforeHookedMethod(param);
            } catch (Throwable error) {
                throw new RuntimeException("before hook of " + member + " failed", error);
            }
        }
        if (!param.returnEarly) {
            try {
                if (member instanceof Method) {
                    param.setResult(((Method) member).invoke(thisObject, param.args));
                } else {
                    param.thisObject = ((Constructor<?>) member).newInstance(param.args);
                    param.setResult(null);
                }
            } catch (InvocationTargetException error) {
                param.setThrowable(error.getCause());
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
        while (ran > 0) {
            try {
                hooks.get(--ran).afterHookedMethod(param);
            } catch (Throwable error) {
                throw new RuntimeException("after hook of " + member + " failed", error);
            }
        }
        if (param.hasThrowable()) {
            Throwable thrown = param.getThrowable();
            if (thrown instanceof RuntimeException) throw (RuntimeException) thrown;
            if (thrown instanceof Error) throw (Error) thrown;
            throw new RuntimeException(thrown);
        }
        return member instanceof Constructor ? param.thisObject : param.getResult();
    }
}
