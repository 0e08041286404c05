/*
 * Exports the module's preferences to a JSON file the user picks, and imports such a file back.
 * pick asks the system's document picker for the file from the activity behind the given context;
 * the client's main activity receives the picked document in onActivityResult, where the hook
 * installed here writes or reads it. An import replaces every preference only after the whole file
 * has been read and checked, then reloads the style, so a bad file changes nothing.
 */
package dev.aya.teamspeakmodern;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class SettingsBackup {
    private static final int EXPORT = 0x7462;
    private static final int IMPORT = 0x7463;
    /** The style whose preferences are saved and reloaded; set once by install. */
    private static TeamSpeakStyle style;

    private SettingsBackup() {
    }

    static void install(ClassLoader loader, TeamSpeakStyle target) {
        style = target;
        XposedHelpers.findAndHookMethod(Target.ACTIVITY, loader,
                "onActivityResult", int.class, int.class, Intent.class, new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        int request = (int) param.args[0];
                        Intent data = (Intent) param.args[2];
                        if ((request != EXPORT && request != IMPORT)
                                || (int) param.args[1] != Activity.RESULT_OK
                                || data == null || data.getData() == null) return;
                        transfer((Activity) param.thisObject, data.getData(), request == EXPORT);
                    }
                });
    }

    /**
     * Returns true when the picker was started; without an activity or a picker it shows why and
     * returns false.
     */
    static boolean pick(Context context, ModuleStrings strings, boolean export) {
        Intent intent = new Intent(export ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json");
        if (export) intent.putExtra(Intent.EXTRA_TITLE, "teamspeak-modern.json");
        Context current = context;
        while (!(current instanceof Activity) && current instanceof ContextWrapper) {
            current = ((ContextWrapper) current).getBaseContext();
        }
        try {
            if (!(current instanceof Activity)) throw new ActivityNotFoundException();
            ((Activity) current).startActivityForResult(intent, export ? EXPORT : IMPORT);
            return true;
        } catch (ActivityNotFoundException error) {
            Toast.makeText(context, strings.text("backup.unavailable"), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private static void transfer(Context context, Uri uri, boolean export) {
        ModuleStrings strings = style.strings();
        try {
            if (export) {
                byte[] json = new JSONObject(style.preferences().getAll()).toString(2)
                        .getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = context.getContentResolver().openOutputStream(uri, "wt")) {
                    output.write(json);
                }
            } else {
                restore(read(context, uri));
                style.reloadPreferences();
            }
            Toast.makeText(context, strings.text(export ? "backup.exported" : "backup.imported"),
                    Toast.LENGTH_SHORT).show();
        } catch (IOException | JSONException | RuntimeException error) {
            Toast.makeText(context, strings.text("backup.failed", error.getMessage()),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static JSONObject read(Context context, Uri uri) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException(uri.toString());
            input.transferTo(bytes);
        }
        return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
    }

    /** Preferences hold booleans, ints and strings only; any other value rejects the file. */
    private static void restore(JSONObject json) throws JSONException {
        SharedPreferences.Editor editor = style.preferences().edit().clear();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else if (value instanceof String) editor.putString(key, (String) value);
            else throw new JSONException(key);
        }
        editor.commit();
    }
}
