/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package p4;

/** How a sound event is played. */
public class y { }
