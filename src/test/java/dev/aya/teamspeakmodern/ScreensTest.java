/*
 * Checks that the module restyles the client's views as they are created. This covers inflated
 * screens and list rows, the channel tree, a followed system night mode, dialogs, dialog
 * fragments, popups and the floating overlay. Views come from the client's open and addRow
 * helpers, so the hooks run during inflation. Colours are then compared with the window background
 * read through windowColor. The night-mode test sets its preference and qualifier, then loads and
 * attaches the module again before building a new activity.
 */
package dev.aya.teamspeakmodern;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.d;

import com.teamspeak.ts3client.R;
import com.teamspeak.ts3client.StartGUIFragment;
import com.teamspeak.ts3client.settings.h2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 3 and 11: the client's screens, and its dialogs, popups, fragments and overlay, restyled. */
public class ScreensTest extends HostedTest {
    @Test
    public void restylesScreensOnInflate() {
        // The window background is the reference colour: the opened chat screen must carry the
        // same ColorDrawable colour.
        int background = windowColor();
        View chat = client.open(R.layout.fragment_chat_privatchat_2);
        assertEquals(background, ((ColorDrawable) chat.getBackground()).getColor());
        // Child 1 of the chat layout serves as the list that message rows are added to.
        ViewGroup messages = (ViewGroup) ((ViewGroup) chat).getChildAt(1);
        // addRow gives the row the named drawable. A message drawable must come out as a
        // GradientDrawable, while ic_talk stays a BitmapDrawable.
        View mine = client.addRow(messages, R.layout.view_chatmessageitem, R.drawable.message_box_me);
        assertTrue(mine.findViewById(R.id.messageBox).getBackground() instanceof GradientDrawable);
        // Only the three message drawables are replaced.
        View other = client.addRow(messages, R.layout.view_chatmessageitem, R.drawable.ic_talk);
        assertTrue(other.findViewById(R.id.messageBox).getBackground() instanceof BitmapDrawable);

        View bookmarks = client.open(R.layout.view_bookmarklistitems);
        View row = client.addRow((ViewGroup) bookmarks.findViewById(R.id.bookmarkList),
            R.layout.view_bookmarkitems_active, R.drawable.bookmark_connected);
        // The connected-bookmark drawable must no longer reach the row as the client's bitmap.
        assertTrue(!(row.findViewById(R.id.bookmarkItemContentParent).getBackground() instanceof BitmapDrawable));

        u4.w session = connect();
        session.A().i(session.A().k(11L));
        ListView tree = showChannels(client.open(R.layout.ts3fragment_connection_view), session);
        // With the channels from connect, row 1 is the Games channel and row 2 is Ada. Ada's name
        // must not keep the grey 0xFFBBBBBB.
        View ada = tree.getAdapter().getView(2, null, tree);
        assertNotEquals(0xFFBBBBBB, ((TextView) ada.findViewById(R.id.client_name)).getCurrentTextColor());
        // The channel row still shows its name in ccDesc, so restyling keeps the text the adapter
        // bound.
        assertEquals("Games", ((TextView) tree.getAdapter().getView(1, null, tree).findViewById(R.id.ccDesc)).getText());
    }

    @Test
    public void followsTheSystemsDarkMode() throws Throwable {
        // The preference and the night qualifier are set before loading, attaching and building
        // the activity, so the first colour is taken in night mode.
        preferences.edit().putBoolean("follow_system", true).commit();
        RuntimeEnvironment.setQualifiers("+night");
        Host.load(Host.CLIENT, Host.CLIENT);
        Application application = Host.attach();
        client = Robolectric.buildActivity(StartGUIFragment.class).setup().get();
        int dark = windowColor();
        RuntimeEnvironment.setQualifiers("+notnight");
        // Switching to notnight and passing the new configuration to the application must restyle
        // the open window without building a new activity.
        application.onConfigurationChanged(application.getResources().getConfiguration());
        int light = windowColor();
        assertTrue(brightness(light) > brightness(dark));
    }

    /**
     * Adds the red, green and blue bytes, giving 0 to 765; for example 0xFF202020 gives 32 * 3 =
     * 96.
     */
    private static int brightness(int color) { return (color >> 16 & 255) + (color >> 8 & 255) + (color & 255); }

    @Test
    public void restylesNativeDialogsPopupsFragmentsAndTheOverlay() {
        AlertDialog alert = new AlertDialog.Builder(client).setTitle("Leave?").create();
        // d.S1 shows the wrapped dialog through Dialog.show, so the hooks on show give its window
        // an InsetDrawable background.
        new d(alert).S1();
        assertTrue(alert.getWindow().getDecorView().getBackground() instanceof InsetDrawable);

        // A dialog fragment without a dialog is a page.
        d bare = new d(null);
        // With no dialog, D1 builds a plain FrameLayout through k3, and that view must then get
        // the window colour.
        View page = bare.D1(LayoutInflater.from(client), null, null);
        assertEquals(windowColor(), ((ColorDrawable) page.getBackground()).getColor());

        h2 settings = settings();
        // Client rows after the module's four entries are restyled too. Child 5 gets an inset
        // background and child 4 a 13sp text size, recovered from pixels by dividing by
        // scaledDensity.
        assertTrue(settings.a1.getChildAt(5).getBackground() instanceof InsetDrawable);
        assertEquals(13f, ((TextView) settings.a1.getChildAt(4)).getTextSize() / client.getResources().getDisplayMetrics().scaledDensity, 0.01);

        // Popups must be styled both with an anchor view and with a null one.
        assertTrue(client.popup(new TextView(client), client.findViewById(R.id.actionBar)).getBackground() instanceof GradientDrawable);
        assertTrue(client.popup(new TextView(client), null).getBackground() instanceof GradientDrawable);

        connect();
        // The overlay object made by connect must give a PttButton.Overlay when its i is read.
        assertTrue(((t4.o) service.overlay).i.getDrawable() instanceof PttButton.Overlay);
        // The overlay's glyph filter stays on its own copy of the icon.
        assertNull(client.getDrawable(R.drawable.ic_talk).getColorFilter());
    }
}
