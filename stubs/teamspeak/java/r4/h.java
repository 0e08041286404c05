/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package r4;

import android.widget.EditText;

import com.teamspeak.ts3client.Hooked;

/** The chat screen: h0 is its input, r0 binds the chat shown. */
public class h {
    public final EditText h0;
    public w chat;

    public h(EditText input) { h0 = input; }

    public void r0(w chat) {
        if (Hooked.call(this, "r0", chat) != Hooked.ORIGINAL) return;
        this.chat = chat;
        h0.setEnabled(chat != null);
    }
}
