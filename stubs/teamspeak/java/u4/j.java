/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package u4;

/** A client as the channel tree shows it: name h. */
public class j {
    private final String name;

    public j(String name) { this.name = name; }

    public String h() { return name; }
}
