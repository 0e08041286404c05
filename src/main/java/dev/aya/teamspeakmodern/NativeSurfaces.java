/*
 * Restyles views of another app's pages, settings screens, dialogs, popups and an overlay image to
 * the palette held by the shared style object. Each attach method records a root view with its
 * Surface kind, paints window or popup chrome, then walks the view tree and picks a treatment for
 * each view by type, id or class name. A view is repainted only when the palette object it was
 * last painted with is no longer the current one, so the repeated walks from global-layout
 * callbacks mostly skip work. refresh re-walks every known root after a palette change. All five
 * bookkeeping maps are weak-keyed, so they do not keep views, windows or popups alive.
 */
package dev.aya.teamspeakmodern;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

final class NativeSurfaces {
    private final TeamSpeakStyle style;
    /**
     * Instances of this class count as setting rows, alongside the three class names checked in
     * isSettingRow.
     */
    private final Class<?> preferenceRow;
    /**
     * Root views mapped to the surface kind they were attached with; walk does not descend into a
     * child that is itself a root, so each root is painted under its own kind.
     */
    private final Map<View, Surface> roots = new WeakHashMap<>();
    /**
     * For each view, the palette object it was last painted with; this is compared by identity
     * with style.palette(), so only a new palette instance triggers repainting.
     */
    private final Map<View, ThemePalette> painted = new WeakHashMap<>();
    /**
     * Text color each TextView had before its first repaint, kept so the red-warning test still
     * sees the original after setTextColor has overwritten it.
     */
    private final Map<TextView, Integer> originalTextColors = new WeakHashMap<>();
    /**
     * Per window, the padding taken from its first background; it is reused on every repaint
     * because the replacement panel no longer carries it.
     */
    private final Map<Window, Rect> dialogs = new WeakHashMap<>();
    /**
     * Same per-popup padding, read from the popup's own background on first attach.
     */
    private final Map<PopupWindow, Rect> popups = new WeakHashMap<>();

    NativeSurfaces(TeamSpeakStyle style, Class<?> preferenceRow) {
        this.style = style;
        this.preferenceRow = preferenceRow;
    }

    /**
     * Registers a root only once, because put returns null only the first time, and wires a
     * ViewObserver so later layouts re-render it; it then renders at once. Repeated calls only
     * re-render, and may change the stored surface kind.
     */
    void attach(View root, Surface surface) {
        if (root == null || style.hasOwnLayout(root)) return;
        if (roots.put(root, surface) == null) {
            ViewObserver observer = new ViewObserver(root);
            root.addOnAttachStateChangeListener(observer);
            // The attach listener fires only on future attachments, so a root that is already on
            // screen has its layout listener started here.
            if (root.isAttachedToWindow()) observer.onViewAttachedToWindow(root);
        }
        renderRoot(root, surface);
    }

    void attachDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null || style.isSettingsWindow(window)) return;
        // computeIfAbsent reads the padding only on the first attach, while the window still has
        // its own background; paintDialog then replaces that background.
        dialogs.computeIfAbsent(window, value -> value.isFloating()
                ? DialogChrome.paddingOf(value.getDecorView().getBackground()) : new Rect());
        paintDialog(window);
        attach(window.getDecorView(), Surface.DIALOG);
    }

    void attachPopup(PopupWindow popup) {
        View content = popup.getContentView();
        // Only popups whose content view comes from the package named here are styled.
        if (content == null || !Target.PACKAGE.equals(content.getContext().getPackageName()))
            return;
        popups.computeIfAbsent(popup, value -> DialogChrome.paddingOf(value.getBackground()));
        paintPopup(popup);
        attach(content, Surface.POPUP);
    }

    /**
     * Re-applies window and popup chrome, then re-renders every root; views whose recorded palette
     * differs from the current one get repainted, and the rest are only walked.
     */
    void refresh() {
        for (Window window : dialogs.keySet()) if (window != null) paintDialog(window);
        for (PopupWindow popup : popups.keySet()) if (popup != null) paintPopup(popup);
        for (Map.Entry<View, Surface> entry : roots.entrySet()) {
            View root = entry.getKey();
            if (root != null) renderRoot(root, entry.getValue());
        }
    }

    private void paintDialog(Window window) {
        View decor = window.getDecorView();
        // Force-dark is turned off from API 29 on so the system does not recolor the panel painted
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) decor.setForceDarkAllowed(false);
        window.setBackgroundDrawable(DialogChrome.panel(
                decor, style.palette(), dialogs.get(window), window.isFloating()));
        style.applyBarAppearance(window);
    }

    private void paintPopup(PopupWindow popup) {
        View content = popup.getContentView();
        if (content == null) return;
        Drawable panel = DialogChrome.panel(content, style.palette(), popups.get(popup), true);
        popup.setBackgroundDrawable(panel);
        // The panel is also set on the view hosting the content, so a popup already on screen
        // changes at once.
        if (popup.isShowing() && content.getParent() instanceof View)
            setBackground((View) content.getParent(), panel);
    }

    private void renderRoot(View root, Surface surface) {
        // Root-level treatment runs only when the root's recorded palette is stale; walk, which
        // records the palette, runs either way.
        if (painted.get(root) != style.palette()) {
            ThemePalette palette = style.palette();
            if (surface == Surface.PAGE || surface == Surface.SETTINGS)
                root.setBackgroundColor(palette.background);
            if (surface == Surface.SETTINGS && root instanceof ScrollView)
                TeamSpeakStyle.pad(((ScrollView) root).getChildAt(0), 12, 0);
            // PTT_OVERLAY roots are expected to be ImageViews, as the cast requires.
            if (surface == Surface.PTT_OVERLAY) style.updatePttOverlay((ImageView) root);
        }
        walk(root, surface);
    }

    private void walk(View view, Surface surface) {
        // Views with their own layout and settings-dialog entries are left untouched, together
        // with their whole subtrees.
        if (style.hasOwnLayout(view) || view instanceof SettingsDialog.Entry) return;
        if (painted.get(view) != style.palette()) {
            paint(view, surface);
            painted.put(view, style.palette());
        }
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A child registered as a root is skipped here; it is rendered on its own under its
            // own surface kind.
            if (roots.get(child) == null) walk(child, surface);
        }
    }

    private void paint(View view, Surface surface) {
        ThemePalette palette = style.palette();
        // Known dialog container ids lose their background so the window panel shows through.
        if (surface == Surface.DIALOG && view instanceof ViewGroup
                && DialogChrome.isContainer(view.getId()))
            setBackground(view, null);
        int id = view.getId();
        // In dialogs, the audio settings' scroll view and rows get DialogChrome's audio-body or
        // audio-row styling before their type-based treatment.
        if (surface == Surface.DIALOG && id == Target.AUDIO_SCROLL
                && view instanceof ScrollView) {
            DialogChrome.styleAudioBody((ScrollView) view);
        } else if (surface == Surface.DIALOG && id >= Target.AUDIO_ROWS_FIRST
                && id <= Target.AUDIO_ROWS_LAST && view instanceof LinearLayout) {
            DialogChrome.styleAudioRow((LinearLayout) view);
        }

        // Order matters here: TextView comes first so buttons, inputs and checkables go through
        // paintText, SeekBar is tested before ProgressBar, which it extends, and ImageButton
        // before ImageView.
        if (view instanceof TextView) {
            paintText((TextView) view, surface, palette);
        } else if (view instanceof SeekBar) {
            SeekBar seek = (SeekBar) view;
            seek.setProgressTintList(ColorStateList.valueOf(palette.accent));
            seek.setThumbTintList(ColorStateList.valueOf(palette.accent));
            seek.setProgressBackgroundTintList(ColorStateList.valueOf(palette.outline));
        } else if (view instanceof ProgressBar) {
            ProgressBar progress = (ProgressBar) view;
            progress.setIndeterminateTintList(ColorStateList.valueOf(palette.accent));
            progress.setProgressTintList(ColorStateList.valueOf(palette.accent));
        } else if (view instanceof Spinner) {
            DialogChrome.styleSpinner((Spinner) view, palette);
        } else if (view instanceof ImageButton) {
            ((ImageButton) view).setColorFilter(palette.glyphFilter);
            setBackground(view, style.ripple(view, Color.TRANSPARENT, palette.radius));
        } else if (view instanceof ImageView && surface == Surface.POPUP) {
            ((ImageView) view).setColorFilter(palette.glyphFilter);
        } else if (view instanceof AbsListView) {
            if (surface == Surface.DIALOG || surface == Surface.POPUP)
                setBackground(view, null);
            ((AbsListView) view).setSelector(style.ripple(view, Color.TRANSPARENT, palette.radius));
        } else if (view instanceof WebView) {
            view.setBackgroundColor(surface == Surface.DIALOG ? palette.dialog : palette.background);
        } else if (view instanceof ViewGroup && isSettingRow((ViewGroup) view)) {
            paintSettingRow((ViewGroup) view, palette);
        } else if (!roots.containsKey(view)) {
            paintNeutralBackground(view, surface, palette);
        }
    }

    private void paintText(TextView text, Surface surface, ThemePalette palette) {
        // TextViews of exactly this class get the accent color, size 13 bold, start alignment, no
        // shadow or background, and are marked as accessibility headings; nothing further in this
        // method applies to them.
        if (text.getClass().getName().equals("com.teamspeak.ts3client.settings.s")) {
            text.setShadowLayer(0f, 0f, 0f, 0);
            text.setBackgroundColor(Color.TRANSPARENT);
            text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            text.setPaddingRelative(TeamSpeakStyle.dp(text, 12), TeamSpeakStyle.dp(text, 16),
                    TeamSpeakStyle.dp(text, 12), TeamSpeakStyle.dp(text, 7));
            TeamSpeakStyle.text(text, palette.accent, 13, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) text.setAccessibilityHeading(true);
            return;
        }
        // Recorded once, before any setTextColor in this method, so later repaints still test the
        // app's own color.
        int original = originalTextColors.computeIfAbsent(
                text, value -> value.getTextColors().getDefaultColor());
        int tone = palette.text;
        // A color counts as a warning when red exceeds green by more than 40 and blue by more than
        // 35; for 0xffcc3333, red 204 against 51 and 51 passes, so the text takes a dark or a
        // light red depending on palette brightness.
        boolean warning = Color.red(original) > Color.green(original) + 40
                && Color.red(original) > Color.blue(original) + 35;
        if (warning) {
            tone = palette.light ? 0xffa41919 : 0xffffb4ab;
        }
        // Dialog titles get size 20 bold in the palette text color and skip the rest; one title id
        // also gets 20, 20, 20 and 12 dp padding.
        if (isDialogTitle(text, surface)) {
            TeamSpeakStyle.text(text, palette.text, 20, true);
            if (text.getId() == Target.CUSTOM_ALERT_TITLE)
                text.setPaddingRelative(TeamSpeakStyle.dp(text, 20), TeamSpeakStyle.dp(text, 20),
                        TeamSpeakStyle.dp(text, 20), TeamSpeakStyle.dp(text, 12));
            return;
        }
        int id = text.getId();
        // The audio labels inside dialogs are drawn in the secondary color, size 13, bold.
        if (surface == Surface.DIALOG && id >= Target.AUDIO_LABEL_FIRST
                && id <= Target.AUDIO_LABEL_LAST) {
            TeamSpeakStyle.text(text, palette.secondary, 13, true);
            return;
        }
        // tint greys the text to the outline color while disabled.
        text.setTextColor(tint(tone, palette));
        text.setLinkTextColor(palette.accent);
        if (text instanceof EditText) {
            text.setHintTextColor(palette.secondary);
            paintInput(text, palette);
        } else if (text instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) text;
            button.setButtonTintList(checkTint(palette));
            if (button instanceof Switch) {
                Switch toggle = (Switch) button;
                toggle.setThumbTintList(checkTint(palette));
                toggle.setTrackTintList(ColorStateList.valueOf(palette.control));
            }
        } else if (text instanceof Button) {
            text.setAllCaps(false);
            text.setMinHeight(TeamSpeakStyle.dp(text, 44));
            text.setBackgroundTintList(null);
            // A button counts as cancel by its tag or by the platform's negative-button id; in
            // dialogs it gets the dialog fill with accent text instead of the control fill.
            boolean cancel = "tag_cancel_button".equals(text.getTag())
                    || text.getId() == android.R.id.button2;
            int fill = surface == Surface.DIALOG && cancel ? palette.dialog : palette.control;
            // The ripple is inset 2 dp top and bottom, leaving a gap between stacked buttons, and
            // setBackground keeps the existing padding.
            setBackground(text, new InsetDrawable(style.ripple(text, fill, palette.radius),
                    0, TeamSpeakStyle.dp(text, 2), 0,
                    TeamSpeakStyle.dp(text, 2)));
            if (surface == Surface.DIALOG) {
                DialogChrome.spaceAction(text);
                if (cancel) text.setTextColor(tint(palette.accent, palette));
            }
            tintCompoundIcons(text, palette);
        } else if (text instanceof CheckedTextView) {
            ((CheckedTextView) text).setCheckMarkTintList(checkTint(palette));
        }
        // Text shown inside a Spinner as its selected item also gets DialogChrome's selection
        // style.
        if (text.getParent() instanceof Spinner) DialogChrome.styleSelection(text);
        // Popup entries other than inputs get at least 44 dp of height.
        if (surface == Surface.POPUP && !(text instanceof EditText))
            text.setMinHeight(TeamSpeakStyle.dp(text, 44));
    }

    private boolean isSettingRow(ViewGroup group) {
        // True for instances of preferenceRow or for one of three exact class names.
        if (preferenceRow.isInstance(group)) return true;
        String name = group.getClass().getName();
        return name.equals("com.teamspeak.ts3client.settings.CustomElementCheckBox")
                || name.equals("com.teamspeak.ts3client.settings.t")
                || name.equals("com.teamspeak.ts3client.settings.badges.x");
    }

    /**
     * Turns a setting row into an inset card, then styles its non-button TextViews: the first as a
     * bold title, the later ones as regular secondary text.
     */
    private void paintSettingRow(ViewGroup group, ThemePalette palette) {
        Appearance.Density density = style.appearance().density;
        int spacing = TeamSpeakStyle.dp(group, 2);
        setBackground(group, new InsetDrawable(
                style.cardRipple(group, palette.card, palette.radius), 0, spacing, 0, spacing));
        // Minimum height starts from 54 dp and is scaled by the density setting.
        group.setMinimumHeight(TeamSpeakStyle.dp(group, density.scaleDp(54)));
        // badges.x rows are setting rows but keep their own padding.
        if (preferenceRow.isInstance(group)
                || group.getClass().getName().equals("com.teamspeak.ts3client.settings.CustomElementCheckBox")
                || group.getClass().getName().equals("com.teamspeak.ts3client.settings.t"))
            TeamSpeakStyle.pad(group, 14, density.scaleDp(10));

        // A checkbox row yields its control id; other rows give NO_ID and their labels keep their
        // layout.
        int control = moveCheckboxToEnd(group);
        boolean first = true;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (!(child instanceof TextView) || child instanceof Button) continue;
            TextView label = (TextView) child;
            if (control != View.NO_ID) {
                // Labels in a checkbox row are taken to use RelativeLayout params, as
                // moveCheckboxToEnd also takes for the control.
                RelativeLayout.LayoutParams labelParams =
                        (RelativeLayout.LayoutParams) label.getLayoutParams();
                int controlGap = TeamSpeakStyle.dp(group, 12);
                // Params are rewritten only when a rule or the margin differs, since
                // setLayoutParams requests a new layout and this code also runs from layout
                // callbacks.
                if (labelParams.getRule(RelativeLayout.START_OF) != control
                        || labelParams.getRule(RelativeLayout.ALIGN_PARENT_START) == 0
                        || labelParams.getMarginEnd() != controlGap) {
                    labelParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                    labelParams.addRule(RelativeLayout.START_OF, control);
                    labelParams.setMarginEnd(controlGap);
                    label.setLayoutParams(labelParams);
                }
                label.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                label.setGravity(Gravity.START | (label.getGravity() & Gravity.VERTICAL_GRAVITY_MASK));
            }
            // putIfAbsent keeps the first recorded color, so the warning check below still sees
            // the original after TeamSpeakStyle.text recolors the label.
            originalTextColors.putIfAbsent(label, label.getTextColors().getDefaultColor());
            TeamSpeakStyle.text(label, first ? palette.text : palette.secondary,
                    first ? 16 + density.textDelta : 13, first);
            if (!first) label.setTypeface(Typeface.DEFAULT);
            // Marking labels as painted stops walk, which visits these children next, from
            // restyling them again through paintText.
            painted.put(label, palette);
            if (isWarning(label)) label.setTextColor(palette.light ? 0xffa41919 : 0xffffb4ab);
            first = false;
        }
    }

    /**
     * Applies only to the CustomElementCheckBox class: its first CompoundButton is pinned to the
     * end edge and centered vertically, and its id is returned for the labels to sit before; an id
     * is generated when missing so START_OF can refer to it.
     */
    private static int moveCheckboxToEnd(ViewGroup group) {
        if (!group.getClass().getName().equals("com.teamspeak.ts3client.settings.CustomElementCheckBox"))
            return View.NO_ID;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (!(child instanceof CompoundButton)) continue;
            if (child.getId() == View.NO_ID) child.setId(View.generateViewId());
            RelativeLayout.LayoutParams parameters =
                    (RelativeLayout.LayoutParams) child.getLayoutParams();
            if (parameters.getRule(RelativeLayout.ALIGN_PARENT_END) == 0) {
                // ALIGN_PARENT_RIGHT is swapped for ALIGN_PARENT_END so the control follows layout
                // direction.
                parameters.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                parameters.addRule(RelativeLayout.ALIGN_PARENT_END);
                parameters.addRule(RelativeLayout.CENTER_VERTICAL);
                child.setLayoutParams(parameters);
            }
            return child.getId();
        }
        return View.NO_ID;
    }

    private boolean isWarning(TextView text) {
        // Same red test as in paintText, applied to the recorded color; false when nothing is
        // recorded.
        Integer original = originalTextColors.get(text);
        return original != null && Color.red(original) > Color.green(original) + 40
                && Color.red(original) > Color.blue(original) + 35;
    }

    private static boolean isDialogTitle(TextView text, Surface surface) {
        // The client's two alert title ids are titles on any surface, and the platform title id
        // is a title only in dialogs.
        return text.getId() == Target.ALERT_TITLE
                || text.getId() == Target.CUSTOM_ALERT_TITLE
                || (surface == Surface.DIALOG && text.getId() == android.R.id.title);
    }

    /**
     * Builds a rounded card fill with a 1 dp outline that turns to the accent color while focused.
     */
    private static void paintInput(TextView text, ThemePalette palette) {
        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable focused = TeamSpeakStyle.shape(text, palette.card, palette.radius);
        focused.setStroke(TeamSpeakStyle.dp(text, 1), palette.accent);
        GradientDrawable idle = TeamSpeakStyle.shape(text, palette.card, palette.radius);
        idle.setStroke(TeamSpeakStyle.dp(text, 1), palette.outline);
        // The focused entry is added first because a StateListDrawable uses the first matching
        // entry, and the empty state set matches every state.
        drawable.addState(new int[]{android.R.attr.state_focused}, focused);
        drawable.addState(new int[0], idle);
        text.setBackgroundTintList(null);
        setBackground(text, drawable);
        text.setMinHeight(TeamSpeakStyle.dp(text, 44));
        TeamSpeakStyle.pad(text, 12, 8);
    }

    /**
     * Retints only plain color backgrounds with nonzero alpha and a channel spread of at most 30,
     * so 0xff2a2a2a, with spread 0, qualifies while 0xff3366cc, with spread 153, does not.
     */
    private static void paintNeutralBackground(View view, Surface surface, ThemePalette palette) {
        Drawable background = view.getBackground();
        if (!(background instanceof ColorDrawable)) return;
        int color = ((ColorDrawable) background).getColor();
        int max = Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)));
        int min = Math.min(Color.red(color), Math.min(Color.green(color), Color.blue(color)));
        if (Color.alpha(color) == 0 || max - min > 30) return;
        // Views with a fixed height of at most 2 dp count as dividers and take the outline color;
        // grey leaf views that are not dividers are left as they are.
        boolean divider = view.getLayoutParams() != null && view.getLayoutParams().height > 0
                && view.getLayoutParams().height <= TeamSpeakStyle.dp(view, 2);
        if (divider || view instanceof ViewGroup) {
            int surfaceColor = surface == Surface.DIALOG || surface == Surface.POPUP
                    ? palette.dialog : palette.surface;
            // mutate keeps the tint from reaching other views that share the drawable's state.
            background.mutate().setTint(divider ? palette.outline : surfaceColor);
        }
    }

    private static void tintCompoundIcons(TextView text, ThemePalette palette) {
        for (Drawable drawable : text.getCompoundDrawablesRelative()) {
            if (drawable != null) drawable.mutate().setColorFilter(palette.glyphFilter);
        }
    }

    /**
     * The disabled state maps to the outline color and every other state to color.
     */
    private static ColorStateList tint(int color, ThemePalette palette) {
        return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{palette.outline, color});
    }

    /**
     * States are matched in order: disabled to outline, then checked to accent, otherwise
     * secondary.
     */
    private static ColorStateList checkTint(ThemePalette palette) {
        return new ColorStateList(new int[][]{
                {-android.R.attr.state_enabled},
                {android.R.attr.state_checked},
                {}
        }, new int[]{palette.outline, palette.accent, palette.secondary});
    }

    /**
     * Setting a background can replace the view's padding with the drawable's own, so the relative
     * padding is saved before and restored after.
     */
    private static void setBackground(View view, Drawable background) {
        int start = view.getPaddingStart();
        int top = view.getPaddingTop();
        int end = view.getPaddingEnd();
        int bottom = view.getPaddingBottom();
        view.setBackground(background);
        view.setPaddingRelative(start, top, end, bottom);
    }

    enum Surface { PAGE, SETTINGS, DIALOG, POPUP, PTT_OVERLAY }

    /**
     * Sets the PttButton.Overlay drawable of each overlay root to inactive.
     */
    void clearOverlayPress() {
        for (Map.Entry<View, Surface> entry : roots.entrySet()) {
            View root = entry.getKey();
            if (entry.getValue() == Surface.PTT_OVERLAY && root instanceof ImageView) {
                Drawable drawable = ((ImageView) root).getDrawable();
                if (drawable instanceof PttButton.Overlay) ((PttButton.Overlay) drawable).setActive(false);
            }
        }
    }

    /**
     * Re-runs the overlay update for each PTT_OVERLAY root, whether or not the palette changed.
     */
    void refreshPtt() {
        for (Map.Entry<View, Surface> entry : roots.entrySet()) {
            if (entry.getValue() == Surface.PTT_OVERLAY && entry.getKey() != null)
                style.updatePttOverlay((ImageView) entry.getKey());
        }
    }

    /**
     * Re-renders its root on every global layout while attached, so children added after the first
     * walk get painted; repeated walks paint only views whose palette is stale.
     */
    private final class ViewObserver implements View.OnAttachStateChangeListener,
            ViewTreeObserver.OnGlobalLayoutListener {
        private final View root;
        private ViewTreeObserver observer;

        ViewObserver(View root) { this.root = root; }

        @Override
        public void onViewAttachedToWindow(View view) {
            // The observer is kept so that the same instance can be unregistered on detach.
            observer = root.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(this);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // A ViewTreeObserver that is no longer alive throws when used, hence the isAlive
            // check.
            if (observer != null && observer.isAlive()) observer.removeOnGlobalLayoutListener(this);
            observer = null;
        }

        @Override
        public void onGlobalLayout() {
            Surface surface = roots.get(root);
            // A root whose entry is gone is no longer rendered.
            if (surface != null) renderRoot(root, surface);
        }
    }
}
