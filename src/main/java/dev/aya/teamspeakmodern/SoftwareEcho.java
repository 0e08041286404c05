package dev.aya.teamspeakmodern;

import de.robv.android.xposed.XposedBridge;

/**
 * Manages one optional native echo-cancellation session, fed with played and captured 16-bit
 * sample buffers. The library is loaded once when the class initialises; if that fails, the reason
 * is logged and no session is ever created. open stores the capture and render rates and, when
 * enabled, creates a session handle, setEnabled creates or destroys it, and render and capture
 * forward samples only while a handle exists. Every instance method is synchronized on the
 * instance, so a session is never destroyed while another thread is inside a native call on it.
 */
final class SoftwareEcho {
    private static final boolean AVAILABLE = load();

    /**
     * Native handle; 0 means no session, and every native call is guarded on it being non-zero.
     */
    private long session;
    private int captureRate;
    private int renderRate;

    static boolean isAvailable() {
        return AVAILABLE;
    }

    private static boolean load() {
        try {
            System.loadLibrary("teamspeakmodern_echo");
            return true;
        } catch (UnsatisfiedLinkError exception) {
            XposedBridge.log("TeamSpeak Modern: software echo cancellation unavailable: "
                    + exception);
            return false;
        }
    }

    /**
     * Closing first releases any existing session, so a call with new rates never keeps a handle
     * made for the old ones.
     */
    synchronized void open(int captureRate, int renderRate, boolean enabled) {
        close();
        this.captureRate = captureRate;
        this.renderRate = renderRate;
        setEnabled(enabled);
    }

    /**
     * Resetting both rates to 0 makes a later setEnabled(true) do nothing until open supplies new
     * rates.
     */
    synchronized void close() {
        setEnabled(false);
        captureRate = 0;
        renderRate = 0;
    }

    /**
     * Enabling while a session already exists is a no-op, and so is enabling with a rate of 0 or
     * without the library; disabling destroys the handle and clears it to 0.
     */
    synchronized void setEnabled(boolean enabled) {
        if (enabled && AVAILABLE && session == 0 && captureRate > 0 && renderRate > 0) {
            session = nativeCreate(captureRate, renderRate);
        } else if (!enabled && session != 0) {
            nativeDestroy(session);
            session = 0;
        }
    }

    /**
     * Each buffer is stamped with System.nanoTime at the moment of the call, alongside the
     * capture-side timestamps, on the same monotonic clock.
     */
    synchronized void render(short[] samples) {
        if (session != 0) {
            nativeRender(session, samples, System.nanoTime());
        }
    }

    /**
     * Besides its own timestamp, the capture path passes the caller's delay value in milliseconds
     * through to the native code unchanged.
     */
    synchronized void capture(short[] samples, int delayMilliseconds) {
        if (session != 0) {
            nativeCapture(session, samples, delayMilliseconds, System.nanoTime());
        }
    }

    private static native long nativeCreate(int captureRate, int renderRate);

    private static native void nativeRender(long session, short[] samples, long nanoTime);

    private static native void nativeCapture(long session, short[] samples, int delayMilliseconds,
                                             long nanoTime);

    private static native void nativeDestroy(long session);
}
