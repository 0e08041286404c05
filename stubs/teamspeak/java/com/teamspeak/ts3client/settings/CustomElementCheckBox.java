/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.settings;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** A settings row with a label and a check box at its right. */
public class CustomElementCheckBox extends RelativeLayout {
    public CustomElementCheckBox(Context context, String title) {
        super(context);
        TextView label = new TextView(context);
        label.setText(title);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams end = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        end.addRule(ALIGN_PARENT_RIGHT);
        addView(new CheckBox(context), end);
    }
}
