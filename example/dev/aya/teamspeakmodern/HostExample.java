/*
 * The start: loads the module into the client stand-in as the framework would, then drives the
 * client so that each hooked path runs once. It prints one line a path and writes a PNG of each
 * screen and dialog to target/host/. Run it with the README's start command.
 */
package dev.aya.teamspeakmodern;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.teamspeak.ts3client.ConnectionBackground;
import com.teamspeak.ts3client.R;
import com.teamspeak.ts3client.StartGUIFragment;
import com.teamspeak.ts3client.customs.ChannelTree;
import com.teamspeak.ts3client.customs.FloatingButton;
import com.teamspeak.ts3client.jni.Enums;
import com.teamspeak.ts3client.jni.events.TalkStatusChange;
import com.teamspeak.ts3client.settings.h2;
import com.teamspeak.ts3client.settings.o0;
import com.teamspeak.ts3client.settings.t0;

import de.robv.android.xposed.XposedHelpers;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    @Test
    public void run() throws Throwable {
        Host.load(Host.CLIENT, Host.CLIENT);
        // The user's earlier choices, stored before the client starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("teamspeak_modern_appearance", Context.MODE_PRIVATE).edit()
            .putBoolean("call.speakers", true).putBoolean("call.network", true)
            .putBoolean("audio.compressor", true).putBoolean("audio.limiter", true).commit();
        Application application = Host.attach();
        ShadowSettings.setCanDrawOverlays(true);
        StartGUIFragment client = Robolectric.buildActivity(StartGUIFragment.class).setup().windowFocusChanged(true).get();
        View main = client.getWindow().getDecorView();
        Toolbar toolbar = client.findViewById(R.id.actionBar);
        print("main screen", "window " + background(main) + ", toolbar " + background(toolbar));

        View bookmarks = client.open(R.layout.view_bookmarklistitems);
        client.addRow((ViewGroup) bookmarks.findViewById(R.id.bookmarkList), R.layout.view_bookmarkitems_active, R.drawable.bookmark_connected);
        print("bookmarks", "background " + background(bookmarks));
        Host.png(main, "bookmarks", 1080, 2000);

        View chat = client.open(R.layout.fragment_chat_privatchat_2);
        View message = client.addRow((ViewGroup) ((ViewGroup) chat).getChildAt(1), R.layout.view_chatmessageitem, R.drawable.message_box_me);
        EditText input = chat.findViewById(R.id.edit_text);
        new r4.h(input).r0(new r4.w(true, false));
        input.setText("say hello");
        input.setSelection(4, 9);
        Menu tools = new android.widget.PopupMenu(client, input).getMenu();
        input.getCustomSelectionActionModeCallback().onCreateActionMode(null, tools);
        XposedHelpers.callMethod(input, "onTextContextMenuItem", tools.getItem(0).getItemId());
        print("chat", "message box " + message.findViewById(R.id.messageBox).getBackground().getClass().getSimpleName()
            + ", selection tools " + tools.size() + ", input after " + tools.getItem(0).getTitle() + ": " + input.getText());
        Host.png(main, "chat", 1080, 2000);

        View connection = client.open(R.layout.ts3fragment_connection_view);
        FloatingButton ptt = connection.findViewById(R.id.floatingButton_PTT);
        ptt.x = true;
        Host.png(main, "connection", 1080, 2000);
        long now = SystemClock.uptimeMillis();
        ptt.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        boolean held = ptt.isPressed();
        ptt.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        print("push-to-talk", "drawn and touched: pressed while held " + held + ", after cancel " + ptt.isPressed());

        ConnectionBackground service = Robolectric.buildService(ConnectionBackground.class).create().get();
        u4.w session = service.connect(1, 5, "Home server", "uid-1");
        session.A().add(new u4.b(10, 0, "Lobby"));
        session.A().add(new u4.b(11, 10, "Games"));
        session.D().put(5, new u4.j("Me"), 10);
        session.D().put(7, new u4.j("Ada"), 11);
        v4.u sizes = (v4.u) XposedHelpers.newInstance(v4.u.class, session, new v4.c(client));
        ChannelTree tree = connection.findViewById(R.id.desktop_chat_tree);
        tree.setAdapter(new v4.f(session, sizes));
        new o0(application.getSharedPreferences("rows", Context.MODE_PRIVATE)).i3("Client rows", "client_height", 30, 20, 60);
        session.A().i(session.A().k(10L));
        print("channel rows", "client rows " + sizes.o + " dp, channel rows " + sizes.p + " dp, " + tree.getAdapter().getCount() + " rows");
        Menu menu = toolbar.getMenu();
        new e5.o(client).b(menu, 2);
        print("toolbar menu", menu.size() + " items: " + menu.getItem(1).getTitle() + ", " + menu.getItem(2).getTitle());
        o4.a0.c(new f5.m1());
        service.onTalkStatusChanged(new TalkStatusChange(1, 1, 7));
        session.L().setConnectionVariable(0, 42L);
        session.L().setConnectionVariable(1, 3.5);
        ShadowLooper.idleMainLooper(3100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Notification notification = shadowOf(client.getSystemService(NotificationManager.class)).getNotification(1);
        print("call", "notification actions " + notification.actions.length + " (" + notification.actions[0].title
            + "), text " + notification.extras.getCharSequence("android.text") + ", speakers " + Host.windowTexts(service)
            + ", strip " + Host.stripText(connection));
        t4.o overlay = (t4.o) service.overlay;
        overlay.i.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        overlay.receiver.onReceive(service, new Intent().putExtra("talking", true));
        print("overlay", "talking " + overlay.f + ", image " + overlay.i.getDrawable().getClass().getSimpleName());
        session.s();
        print("call end", "session " + service.b(1) + ", notification " + shadowOf(client.getSystemService(NotificationManager.class)).size());

        p4.a0 sounds = new p4.a0();
        sounds.e(Enums.SoundEvents.OTHER_RECEIVED_POKE, new p4.y());
        print("sound event", "poke played " + sounds.played);

        ViewGroup container = client.findViewById(R.id.navigationContainer);
        container.removeAllViews();
        h2 page = new h2();
        container.addView(page.D1(LayoutInflater.from(client), container, null));
        Host.png(main, "settings", 1080, 2000);
        for (int i = 0; i < 4; i++) {
            ViewGroup entry = (ViewGroup) page.a1.getChildAt(i);
            entry.performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            print("settings entry " + (i + 1), texts(entry) + " -> dialog " + texts(dialog.getWindow().getDecorView()).split(" \\| ")[0]);
            Host.png(dialog.getWindow().getDecorView(), "dialog-" + (i + 1), 1080, 2000);
            dialog.dismiss();
        }

        t0 language = new t0("lang_tag", Map.of("English", "en"));
        LinearLayout box = (LinearLayout) language.D1(LayoutInflater.from(client), container, null);
        Spinner spinner = (Spinner) box.getChildAt(0);
        String tag = language.e1.get(spinner.getAdapter().getItem(spinner.getAdapter().getCount() - 1));
        String pack = new b5.c().l(client, tag);
        print("language", spinner.getAdapter().getCount() + " choices, last served as " + tag + ": "
            + (pack == null ? "none" : pack.replaceAll("\\s+", " ")));

        AlertDialog alert = new AlertDialog.Builder(client).setTitle("Leave the server?").setPositiveButton("Leave", null).create();
        new androidx.fragment.app.d(alert).S1();
        print("native dialog", "background " + background(alert.getWindow().getDecorView()));
        Host.png(alert.getWindow().getDecorView(), "native-dialog", 1080, 2000);
        PopupWindow popup = client.popup(new TextView(client), toolbar);
        print("popup", "background " + (popup.getBackground() == null ? "none" : popup.getBackground().getClass().getSimpleName()));

        WebView web = new WebView(client);
        XposedHelpers.callMethod(web, "loadDataWithBaseURL", null, "<p>Welcome</p>", "text/html", "utf-8", null);
        print("web page", shadowOf(web).getLastLoadDataWithBaseURL().data.replace('\n', ' '));

        short[] tone = new short[960];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (30000 * Math.sin(i * 0.2));
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 48000, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, 3840, AudioTrack.MODE_STREAM);
        XposedHelpers.callMethod(track, "play");
        XposedHelpers.callMethod(track, "write", tone, 0, tone.length);
        print("audio", "echo cancellation available " + SoftwareEcho.isAvailable()
            + ", tone of peak 29999 played with compressor and limiter at peak " + peak(tone));
    }

    private static void print(String path, String result) { System.out.println(path + ": " + result); }

    private static String hex(int color) { return String.format("#%08X", color); }

    private static String background(View view) {
        android.graphics.drawable.Drawable drawable = view.getBackground();
        return drawable instanceof android.graphics.drawable.ColorDrawable
            ? hex(((android.graphics.drawable.ColorDrawable) drawable).getColor())
            : drawable == null ? "none" : drawable.getClass().getSimpleName();
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) out.append(out.length() == 0 ? "" : " | ").append(text);
            }
        return out.toString();
    }

    private static int peak(short[] samples) {
        int peak = 0;
        for (short sample : samples) peak = Math.max(peak, Math.abs(sample));
        return peak;
    }
}
