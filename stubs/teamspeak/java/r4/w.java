/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package r4;

/** A chat: g is true for a private chat, f for the channel chat; the server chat is neither. */
public class w {
    private final boolean privateChat;
    private final boolean channelChat;

    public w(boolean privateChat, boolean channelChat) {
        this.privateChat = privateChat;
        this.channelChat = channelChat;
    }

    public boolean g() { return privateChat; }

    public boolean f() { return channelChat; }
}
