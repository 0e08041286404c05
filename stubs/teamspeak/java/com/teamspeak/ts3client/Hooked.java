/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client;

import de.robv.android.xposed.XposedHelpers;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes a call of a hooked member through the stand-in framework, so its hooks run whoever called
 * it (Android's own dispatch included). A member starts with call(this, name, args): the outer call
 * returns what the framework returned, and the framework's own run of the member gets ORIGINAL back
 * and goes on with the body.
 */
public final class Hooked {
    public static final Object ORIGINAL = new Object();
    private static final ThreadLocal<Set<String>> INSIDE = ThreadLocal.withInitial(HashSet::new);

    private Hooked() { }

    public static Object call(Object self, String name, Object... args) {
        String key = System.identityHashCode(self) + name;
        if (!INSIDE.get().add(key)) return ORIGINAL;
        try {
            return XposedHelpers.callMethod(self, name, args);
        } finally {
            INSIDE.get().remove(key);
        }
    }
}
