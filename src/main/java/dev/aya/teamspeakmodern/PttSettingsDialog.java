/*
 * The push-to-talk dialog: a radio group of button styles in PttButton.Style order, sliders for
 * the bar size, floating size and idle opacity in their PttSettings steps, and switches for haptic
 * feedback and for locking the floating overlay in place. Every change builds a fresh PttSettings
 * from the widgets and saves it through style.setPttSettings; the lock is a preference of its own,
 * read by the overlay's touch hook. Reset returns to PttSettings.defaults().
 */
package dev.aya.teamspeakmodern;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

final class PttSettingsDialog extends SettingsDialog {
    private final TextView styleHeading;
    private final RadioGroup styles;
    private final Slider bar;
    private final Slider floating;
    private final Slider opacity;
    private final Switch haptics;
    private final Switch lock;
    /** True while onReset rewrites the widgets, so their listeners do not save half a reset. */
    private boolean syncing;

    PttSettingsDialog(Context context, TeamSpeakStyle style) {
        super(context, style, "ptt.title");
        PttSettings settings = style.pttSettings();
        styleHeading = addHeading(strings.text("ptt.style"));
        styles = new RadioGroup(context);
        panel.addView(styles);
        for (PttButton.Style value : PttButton.Style.values()) {
            addOption(styles, value.label(strings), value == settings.style);
        }
        bar = new Slider(context, "ptt.bar_size", PttSettings.BAR_MIN, PttSettings.BAR_MAX,
                PttSettings.SIZE_STEP, settings.barSize);
        floating = new Slider(context, "ptt.floating_size", PttSettings.FLOATING_MIN,
                PttSettings.FLOATING_MAX, PttSettings.SIZE_STEP, settings.floatingSize);
        opacity = new Slider(context, "ptt.idle_opacity", PttSettings.OPACITY_MIN,
                PttSettings.OPACITY_MAX, PttSettings.OPACITY_STEP, settings.idleOpacity);
        haptics = new Switch(context);
        haptics.setText(strings.text("ptt.haptic_feedback"));
        haptics.setMinHeight(TeamSpeakStyle.dp(haptics, 48));
        haptics.setChecked(settings.hapticFeedback);
        panel.addView(haptics);
        lock = new Switch(context);
        lock.setText(strings.text("ptt.lock_overlay"));
        lock.setMinHeight(TeamSpeakStyle.dp(lock, 48));
        lock.setChecked(style.preferences().getBoolean("lock_overlay", false));
        panel.addView(lock);

        // Listeners come last, so building the dialog saves nothing.
        styles.setOnCheckedChangeListener((group, checkedId) -> save());
        haptics.setOnCheckedChangeListener((button, checked) -> save());
        lock.setOnCheckedChangeListener((button, checked) ->
                style.preferences().edit().putBoolean("lock_overlay", checked).apply());
    }

    /** Style label, then bar and floating size, e.g. "Microphone · bar 110% · floating 90%". */
    static String summary(ModuleStrings strings, PttSettings settings) {
        return strings.text("ptt.summary", settings.style.label(strings), settings.barSize,
                settings.floatingSize);
    }

    @Override
    boolean supportsReset() {
        return true;
    }

    @Override
    void onReset() {
        PttSettings defaults = PttSettings.defaults();
        syncing = true;
        styles.check(styles.getChildAt(defaults.style.ordinal()).getId());
        bar.set(defaults.barSize);
        floating.set(defaults.floatingSize);
        opacity.set(defaults.idleOpacity);
        haptics.setChecked(defaults.hapticFeedback);
        syncing = false;
        style.setPttSettings(defaults);
    }

    private void save() {
        if (syncing) return;
        int index = styles.indexOfChild(styles.findViewById(styles.getCheckedRadioButtonId()));
        PttButton.Style value = index >= 0 ? PttButton.Style.values()[index] : style.pttSettings().style;
        style.setPttSettings(new PttSettings(value, bar.value(), floating.value(), opacity.value(),
                haptics.isChecked()));
    }

    @Override
    void renderControls(ThemePalette palette) {
        TeamSpeakStyle.text(styleHeading, palette.accent, 13, true);
        styleOptions(styles, true);
        for (Slider slider : new Slider[]{bar, floating, opacity}) slider.render(palette);
        for (Switch control : new Switch[]{haptics, lock}) {
            TeamSpeakStyle.text(control, palette.text, 16, false);
            control.setThumbTintList(controlColors(palette.accent, palette.secondary, palette.outline));
            control.setTrackTintList(controlColors(palette.control, palette.card, palette.card));
        }
    }

    /** A percentage label over a SeekBar whose positions are the steps from min to max. */
    private final class Slider {
        private final TextView label;
        private final SeekBar seek;
        private final String key;
        private final int min;
        private final int step;

        Slider(Context context, String key, int min, int max, int step, int value) {
            this.key = key;
            this.min = min;
            this.step = step;
            label = addHeading("");
            seek = new SeekBar(context);
            seek.setMax((max - min) / step);
            seek.setMinimumHeight(TeamSpeakStyle.dp(seek, 44));
            panel.addView(seek);
            set(value);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    label.setText(strings.text(key, value()));
                    if (fromUser) save();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
        }

        int value() {
            return min + seek.getProgress() * step;
        }

        void set(int value) {
            seek.setProgress((value - min) / step);
            label.setText(strings.text(key, value()));
        }

        void render(ThemePalette palette) {
            TeamSpeakStyle.text(label, palette.text, 15, true);
            ColorStateList accent = ColorStateList.valueOf(palette.accent);
            seek.setProgressTintList(accent);
            seek.setThumbTintList(accent);
            seek.setProgressBackgroundTintList(ColorStateList.valueOf(palette.outline));
        }
    }
}
