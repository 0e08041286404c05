/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package com.teamspeak.ts3client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;

import de.robv.android.xposed.XposedHelpers;

/** The main activity: the main screen with its toolbar, and the screens opened inside it. */
public class StartGUIFragment extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        if (Hooked.call(this, "onCreate", state) != Hooked.ORIGINAL) return;
        super.onCreate(state);
        setContentView(inflate(R.layout.view_mainscreen, null));
        ((Toolbar) findViewById(R.id.actionBar)).setNavigationIcon(getDrawable(R.drawable.ic_navigation));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (Hooked.call(this, "onActivityResult", request, result, data) != Hooked.ORIGINAL) return;
        super.onActivityResult(request, result, data);
    }

    /** Inflates a layout through the framework, as LayoutInflater calls of the client are hooked. */
    public View inflate(int layout, ViewGroup parent) {
        return (View) XposedHelpers.callMethod(LayoutInflater.from(this), "inflate", layout, parent, false);
    }

    /** Shows a screen in the navigation container in place of the one shown before. */
    public View open(int layout) {
        ViewGroup container = findViewById(R.id.navigationContainer);
        container.removeAllViews();
        View screen = inflate(layout, container);
        container.addView(screen);
        View ptt = screen.findViewById(R.id.floatingButton_PTT);
        if (ptt != null) ptt.setOnTouchListener(new p0());
        return screen;
    }

    /** Shows a popup below the anchor, or in the middle of the screen without one. */
    public PopupWindow popup(View content, View anchor) {
        PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, true);
        if (anchor != null) XposedHelpers.callMethod(popup, "showAsDropDown", anchor, 0, 0, Gravity.START);
        else XposedHelpers.callMethod(popup, "showAtLocation", getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        return popup;
    }

    /** Adds a row of the given layout to a list, with the drawable the row's state asks for. */
    public View addRow(ViewGroup list, int layout, int background) {
        View row = inflate(layout, list);
        list.addView(row);
        View box = row.findViewById(layout == R.layout.view_chatmessageitem
            ? R.id.messageBox : R.id.bookmarkItemContentParent);
        if (box != null) XposedHelpers.callMethod(box, "setBackgroundResource", background);
        return row;
    }
}
