/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package t4;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.WindowManager;
import android.widget.ImageView;

import com.teamspeak.ts3client.R;

/**
 * The floating push-to-talk overlay: image i in window manager h with layout j. f is true while
 * talking, e while locked on; d is the time of the last press, a second press within the double
 * tap time locks the overlay on.
 */
public class o {
    public long d;
    public boolean e;
    public boolean f;
    public final WindowManager h;
    public final ImageView i;
    public final WindowManager.LayoutParams j;
    public final m receiver = new m(this);

    public o(Context context, u4.w session, SharedPreferences preferences) {
        h = context.getSystemService(WindowManager.class);
        i = new ImageView(context);
        i.setImageResource(R.drawable.ic_talk);
        i.setOnTouchListener(new n(this));
        j = new WindowManager.LayoutParams(preferences.getInt("overlay_size", 160),
            preferences.getInt("overlay_size", 160), WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    }
}
