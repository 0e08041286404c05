/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package e5;

import android.view.Menu;
import android.view.MenuItem;

import com.teamspeak.ts3client.Hooked;
import com.teamspeak.ts3client.R;

/** Toolbar menus: b fills the menu of a screen; every screen has the audio item 10001. */
public class o {
    private final android.content.Context context;

    public o(android.content.Context context) { this.context = context; }

    public void b(Menu menu, int screen) {
        if (Hooked.call(this, "b", menu, screen) != Hooked.ORIGINAL) return;
        menu.add(0, 10001, 0, "Audio").setIcon(context.getDrawable(R.drawable.ic_talk))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
}
