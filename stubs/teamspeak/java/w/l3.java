/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package w;

import android.app.Notification;
import android.content.Context;

import com.teamspeak.ts3client.Hooked;

/** A notification builder: g builds it. */
public class l3 {
    private final Notification.Builder builder;

    public l3(Context context, String channel, String title) {
        builder = new Notification.Builder(context, channel).setContentTitle(title)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now);
    }

    public Notification g() {
        Object routed = Hooked.call(this, "g");
        if (routed != Hooked.ORIGINAL) return (Notification) routed;
        return builder.build();
    }
}
