/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package t4;

/** The connection notification: n is the builder of the one the service shows. */
public class r {
    public static w.l3 n;
}
