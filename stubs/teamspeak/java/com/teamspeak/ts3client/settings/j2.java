/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.settings;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A settings row: a title and, if given, a summary under it. */
public class j2 extends LinearLayout {
    public j2(Context context, String... texts) {
        super(context);
        setOrientation(VERTICAL);
        for (String text : texts) {
            TextView view = new TextView(context);
            view.setText(text);
            addView(view);
        }
    }
}
