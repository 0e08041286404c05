/*
 * Tests of per-category sound muting, the channel navigator menu, the push-to-talk button and
 * overlay, and the call notification. Each runs against the client hosted by HostedTest, with its
 * preferences, the session from connect and the screens it opens. idle advances Robolectric's main
 * looper, so work the code posts or delays runs before the assertions. Order matters: preferences
 * are committed before the client acts on them, and tap needs the notification to exist already.
 */
package dev.aya.teamspeakmodern;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teamspeak.ts3client.R;
import com.teamspeak.ts3client.Ts3Application;
import com.teamspeak.ts3client.customs.ChannelTree;
import com.teamspeak.ts3client.customs.FloatingButton;
import com.teamspeak.ts3client.jni.Enums;
import com.teamspeak.ts3client.jni.events.ClientMove;
import com.teamspeak.ts3client.jni.events.TalkStatusChange;

import de.robv.android.xposed.XposedHelpers;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9, 12, 13 and 14: sounds, the channel navigator, the push-to-talk button and the call controls. */
public class CallTest extends HostedTest {
    /**
     * Runs every main-looper task that falls due within the given number of milliseconds.
     */
    private static void idle(long millis) { ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS); }

    @Test
    public void soundEventsAreMutedPerCategory() {
        // Turns off the poke and moves categories before any event is fired.
        preferences.edit().putBoolean("sound.poke", false).putBoolean("sound.moves", false).commit();
        p4.a0 sounds = new p4.a0();
        for (Enums.SoundEvents event : Enums.SoundEvents.values()) sounds.e(event, new p4.y());
        assertFalse(sounds.played.contains(Enums.SoundEvents.OTHER_RECEIVED_POKE));
        assertFalse(sounds.played.contains(Enums.SoundEvents.CLIENT_MOVED_CURRENT_CHANNEL));
        // Every event is fired once; the count shows that only the two events above were dropped.
        assertEquals(Enums.SoundEvents.values().length - 2, sounds.played.size());
    }

    @Test
    public void soundCategoriesFollowTheNameRules() {
        // Each pair is an event name and the category its name rules give it. Connection group
        // changes fall under connection while server group and talk power changes fall under
        // permissions, and a name matching no rule gives null.
        String[][] cases = {
            {"CLIENT_CONNECTION_TIMEOUT", "arrival"}, {"CLIENT_SWITCHED_CURRENT_CHANNEL", "moves"},
            {"CLIENT_MOVED_OTHER_CHANNEL", "other"}, {"CHAT_SENT_PRIVATE", "sent"},
            {"CHAT_RECEIVED_PRIVATE_CLIENT", "private"}, {"CHAT_RECEIVED_SERVER", "public"},
            {"SOUND_PLAYBACK_MUTED", "mute"}, {"SPECIAL_MIC_CLICK_OFF", "click"},
            {"OTHER_RECEIVED_POKE", "poke"}, {"CONNECTION_LOST", "connection"},
            {"CONNECTION_GROUP_CHANGED", "connection"}, {"SERVER_GROUP_ASSIGNED", "permissions"},
            {"CHANNEL_TALK_POWER_GRANTED", "permissions"}, {"OTHER_RECEIVED_MESSAGE", null}};
        // The event name is the assertion message, so a failure names the case.
        for (String[] c : cases) assertEquals(c[0], c[1], SoundEvents.category(c[0]));
    }

    @Test
    public void channelNavigatorFindsChannelsUsersAndStarsChannels() {
        u4.w session = connect();
        ChannelTree tree = showChannels(client.open(R.layout.ts3fragment_connection_view), session);
        Menu menu = ((android.widget.Toolbar) client.findViewById(R.id.actionBar)).getMenu();
        new e5.o(client).b(menu, 1);
        // Called with 1, the menu gets a single item; called with 2 after clearing, the search
        // item is at position 1 and "Go to my channel" at position 2.
        assertEquals(1, menu.size());
        menu.clear();
        new e5.o(client).b(menu, 2);
        MenuItem search = menu.getItem(1), me = menu.getItem(2);
        assertEquals("Go to my channel", me.getTitle());

        session.D().put(5, new u4.j("Me"), 11);
        ((android.view.MenuItem.OnMenuItemClickListener) XposedHelpers.getObjectField(me, "mClickListener")).onMenuItemClick(me);
        idle(100);
        assertTrue(session.A().expanded.contains(10L));
        // Going to my channel expands channel 10 and scrolls the tree to row 1.
        assertEquals(1, tree.scrolledTo);

        ((MenuItem.OnMenuItemClickListener) XposedHelpers.getObjectField(search, "mClickListener")).onMenuItemClick(search);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = all(dialog.getWindow().getDecorView(), ListView.class).get(0);
        // Rows start unstarred; a long click on row 1 stores favorite.uid-1.11, and the starred
        // "Lobby  /  Games" row then comes first.
        assertEquals("☆  Lobby", text(rows, 0));
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        assertTrue(preferences.getBoolean("favorite.uid-1.11", false));
        assertEquals("★  Lobby  /  Games", text(rows, 0));
        // Ada's row: jump to her in Games.
        int ada = -1;
        // The user's row is found by scanning the labels, so its position is not assumed.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) if (text(rows, i).contains("Ada")) ada = i;
        rows.getOnItemClickListener().onItemClick(rows, null, ada, ada);
        idle(100);
        assertTrue(session.A().expanded.contains(11L));
        // Clicking the user expands channel 11 and scrolls the tree to its last row.
        assertEquals(tree.getAdapter().getCount() - 1, tree.scrolledTo);
    }

    private static String text(ListView rows, int position) {
        return ((TextView) rows.getAdapter().getView(position, null, rows)).getText().toString();
    }

    private static Bitmap draw(View view) {
        // Fixed 120 by 120 bounds give bitmaps of equal size, so sameAs can compare them pixel by
        // pixel.
        view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 120, 120);
        Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static MotionEvent touch(int action, long time) {
        return MotionEvent.obtain(time, time, action, 10, 10, 0);
    }

    @Test
    public void pushToTalkButtonDrawsItsStyleAndTakesCancelAsRelease() {
        View screen = client.open(R.layout.ts3fragment_connection_view);
        FloatingButton ptt = screen.findViewById(R.id.floatingButton_PTT);
        Bitmap clientStyle = draw(ptt);
        withText(openEntry(1), android.widget.RadioButton.class, "Microphone").performClick();
        Bitmap idle = draw(ptt);
        // Choosing Microphone under entry 1 must draw the button differently from the client's own
        // style.
        assertFalse(clientStyle.sameAs(idle));

        com.teamspeak.ts3client.p0 handler = new com.teamspeak.ts3client.p0();
        ptt.setOnTouchListener(handler);
        long now = SystemClock.uptimeMillis();
        ptt.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, now));
        assertFalse(idle.sameAs(draw(ptt)));
        MotionEvent cancel = touch(MotionEvent.ACTION_CANCEL, now + 10);
        ptt.dispatchTouchEvent(cancel);
        // The listener receives ACTION_UP, while the dispatched event itself still reports
        // ACTION_CANCEL, and the button draws idle again.
        assertEquals(MotionEvent.ACTION_UP, handler.lastAction);
        assertEquals(MotionEvent.ACTION_CANCEL, cancel.getActionMasked());
        assertTrue(idle.sameAs(draw(ptt)));
    }

    @Test
    public void overlayLocksOnlyWhenAllowedAndShowsTheTalkState() {
        connect();
        t4.o overlay = (t4.o) service.overlay;
        long now = SystemClock.uptimeMillis();
        // Two taps 100 ms apart, each held 20 ms.
        for (int tap = 0; tap < 2; tap++) {
            overlay.i.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, now + tap * 100));
            overlay.i.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, now + tap * 100 + 20));
        }
        assertTrue(overlay.e);
        PttButton.Overlay drawable = (PttButton.Overlay) overlay.i.getDrawable();
        assertTrue(drawable.isActive());
        overlay.i.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, now + 1000));
        // A press ended by cancel leaves f false and the drawable inactive.
        overlay.i.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, now + 1020));
        assertFalse(overlay.f);
        assertFalse(drawable.isActive());
        // The client's push-to-talk key holds the button down until it toggles back.
        o4.a0.c(new f5.o1());
        idle(10);
        assertTrue(drawable.isActive());
        // The second event toggles the key back, so the next part starts released.
        o4.a0.c(new f5.o1());
        idle(10);

        // With lock_overlay set, the same double tap leaves e false.
        preferences.edit().putBoolean("lock_overlay", true).commit();
        for (int tap = 0; tap < 2; tap++) {
            overlay.i.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, now + 2000 + tap * 100));
            overlay.i.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, now + 2020 + tap * 100));
        }
        assertFalse(overlay.e);
        // A broadcast carrying talking=true alone makes the drawable active.
        overlay.receiver.onReceive(service, new android.content.Intent().putExtra("talking", true));
        assertTrue(drawable.isActive());
    }

    private Notification notification() {
        return shadowOf(client.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private void tap(String label) throws Exception {
        // Every action whose title equals the label is fired, then idle lets its result run.
        for (Notification.Action action : notification().actions)
            if (label.contentEquals(action.title)) action.actionIntent.send();
        idle(10);
    }

    @Test
    public void callControlsActOnTheCall() throws Exception {
        preferences.edit().putBoolean("call.speakers", true).putBoolean("call.network", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        View screen = client.open(R.layout.ts3fragment_connection_view);
        u4.w session = connect();
        showChannels(screen, session);
        o4.a0.c(new f5.m1());
        idle(10);
        // Once the event is posted, the notification shows "Home · Lobby", and the first action
        // reads "Unmute".
        assertEquals("Home · Lobby", notification().extras.getCharSequence("android.text").toString());
        assertEquals("Unmute", notification().actions[0].title.toString());

        // The client's sound toggle does nothing here, so the module mutes the sound itself.
        tap("Deafen");
        assertTrue(session.n0());
        assertTrue(((Ts3Application) service.getApplication()).soundMuted);
        assertEquals(Integer.valueOf(1), session.L().self.get(6));
        assertTrue(session.H().p().get(1));
        assertEquals("Listen", notification().actions[1].title.toString());

        service.onTalkStatusChanged(new TalkStatusChange(1, 1, 7));
        service.onTalkStatusChanged(new TalkStatusChange(2, 1, 5));
        // Of the two talk-status events, the window lists one talker after a dot; after the move
        // it is empty within 400 ms.
        assertEquals("\u25cf  Ada", Host.windowTexts(service));
        service.onClientMove(new ClientMove(1, 7));
        idle(400);
        assertEquals("", Host.windowTexts(service));

        session.L().setConnectionVariable(0, 42L);
        session.L().setConnectionVariable(1, 3.5);
        session.L().setConnectionVariable(28, 0.0125);
        // After idling 3.1 s the strip shows ping 42 ± 3.5 ms, and variable 28 at 0.0125 appears
        // as a 1.25% loss.
        idle(3100);
        assertEquals("42 ± 3.5 ms     ↑ 0.00%     ↓ 1.25%", Host.stripText(screen));

        tap("Leave");
        // Leave sets leaving, empties the session's slot 1 and removes every notification.
        assertTrue(session.leaving);
        assertNull(service.b(1));
        assertEquals(0, shadowOf(client.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void callNotificationKeepsTheClientsOwnWhenActionsAreOff() {
        preferences.edit().putBoolean("call.actions", false).commit();
        showChannels(client.open(R.layout.ts3fragment_connection_view), connect());
        o4.a0.c(new f5.m1());
        idle(10);
        // With call.actions off the notification carries no actions at all.
        assertNull(notification().actions);
    }
}
