/*
 * Hooks the host app so that language XML files bundled in the module archive can be picked and
 * served as if they were the app's own. install reads the archive once: module strings go into a
 * ModuleStrings, and each matching languages entry whose text has an lng element becomes a Pack
 * keyed by its file name. Two method hooks then share that map. One answers language-file requests
 * from a Pack and records the chosen tag, and the other adds pack names to the language spinner
 * and preselects that tag.
 */
package dev.aya.teamspeakmodern;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParserException;

final class LanguagePacks {
    /**
     * Group 1 is the file name without .xml and serves as the language tag, so
     * assets/languages/pt-BR.xml gives pt-BR. Entries in subfolders do not match.
     */
    private static final Pattern ASSET =
            Pattern.compile("assets/languages/([a-zA-Z0-9-]+)\\.xml");
    /**
     * Only the first lng element's text becomes the display name.
     */
    private static final Pattern NAME = Pattern.compile("<lng>([^<]+)</lng>");

    private final Map<String, Pack> packs;
    private final ModuleStrings strings;
    /**
     * Set by the language-file hook and read when the spinner is filled. It is null when the
     * requested tag has no bundled pack.
     */
    private String selectedTag;

    private LanguagePacks(Map<String, Pack> packs, ModuleStrings strings) {
        this.packs = packs;
        this.strings = strings;
    }

    /**
     * Reads the archive, installs both hooks with the given class loader, and returns the strings
     * so the caller can look up module text.
     */
    static ModuleStrings install(ClassLoader loader, String modulePath) {
        ModuleStrings strings = new ModuleStrings();
        Map<String, Pack> packs = readPacks(modulePath, strings);
        new LanguagePacks(packs, strings).hook(loader);
        return strings;
    }

    private static Map<String, Pack> readPacks(String modulePath, ModuleStrings strings) {
        // A TreeMap keeps packs sorted by tag, which sets the order in which they are appended to
        // the spinner.
        Map<String, Pack> packs = new TreeMap<>();
        // A read or parse error is logged, and whatever packs were read before it are returned,
        // possibly none; the hooks are installed either way.
        try (ZipFile module = new ZipFile(modulePath)) {
            strings.load(module);
            for (ZipEntry entry : Collections.list(module.entries())) {
                Matcher matcher = ASSET.matcher(entry.getName());
                if (!matcher.matches()) continue;
                StringBuilder xml = new StringBuilder();
                try (var reader = new InputStreamReader(module.getInputStream(entry),
                        StandardCharsets.UTF_8)) {
                    char[] buffer = new char[4096];
                    // Reads the whole entry into the builder in chunks of 4096 chars.
                    for (int count; (count = reader.read(buffer)) != -1; ) xml.append(buffer, 0, count);
                }
                Matcher name = NAME.matcher(xml);
                // Entries without an lng element are skipped.
                if (name.find()) packs.put(matcher.group(1), new Pack(name.group(1), xml.toString()));
            }
        } catch (IOException | XmlPullParserException error) {
            XposedBridge.log("TeamSpeak Modern: could not read language packs: " + error);
        }
        return packs;
    }

    private void hook(ClassLoader loader) {
        // Serve a bundled pack's XML in place of the app's own language file
        XposedHelpers.findAndHookMethod("b5.c", loader, "l",
                Context.class, String.class, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam hook) {
                        // args[1] is the requested tag. ModuleStrings follows it even when no pack
                        // matches, so module text tracks the app's language.
                        String tag = (String) hook.args[1];
                        Pack pack = packs.get(tag);
                        selectedTag = pack == null ? null : tag;
                        strings.select(tag);
                        // Setting a result skips the original method; without a pack, the original
                        // method runs as usual.
                        if (pack != null) hook.setResult(pack.xml);
                    }
                });
        // List the bundled packs in the language setting's spinner
        XposedHelpers.findAndHookMethod("com.teamspeak.ts3client.settings.t0", loader,
                "k3", LayoutInflater.class, ViewGroup.class, Bundle.class, new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam hook) {
                        // Only the preference whose a1 field equals lang_tag gets the extra
                        // entries.
                        if ("lang_tag".equals(XposedHelpers.getObjectField(hook.thisObject, "a1")))
                            addOptions(hook.thisObject, (LinearLayout) hook.getResult());
                    }
                });
    }

    /**
     * Expects the spinner as the container's first child, backed by an ArrayAdapter of names, and
     * e1 as a map from display name to tag. Each pack adds its name to both, so picking that name
     * yields the pack's tag. A name equal to an existing key overwrites that key's tag.
     */
    private void addOptions(Object fragment, LinearLayout container) {
        if (packs.isEmpty()) return;
        Spinner spinner = (Spinner) container.getChildAt(0);
        @SuppressWarnings("unchecked") ArrayAdapter<String> adapter =
                (ArrayAdapter<String>) spinner.getAdapter();
        @SuppressWarnings("unchecked") Map<String, String> values =
                (Map<String, String>) XposedHelpers.getObjectField(fragment, "e1");
        for (Map.Entry<String, Pack> entry : packs.entrySet()) {
            String name = entry.getValue().name;
            values.put(name, entry.getKey());
            adapter.add(name);
            // Reselects the bundled pack that was last served, since the host's own selection
            // cannot point at an entry that was just appended.
            if (entry.getKey().equals(selectedTag)) spinner.setSelection(adapter.getPosition(name));
        }
    }

    private static final class Pack {
        final String name;
        final String xml;

        Pack(String name, String xml) {
            this.name = name;
            this.xml = xml;
        }
    }
}
