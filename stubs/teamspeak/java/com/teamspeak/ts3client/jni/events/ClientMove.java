/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.jni.events;

/** A client left its channel; the subclasses tell why. */
public class ClientMove {
    private final long connection;
    private final int client;

    public ClientMove(long connection, int client) {
        this.connection = connection;
        this.client = client;
    }

    public long getServerConnectionHandlerID() { return connection; }

    public int getClientID() { return client; }
}
