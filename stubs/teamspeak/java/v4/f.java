/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package v4;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teamspeak.ts3client.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.robv.android.xposed.XposedHelpers;

/**
 * The channel list of session m: every channel, and the clients of the expanded ones. Row keys are
 * channel ids, and the negative client id for a client row; d finds a key's row, k a client's key.
 */
public class f extends BaseAdapter {
    public final u4.w m;
    public final Rows d = new Rows();
    public final Rows k = d;
    private final u sizes;

    public static class Rows {
        final List<Long> keys = new ArrayList<>();

        public Integer h(long key) {
            int index = keys.indexOf(key);
            return index < 0 ? null : index;
        }

        public Long g(int client) { return (long) -client; }
    }

    public f(u4.w session, u sizes) {
        m = session;
        this.sizes = sizes;
        session.A().changed = this::notifyDataSetChanged;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        d.keys.clear();
        for (long channel : m.A().m().keySet()) {
            d.keys.add(channel);
            if (!m.A().expanded.contains(channel)) continue;
            for (Map.Entry<Integer, u4.j> client : m.D().e().entrySet())
                if (m.D().b(client.getKey()) == channel) d.keys.add(d.g(client.getKey()));
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() { return d.keys.size(); }

    @Override
    public Object getItem(int position) { return d.keys.get(position); }

    @Override
    public long getItemId(int position) { return d.keys.get(position); }

    @Override
    public View getView(int position, View old, ViewGroup parent) {
        long key = d.keys.get(position);
        boolean client = key < 0;
        View row = (View) XposedHelpers.callMethod(LayoutInflater.from(parent.getContext()), "inflate",
            client ? R.layout.view_clientitem_client_view : R.layout.view_clientitem, parent, false);
        row.setMinimumHeight((int) ((client ? sizes.o : sizes.p) * row.getResources().getDisplayMetrics().density));
        if (client) {
            int id = (int) -key;
            l binder = new l(row, ColorStateList.valueOf(0xFFBBBBBB));
            binder.r0(m.A().k(m.D().b(id)), m.D().c(id));
        } else ((TextView) row.findViewById(R.id.ccDesc)).setText(m.A().k(key).n());
        return row;
    }
}
