/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package u4;

import com.teamspeak.ts3client.ConnectionBackground;
import com.teamspeak.ts3client.jni.Ts3Jni;
import com.teamspeak.ts3client.jni.events.ConnectStatusChange;

import java.util.BitSet;

/**
 * A server connection: id U, own client O, channel tree A, clients D, the native library L, the
 * server's name W and unique id X, mute state m0 (microphone) and n0 (sound), and r0, whether
 * the push-to-talk key is down, which TogglePTT flips.
 */
public class w {
    private final ConnectionBackground service;
    private final long connection;
    private final int self;
    private final String server;
    private final String uniqueId;
    private final a tree = new a();
    private final d clients = new d();
    private final Ts3Jni lib;
    private final Flags flags = new Flags();
    private boolean micMuted;
    private boolean soundMuted;
    private boolean pushToTalk;
    public boolean leaving;

    /** Audio state bits; bit 1 is the sound mute. */
    public static class Flags {
        private final BitSet bits = new BitSet();

        public BitSet p() { return bits; }
    }

    public w(ConnectionBackground service, long connection, int self, String server, String uniqueId) {
        this.service = service;
        this.connection = connection;
        this.self = self;
        this.server = server;
        this.uniqueId = uniqueId;
        lib = new Ts3Jni(connection);
    }

    public Long U() { return connection; }

    public int O() { return self; }

    public a A() { return tree; }

    public d D() { return clients; }

    public Ts3Jni L() { return lib; }

    public Flags H() { return flags; }

    public String W() { return server; }

    public String X() { return uniqueId; }

    /** The own client's channel. */
    public Long I() { return clients.b(self); }

    public boolean m0() { return micMuted; }

    public boolean n0() { return soundMuted; }

    public boolean r0() { return pushToTalk; }

    public void P0(boolean muted) { soundMuted = muted; }

    public void Z0(boolean leave) { leaving = leave; }

    /** Disconnects: the service hears the status change to 0. */
    public void s() {
        service.onConnectionStatusChange(new ConnectStatusChange(connection, 0));
    }

    public void ToggleMicMute(f5.m1 event) {
        micMuted = !micMuted;
        lib.ts3client_setClientSelfVariableAsInt(connection, 5, micMuted ? 1 : 0);
    }

    public void TogglePTT(f5.o1 event) { pushToTalk = !pushToTalk; }
}
