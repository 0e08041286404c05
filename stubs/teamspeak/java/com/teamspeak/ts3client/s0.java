/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client;

/** Subscriber for the sound toggle event; it toggles nothing until a connection registers it. */
public class s0 {
    public void ToggleSoundMute(f5.p1 event) { }
}
