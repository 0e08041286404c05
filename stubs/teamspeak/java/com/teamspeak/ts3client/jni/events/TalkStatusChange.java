/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.jni.events;

/** A client starts (status 1) or stops (0) talking. */
public class TalkStatusChange {
    private final long connection;
    private final int status;
    private final int client;

    public TalkStatusChange(long connection, int status, int client) {
        this.connection = connection;
        this.status = status;
        this.client = client;
    }

    public long getServerConnectionHandlerID() { return connection; }

    public int getStatus() { return status; }

    public int getClientID() { return client; }
}
