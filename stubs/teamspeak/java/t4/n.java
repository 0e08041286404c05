/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package t4;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.teamspeak.ts3client.Hooked;

/** Touch handler of the overlay A: talks while held, a double tap locks it on, a tap unlocks. */
public class n implements View.OnTouchListener {
    public final o A;

    public n(o overlay) { A = overlay; }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Object routed = Hooked.call(this, "onTouch", view, event);
        if (routed != Hooked.ORIGINAL) return (Boolean) routed;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            A.e = !A.e && A.d != 0 && event.getEventTime() - A.d < ViewConfiguration.getDoubleTapTimeout();
            A.d = event.getEventTime();
            A.f = true;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            A.f = A.e;
        }
        return true;
    }
}
