/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.jni.events;

/** The reply to a connection info request: the values are ready in the library. */
public class ConnectionInfo {
    public final long connection;
    public final int client;

    public ConnectionInfo(long connection, int client) {
        this.connection = connection;
        this.client = client;
    }
}
