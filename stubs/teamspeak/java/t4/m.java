/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package t4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teamspeak.ts3client.Hooked;

/** Receives the talk state for the overlay a (extra "talking"). */
public class m extends BroadcastReceiver {
    public final o a;

    public m(o overlay) { a = overlay; }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Hooked.call(this, "onReceive", context, intent) != Hooked.ORIGINAL) return;
        a.f = intent.getBooleanExtra("talking", a.f);
    }
}
