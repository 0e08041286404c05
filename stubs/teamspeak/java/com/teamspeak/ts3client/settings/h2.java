/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.n;

import de.robv.android.xposed.XposedHelpers;

/** The settings page: j3 fills the section a1 with its rows. */
public class h2 extends n {
    public LinearLayout a1;

    @Override
    public View k3(LayoutInflater inflater, ViewGroup container, Bundle state) {
        Context context = inflater.getContext();
        a1 = new LinearLayout(context);
        a1.setOrientation(LinearLayout.VERTICAL);
        ScrollView page = new ScrollView(context);
        page.addView(a1);
        XposedHelpers.callMethod(this, "j3");
        return page;
    }

    public void j3() {
        Context context = a1.getContext();
        a1.addView(new s(context, "General"));
        a1.addView(new j2(context, "Other apps", "Open another app with the connection"));
        a1.addView(new CustomElementCheckBox(context, "Keep the screen on"));
        a1.addView(new t(context, "Sound pack"));
        a1.addView(new com.teamspeak.ts3client.settings.badges.x(context, "Badges"));
    }
}
