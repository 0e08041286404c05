/*
 * A settings dialog of on/off switches grouped under headings, plus export and import buttons for
 * a settings backup. The constructor adds each control to the inherited panel in call order, which
 * sets the on-screen order, and also records it in a list by kind. renderControls walks those
 * lists to apply palette colors, keeping styling apart from construction.
 */
package dev.aya.teamspeakmodern;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class ExtrasDialog extends SettingsDialog {
    private final List<Button> transfers = new ArrayList<>();
    private final List<Switch> switches = new ArrayList<>();
    private final List<TextView> headings = new ArrayList<>();

    ExtrasDialog(Context context, TeamSpeakStyle style) {
        super(context, style, "extras.title");
        // Each key serves as both the preference key and the string key. The boolean is the value
        // shown while nothing is stored yet.
        option("call.actions", true);
        option("call.speakers", false);
        option("call.network", false);
        section("sound.title");
        option("sound.arrival", true);
        option("sound.moves", true);
        option("sound.other", true);
        option("sound.private", true);
        option("sound.public", true);
        option("sound.sent", true);
        option("sound.mute", true);
        option("sound.click", true);
        option("sound.poke", true);
        option("sound.connection", true);
        option("sound.permissions", true);
        section("backup.title");
        // true builds the export button and false builds the import button.
        transfer(context, true);
        transfer(context, false);
    }

    private void transfer(Context context, boolean export) {
        Button action = new Button(context);
        action.setAllCaps(false);
        action.setText(strings.text(export ? "backup.export" : "backup.import"));
        action.setOnClickListener(view -> {
            // The dialog closes only when SettingsBackup.pick returns true.
            if (SettingsBackup.pick(context, style.strings(), export)) dismiss();
        });
        transfers.add(action);
        panel.addView(action);
    }

    private void section(String resource) {
        headings.add(addHeading(strings.text(resource)));
    }

    /**
     * Each toggle is written to preferences with apply as soon as it changes, with no separate
     * save step.
     */
    private void option(String key, boolean fallback) {
        Context context = panel.getContext();
        Switch control = new Switch(context);
        control.setText(strings.text(key));
        control.setMinHeight(TeamSpeakStyle.dp(control, 48));
        control.setChecked(style.preferences().getBoolean(key, fallback));
        control.setOnCheckedChangeListener((view, checked) -> {
            style.preferences().edit().putBoolean(key, checked).apply();
            // Floating speaker display needs the overlay permission
            if (checked && key.equals("call.speakers") && !Settings.canDrawOverlays(context))
                context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + Target.PACKAGE)));
            // The network toggle also updates the strips. Since every call-prefixed key refreshes
            // calls, toggling network runs both updates.
            if (key.equals("call.network")) style.updateStrips();
            if (key.startsWith("call.")) style.calls.refresh();
        });
        switches.add(control);
        panel.addView(control);
    }

    /**
     * Tints and backgrounds are reset on each call, so it can be run for any palette. Thumb and
     * track colors each come from controlColors with three palette colors.
     */
    @Override void renderControls(ThemePalette palette) {
        for (Button action : transfers) {
            action.setBackgroundTintList(null);
            action.setBackground(style.ripple(action, palette.control, palette.radius));
            action.setTextColor(palette.text);
        }
        for (TextView heading : headings) TeamSpeakStyle.text(heading, palette.accent, 14, true);
        for (Switch control : switches) {
            TeamSpeakStyle.text(control, palette.text, 16, false);
            control.setThumbTintList(controlColors(palette.accent, palette.secondary, palette.outline));
            control.setTrackTintList(controlColors(palette.control, palette.card, palette.card));
        }
    }
}
