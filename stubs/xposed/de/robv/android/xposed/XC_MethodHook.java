/* Stand-in for the Xposed framework's API (see IXposedHookLoadPackage). */
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.Map;

/**
 * Hooks take no priority in this stub, so they run in the order they were registered, unlike
 * Xposed, where priority sets that order.
 */
public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable { }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable { }

    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        /** Set by setResult or setThrowable: the original member is then skipped. */
        boolean returnEarly;
        private final Map<String, Object> extras = new HashMap<>();

        public Object getResult() { return result; }

        public void setResult(Object result) {
            this.result = result;
            throwable = null;
            returnEarly = true;
        }

        public Throwable getThrowable() { return throwable; }

        public boolean hasThrowable() { return throwable != null; }

        public void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            result = null;
            returnEarly = true;
        }

        public Object getObjectExtra(String key) { return extras.get(key); }

        public void setObjectExtra(String key, Object value) { extras.put(key, value); }
    }
}
