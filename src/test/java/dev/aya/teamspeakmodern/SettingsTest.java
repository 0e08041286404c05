/*
 * Drives the module's four settings entries and their dialogs in the hosted client, then checks
 * what each one writes to the teamspeak_modern_appearance preferences. The page comes from
 * settings(), and openEntry clicks an entry and returns the latest dialog's window. Views inside
 * are found by class or by visible text through all and withText. The push-to-talk test reads its
 * saved values back through PttSettings.from. The backup test answers the file picker with a
 * temporary file through transfer.
 */
package dev.aya.teamspeakmodern;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.teamspeak.ts3client.settings.h2;

import de.robv.android.xposed.XposedHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4, 5, 6, 8 and 10: the settings entries and their dialogs, and the backup. */
public class SettingsTest extends HostedTest {
    /**
     * Collects TextView texts in pre-order, since all adds a view before its children, so index 0
     * is the first title in the tree.
     */
    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView view : all(root, TextView.class)) out.add(view.getText().toString());
        return out;
    }

    @Test
    public void settingsPageGetsFourEntriesThatOpenTheirDialogs() {
        h2 page = settings();
        String[][] entries = {
            {"Appearance", "Material 3 · Dark"},
            {"Push to talk", "Client default · bar 100% · floating 100%"},
            {"Audio processing", "Echo cancellation, compressor and limiter"},
            {"Extras", "Call controls, sounds and backup"}};
        // A row's first two texts are its title and summary, and the opened dialog's first text
        // must repeat that title.
        for (int i = 0; i < entries.length; i++) {
            List<String> row = texts(page.a1.getChildAt(i));
            assertEquals(entries[i][0], row.get(0));
            assertEquals(entries[i][1], row.get(1));
            assertEquals(entries[i][0], texts(openEntry(i)).get(0));
        }
        // The client's own rows follow the entries.
        assertEquals(com.teamspeak.ts3client.settings.s.class, page.a1.getChildAt(4).getClass());
    }

    @Test
    public void appearanceDialogSetsAccentAndRestyles() {
        View dialog = openEntry(0);
        List<View> dots = new ArrayList<>();
        // Colour dots are matched by the simple class name AccentDot. The second dot in tree order
        // must store 0xFF3B82F6.
        for (View view : all(dialog, View.class)) if (view.getClass().getSimpleName().equals("AccentDot")) dots.add(view);
        dots.get(1).performClick();
        assertEquals(0xFF3B82F6, preferences.getInt("custom_accent", 0));

        EditText hex = all(dialog, EditText.class).get(0);
        Button apply = withText(dialog, Button.class, "Apply");
        // Lower-case #ff8800 is stored as 0xFFFF8800 with full alpha and written back to the field
        // in upper case.
        hex.setText("#ff8800");
        apply.performClick();
        assertEquals(0xFFFF8800, preferences.getInt("custom_accent", 0));
        assertEquals("#FF8800", hex.getText().toString());
        // G is not a hex digit, so the field shows an error and the stored accent stays
        // 0xFFFF8800.
        hex.setText("#12345G");
        apply.performClick();
        assertEquals("Enter six hex digits, such as #3B82F6", hex.getError().toString());
        assertEquals(0xFFFF8800, preferences.getInt("custom_accent", 0));
        // Blank input clears the accent. Getting 0 against a default of -1 proves the key holds a
        // written 0 rather than being absent.
        hex.setText("  ");
        apply.performClick();
        assertEquals(0, preferences.getInt("custom_accent", -1));

        // Mode changes restyle at once: Light changes the window colour, and Reset stores "dark"
        // again and brings back the first colour.
        int dark = windowColor();
        withText(dialog, RadioButton.class, "Light").performClick();
        assertEquals("light", preferences.getString("mode", ""));
        assertNotEquals(dark, windowColor());
        withText(dialog, Button.class, "Reset").performClick();
        assertEquals("dark", preferences.getString("mode", ""));
        assertEquals(dark, windowColor());
    }

    @Test
    public void pushToTalkDialogSavesThroughTheStyle() {
        h2 page = settings();
        page.a1.getChildAt(1).performClick();
        View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        withText(dialog, RadioButton.class, "Microphone").performClick();
        SeekBar bar = all(dialog, SeekBar.class).get(0);
        // The hidden setProgressInternal(progress, fromUser, animate) is called with fromUser
        // true, one step above the current value, so the change reports as coming from the user.
        XposedHelpers.callMethod(bar, "setProgressInternal", bar.getProgress() + 1, true, false);
        withText(dialog, Switch.class, "Lock the floating button in place").performClick();
        // Reading through PttSettings.from checks the stored values rather than the dialog's own
        // state.
        PttSettings saved = PttSettings.from(preferences);
        assertEquals(PttButton.Style.MICROPHONE, saved.style);
        assertTrue(saved.barSize > 100);
        assertTrue(preferences.getBoolean("lock_overlay", false));
        // The entry's summary is rebuilt from the saved values; for example a bar size of 101
        // gives "Microphone · bar 101% · floating 100%".
        assertEquals("Microphone · bar " + saved.barSize + "% · floating 100%", texts(page.a1.getChildAt(1)).get(1));
    }

    @Test
    public void extrasDialogTogglesCallOptionsAndSoundCategories() {
        View dialog = openEntry(3);
        // Both switches start on, so one click stores sound.poke and call.actions as false, which
        // the true defaults in the reads prove.
        withText(dialog, Switch.class, "Pokes").performClick();
        withText(dialog, Switch.class, "Buttons on the call notification").performClick();
        assertFalse(preferences.getBoolean("sound.poke", true));
        assertFalse(preferences.getBoolean("call.actions", true));
        // Without the overlay permission, the floating speakers ask for it.
        withText(dialog, Switch.class, "Floating list of who is talking").performClick();
        // The switch is still stored as on, and the next activity started is the system's overlay
        // permission screen.
        assertTrue(preferences.getBoolean("call.speakers", false));
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            shadowOf(client).getNextStartedActivity().getAction());
    }

    /** Presses the Extras dialog's export or import button and answers the picker with the file. */
    private void transfer(String button, File file) {
        // The button starts a picker for a result, and receiveResult answers that exact intent
        // with RESULT_OK and the file's URI as data.
        withText(openEntry(3), Button.class, button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(client).getNextStartedActivityForResult();
        shadowOf(client).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void backupExportsAndImportsAndRejectsABadFile() throws Exception {
        File file = File.createTempFile("backup", ".json");
        // One string, one int and one boolean are stored so the round trip through the file covers
        // each type.
        preferences.edit().putString("theme", "rose").putInt("custom_accent", 0xFF10B981).putBoolean("sound.poke", false).commit();
        transfer("Export settings", file);
        assertEquals("Settings exported", ShadowToast.getTextOfLatestToast());
        // Clearing and writing a different theme makes any effect of the import visible.
        preferences.edit().clear().putString("theme", "amber").commit();
        transfer("Import settings", file);
        assertEquals("Settings imported", ShadowToast.getTextOfLatestToast());
        assertEquals("rose", preferences.getString("theme", ""));
        assertEquals(0xFF10B981, preferences.getInt("custom_accent", 0));
        assertFalse(preferences.getBoolean("sound.poke", true));

        // A file that parses as JSON but holds a float scale must be rejected as a whole. The
        // toast reports the failure, and theme stays "rose" rather than "amber".
        Files.write(file.toPath(), "{\"theme\": \"amber\", \"scale\": 1.5}".getBytes(StandardCharsets.UTF_8));
        transfer("Import settings", file);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not read or write the backup"));
        assertEquals("rose", preferences.getString("theme", ""));
        // Text that is not JSON must also leave the preferences unchanged.
        Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        transfer("Import settings", file);
        assertEquals("rose", preferences.getString("theme", ""));
    }
}
