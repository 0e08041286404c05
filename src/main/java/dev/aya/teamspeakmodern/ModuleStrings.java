/*
 * Holds module UI text per language tag, loaded from XML entries in the module archive, and
 * returns text for the currently selected tag, formatted when arguments are given.
 */
package dev.aya.teamspeakmodern;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class ModuleStrings {
    private static final String ENGLISH = "en";
    /**
     * Group 1 is the language tag taken from the file name.
     */
    private static final Pattern ASSET =
            Pattern.compile("assets/module-languages/([a-zA-Z0-9-]+)\\.xml");

    private final Map<String, Map<String, String>> languages = new HashMap<>();
    private String selectedTag = ENGLISH;

    void load(ZipFile module) throws IOException, XmlPullParserException {
        for (ZipEntry entry : Collections.list(module.entries())) {
            Matcher matcher = ASSET.matcher(entry.getName());
            if (!matcher.matches()) continue;
            Map<String, String> values = new HashMap<>();
            try (InputStream input = module.getInputStream(entry)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(input, "UTF-8");
                // Each string element's text is stored under its name attribute. A later duplicate
                // name replaces the earlier value, and a repeated tag replaces the whole map.
                while (parser.next() != XmlPullParser.END_DOCUMENT)
                    if (parser.getEventType() == XmlPullParser.START_TAG
                            && "string".equals(parser.getName()))
                        values.put(parser.getAttributeValue(null, "name"), parser.nextText());
            }
            languages.put(matcher.group(1), values);
        }
    }

    void select(String tag) {
        // Any tag is accepted; a tag with no loaded map makes text use the English map.
        selectedTag = tag;
    }

    // Falls back to English, then to the key itself
    String text(String key, Object... arguments) {
        Map<String, String> english = languages.getOrDefault(ENGLISH, Collections.emptyMap());
        // For example, with the tag de selected and a key found only in English, the English value
        // is returned. A key found nowhere, such as x, returns x.
        String value = languages.getOrDefault(selectedTag, english).getOrDefault(key, english.getOrDefault(key, key));
        // Locale.ROOT keeps number formatting from changing with the device locale. Without
        // arguments the value is returned unformatted, so a literal percent sign is left as is.
        return arguments.length == 0 ? value : String.format(Locale.ROOT, value, arguments);
    }
}
