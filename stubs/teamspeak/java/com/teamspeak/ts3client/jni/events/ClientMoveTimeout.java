/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.jni.events;

public class ClientMoveTimeout extends ClientMove {
    public ClientMoveTimeout(long connection, int client) { super(connection, client); }
}
