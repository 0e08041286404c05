/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.settings;

import android.content.SharedPreferences;

import com.teamspeak.ts3client.Hooked;

/** A number setting: i3 shows key's stored value, or the default, within min and max. */
public class o0 {
    private final SharedPreferences preferences;
    public int value;

    public o0(SharedPreferences preferences) { this.preferences = preferences; }

    public void i3(String title, String key, int fallback, int min, int max) {
        if (Hooked.call(this, "i3", title, key, fallback, min, max) != Hooked.ORIGINAL) return;
        value = Math.max(min, Math.min(max, preferences.getInt(key, fallback)));
    }
}
