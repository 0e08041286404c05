/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.settings.badges;

import com.teamspeak.ts3client.settings.t;

/** The badges row of the settings page. */
public class x extends t {
    public x(android.content.Context context, String title) { super(context, title); }
}
