/*
 * Stand-in for the Xposed framework's API, which no registry serves: only the members that the
 * module calls. XposedBridge records hooks and runs them when a hooked member is invoked through
 * XposedHelpers (callMethod, callStaticMethod, newInstance).
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) throws Throwable;
}
