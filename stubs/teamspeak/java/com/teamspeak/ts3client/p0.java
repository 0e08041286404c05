/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client;

import android.view.MotionEvent;
import android.view.View;

/** Touch handler of the in-app push-to-talk button: talks while held. */
public class p0 implements View.OnTouchListener {
    public int lastAction = -1;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Object routed = Hooked.call(this, "onTouch", view, event);
        if (routed != Hooked.ORIGINAL) return (Boolean) routed;
        lastAction = event.getActionMasked();
        view.setPressed(lastAction == MotionEvent.ACTION_DOWN);
        return true;
    }
}
