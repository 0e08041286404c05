/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client;

import android.app.Application;

public class Ts3Application extends Application {
    public boolean soundMuted;

    /** The audio settings holder; here the application itself. */
    public Ts3Application m() { return this; }

    public void d(boolean muted) { soundMuted = muted; }
}
