/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package u4;

/** A channel: id h, parent p (0 at the root), name n. */
public class b {
    private final long id;
    private final long parent;
    private final String name;

    public b(long id, long parent, String name) {
        this.id = id;
        this.parent = parent;
        this.name = name;
    }

    public Long h() { return id; }

    public Long p() { return parent; }

    public String n() { return name; }
}
