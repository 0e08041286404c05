/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.settings;

import android.content.Context;
import android.widget.TextView;

/** A section header of the settings page. */
public class s extends TextView {
    public s(Context context, String title) {
        super(context);
        setText(title);
    }
}
