/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.teamspeak.ts3client.jni.events.ClientKickFromChannel;
import com.teamspeak.ts3client.jni.events.ClientKickFromServer;
import com.teamspeak.ts3client.jni.events.ClientMove;
import com.teamspeak.ts3client.jni.events.ClientMoveMoved;
import com.teamspeak.ts3client.jni.events.ClientMoveTimeout;
import com.teamspeak.ts3client.jni.events.ConnectStatusChange;
import com.teamspeak.ts3client.jni.events.TalkStatusChange;
import com.teamspeak.ts3client.jni.events.rare.ClientBanFromServer;

import java.util.HashMap;
import java.util.Map;

import de.robv.android.xposed.XposedHelpers;

/**
 * The service that holds the connections: b gives the session of a connection id, the on* methods
 * take the library's events, and the connection notification is built by t4.r.n.
 */
public class ConnectionBackground extends Service {
    private final Map<Long, u4.w> sessions = new HashMap<>();
    private final s0 sound = new s0();
    public Object overlay;

    @Override
    public void onCreate() {
        if (Hooked.call(this, "onCreate") != Hooked.ORIGINAL) return;
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("connection", "Connection", NotificationManager.IMPORTANCE_LOW));
        t4.r.n = new w.l3(this, "connection", "TeamSpeak");
        o4.a0.b(sound);
    }

    @Override
    public void onDestroy() {
        if (Hooked.call(this, "onDestroy") != Hooked.ORIGINAL) return;
        o4.a0.d(sound);
        for (u4.w session : sessions.values()) o4.a0.d(session);
        sessions.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    public u4.w b(long connection) { return sessions.get(connection); }

    /** Connects: the session joins the event bus, the overlay is made and status 4 is reported. */
    public u4.w connect(long connection, int self, String server, String uniqueId) {
        u4.w session = new u4.w(this, connection, self, server, uniqueId);
        sessions.put(connection, session);
        o4.a0.b(session);
        overlay = XposedHelpers.newInstance(t4.o.class, this, session,
            PreferenceManager.getDefaultSharedPreferences(this));
        startForeground(1, t4.r.n.g());
        onConnectionStatusChange(new ConnectStatusChange(connection, 4));
        return session;
    }

    public void onConnectionStatusChange(ConnectStatusChange e) {
        if (Hooked.call(this, "onConnectionStatusChange", e) != Hooked.ORIGINAL) return;
        if (e.getNewStatus() != 0) return;
        u4.w session = sessions.remove(e.getServerConnectionHandlerID());
        if (session != null) o4.a0.d(session);
        if (sessions.isEmpty()) stopForeground(STOP_FOREGROUND_REMOVE);
    }

    public void onTalkStatusChanged(TalkStatusChange e) { Hooked.call(this, "onTalkStatusChanged", e); }

    public void onClientMove(ClientMove e) { Hooked.call(this, "onClientMove", e); }

    public void onClientMoveMoved(ClientMoveMoved e) { Hooked.call(this, "onClientMoveMoved", e); }

    public void onClientMoveTimeout(ClientMoveTimeout e) { Hooked.call(this, "onClientMoveTimeout", e); }

    public void onClientKickFromChannel(ClientKickFromChannel e) { Hooked.call(this, "onClientKickFromChannel", e); }

    public void onClientKickFromServer(ClientKickFromServer e) { Hooked.call(this, "onClientKickFromServer", e); }

    public void onClientBanFromServer(ClientBanFromServer e) { Hooked.call(this, "onClientBanFromServer", e); }
}
