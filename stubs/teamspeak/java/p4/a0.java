/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package p4;

import com.teamspeak.ts3client.Hooked;
import com.teamspeak.ts3client.jni.Enums;

import java.util.ArrayList;
import java.util.List;

/** The sound player: e plays the sound of an event. */
public class a0 {
    public final List<Enums.SoundEvents> played = new ArrayList<>();

    public void e(Enums.SoundEvents event, y how) {
        if (Hooked.call(this, "e", event, how) != Hooked.ORIGINAL) return;
        played.add(event);
    }
}
