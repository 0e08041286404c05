/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package v4;

import android.content.Context;
import android.content.ContextWrapper;

/** The context the channel list is made in. */
public class c extends ContextWrapper {
    public c(Context base) { super(base); }
}
