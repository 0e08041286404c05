/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package u4;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** The channel tree: channels m by id in tree order, with the ones expanded by i. */
public class a {
    private final Map<Long, b> channels = new LinkedHashMap<>();
    public final Set<Long> expanded = new HashSet<>();
    public Runnable changed = () -> { };

    public void add(b channel) { channels.put(channel.h(), channel); }

    public Map<Long, b> m() { return channels; }

    public b k(Long id) { return channels.get(id); }

    public void i(b channel) {
        if (expanded.add(channel.h())) changed.run();
    }
}
