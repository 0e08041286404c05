/*
 * The audio processing dialog: one switch for each choice that AudioProcessing applies. Each
 * switch writes its preference as soon as it changes and reapplies the profile, so the next
 * buffers already follow it. Echo cancellation stays disabled when its native library is missing.
 */
package dev.aya.teamspeakmodern;

import android.content.Context;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

final class AudioProcessingDialog extends SettingsDialog {
    private final List<Switch> switches = new ArrayList<>();

    AudioProcessingDialog(Context context, TeamSpeakStyle style) {
        super(context, style, "audio.title");
        for (String key : new String[]{"audio.echo", "audio.compressor", "audio.limiter"}) {
            Switch control = new Switch(context);
            control.setText(strings.text(key));
            control.setMinHeight(TeamSpeakStyle.dp(control, 48));
            control.setChecked(style.preferences().getBoolean(key, false));
            control.setOnCheckedChangeListener((view, checked) -> {
                style.preferences().edit().putBoolean(key, checked).apply();
                style.audioProcessing().applyProfile();
            });
            switches.add(control);
            panel.addView(control);
        }
    }

    @Override void renderControls(ThemePalette palette) {
        for (Switch control : switches) {
            boolean enabled = SoftwareEcho.isAvailable() || switches.indexOf(control) > 0;
            control.setEnabled(enabled);
            TeamSpeakStyle.text(control, enabled ? palette.text : palette.outline, 16, false);
            control.setThumbTintList(controlColors(palette.accent, palette.secondary, palette.outline));
            control.setTrackTintList(controlColors(palette.control, palette.card, palette.card));
        }
    }
}
