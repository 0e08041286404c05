/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.settings;

import android.content.Context;

/** A settings row that opens a choice. */
public class t extends j2 {
    public t(Context context, String... texts) { super(context, texts); }
}
