package dev.aya.teamspeakmodern;

import android.content.SharedPreferences;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

/**
 * Lets the user silence the client's sound notifications by category. category sorts a sound-event
 * enum constant name into a category by prefix and substring checks, and install hooks the client
 * method that receives such an event. Before that method runs, the hook reads the preference
 * "sound." plus the category and, when it is false, skips the original call so no sound plays.
 */
final class SoundEvents {
    /**
     * The checks run in order, so the broad substring tests for GROUP_ and TALK_POWER apply only
     * to names no earlier prefix matched; for example, a name starting with CLIENT_MOVED_ that
     * contains CURRENT_CHANNEL becomes "moves", and without it "other".
     */
    static String category(String event) {
        if (event.startsWith("CLIENT_CONNECTION_")) {
            return "arrival";
        }
        if (event.startsWith("CLIENT_SWITCHED_") || event.startsWith("CLIENT_MOVED_")) {
            return event.contains("CURRENT_CHANNEL") ? "moves" : "other";
        }
        if (event.startsWith("CHAT_SENT_")) {
            return "sent";
        }
        if (event.startsWith("CHAT_RECEIVED_")) {
            return event.endsWith("_CLIENT") ? "private" : "public";
        }
        if (event.startsWith("SOUND_CAPTURE_") || event.startsWith("SOUND_PLAYBACK_")) {
            return "mute";
        }
        if (event.startsWith("SPECIAL_MIC_CLICK_")) {
            return "click";
        }
        if (event.equals("OTHER_RECEIVED_POKE")) {
            return "poke";
        }
        if (event.startsWith("CONNECTION_")) {
            return "connection";
        }
        if (event.contains("GROUP_") || event.contains("TALK_POWER")) {
            return "permissions";
        }
        // Names matching no rule return null, which the hook treats as never muted.
        return null;
    }

    static void install(ClassLoader appLoader, SharedPreferences preferences) {
        XposedHelpers.findAndHookMethod("p4.a0", appLoader, "e",
                "com.teamspeak.ts3client.jni.Enums$SoundEvents",
                "p4.y", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam parameter) {
                // The first argument is the sound-event enum constant, and its name is the input
                // category expects.
                String category = category(((Enum<?>) parameter.args[0]).name());
                // The preference is read on every event, so a changed switch takes effect at once;
                // a missing key defaults to true and keeps the sound.
                if (category != null && !preferences.getBoolean("sound." + category, true)) {
                    // Setting a result before the hooked method runs makes Xposed skip the
                    // original method and return null.
                    parameter.setResult(null);
                }
            }
        });
    }
}
