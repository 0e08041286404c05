/*
 * Shows a one-line connection readout above a layout found by id, refreshed by polling while the
 * strip is on screen, its window is focused and a call session exists. run asks for connection
 * info every three seconds and remembers which session, connection and client it asked about.
 * receive accepts a reply only when all three still match, then reads ping and three double
 * variables through the session's library object and formats them. An expiry clears the line when
 * no matching reply arrives within two poll periods, and stop resets all request state whenever
 * the strip becomes inactive.
 */
package dev.aya.teamspeakmodern;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.robv.android.xposed.XposedHelpers;

import java.util.Locale;

final class NetworkStrip extends TextView implements Runnable {
    private static final long POLL_MS = 3000L;
    private final TeamSpeakStyle style;
    /**
     * Clears the readout; posted after each accepted reply and cancelled by the next one.
     */
    private final Runnable expire = () -> setText("");
    private Object requestedSession;
    /**
     * -1 marks that no request is pending; stop resets it to this.
     */
    private long requested = -1;
    private int client;

    NetworkStrip(View base, TeamSpeakStyle style) {
        super(base.getContext());
        this.style = style;
        setTextSize(13);
        setGravity(Gravity.CENTER);
        TeamSpeakStyle.pad(this, 8, 6);
        // The strip is inserted as the first child of that view's parent, which must be a
        // LinearLayout, at full width and wrapping its height.
        LinearLayout stack = (LinearLayout) base.findViewById(Target.CHANNEL_LIST).getParent();
        stack.addView(this, 0, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        update();
    }

    /**
     * Recolors from the current palette, hides the strip unless the call.network preference is on,
     * and restarts polling from a cleared state.
     */
    void update() {
        stop();
        setTextColor(style.palette().secondary);
        setBackgroundColor(style.palette().surface);
        setVisibility(style.preferences().getBoolean("call.network", false)
                ? View.VISIBLE : View.GONE);
        schedule();
    }

    private boolean active() {
        // A GONE strip fails isShown, so a disabled preference also stops polling.
        return isAttachedToWindow() && isShown() && hasWindowFocus()
                && style.calls.session() != null;
    }

    private void stop() {
        removeCallbacks(this);
        removeCallbacks(expire);
        requestedSession = null;
        requested = -1;
        setText("");
    }

    private void schedule() {
        // Posts one immediate run when active; otherwise everything is cleared.
        removeCallbacks(this);
        if (active()) post(this);
        else stop();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Guards calls that arrive before the constructor has assigned style.
        if (style == null) return;
        if (focused) schedule();
        else stop();
    }

    @Override
    protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (style != null) schedule();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    public void run() {
        if (!active()) {
            stop();
            return;
        }
        Object session = style.calls.session();
        long connection = (Long) XposedHelpers.callMethod(session, "U");
        int currentClient = (Integer) XposedHelpers.callMethod(session, "O");
        // A change of session, connection or client clears the text and any pending expiry before
        // the new target is recorded.
        if (session != requestedSession || connection != requested || currentClient != client)
            stop();
        requestedSession = session;
        requested = connection;
        client = currentClient;
        Object lib = XposedHelpers.callMethod(session, "L");
        int status = (Integer) XposedHelpers.callMethod(lib,
                "ts3client_requestConnectionInfo", connection, client, "");
        // A nonzero status clears the state, yet the next poll is still posted, so the request is
        // retried and that run records the target afresh.
        if (status != 0) stop();
        postDelayed(this, POLL_MS);
    }

    void receive(long connection, int targetClient) {
        Object session = style.calls.session();
        // Replies are dropped unless they match the last request and also the session's current
        // values.
        if (!active() || session != requestedSession || connection != requested
                || targetClient != client || connection != ((Long) XposedHelpers.callMethod(session, "U"))
                || targetClient != ((Integer) XposedHelpers.callMethod(session, "O"))) return;
        removeCallbacks(expire);
        // Text survives two poll periods, 6000 ms, without a new matching reply.
        postDelayed(expire, POLL_MS * 2);
        Object lib = XposedHelpers.callMethod(session, "L");
        long ping = (Long) XposedHelpers.callMethod(lib,
                "ts3client_getConnectionVariableAsUInt64", connection, client, 0);
        double spread = metric(lib, 1), down = metric(lib, 28), up = metric(lib, 32);
        setText(String.format(Locale.ROOT,
                "%d ± %.1f ms     ↑ %.2f%%     ↓ %.2f%%",
                ping, spread, up, down));
    }

    private double metric(Object lib, int variable) {
        double value = (Double) XposedHelpers.callMethod(lib,
                "ts3client_getConnectionVariableAsDouble", requested, client, variable);
        // Every variable except 1 is scaled by 100 to print as a percentage, so 0.0125 becomes
        // 1.25.
        return variable == 1 ? value : value * 100;
    }
}
