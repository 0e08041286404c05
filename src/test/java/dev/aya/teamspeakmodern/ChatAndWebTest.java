/*
 * Checks two behaviours of the module inside the client that HostedTest loads. The first adds a
 * selection menu to the private chat's input, and its items wrap the selection in bracket tags.
 * The second puts a style block in front of HTML loaded into a WebView. Both tests call Android
 * methods through XposedHelpers.callMethod so that the hooks on those methods run, then read the
 * result back from the view or from Robolectric's WebView shadow.
 */
package dev.aya.teamspeakmodern;

import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teamspeak.ts3client.R;

import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 and 16: the chat input's formatting tools, and web pages following the palette. */
public class ChatAndWebTest extends HostedTest {
    @Test
    public void chatInputGetsFormattingTools() {
        EditText input = client.open(R.layout.fragment_chat_privatchat_2).findViewById(R.id.edit_text);
        // Passing null leaves the input without a custom selection callback; the tools appear only
        // once an r4.w instance is passed.
        new r4.h(input).r0(null);
        assertNull(input.getCustomSelectionActionModeCallback());
        new r4.h(input).r0(new r4.w(false, true));
        // The PopupMenu's menu serves only as an empty Menu for onCreateActionMode to fill.
        Menu tools = new PopupMenu(client, input).getMenu();
        input.getCustomSelectionActionModeCallback().onCreateActionMode(null, tools);
        assertEquals("Bold", tools.getItem(0).getTitle());
        assertEquals("Underline", tools.getItem(2).getTitle());

        input.setText("say hello");
        // Selection 9 to 4 runs backwards over "hello" (characters 4 to 8). Bold wraps the word as
        // [b]hello[/b] and reselects it inside the tags, which now span 4 + 3 = 7 to 12.
        input.setSelection(9, 4);
        assertTrue((Boolean) XposedHelpers.callMethod(input, "onTextContextMenuItem", tools.getItem(0).getItemId()));
        assertEquals("say [b]hello[/b]", input.getText().toString());
        assertEquals(7, input.getSelectionStart());
        assertEquals(12, input.getSelectionEnd());
        // With a collapsed caret at the end (16), underline inserts an empty [u][/u] pair and puts
        // the caret between the tags: 16 + 3 = 19.
        input.setSelection(input.length());
        XposedHelpers.callMethod(input, "onTextContextMenuItem", tools.getItem(2).getItemId());
        assertEquals("say [b]hello[/b][u][/u]", input.getText().toString());
        assertEquals(19, input.getSelectionStart());

        // Other text views keep the client's handling of the same items.
        TextView label = new TextView(client);
        label.setText("plain");
        // A result of false means the bold item id was not handled for a plain TextView, and its
        // text stays unchanged.
        assertFalse((Boolean) XposedHelpers.callMethod(label, "onTextContextMenuItem", tools.getItem(0).getItemId()));
        assertEquals("plain", label.getText().toString());
    }

    @Test
    public void webPagesFollowThePalette() {
        WebView web = new WebView(client);
        // Calling through XposedHelpers runs the hooks on loadDataWithBaseURL; the shadow then
        // records the data that was actually passed on.
        XposedHelpers.callMethod(web, "loadDataWithBaseURL", null, "<p>Hi</p>", "text/html", "utf-8", null);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The expected colour is the window background with alpha dropped, printed as six
        // upper-case hex digits; for example 0xFF1A1B1E gives #1A1B1E.
        String dark = String.format("#%06X", windowColor() & 0xFFFFFF);
        assertTrue(page, page.startsWith("<style id=\"teamspeak-modern\">html,body{background:" + dark));
        assertTrue(page.endsWith("</style><p>Hi</p>"));

        withText(openEntry(0), RadioButton.class, "Light").performClick();
        // Switching to Light must load the page again on its own. The last loaded data then
        // carries the new window colour, none of the dark one, and still ends with the original
        // body.
        String light = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(light, light.contains("background:" + String.format("#%06X", windowColor() & 0xFFFFFF)));
        assertFalse(light.contains(dark));
        assertTrue(light.endsWith("</style><p>Hi</p>"));

        // A page that already carries the style gets it once.
        XposedHelpers.callMethod(web, "loadDataWithBaseURL", null, light, "text/html", "utf-8", null);
        String again = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Equal first and last positions of "<style" mean the reloaded page holds exactly one
        // style block.
        assertEquals(again.indexOf("<style"), again.lastIndexOf("<style"));
    }
}
