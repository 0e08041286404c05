/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package b5;

import android.content.Context;

import com.teamspeak.ts3client.Hooked;

/** Language files: l returns the XML of the pack with the given tag; the client ships English only. */
public class c {
    public String l(Context context, String tag) {
        Object routed = Hooked.call(this, "l", context, tag);
        if (routed != Hooked.ORIGINAL) return (String) routed;
        return "en".equals(tag) ? "<language><lng>English</lng></language>" : null;
    }
}
