/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teamspeak.ts3client.Hooked;

import de.robv.android.xposed.XposedHelpers;

/** A fragment: D1 creates its view through k3 (called through the framework, as subclasses
 * override it) and v0 returns it; S1 starts it. */
public class n {
    private View view;

    public View D1(LayoutInflater inflater, ViewGroup container, Bundle state) {
        Object routed = Hooked.call(this, "D1", inflater, container, state);
        if (routed != Hooked.ORIGINAL) return (View) routed;
        view = (View) XposedHelpers.callMethod(this, "k3", inflater, container, state);
        return view;
    }

    public View k3(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return new FrameLayout(inflater.getContext());
    }

    public View v0() { return view; }

    public void S1() {
        if (Hooked.call(this, "S1") != Hooked.ORIGINAL) return;
        onStarted();
    }

    protected void onStarted() { }
}
