/* Stand-in for the Xposed framework's API (see IXposedHookLoadPackage). */
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
    void initZygote(StartupParam param) throws Throwable;

    final class StartupParam {
        /** Path of the module archive. */
        public String modulePath;
    }
}
