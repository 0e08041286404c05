/*
 * Checks when the module takes effect in the client and how it serves language packs. The styled
 * helper builds a fresh main activity and takes a LayerDrawable action bar background as proof
 * that the UI hooks ran. The log helper collects the messages logged under the Xposed tag. The
 * gate tests load the module again under another package, another process or a changed version
 * code before attaching. The language tests call b5.c.l directly and build t0 choice settings to
 * count the packs offered.
 */
package dev.aya.teamspeakmodern;

import android.content.pm.PackageInfo;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.teamspeak.ts3client.R;
import com.teamspeak.ts3client.StartGUIFragment;
import com.teamspeak.ts3client.settings.t0;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the load gates, and the module's strings and the client's language packs from the archive. */
public class LoadTest extends HostedTest {
    private boolean styled() {
        StartGUIFragment main = Robolectric.buildActivity(StartGUIFragment.class).setup().get();
        return main.findViewById(R.id.actionBar).getBackground() instanceof LayerDrawable;
    }

    private String log() {
        StringBuilder out = new StringBuilder();
        // Only entries under the Xposed tag are read, one message per line, so contains can match
        // a whole logged message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xposed")) out.append(item.msg).append('\n');
        return out.toString();
    }

    @Test
    public void loadsOnlyIntoTheClientsMainProcess() throws Throwable {
        assertTrue(styled());
        assertTrue(log().contains("UI hooks loaded"));
        // Each pair is a package name and a process name: an unrelated package, and the client's
        // package in its :remote process. Both must leave the action bar unstyled.
        String[][] others = {{"org.example.other", "org.example.other"}, {Host.CLIENT, Host.CLIENT + ":remote"}};
        for (String[] other : others) {
            Host.load(other[0], other[1]);
            Host.attach();
            assertFalse(other[1], styled());
        }
    }

    @Test
    public void anotherBuildIsLoggedAndLeftAlone() throws Throwable {
        PackageInfo info = shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(Host.CLIENT);
        // The version code is changed before the load so that attach sees 334. The log is cleared
        // after the load so only attach's messages are checked.
        info.setLongVersionCode(334);
        Host.load(Host.CLIENT, Host.CLIENT);
        ShadowLog.clear();
        Host.attach();
        assertTrue(log().contains("unsupported TeamSpeak build 334 (expected 333)"));
        assertFalse(log().contains("UI hooks loaded"));
        assertFalse(styled());
    }

    @Test
    public void servesBundledLanguagePacksAndFallsBackToEnglish() {
        // A German tag returns the XML of the bundled pack, which names itself with the module's
        // suffix.
        String pack = new b5.c().l(client, "de");
        assertTrue(pack, pack.contains("<lng>Deutsch (TeamSpeak Modern)</lng>"));
        // No module strings in German: the entries keep their English text.
        View entry = settings().a1.getChildAt(0);
        assertEquals("Appearance", all(entry, TextView.class).get(0).getText().toString());
        // A tag without a pack runs the client's own lookup.
        assertNull(new b5.c().l(client, "fr"));
        assertTrue(new b5.c().l(client, "en").contains("English"));
    }

    private static Spinner spinner(t0 setting, StartGUIFragment client) {
        // D1 inflates the setting's row, and its first child is expected to be the Spinner.
        return (Spinner) ((LinearLayout) setting.D1(LayoutInflater.from(client), null, null)).getChildAt(0);
    }

    @Test
    public void languageSettingListsTheBundledPacks() {
        t0 language = new t0("lang_tag", Map.of("English", "en"));
        // The one English choice plus the bundled German pack gives two entries, and the German
        // label is expected to give the tag "de".
        assertEquals(2, spinner(language, client).getAdapter().getCount());
        assertEquals("de", language.e1.get("Deutsch (TeamSpeak Modern)"));
        // Other choice settings keep their own list.
        assertEquals(1, spinner(new t0("theme", Map.of("Dark", "dark")), client).getAdapter().getCount());
    }
}
