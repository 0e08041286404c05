/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.settings.badges;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The badges row of the settings page. */
public class x extends LinearLayout {
    public x(Context context, String title) {
        super(context);
        TextView label = new TextView(context);
        label.setText(title);
        addView(label);
    }
}
