/*
 * Hooks the host app's connection service with Xposed so that its connection notification gains
 * mic, sound and leave buttons, and an optional floating overlay lists who is talking. Event hooks
 * on the service keep the shared session, connection id, own-talk flag and speaker map up to date,
 * and hand their work to the main thread. Each notification button sends a broadcast back to a
 * receiver registered when the service is created. That receiver toggles state and calls refresh,
 * which reposts the decorated notification and redraws the overlay.
 */
package dev.aya.teamspeakmodern;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import static de.robv.android.xposed.XposedHelpers.callMethod;
import static de.robv.android.xposed.XposedHelpers.callStaticMethod;
import static de.robv.android.xposed.XposedHelpers.findAndHookConstructor;
import static de.robv.android.xposed.XposedHelpers.findAndHookMethod;
import static de.robv.android.xposed.XposedHelpers.findClass;
import static de.robv.android.xposed.XposedHelpers.getStaticObjectField;
import static de.robv.android.xposed.XposedHelpers.newInstance;
import static dev.aya.teamspeakmodern.TeamSpeakStyle.dp;
import static dev.aya.teamspeakmodern.TeamSpeakStyle.pad;
import static dev.aya.teamspeakmodern.TeamSpeakStyle.shape;

final class CallControls {
    /**
     * The random suffix makes the action strings differ on each process run, so buttons from an
     * earlier run match no filter; "mic", "sound" and "leave" are appended to it.
     */
    private static final String ACTION = "com.teamspeak.ts3client.MODERN_CALL_" + UUID.randomUUID();
    private final ClassLoader loader;
    private final TeamSpeakStyle style;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps client id to display name in insertion order, so the overlay lists the earliest
     * remaining speakers first.
     */
    private final Map<Integer, String> talking = new LinkedHashMap<>();
    private Object session;
    /**
     * -1 means no tracked connection; clear sets it back to this value.
     */
    private long connection = -1;
    /**
     * Whether the own client is talking, taken from talk-status events.
     */
    private boolean self;
    private Service service;
    /**
     * Last notification returned by the hooked builder; decorate clones it instead of changing it.
     */
    private Notification original;
    private TextView overlay;
    /**
     * Held as one instance so that postDelayed and removeCallbacks refer to the same runnable.
     */
    private final Runnable hide = this::removeOverlay;

    CallControls(ClassLoader loader, TeamSpeakStyle style) {
        this.loader = loader;
        this.style = style;
    }

    Object session() {
        return session;
    }

    void install() {
        SoundEvents.install(loader, style.preferences());
        // Forwards each new connection info's connection and client id to the style, posted so that
        // onStats runs on the main thread.
        findAndHookConstructor("com.teamspeak.ts3client.jni.events.ConnectionInfo", loader,
                long.class, int.class, new XC_MethodHook() {
                    protected void afterHookedMethod(MethodHookParam p) {
                        long id = (long) p.args[0];
                        int client = (int) p.args[1];
                        main.post(() -> style.onStats(id, client));
                    }
                });

        Class<?> service = findClass("com.teamspeak.ts3client.ConnectionBackground", loader);
        findAndHookMethod(service, "onCreate", new XC_MethodHook() {
            protected void afterHookedMethod(MethodHookParam p) {
                // Keeps the service so later hooks can check that events come from this instance,
                // then registers the receiver for the three button actions; from API 33 the
                // not-exported flag stops delivery from other apps.
                CallControls.this.service = (Service) p.thisObject;
                IntentFilter filter = new IntentFilter();
                for (String name : new String[]{"mic", "sound", "leave"}) filter.addAction(ACTION + name);
                if (Build.VERSION.SDK_INT >= 33)
                    CallControls.this.service.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else CallControls.this.service.registerReceiver(receiver, filter);
            }
        });
        findAndHookMethod(service, "onDestroy", new XC_MethodHook() {
            // Runs before the service tears down: state is cleared and the receiver unregistered,
            // and the null service makes the owner check in event reject anything still queued.
            protected void beforeHookedMethod(MethodHookParam p) {
                clear();
                if (CallControls.this.service != null) CallControls.this.service.unregisterReceiver(receiver);
                CallControls.this.service = null;
            }
        });
        // Status 0 on the tracked connection clears everything; only status 4 goes on to look up
        // the session through the service's b. A different session object or id resets per-call
        // state before the refresh.
        event(service, "onConnectionStatusChange", "ConnectStatusChange", e -> {
            int status = (int) callMethod(e, "getNewStatus");
            long id = (long) callMethod(e, "getServerConnectionHandlerID");
            if (status == 0 && connection == id) clear();
            if (status != 4) return;
            Object next = callMethod(this.service, "b", id);
            if (next == null) return;
            if (session != next || connection != id) {
                session = next;
                connection = id;
                resetState();
            }
            refresh();
        });
        event(service, "onTalkStatusChanged", "TalkStatusChange", e -> {
            if (!matches(e)) return;
            int client = (int) callMethod(e, "getClientID");
            boolean talking = (int) callMethod(e, "getStatus") == 1;
            // The own client only changes the push-to-talk display. Others are added with their h
            // name when they start talking, e.g. client 7 gives put(7, name), and are removed when
            // they stop or have no data.
            if (client == (int) callMethod(session, "O")) {
                self = talking;
                updatePtt();
                return;
            }
            Object data = callMethod(callMethod(session, "D"), "c", client);
            if (talking && data != null) this.talking.put(client, (String) callMethod(data, "h"));
            else this.talking.remove(client);
            showSpeakers();
        });
        for (String event : new String[]{
                "ClientMove", "ClientMoveMoved", "ClientMoveTimeout", "ClientKickFromChannel",
                "ClientKickFromServer", "ClientBanFromServer"}) {
            // The ban event class lives in a rare subpackage, so its type string differs from the
            // method suffix. If the own client moved or was removed, all speakers and the overlay
            // are dropped; otherwise only that client is dropped, with a redraw only if it was
            // listed.
            event(service, "on" + event, event.equals("ClientBanFromServer") ? "rare.ClientBanFromServer" : event, e -> {
                if (!matches(e)) return;
                int client = (int) callMethod(e, "getClientID");
                if (client == (int) callMethod(session, "O")) {
                    talking.clear();
                    removeOverlay();
                    self = false;
                    refresh();
                } else if (talking.remove(client) != null) showSpeakers();
            });
        }

        Class<?> helper = findClass("t4.r", loader);
        findAndHookMethod("w.l3", loader, "g", new XC_MethodHook() {
            protected void afterHookedMethod(MethodHookParam p) {
                // Only the builder instance held in the static field n counts. Its result is
                // stored as original and, while a session exists, replaced by the decorated copy.
                if (p.thisObject != getStaticObjectField(helper, "n")) return;
                original = (Notification) p.getResult();
                if (session != null && original != null) p.setResult(decorate());
            }
        });
        // Shared by the mic and sound toggles, so the notification labels follow any change made
        // inside the app.
        XC_MethodHook state = new XC_MethodHook() {
            protected void afterHookedMethod(MethodHookParam p) {
                if (session != null) main.post(CallControls.this::refresh);
            }
        };
        findAndHookMethod("u4.w", loader, "ToggleMicMute", "f5.m1", state);
        findAndHookMethod("com.teamspeak.ts3client.s0", loader, "ToggleSoundMute", "f5.p1", state);
        findAndHookMethod("u4.w", loader, "TogglePTT", "f5.o1", new XC_MethodHook() {
            protected void afterHookedMethod(MethodHookParam p) {
                Object owner = p.thisObject;
                main.post(() -> {
                    // The owner is captured before posting, so only toggles on the tracked session
                    // update the display.
                    if (owner == session) updatePtt();
                });
            }
        });
    }

    /**
     * Hooks the one-argument service method taking the named jni event. The action runs at once
     * when already on the main thread and is posted otherwise; either way it runs only if the
     * hooked instance is still the current service.
     */
    private void event(Class<?> service, String register, String type, Consumer<Object> action) {
        findAndHookMethod(service, register, "com.teamspeak.ts3client.jni.events." + type, new XC_MethodHook() {
            protected void afterHookedMethod(MethodHookParam p) {
                Object owner = p.thisObject;
                Object event = p.args[0];
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    if (CallControls.this.service == owner) action.accept(event);
                } else main.post(() -> {
                    if (CallControls.this.service == owner) action.accept(event);
                });
            }
        });
    }

    private boolean matches(Object event) {
        // False while there is no session; both the event's connection id and the session's U must
        // equal the tracked id.
        return session != null
                && connection == (long) callMethod(event, "getServerConnectionHandlerID")
                && connection == (long) callMethod(session, "U");
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Taps whose connection extra, defaulting to -1, differs from the session's U are
            // ignored, e.g. a button left over from an earlier connection.
            if (session == null || intent.getLongExtra("connection", -1) != (long) callMethod(session, "U")) return;
            String action = intent.getAction();
            if ((ACTION + "leave").equals(action)) {
                // Leaving calls Z0(true) and then s on the session, and returns without a refresh.
                callMethod(session, "Z0", true);
                callMethod(session, "s");
                return;
            }
            if (!(ACTION + "mic").equals(action) && !(ACTION + "sound").equals(action)) return;
            boolean sound = (ACTION + "sound").equals(action);
            // n0 is read before the toggle so the comparison after it can tell whether the value
            // changed.
            boolean was = (boolean) callMethod(session, "n0");
            // Builds an f5.p1 or f5.m1 instance and passes it to the static c of o4.a0.
            callStaticMethod(findClass("o4.a0", loader), "c",
                    newInstance(findClass(sound ? "f5.p1" : "f5.m1", loader)));
            // The sound toggle did not take effect, so apply it to the client directly
            if (sound && was == (boolean) callMethod(session, "n0")) {
                Object api = callMethod(session, "L");
                long id = (long) callMethod(session, "U");
                // The inverted value is written as 1 when was is false and 0 otherwise, flushed,
                // then passed to P0, to the application's m().d, and to bit 1 of the BitSet from
                // H().p.
                callMethod(api, "ts3client_setClientSelfVariableAsInt", id, 6, !was ? 1 : 0);
                callMethod(api, "ts3client_flushClientSelfUpdates", id, "");
                callMethod(session, "P0", !was);
                callMethod(callMethod(service.getApplication(), "m"), "d", !was);
                BitSet state = (BitSet) callMethod(callMethod(session, "H"), "p");
                state.set(1, !was);
            }
            refresh();
        }
    };

    private void clear() {
        // Dropping session and original makes refresh skip the notification and decorate
        // unreachable, and -1 matches no event id.
        session = null;
        connection = -1;
        original = null;
        resetState();
    }

    private void resetState() {
        // Keeps the session but discards the own-talk flag, the speakers, the overlay and the
        // style's call state.
        self = false;
        talking.clear();
        removeOverlay();
        style.resetCall();
    }

    private void updatePtt() {
        // With no session, both muted and keyDown read as false.
        boolean muted = session != null && (boolean) callMethod(session, "m0");
        boolean keyDown = session != null && (boolean) callMethod(session, "r0");
        style.callState(self, muted, keyDown);
    }

    void refresh() {
        updatePtt();
        showSpeakers();
        // The push-to-talk and overlay update always run; the notification is posted under id 1
        // only when service, session and original all exist.
        if (service == null || session == null || original == null) return;
        service.getSystemService(NotificationManager.class).notify(1, decorate());
    }

    private Notification decorate() {
        // Works on a clone so the stored original stays as the host built it. With the
        // call.actions preference off, the plain clone is returned.
        Notification result = original.clone();
        if (!style.preferences().getBoolean("call.actions", true)) return result;
        // Reposting on every refresh would otherwise alert each time.
        result.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        // Labels show the action a tap performs, e.g. "unmute" when m0 is true and "listen" when
        // n0 is true.
        result.actions = new Notification.Action[]{
                action("mic", (boolean) callMethod(session, "m0") ? "unmute" : "mute"),
                action("sound", (boolean) callMethod(session, "n0") ? "listen" : "deafen"),
                action("leave", "leave")};
        Object channel = callMethod(callMethod(session, "A"), "k", callMethod(session, "I"));
        // The text becomes W, a middle dot, then the channel's n, but only when A().k finds a
        // channel for I.
        if (channel != null)
            result.extras.putCharSequence("android.text",
                    String.valueOf(callMethod(session, "W")) + " \u00b7 " + callMethod(channel, "n"));
        return result;
    }

    private Notification.Action action(String name, String string) {
        // Restricted to the host package, and it carries the session's U so the receiver can
        // reject stale taps.
        Intent intent = new Intent(ACTION + name).setPackage(Target.PACKAGE)
                .putExtra("connection", (long) callMethod(session, "U"));
        // Every button uses request code 0; the distinct action strings keep the three
        // PendingIntents apart, and FLAG_UPDATE_CURRENT replaces the connection extra.
        PendingIntent pending = PendingIntent.getBroadcast(service, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action.Builder builder = new Notification.Action.Builder(
                original.getSmallIcon(), style.strings().text("call." + string), pending);
        return builder.build();
    }

    private void showSpeakers() {
        // Cancelling a pending hide first means a speaker who starts again within 350 ms keeps the
        // overlay.
        main.removeCallbacks(hide);
        // The overlay is off by default and needs the draw-over-apps permission; without it, or
        // without a session or service, any existing overlay is removed.
        if (session == null || service == null
                || !style.preferences().getBoolean("call.speakers", false)
                || !Settings.canDrawOverlays(service)) {
            removeOverlay();
            return;
        }
        if (talking.isEmpty()) {
            if (overlay != null) main.postDelayed(hide, 350);
            return;
        }
        // Built lazily on first use; the window wraps its content, and the not-focusable and
        // not-touchable flags let touches pass through. TYPE_APPLICATION_OVERLAY is used from API 26
        // and TYPE_PHONE before it.
        if (overlay == null) {
            overlay = new TextView(service);
            overlay.setTextSize(14);
            overlay.setMaxWidth(dp(overlay, 240));
            overlay.setMaxLines(2);
            overlay.setEllipsize(TextUtils.TruncateAt.END);
            pad(overlay, 14, 8);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = dp(overlay, 12);
            params.y = dp(overlay, 12);
            params.alpha = 0.8f;
            service.getSystemService(WindowManager.class).addView(overlay, params);
        }
        // Colours are set again on each call, so palette changes show on an overlay that already
        // exists.
        overlay.setBackground(shape(overlay, style.palette().card, 16));
        overlay.setTextColor(style.palette().accent);
        // At most two names are shown, followed by a count of the rest, e.g. speakers A, B, C and
        // D give "●  A  ·  B  +2".
        StringBuilder names = new StringBuilder("\u25cf  ");
        int count = 0;
        for (String name : talking.values()) {
            if (count == 2) break;
            if (count++ > 0) names.append("  \u00b7  ");
            names.append(name);
        }
        if (talking.size() > 2) names.append("  +").append(talking.size() - 2);
        overlay.setText(names);
    }

    private void removeOverlay() {
        main.removeCallbacks(hide);
        if (overlay == null) return;
        // The view is removed only while attached; nulling it makes the next showSpeakers build a
        // fresh one.
        if (overlay.getParent() != null)
            service.getSystemService(WindowManager.class).removeView(overlay);
        overlay = null;
    }
}
