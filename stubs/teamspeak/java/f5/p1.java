/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package f5;

/** Event: Toggles the sound mute. */
public class p1 { }
