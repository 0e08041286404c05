/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.jni;

import android.os.Handler;
import android.os.Looper;

import com.teamspeak.ts3client.jni.events.ConnectionInfo;

import java.util.HashMap;
import java.util.Map;

import de.robv.android.xposed.XposedHelpers;

/**
 * The client library for one connection: the own client's variables, flushed on request, and the
 * connection variables the server last reported (set through setConnectionVariable).
 */
public class Ts3Jni {
    private final long connection;
    private final Map<Integer, Integer> pending = new HashMap<>();
    public final Map<Integer, Integer> self = new HashMap<>();
    private final Map<Integer, Number> variables = new HashMap<>();

    public Ts3Jni(long connection) { this.connection = connection; }

    public int ts3client_setClientSelfVariableAsInt(long id, int flag, int value) {
        if (id != connection) return 1;
        pending.put(flag, value);
        return 0;
    }

    public int ts3client_flushClientSelfUpdates(long id, String returnCode) {
        if (id != connection) return 1;
        self.putAll(pending);
        pending.clear();
        return 0;
    }

    /** Answers with a ConnectionInfo event on the main thread, as the library's callback does. */
    public int ts3client_requestConnectionInfo(long id, int client, String returnCode) {
        if (id != connection) return 1;
        new Handler(Looper.getMainLooper()).post(() -> XposedHelpers.newInstance(ConnectionInfo.class, id, client));
        return 0;
    }

    public Long ts3client_getConnectionVariableAsUInt64(long id, int client, int variable) {
        return id == connection ? variables.getOrDefault(variable, 0L).longValue() : 0L;
    }

    public Double ts3client_getConnectionVariableAsDouble(long id, int client, int variable) {
        return id == connection ? variables.getOrDefault(variable, 0.0).doubleValue() : 0.0;
    }

    public void setConnectionVariable(int variable, Number value) { variables.put(variable, value); }
}
