/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package u4;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The clients of a connection: c gives a client, b its channel, e all of them. */
public class d {
    private final Map<Integer, j> clients = new LinkedHashMap<>();
    private final Map<Integer, Long> channels = new HashMap<>();

    public synchronized void put(int id, j client, long channel) {
        clients.put(id, client);
        channels.put(id, channel);
    }

    public synchronized void remove(int id) {
        clients.remove(id);
        channels.remove(id);
    }

    public synchronized j c(int id) { return clients.get(id); }

    public synchronized Long b(int id) { return channels.get(id); }

    public synchronized Map<Integer, j> e() { return clients; }
}
