/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package v4;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import com.teamspeak.ts3client.Hooked;
import com.teamspeak.ts3client.R;

/** Binds a client row r; e0 is the list's text colour. */
public class l {
    public final View r;
    public final ColorStateList e0;

    public l(View row, ColorStateList text) {
        r = row;
        e0 = text;
    }

    public void r0(u4.b channel, u4.j client) {
        if (Hooked.call(this, "r0", channel, client) != Hooked.ORIGINAL) return;
        TextView name = r.findViewById(R.id.client_name);
        name.setText(client.h());
        name.setTextColor(e0);
    }
}
