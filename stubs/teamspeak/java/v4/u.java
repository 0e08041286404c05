/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package v4;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Row sizes of the channel list: o for client rows and p for channel rows, in dp. */
public class u {
    public final u4.w session;
    public final SharedPreferences h;
    public int o;
    public int p;

    public u(u4.w session, c context) {
        this.session = session;
        h = PreferenceManager.getDefaultSharedPreferences(context);
        o = h.getInt("client_height", 30);
        p = h.getInt("channel_height", 34);
    }
}
