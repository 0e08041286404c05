/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.customs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The channel tree list; C1 scrolls to a row. */
public class ChannelTree extends ListView {
    public int scrolledTo = -1;

    public ChannelTree(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public void C1(int position) {
        scrolledTo = position;
        setSelection(position);
    }
}
