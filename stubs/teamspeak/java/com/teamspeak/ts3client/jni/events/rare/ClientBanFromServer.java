/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.jni.events.rare;

import com.teamspeak.ts3client.jni.events.ClientMove;

public class ClientBanFromServer extends ClientMove {
    public ClientBanFromServer(long connection, int client) { super(connection, client); }
}
