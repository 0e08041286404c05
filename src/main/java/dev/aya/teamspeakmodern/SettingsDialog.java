/*
 * Builds and styles the module's settings popups: a Dialog holding a scrolling vertical panel
 * whose first child is a heading, to which a subclass appends its own controls. On show the panel
 * also gets an optional footer note and an action row with an optional reset button and a done
 * button. All colours come from the style's current palette in render, which then passes the
 * palette to renderControls, and refresh repeats that only while the dialog is visible. Static and
 * instance helpers add headings, radio options and clickable entry rows and recolour them from the
 * same palette.
 */
package dev.aya.teamspeakmodern;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Supplier;

/**
 * Subclasses add controls to panel after the constructor and before show, because show appends the
 * footer and buttons below whatever panel already holds at that moment.
 */
abstract class SettingsDialog {
    final TeamSpeakStyle style;
    final ModuleStrings strings;
    /**
     * Package-visible so subclasses can append rows; it is the single child of the dialog's
     * ScrollView, so tall content scrolls instead of overflowing the window.
     */
    final LinearLayout panel;

    private final Dialog dialog;
    private final TextView title;
    private final TextView footerNote;
    private final Button reset;
    private final Button done;

    /**
     * The title argument is a key passed through strings.text, not display text; the heading is
     * added here so it is always the panel's first child.
     */
    SettingsDialog(Context context, TeamSpeakStyle style, String title) {
        this.style = style;
        strings = style.strings();
        dialog = new Dialog(context, android.R.style.Theme_Material_Dialog_NoActionBar);
        var scroll = new ScrollView(context);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        TeamSpeakStyle.pad(panel, 20, 16);
        scroll.addView(panel);
        dialog.setContentView(scroll);
        this.title = addHeading(strings.text(title));
        // The footer note and both buttons are created here but attached to the panel only in
        // show, so they stay below any subclass content.
        footerNote = new TextView(context);
        footerNote.setVisibility(View.GONE);
        TeamSpeakStyle.pad(footerNote, 8, 4);
        reset = new Button(context);
        reset.setText(strings.text("common.reset"));
        reset.setAllCaps(false);
        TeamSpeakStyle.pad(reset, 16, 0);
        // Reset delegates to the overridable onReset hook; done simply dismisses, with no separate
        // save step in this class.
        reset.setOnClickListener(view -> onReset());
        done = new Button(context);
        done.setText(strings.text("common.done"));
        done.setAllCaps(false);
        TeamSpeakStyle.pad(done, 20, 0);
        done.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Only effective before show, since show decides from this visibility whether to attach the
     * note; null or an empty string keeps it hidden.
     */
    final void setFooterNote(String text) {
        footerNote.setText(text);
        footerNote.setVisibility(text != null && !text.isEmpty() ? View.VISIBLE : View.GONE);
    }

    final void dismiss() {
        dialog.dismiss();
    }

    /**
     * Meant to run once per instance: it adds footerNote, reset and done to the panel, and Android
     * throws IllegalStateException when a view that already has a parent is added again.
     */
    final void show() {
        if (footerNote.getVisibility() == View.VISIBLE) {
            var params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = TeamSpeakStyle.dp(footerNote, 8);
            panel.addView(footerNote, params);
        }
        var actions = new LinearLayout(panel.getContext());
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        var actionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = TeamSpeakStyle.dp(done, 12);
        if (supportsReset()) {
            actions.addView(reset, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, TeamSpeakStyle.dp(reset, 44)));
        }
        // A zero-width spacer with weight 1 takes all free width, pushing done to the right end
        // and leaving reset, when present, on the left.
        actions.addView(new View(panel.getContext()), new LinearLayout.LayoutParams(
                0, 1, 1));
        actions.addView(done, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, TeamSpeakStyle.dp(done, 48)));
        panel.addView(actions, actionParams);
        // Styling runs before the window is shown so the first frame already uses the palette
        // colours.
        render();

        var window = window();
        // A transparent window background lets the panel's rounded, outlined background from
        // render be the visible dialog shape.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(.52f);
        // On API 29 and later, force dark is disabled so the system does not recolour the
        // palette-driven colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.getDecorView().setForceDarkAllowed(false);
        }
        style.attachSettingsDialog(this);
        dialog.show();
        // The layout is set after dialog.show because the window applies its theme width while
        // showing; the width is the smaller of the 448 size and the screen width minus the 32
        // margin, and the height wraps its content.
        int screenWidth = panel.getResources().getDisplayMetrics().widthPixels;
        window.setLayout(Math.min(TeamSpeakStyle.dp(panel, 448),
                screenWidth - TeamSpeakStyle.dp(panel, 32)), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    final Window window() {
        return dialog.getWindow();
    }

    /**
     * A hidden dialog needs no restyle, because show calls render anyway before displaying.
     */
    final void refresh() {
        if (dialog.isShowing()) {
            render();
        }
    }

    /**
     * Called at the end of every render with the same palette, so subclass controls are restyled
     * on each show and refresh.
     */
    abstract void renderControls(ThemePalette palette);

    void onReset() {}

    /**
     * Returning true both adds the reset button in show and styles it in render.
     */
    boolean supportsReset() {
        return false;
    }

    private void render() {
        var palette = style.palette();
        // The panel corner radius is the palette radius plus 8, slightly rounder than the buttons,
        // which use the plain radius.
        var background = TeamSpeakStyle.shape(panel, palette.dialog, palette.radius + 8);
        background.setStroke(TeamSpeakStyle.dp(panel, 1), palette.dialogOutline);
        panel.setBackground(background);
        TeamSpeakStyle.text(title, palette.text, 24, true);
        if (footerNote.getVisibility() == View.VISIBLE) {
            TeamSpeakStyle.text(footerNote, palette.secondary, 12, false);
        }
        if (supportsReset()) {
            // The tint list is cleared first so the theme's button tint does not recolour the
            // ripple background set next.
            reset.setBackgroundTintList(null);
            reset.setBackground(style.ripple(reset, Color.TRANSPARENT, palette.radius));
            reset.setTextColor(palette.accent);
        }
        done.setBackgroundTintList(null);
        done.setBackground(style.ripple(done, palette.control, palette.radius));
        done.setTextColor(palette.text);
        renderControls(palette);
    }

    /**
     * Headings are appended in call order, so subclasses place section titles by calling this
     * between their own rows.
     */
    final TextView addHeading(String text) {
        var heading = new TextView(panel.getContext());
        heading.setText(text);
        TeamSpeakStyle.pad(heading, 8, 12);
        markHeading(heading);
        panel.addView(heading);
        return heading;
    }

    /**
     * Marks the view as a heading for accessibility services on API 28 and later; on older
     * versions it is a no-op.
     */
    static void markHeading(TextView view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setAccessibilityHeading(true);
        }
    }

    /**
     * Each option gets a generated id because RadioGroup.check selects by id; the check happens
     * after addView so the group already contains the button.
     */
    static RadioButton addOption(RadioGroup group, String label, boolean checked) {
        var option = new RadioButton(group.getContext());
        option.setId(View.generateViewId());
        option.setText(label);
        option.setTextSize(16);
        option.setMinHeight(TeamSpeakStyle.dp(option, 48));
        TeamSpeakStyle.pad(option, 10, 2);
        group.addView(option, new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        if (checked) {
            group.check(option.getId());
        }
        return option;
    }

    /**
     * Every child of the group is cast to RadioButton, so the group must hold only radio buttons;
     * colours depend on the checked state at call time, so this must be called again after the
     * selection changes.
     */
    final void styleOptions(RadioGroup group, boolean enabled) {
        var palette = style.palette();
        for (int index = 0; index < group.getChildCount(); ++index) {
            var option = (RadioButton) group.getChildAt(index);
            option.setEnabled(enabled);
            // Only the checked option of an enabled group gets the accent text and control
            // background; everything else, including a checked but disabled option, uses secondary
            // text on a transparent ripple.
            option.setTextColor(option.isChecked() && enabled ? palette.accent : palette.secondary);
            option.setButtonTintList(controlColors(palette.accent, palette.secondary,
                    palette.outline));
            option.setBackground(style.ripple(
                    option, option.isChecked() && enabled ? palette.control : Color.TRANSPARENT,
                    palette.radius));
        }
    }

    /**
     * ColorStateList returns the colour of the first state set that matches, so disabled is tested
     * first: a disabled checked button gets the disabled colour, an enabled checked one gets
     * checked, and the empty set catches every remaining case as unchecked.
     */
    static ColorStateList controlColors(int checked, int unchecked, int disabled) {
        return new ColorStateList(new int[][]{
                {-android.R.attr.state_enabled},
                {android.R.attr.state_checked},
                new int[0]}, new int[]{disabled, checked, unchecked});
    }

    /**
     * A full-width clickable row with a bold title, a summary line and a trailing arrow, used to
     * open further settings.
     */
    static final class Entry extends LinearLayout {
        private final TextView title;
        private final TextView summary;
        private final TextView arrow;
        private final Supplier<String> summaryText;

        Entry(Context context, String label, Supplier<String> summaryText, Runnable action) {
            super(context);
            this.summaryText = summaryText;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setFocusable(true);
            var content = new LinearLayout(context);
            content.setOrientation(VERTICAL);
            title = new TextView(context);
            title.setText(label);
            content.addView(title);
            summary = new TextView(context);
            content.addView(summary);
            // The text column takes weight 1 with zero width so it fills the row and the arrow
            // keeps only its own size at the right edge.
            addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            arrow = new TextView(context);
            arrow.setText("›");
            arrow.setTextSize(23);
            // The arrow is decorative, so screen readers announce only the title and summary.
            arrow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(arrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            setOnClickListener(view -> action.run());
        }

        /**
         * The summary is empty until this runs; it re-reads the supplier on every call, so calling
         * it again shows the current value along with the current palette colours and padding.
         */
        void update(TeamSpeakStyle style) {
            var palette = style.palette();
            setBackground(style.cardRipple(this, palette.card, palette.radius));
            TeamSpeakStyle.pad(this, 16, 12);
            TeamSpeakStyle.text(title, palette.text, 17, true);
            TeamSpeakStyle.text(summary, palette.secondary, 13, false);
            arrow.setTextColor(palette.secondary);
            summary.setText(summaryText.get());
        }
    }
}
