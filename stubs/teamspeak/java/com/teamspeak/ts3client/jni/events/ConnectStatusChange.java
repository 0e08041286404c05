/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.jni.events;

/** A connection's new status; 4 is connected, 0 disconnected. */
public class ConnectStatusChange {
    private final long connection;
    private final int status;

    public ConnectStatusChange(long connection, int status) {
        this.connection = connection;
        this.status = status;
    }

    public long getServerConnectionHandlerID() { return connection; }

    public int getNewStatus() { return status; }
}
