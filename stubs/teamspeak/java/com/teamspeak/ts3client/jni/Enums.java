/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.jni;

public final class Enums {
    private Enums() { }

    /** The events the client plays a sound for. */
    public enum SoundEvents {
        CLIENT_CONNECTION_CONNECTED, CLIENT_MOVED_CURRENT_CHANNEL, CLIENT_SWITCHED_OTHER_CHANNEL,
        CHAT_SENT_MESSAGE, CHAT_RECEIVED_PRIVATE_CLIENT, CHAT_RECEIVED_CHANNEL, SOUND_CAPTURE_MUTED,
        SPECIAL_MIC_CLICK_ON, OTHER_RECEIVED_POKE, CONNECTION_LOST, SERVER_GROUP_ASSIGNED,
        CHANNEL_TALK_POWER_GRANTED, SERVER_ERROR
    }
}
