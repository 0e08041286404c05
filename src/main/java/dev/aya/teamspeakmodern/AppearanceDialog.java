/*
 * Builds the appearance settings dialog: switches, radio groups, accent dots, a hex field, three
 * chip rows and a text-size slider, all below a live chat preview. Each control change leads to
 * save(), which builds a fresh Appearance with buildSelection() from the widgets and the selected*
 * fields and hands it to the style object. renderControls repaints the preview and every control
 * from a palette, while the slider listener also refreshes the preview on its own. Radio buttons,
 * chips and enum values are matched by position, so each group must be filled in its enum's
 * values() order. The syncing flag blocks saves while onReset rewrites widgets, and draggingScale
 * holds back slider saves until the finger lifts.
 */
package dev.aya.teamspeakmodern;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/** Appearance preferences with a live mini preview above the controls. */
final class AppearanceDialog extends SettingsDialog {
    /**
     * Presets in display order. One AccentDot is created for each entry and is highlighted when
     * its value equals selectedCustomAccent, so 0 also serves as the no-custom-accent marker that
     * syncHexText shows as an empty field.
     */
    private static final int[] ACCENT_PRESETS = {
            0,             // System (theme accent)
            0xFF3B82F6,    // Blue
            0xFF10B981,    // Emerald
            0xFF8B5CF6,    // Violet
            0xFFEC4899,    // Rose
            0xFFF59E0B,    // Amber
            0xFFEF4444,    // Red
            0xFF06B6D4     // Cyan
    };

    private final LivePreview preview;
    private final Switch follow;
    private final Switch oledWhenDark;
    private final TextView modeHeader;
    private final RadioGroup modes;
    private final Switch oledBorders;
    private final TextView themeHeader;
    private final RadioGroup themes;
    private final TextView accentHeader;
    private final LinearLayout accentSwatches;
    private final EditText hexInput;
    private final Button hexApply;
    private final TextView cornerHeader;
    private final ChipRow cornerRow;
    private final TextView densityHeader;
    private final ChipRow densityRow;
    private final TextView bubbleHeader;
    private final ChipRow bubbleRow;
    private final TextView chatScaleLabel;
    private final SeekBar chatScaleSlider;

    /**
     * The accent chosen by dot or hex field. A value of 0 means the theme accent, which is why
     * applyHexInput treats a parseHexColor result of 0 as rejected input.
     */
    private int selectedCustomAccent;
    /**
     * Chip choices live in these fields because ChipRow keeps no checked state of its own; the
     * render calls read them back by ordinal.
     */
    private Appearance.CornerStyle selectedCorner;
    private Appearance.Density selectedDensity;
    private Appearance.BubbleStyle selectedBubble;
    /**
     * True while onReset pushes defaults into the widgets, so save calls fired by listeners return
     * early instead of writing half-reset selections.
     */
    private boolean syncing;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, so a drag produces one save on
     * release rather than one save per step.
     */
    private boolean draggingScale;

    /**
     * The non-widget parts of the stored appearance are copied into fields first; values backed by
     * widgets are applied as each control is created.
     */
    AppearanceDialog(Context context, TeamSpeakStyle style) {
        super(context, style, "appearance.title");
        Appearance appearance = style.appearance();
        selectedCustomAccent = appearance.customAccent;
        selectedCorner = appearance.cornerStyle;
        selectedDensity = appearance.density;
        selectedBubble = appearance.bubbleStyle;

        // Live mini preview first, so changes are visible while choosing.
        preview = new LivePreview(context);
        LinearLayout.LayoutParams previewParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        previewParams.bottomMargin = TeamSpeakStyle.dp(preview, 8);
        panel.addView(preview, previewParams);

        follow = makeSwitch(context, strings.text("appearance.follow_system"),
                appearance.followSystem);
        panel.addView(follow);
        oledWhenDark = makeSwitch(context, strings.text("appearance.oled_when_dark"),
                appearance.oledWhenDark);
        panel.addView(oledWhenDark);

        modeHeader = addHeading(strings.text("appearance.mode"));
        modes = new RadioGroup(context);
        panel.addView(modes);
        // Options are added in Mode.values() order so that a child's index equals its enum
        // ordinal, which buildSelection and checkRadioAt rely on.
        for (Appearance.Mode m : Appearance.Mode.values()) {
            addOption(modes, m.label(strings), m == appearance.mode);
        }

        oledBorders = makeSwitch(context, strings.text("appearance.oled_borders"),
                appearance.oledBorders);
        panel.addView(oledBorders);

        themeHeader = addHeading(strings.text("appearance.theme"));
        themes = new RadioGroup(context);
        panel.addView(themes);
        // Same positional rule as the modes: child index i is Theme.values()[i], and
        // renderControls uses this mapping when it attaches swatches.
        for (Appearance.Theme t : Appearance.Theme.values()) {
            addOption(themes, t.label(strings), t == appearance.theme);
        }

        // Custom accent: round preset dots plus a hex editor.
        accentHeader = addHeading(strings.text("appearance.accent"));
        accentSwatches = new LinearLayout(context);
        accentSwatches.setOrientation(LinearLayout.HORIZONTAL);
        accentSwatches.setGravity(Gravity.CENTER_VERTICAL);
        TeamSpeakStyle.pad(accentSwatches, 4, 4);
        // Each dot gets equal weight in a 36dp-tall row. The click lambda captures the loop
        // variable preset, so each dot keeps its own color.
        for (int preset : ACCENT_PRESETS) {
            AccentDot dot = new AccentDot(context, preset);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                    TeamSpeakStyle.dp(dot, 36), 1);
            p.setMarginEnd(TeamSpeakStyle.dp(dot, 4));
            // A dot tap selects its preset, rewrites the hex field to match (empty for the theme
            // default) and saves at once, with no Apply press needed.
            dot.setOnClickListener(v -> {
                selectedCustomAccent = preset;
                syncHexText();
                save();
            });
            accentSwatches.addView(dot, p);
        }
        panel.addView(accentSwatches);

        LinearLayout accentRow = new LinearLayout(context);
        accentRow.setOrientation(LinearLayout.HORIZONTAL);
        accentRow.setGravity(Gravity.CENTER_VERTICAL);
        TeamSpeakStyle.pad(accentRow, 6, 4);
        hexInput = new EditText(context);
        hexInput.setSingleLine(true);
        hexInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Input is capped at seven characters. Longer text cannot be typed, and what remains is
        // checked later by parseHexColor in applyHexInput.
        hexInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(7)});
        hexInput.setHint(strings.text("appearance.accent_hint"));
        hexInput.setTextSize(14);
        hexInput.setMinHeight(TeamSpeakStyle.dp(hexInput, 44));
        TeamSpeakStyle.pad(hexInput, 12, 6);
        // Fills the field from the stored accent before it joins the layout, so an existing custom
        // color shows when the dialog opens.
        syncHexText();
        accentRow.addView(hexInput, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        hexApply = new Button(context);
        hexApply.setText(strings.text("common.apply"));
        hexApply.setAllCaps(false);
        TeamSpeakStyle.pad(hexApply, 14, 0);
        LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, TeamSpeakStyle.dp(hexApply, 44));
        applyParams.setMarginStart(TeamSpeakStyle.dp(hexApply, 8));
        // Typed text is committed only on Apply; editing the field alone never saves.
        hexApply.setOnClickListener(v -> applyHexInput());
        accentRow.addView(hexApply, applyParams);
        panel.addView(accentRow);

        cornerHeader = addHeading(strings.text("appearance.corner"));
        cornerRow = new ChipRow(context);
        // Chips are added in CornerStyle.values() order, so the chip index equals the ordinal when
        // cornerRow.render highlights selectedCorner. The density and bubble rows follow the same
        // rule.
        for (Appearance.CornerStyle corner : Appearance.CornerStyle.values()) {
            cornerRow.addChip(corner.label(strings), () -> {
                selectedCorner = corner;
                save();
            });
        }
        panel.addView(cornerRow);

        densityHeader = addHeading(strings.text("appearance.density"));
        densityRow = new ChipRow(context);
        for (Appearance.Density density : Appearance.Density.values()) {
            densityRow.addChip(density.label(strings), () -> {
                selectedDensity = density;
                save();
            });
        }
        panel.addView(densityRow);

        bubbleHeader = addHeading(strings.text("appearance.bubble"));
        bubbleRow = new ChipRow(context);
        for (Appearance.BubbleStyle bubble : Appearance.BubbleStyle.values()) {
            bubbleRow.addChip(bubble.label(strings), () -> {
                selectedBubble = bubble;
                save();
            });
        }
        panel.addView(bubbleRow);

        chatScaleLabel = new TextView(context);
        TeamSpeakStyle.pad(chatScaleLabel, 8, 10);
        panel.addView(chatScaleLabel);
        chatScaleSlider = new SeekBar(context);
        // Slider steps of 5% from 85% to 130%.
        chatScaleSlider.setMax(9);
        // Converts a percent to a slider step by integer division. 100 gives (100 - 85) / 5 = 3
        // and 130 gives 9. A value between steps, such as 102, rounds down to step 3.
        chatScaleSlider.setProgress((appearance.chatTextScale - Appearance.CHAT_SCALE_MIN)
                / Appearance.CHAT_SCALE_STEP);
        chatScaleSlider.setMinimumHeight(TeamSpeakStyle.dp(chatScaleSlider, 44));
        TeamSpeakStyle.pad(chatScaleSlider, 8, 0);
        panel.addView(chatScaleSlider);
        // The label is set here once because the change listener is not attached yet.
        updateChatScaleLabel();

        setFooterNote(strings.text("common.version", TeamSpeakModule.VERSION_NAME));

        // Listeners are attached only after all the initial setChecked, check and setProgress
        // calls above, so building the dialog does not write the appearance back.
        follow.setOnCheckedChangeListener((button, checked) -> save());
        oledWhenDark.setOnCheckedChangeListener((button, checked) -> save());
        oledBorders.setOnCheckedChangeListener((button, checked) -> save());
        modes.setOnCheckedChangeListener((group, checkedId) -> save());
        themes.setOnCheckedChangeListener((group, checkedId) -> save());
        chatScaleSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label and preview follow every progress change, including programmatic ones
                // from onReset. The preview uses the style's current palette, so a size change
                // shows before it is saved.
                updateChatScaleLabel();
                preview.update(style.palette(), buildSelection());
                // Saves only for user input outside a drag, such as key presses. Drag steps wait
                // for onStopTrackingTouch, and programmatic changes never save from here.
                if (fromUser && !draggingScale) {
                    save();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                draggingScale = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                draggingScale = false;
                // Commits the position the drag ended on with a single save.
                save();
            }
        });
    }

    @Override
    boolean supportsReset() {
        return true;
    }

    @Override
    void onReset() {
        // Resets the widgets and fields to Appearance.defaults(), then stores that defaults object
        // itself rather than a rebuild from the widgets.
        Appearance defaults = Appearance.defaults();
        // Each setChecked, check and setProgress call below can fire a listener that calls save;
        // syncing turns those calls into no-ops until all widgets match the defaults.
        syncing = true;
        follow.setChecked(defaults.followSystem);
        oledWhenDark.setChecked(defaults.oledWhenDark);
        oledBorders.setChecked(defaults.oledBorders);
        checkRadioAt(modes, defaults.mode.ordinal());
        checkRadioAt(themes, defaults.theme.ordinal());
        selectedCustomAccent = defaults.customAccent;
        selectedCorner = defaults.cornerStyle;
        selectedDensity = defaults.density;
        selectedBubble = defaults.bubbleStyle;
        // Same percent-to-step conversion as the constructor. The slider listener runs here with
        // fromUser false, so it only refreshes the label and preview.
        chatScaleSlider.setProgress((defaults.chatTextScale - Appearance.CHAT_SCALE_MIN)
                / Appearance.CHAT_SCALE_STEP);
        syncHexText();
        updateChatScaleLabel();
        syncing = false;
        // A single write of the complete defaults, made after syncing is lowered.
        style.setAppearance(defaults);
    }

    private static Switch makeSwitch(Context context, String text, boolean checked) {
        Switch toggle = new Switch(context);
        toggle.setText(text);
        toggle.setTextSize(15);
        toggle.setMinHeight(TeamSpeakStyle.dp(toggle, 48));
        TeamSpeakStyle.pad(toggle, 8, 4);
        toggle.setChecked(checked);
        return toggle;
    }

    /**
     * Selects the child at the given index, relying on children added in enum order. An index
     * outside the group is ignored and the current check stays as it is.
     */
    private static void checkRadioAt(RadioGroup group, int index) {
        if (index >= 0 && index < group.getChildCount()) {
            group.check(group.getChildAt(index).getId());
        }
    }

    /**
     * Clears any stale error before replacing the text. Accent 0 shows as empty so that the hint
     * stays visible.
     */
    private void syncHexText() {
        hexInput.setError(null);
        hexInput.setText(selectedCustomAccent == 0 ? ""
                : Appearance.formatHexColor(selectedCustomAccent));
    }

    /**
     * Has three outcomes. Blank text returns to the theme accent and saves. Text that
     * parseHexColor rejects (returns 0) shows an error and keeps the previous accent. A valid
     * string is stored, rewritten in formatHexColor form and saved.
     */
    private void applyHexInput() {
        String text = hexInput.getText().toString().trim();
        if (text.isEmpty()) {
            selectedCustomAccent = 0;
            hexInput.setError(null);
            save();
            return;
        }
        int color = Appearance.parseHexColor(text);
        if (color == 0) {
            hexInput.setError(strings.text("appearance.accent_error"));
            return;
        }
        hexInput.setError(null);
        selectedCustomAccent = color;
        // Rewrites the user's text in the formatted form, so the field matches what syncHexText
        // would show.
        hexInput.setText(Appearance.formatHexColor(color));
        save();
    }

    /**
     * The inverse of the step conversion: step 0 is 85, step 3 is 100 and step 9 is 130.
     */
    private int chatScalePercent() {
        return chatScaleSlider.getProgress() * Appearance.CHAT_SCALE_STEP
                + Appearance.CHAT_SCALE_MIN;
    }

    private void updateChatScaleLabel() {
        chatScaleLabel.setText(strings.text("appearance.chat_text_size", chatScalePercent()));
    }

    /**
     * Builds the Appearance from the live widget state plus the selected* fields. Radio choices
     * map from child index to enum ordinal. When no button in a group is found, the index comes
     * out as -1 and the stored mode or theme is kept.
     */
    private Appearance buildSelection() {
        int modeIndex = modes.indexOfChild(modes.findViewById(modes.getCheckedRadioButtonId()));
        int themeIndex = themes.indexOfChild(themes.findViewById(themes.getCheckedRadioButtonId()));
        Appearance current = style.appearance();
        Appearance.Mode mode = modeIndex >= 0 && modeIndex < Appearance.Mode.values().length
                ? Appearance.Mode.values()[modeIndex] : current.mode;
        Appearance.Theme theme = themeIndex >= 0 && themeIndex < Appearance.Theme.values().length
                ? Appearance.Theme.values()[themeIndex] : current.theme;
        return new Appearance(mode, theme, follow.isChecked(), oledWhenDark.isChecked(),
                oledBorders.isChecked(), selectedCustomAccent, selectedCorner,
                selectedDensity, selectedBubble, chatScalePercent());
    }

    /**
     * Every control path ends here; returning early while syncing keeps onReset from writing
     * partial states.
     */
    private void save() {
        if (syncing) {
            return;
        }
        style.setAppearance(buildSelection());
    }

    /**
     * Repaints everything from the given palette: the preview, headings, switch and radio
     * enablement, theme swatches, accent dots, hex editor surfaces, chip highlights and slider
     * tints. It reads the current widget selection, not the stored appearance, so unsaved widget
     * state is what appears.
     */
    @Override
    void renderControls(ThemePalette palette) {
        Appearance selection = buildSelection();
        preview.update(palette, selection);

        TeamSpeakStyle.text(modeHeader, palette.accent, 13, true);
        TeamSpeakStyle.text(themeHeader, palette.accent, 13, true);
        TeamSpeakStyle.text(accentHeader, palette.accent, 13, true);
        TeamSpeakStyle.text(cornerHeader, palette.accent, 13, true);
        TeamSpeakStyle.text(densityHeader, palette.accent, 13, true);
        TeamSpeakStyle.text(bubbleHeader, palette.accent, 13, true);
        TeamSpeakStyle.text(chatScaleLabel, palette.text, 15, true);
        styleSwitch(follow, true, palette);
        // The OLED-when-dark switch is disabled and greyed whenever follow-system is off.
        styleSwitch(oledWhenDark, follow.isChecked(), palette);
        styleSwitch(oledBorders, true, palette);
        styleOptions(modes, !follow.isChecked()); // explicit mode only matters when not auto
        styleOptions(themes, true);

        // Theme swatches: dot previews in each theme's own colors.
        Appearance.Mode effectiveMode = selection.effectiveMode(
                panel.getResources().getConfiguration());
        // The loop is bounded by both the child count and the enum length, so neither can be
        // indexed past its end. A new drawable is built on each render and sized to its intrinsic
        // width and height.
        for (int i = 0; i < themes.getChildCount() && i < Appearance.Theme.values().length; i++) {
            RadioButton option = (RadioButton) themes.getChildAt(i);
            int[] colors = ThemePalette.previewColors(panel.getContext(),
                    Appearance.Theme.values()[i], effectiveMode);
            ThemeSwatches swatches = new ThemeSwatches(colors, palette.outline,
                    TeamSpeakStyle.dp(option, 12), TeamSpeakStyle.dp(option, 4));
            swatches.setBounds(0, 0, swatches.getIntrinsicWidth(), swatches.getIntrinsicHeight());
            option.setCompoundDrawablesRelative(null, null, swatches, null);
            option.setCompoundDrawablePadding(TeamSpeakStyle.dp(option, 8));
        }

        // A dot is highlighted exactly when its preset equals the selected accent, so accent 0
        // highlights the theme-default dot.
        for (int i = 0; i < accentSwatches.getChildCount(); i++) {
            AccentDot dot = (AccentDot) accentSwatches.getChildAt(i);
            dot.render(palette, dot.preset == selectedCustomAccent);
        }
        // The field's corner radius is the palette radius minus six, never below 8. For example,
        // radius 20 gives 14 and radius 10 gives 8.
        GradientDrawable hexSurface = TeamSpeakStyle.shape(hexInput, palette.card,
                Math.max(8, palette.radius - 6));
        hexSurface.setStroke(TeamSpeakStyle.dp(hexInput, 1), palette.outline);
        hexInput.setBackground(hexSurface);
        hexInput.setTextColor(palette.text);
        hexInput.setHintTextColor(palette.secondary);
        // Clears the button's background tint so the ripple background keeps its own color.
        hexApply.setBackgroundTintList(null);
        hexApply.setBackground(style.ripple(hexApply, palette.control,
                Math.max(8, palette.radius - 6)));
        hexApply.setTextColor(palette.accent);

        // Chip rows are highlighted by enum ordinal, which matches their addChip order.
        cornerRow.render(selectedCorner.ordinal(), palette);
        densityRow.render(selectedDensity.ordinal(), palette);
        bubbleRow.render(selectedBubble.ordinal(), palette);

        ColorStateList accentTint = ColorStateList.valueOf(palette.accent);
        chatScaleSlider.setProgressTintList(accentTint);
        chatScaleSlider.setThumbTintList(accentTint);
        chatScaleSlider.setProgressBackgroundTintList(ColorStateList.valueOf(palette.outline));
    }

    /**
     * A disabled switch uses the outline color for its label. Thumb and track tints come from
     * controlColors, called with accent, secondary and outline for the thumb and control, card and
     * outline for the track.
     */
    private static void styleSwitch(Switch toggle, boolean enabled, ThemePalette palette) {
        toggle.setEnabled(enabled);
        int text = enabled ? palette.text : palette.outline;
        toggle.setTextColor(text);
        toggle.setThumbTintList(controlColors(palette.accent, palette.secondary, palette.outline));
        toggle.setTrackTintList(controlColors(palette.control, palette.card, palette.outline));
    }

    // ---- Inner views ------------------------------------------------------

    /** A chat-style mini preview card of the selected appearance. */
    private final class LivePreview extends LinearLayout {
        private final TextView channelTitle;
        private final TextView incomingBubble;
        private final TextView outgoingBubble;

        /**
         * Stacks a channel title, an incoming bubble on the start side and an outgoing bubble
         * pushed to the end by its layout gravity.
         */
        LivePreview(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);
            TeamSpeakStyle.pad(this, 12, 10);
            channelTitle = new TextView(context);
            channelTitle.setText(strings.text("appearance.preview_channel"));
            addView(channelTitle);
            incomingBubble = new TextView(context);
            incomingBubble.setText(strings.text("appearance.preview_incoming"));
            LinearLayout.LayoutParams in = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            in.topMargin = TeamSpeakStyle.dp(incomingBubble, 6);
            addView(incomingBubble, in);
            outgoingBubble = new TextView(context);
            outgoingBubble.setText(strings.text("appearance.preview_outgoing"));
            LinearLayout.LayoutParams out = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            out.gravity = Gravity.END;
            out.topMargin = TeamSpeakStyle.dp(outgoingBubble, 5);
            addView(outgoingBubble, out);
        }

        /**
         * Restyles the card from a palette and a candidate appearance without saving anything. The
         * title size grows by the density's textDelta, bubble text scales a 13sp base by
         * chatTextScale (115 gives 14.95sp), and the 10 by 6 bubble padding is scaled by the
         * density.
         */
        void update(ThemePalette palette, Appearance appearance) {
            GradientDrawable surface = TeamSpeakStyle.shape(this, palette.background, palette.radius);
            surface.setStroke(TeamSpeakStyle.dp(this, 1), palette.dialogOutline);
            setBackground(surface);
            TeamSpeakStyle.text(channelTitle, palette.accent,
                    13 + appearance.density.textDelta, true);
            float bubbleSize = appearance.chatTextScale / 100f * 13f;
            incomingBubble.setTextColor(palette.text);
            incomingBubble.setTextSize(bubbleSize);
            outgoingBubble.setTextColor(palette.text);
            outgoingBubble.setTextSize(bubbleSize);
            int hPad = appearance.density.scaleDp(10);
            int vPad = appearance.density.scaleDp(6);
            TeamSpeakStyle.pad(incomingBubble, hPad, vPad);
            TeamSpeakStyle.pad(outgoingBubble, hPad, vPad);
            incomingBubble.setBackground(TeamSpeakStyle.messageBubble(incomingBubble,
                    palette, appearance.bubbleStyle, R.drawable.message_box_not_me));
            outgoingBubble.setBackground(TeamSpeakStyle.messageBubble(outgoingBubble,
                    palette, appearance.bubbleStyle, R.drawable.message_box_me));
        }
    }

    /** A tappable circular accent swatch; {@code preset == 0} is theme default. */
    private final class AccentDot extends View {
        /**
         * The color this dot selects. A value of 0 stands for the theme accent and is drawn
         * differently.
         */
        final int preset;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int fill;
        private int ring;
        private boolean selected;

        AccentDot(Context context, int preset) {
            super(context);
            this.preset = preset;
            setClickable(true);
            setFocusable(true);
            setContentDescription(preset == 0
                    ? strings.text("appearance.accent_theme")
                    : Appearance.formatHexColor(preset));
        }

        /**
         * Stores the colors and selection for onDraw and requests a redraw. The theme-default dot
         * takes palette.secondary as its fill; the ring is the text color when selected and the
         * dialog outline otherwise.
         */
        void render(ThemePalette palette, boolean selected) {
            this.selected = selected;
            fill = preset == 0 ? palette.secondary : preset;
            ring = selected ? palette.text : palette.dialogOutline;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() * 0.5f;
            float cy = getHeight() * 0.5f;
            // The radius is 32% of the shorter side, so a dot 36dp tall and wider than that gets
            // 11.52dp. The selection ring sits 3dp further out.
            float radius = Math.min(getWidth(), getHeight()) * 0.32f;
            // The theme-default dot is an unfilled circle with a diagonal slash in the ring color,
            // so its fill is never drawn.
            if (preset == 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(TeamSpeakStyle.dp(this, 2));
                paint.setColor(ring);
                canvas.drawCircle(cx, cy, radius, paint);
                canvas.drawLine(cx - radius * 0.6f, cy + radius * 0.6f,
                        cx + radius * 0.6f, cy - radius * 0.6f, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill);
                canvas.drawCircle(cx, cy, radius, paint);
            }
            // Selection adds an outer ring. For the theme-default dot, both strokes use the same
            // ring color.
            if (selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(TeamSpeakStyle.dp(this, 2));
                paint.setColor(ring);
                canvas.drawCircle(cx, cy, radius + TeamSpeakStyle.dp(this, 3), paint);
            }
        }
    }

    /** A single-select chip row; each equal-width chip is one click target. */
    private final class ChipRow extends LinearLayout {
        ChipRow(Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            TeamSpeakStyle.pad(this, 4, 2);
        }

        /**
         * Appends one equal-weight chip whose index is its insertion position. Only chips after
         * the first get a start margin, so the row has no leading gap. A click only runs the
         * action; the highlight waits for the next render.
         */
        void addChip(String text, Runnable action) {
            TextView chip = new TextView(getContext());
            chip.setText(text);
            chip.setGravity(Gravity.CENTER);
            chip.setSingleLine(false);
            chip.setMaxLines(2);
            chip.setEllipsize(TextUtils.TruncateAt.END);
            chip.setMinHeight(TeamSpeakStyle.dp(chip, 38));
            TeamSpeakStyle.pad(chip, 4, 6);
            chip.setClickable(true);
            chip.setFocusable(true);
            chip.setOnClickListener(v -> action.run());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (getChildCount() > 0) {
                params.setMarginStart(TeamSpeakStyle.dp(chip, 4));
            }
            addView(chip, params);
        }

        void render(int selectedIndex, ThemePalette palette) {
            // The chip corner radius is the palette radius clamped to 8..20. For example, 28
            // becomes 20 and 4 becomes 8.
            int radius = Math.max(8, Math.min(20, palette.radius));
            for (int i = 0; i < getChildCount(); i++) {
                TextView chip = (TextView) getChildAt(i);
                // An index that matches no chip, such as -1, leaves every chip unselected.
                boolean selected = i == selectedIndex;
                GradientDrawable surface = TeamSpeakStyle.shape(chip,
                        selected ? palette.control : palette.card, radius);
                surface.setStroke(TeamSpeakStyle.dp(chip, 1),
                        selected ? palette.accent : palette.dialogOutline);
                chip.setBackground(surface);
                TeamSpeakStyle.text(chip, selected ? palette.accent : palette.secondary,
                        12, selected);
            }
        }
    }

    /** A row of mini color dots previewing a theme. */
    private static final class ThemeSwatches extends Drawable {
        private final int[] colors;
        private final int border;
        private final int diameter;
        private final int gap;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        ThemeSwatches(int[] colors, int border, int diameter, int gap) {
            this.colors = colors;
            this.border = border;
            this.diameter = diameter;
            this.gap = gap;
        }

        @Override
        public int getIntrinsicWidth() {
            // The width covers the dots plus the gaps between them. Three 12-pixel dots with
            // 4-pixel gaps give 3 * 12 + 2 * 4 = 44.
            return colors.length * diameter + (colors.length - 1) * gap;
        }

        @Override
        public int getIntrinsicHeight() {
            return diameter;
        }

        @Override
        public void draw(Canvas canvas) {
            // Dots are placed left to right from the bounds' left edge and centered vertically.
            // Each circle is drawn one pixel inside the half-diameter, so the 1.5-pixel border
            // stays within the dot's diameter.
            float radius = diameter * 0.5f;
            float cy = getBounds().exactCenterY();
            for (int i = 0; i < colors.length; i++) {
                float cx = getBounds().left + radius + i * (diameter + gap);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(colors[i]);
                canvas.drawCircle(cx, cy, radius - 1f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.5f);
                paint.setColor(border);
                canvas.drawCircle(cx, cy, radius - 1f, paint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the corners around and between the round dots are
            // left unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
