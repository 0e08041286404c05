package dev.aya.teamspeakmodern;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teamspeak.ts3client.ConnectionBackground;
import com.teamspeak.ts3client.R;
import com.teamspeak.ts3client.StartGUIFragment;
import com.teamspeak.ts3client.customs.ChannelTree;
import com.teamspeak.ts3client.settings.h2;

import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The module loaded into the client stand-in as the start does, with the client's main screen open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostedTest {
    Application application;
    SharedPreferences preferences;
    StartGUIFragment client;
    ConnectionBackground service;

    @Before
    public void startClient() throws Throwable {
        Host.load(Host.CLIENT, Host.CLIENT);
        application = Host.attach();
        preferences = application.getSharedPreferences("teamspeak_modern_appearance", Context.MODE_PRIVATE);
        client = Robolectric.buildActivity(StartGUIFragment.class).setup().windowFocusChanged(true).get();
    }

    int windowColor() { return ((ColorDrawable) client.getWindow().getDecorView().getBackground()).getColor(); }

    /** The client's settings page, shown in the main screen. */
    h2 settings() {
        ViewGroup container = client.findViewById(R.id.navigationContainer);
        container.removeAllViews();
        h2 page = new h2();
        container.addView(page.D1(LayoutInflater.from(client), container, null));
        return page;
    }

    /** Clicks the module's settings entry at index and returns the dialog's window content. */
    View openEntry(int index) {
        settings().a1.getChildAt(index).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    /**
     * Starts the connection service and connects: channels Lobby (10) and Games (11, in Lobby), own
     * client 5 in Lobby and Ada (7) in Games.
     */
    u4.w connect() {
        service = Robolectric.buildService(ConnectionBackground.class).create().get();
        u4.w session = service.connect(1, 5, "Home", "uid-1");
        session.A().add(new u4.b(10, 0, "Lobby"));
        session.A().add(new u4.b(11, 10, "Games"));
        session.D().put(5, new u4.j("Me"), 10);
        session.D().put(7, new u4.j("Ada"), 11);
        return session;
    }

    /** Shows the session's channels in the connection screen's tree, as the client binds them. */
    ChannelTree showChannels(View screen, u4.w session) {
        ChannelTree tree = screen.findViewById(R.id.desktop_chat_tree);
        tree.setAdapter(new v4.f(session, (v4.u) XposedHelpers.newInstance(v4.u.class, session, new v4.c(client))));
        return tree;
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    static <T extends TextView> T withText(View root, Class<T> type, String text) {
        for (T view : all(root, type)) if (text.contentEquals(view.getText())) return view;
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }
}
