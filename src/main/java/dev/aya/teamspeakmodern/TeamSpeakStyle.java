/*
 * Styles inflated views by their layout resource id and keeps weak maps of the views it styled, so
 * a later appearance or push-to-talk change can restyle them in place. A ThemePalette built from
 * the saved Appearance supplies the colors, radii and outlines. refresh rebuilds that palette and
 * then replays it over tracked layouts, bound backgrounds, settings entries, native surfaces,
 * network strips, the settings dialog and the last window. Call state (speaking, muted, key down)
 * is stored here and read by the push-to-talk drawing and the call indicator. initSurfaces must
 * run before setPttSettings, reloadPreferences, resetCall or callState, which call surfaces with
 * no null check; reloadPreferences also needs calls to be set.
 */
package dev.aya.teamspeakmodern;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.robv.android.xposed.XposedHelpers;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class TeamSpeakStyle {
    /**
     * Medium sans-serif face that text() and styleMessage use wherever a label should look bold.
     */
    private static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private final Context context;
    private final ModuleStrings strings;
    private final SharedPreferences preferences;
    private final AudioProcessing audioProcessing;
    private final PttButton pttButton = new PttButton();
    private final PttLayout pttLayout = new PttLayout();
    /**
     * Maps each view to the layout id whose render case matched it, so refresh and setPttSettings
     * can revisit it; weak keys let detached views drop out without explicit removal.
     */
    private final Map<View, Integer> layouts = new WeakHashMap<>();
    /**
     * Maps each view whose drawable was replaced to the drawable resource id it was asked to show,
     * so refresh can rebuild the replacement with the new palette.
     */
    private final Map<View, Integer> boundBackgrounds = new WeakHashMap<>();
    /**
     * Holds the secondary color last written to each client label; styleClient compares against it
     * to tell its own color from one set by other code.
     */
    private final Map<TextView, Integer> clientDefaults = new WeakHashMap<>();
    /**
     * Used as a weak set of settings rows; only the key's presence matters.
     */
    private final Map<SettingsDialog.Entry, Boolean> entries = new WeakHashMap<>();
    /**
     * Talk buttons currently held by touch; overlayPressed combines membership with keyDown and
     * muted.
     */
    private final Set<View> pressedPttButtons = Collections.newSetFromMap(new WeakHashMap<>());
    CallControls calls;
    private NativeSurfaces surfaces;
    private Appearance appearance;
    private PttSettings pttSettings;
    private ThemePalette palette;
    /**
     * Weak references keep the dialog and the window collectable; every reader checks get() for
     * null.
     */
    private WeakReference<SettingsDialog> dialog = new WeakReference<>(null);
    private WeakReference<Window> window = new WeakReference<>(null);
    /**
     * One strip per applyLayout call on a connection view; updateStrips and onStats fan out to all
     * of them.
     */
    private final Set<NetworkStrip> strips = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Set only by callState: keyDown and muted gate overlayPressed, while speaking and muted
     * choose what drawCallState paints.
     */
    private boolean keyDown;
    private boolean muted;
    private boolean speaking;
    /**
     * Reused across drawCallState calls; its style, width and color are reset on every draw.
     */
    private final Paint indicator = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Appearance must be read before makePalette, which reads the appearance field, and
     * AudioProcessing shares the same preferences file.
     */
    TeamSpeakStyle(Context context, ModuleStrings strings) {
        this.context = context;
        this.strings = strings;
        preferences = context.getSharedPreferences(Appearance.PREFERENCES, Context.MODE_PRIVATE);
        audioProcessing = new AudioProcessing(preferences);
        appearance = Appearance.from(preferences);
        pttSettings = PttSettings.from(preferences);
        palette = makePalette();
    }

    Appearance appearance() { return appearance; }

    ModuleStrings strings() { return strings; }

    AudioProcessing audioProcessing() { return audioProcessing; }

    PttSettings pttSettings() { return pttSettings; }

    PttLayout pttLayout() { return pttLayout; }

    ThemePalette palette() { return palette; }

    /**
     * Replaces any earlier NativeSurfaces; the new instance gets a back reference to this style.
     */
    NativeSurfaces initSurfaces(Class<?> preferenceRow) {
        surfaces = new NativeSurfaces(this, preferenceRow);
        return surfaces;
    }

    /**
     * Saves first and then calls refresh, which rebuilds the palette and repaints everything
     * tracked.
     */
    void setAppearance(Appearance next) {
        appearance = next;
        appearance.save(preferences);
        refresh();
    }

    /**
     * Unlike setAppearance, this keeps the palette and only reapplies push-to-talk layout to
     * tracked connection and bookmark list views, then refreshes surfaces, settings rows and the
     * open dialog.
     */
    void setPttSettings(PttSettings next) {
        pttSettings = next;
        next.save(preferences);
        for (Map.Entry<View, Integer> entry : layouts.entrySet()) {
            View view = entry.getKey();
            if (view == null) continue;
            // Connection views take the whole settings object, while bookmark lists take only
            // barSize.
            if (entry.getValue() == R.layout.ts3fragment_connection_view) pttLayout.applyConnection(view, next);
            if (entry.getValue() == R.layout.view_bookmarklistitems) pttLayout.applyBookmarks(view, next.barSize);
        }
        surfaces.refreshPtt();
        for (SettingsDialog.Entry entry : entries.keySet()) entry.update(this);
        if (dialog.get() != null) dialog.get().refresh();
    }

    /**
     * Rereads both settings objects from storage, reapplies the audio profile, repaints through
     * refresh and refreshes push-to-talk surfaces and call controls.
     */
    void reloadPreferences() {
        appearance = Appearance.from(preferences);
        pttSettings = PttSettings.from(preferences);
        audioProcessing.applyProfile();
        refresh();
        surfaces.refreshPtt();
        calls.refresh();
    }

    SharedPreferences preferences() { return preferences; }

    void refresh() {
        // The palette is rebuilt first because every step below reads it.
        palette = makePalette();
        for (Map.Entry<View, Integer> entry : layouts.entrySet()) {
            View view = entry.getKey();
            if (view != null) render(entry.getValue(), view);
        }
        for (Map.Entry<View, Integer> entry : boundBackgrounds.entrySet()) {
            View view = entry.getKey();
            // Views whose background has since been cleared are skipped, so a removed background
            // is not put back.
            if (view != null && view.getBackground() != null) renderBoundBackground(view, entry.getValue());
        }
        for (SettingsDialog.Entry entry : entries.keySet()) if (entry != null) entry.update(this);
        if (surfaces != null) surfaces.refresh();
        WebTheme.refresh(palette);
        updateStrips();
        SettingsDialog open = dialog.get();
        if (open != null) open.refresh();
        // applyWindow records the window again and recolors it; the toolbar icons are retinted
        // only if the window holds the action bar.
        Window hostWindow = window.get();
        if (hostWindow != null) {
            applyWindow(hostWindow);
            View bar = hostWindow.findViewById(R.id.actionBar);
            if (bar != null) tintToolbar(bar);
        }
    }

    /**
     * Each row is drawn once with current values on registration, then again on every refresh.
     */
    void addEntry(SettingsDialog.Entry entry) {
        entries.put(entry, Boolean.TRUE);
        entry.update(this);
    }

    void attachSettingsDialog(SettingsDialog next) { dialog = new WeakReference<>(next); }

    /**
     * Compares by identity; false when no dialog is attached or it has been collected.
     */
    boolean isSettingsWindow(Window candidate) {
        SettingsDialog current = dialog.get();
        return current != null && current.window() == candidate;
    }

    /**
     * True only for views whose render call matched a known layout.
     */
    boolean hasOwnLayout(View view) { return layouts.containsKey(view); }

    /**
     * The effective mode comes from the appearance and the current resource configuration, so a
     * configuration change yields a different palette on the next refresh.
     */
    private ThemePalette makePalette() {
        Appearance.Mode mode = appearance.effectiveMode(context.getResources().getConfiguration());
        return ThemePalette.create(context, appearance, mode);
    }

    /**
     * Unknown layouts make render return false, so they are neither styled nor tracked for later
     * refreshes.
     */
    void applyLayout(int layout, View view) {
        if (layout == R.layout.ts3fragment_connection_view) strips.add(new NetworkStrip(view, this));
        if (render(layout, view)) layouts.put(view, layout);
    }

    /**
     * Returns true when the layout id has a case and the view was styled, false otherwise.
     */
    private boolean render(int layout, View view) {
        switch (layout) {
            case R.layout.fragment_chat_privatchat_2: styleChat(view); break;
            case R.layout.ts3fragment_connection_view: styleConnection(view); break;
            // The inflated view itself is cast to TextView and styled directly.
            case Target.BOOKMARK_SECTION:
                text((TextView) view, palette.accent, 13, true);
                setBackgroundPreservingPadding(view, barBackground(view, palette.surface, false, true));
                break;
            case R.layout.view_bookmarklistitems: styleBookmarks(view); break;
            case R.layout.view_bookmarkitems:
            case R.layout.view_bookmarkitems_active: styleBookmark(view, layout == R.layout.view_bookmarkitems_active); break;
            case R.layout.view_chatlistitem: styleChatListItem(view); break;
            case R.layout.view_chatmessageitem: styleMessage(view); break;
            case R.layout.view_mainscreen: styleMain(view); break;
            // All four client row variants share the same label color and icon tint.
            case R.layout.view_clientitem:
            case R.layout.view_clientitem_activity:
            case R.layout.view_clientitem_selectable:
            case R.layout.view_clientitem_server_view:
                text(view.findViewById(R.id.ccDesc), palette.secondary, 13, true);
                tintImage(view, R.id.ccImage, palette.secondary);
                break;
            case R.layout.view_clientitem_client_view:
                styleClient(view.findViewById(Target.CLIENT_NAME));
                break;
            case R.layout.view_bookmarkitems_micro:
                // Ripple radius is palette radius minus 5, floored at 8: radius 16 gives 11,
                // radius 10 gives 8.
                view.setBackground(ripple(view, Color.TRANSPARENT, Math.max(8, palette.radius - 5)));
                text(view.findViewById(R.id.ccmDesc), palette.text, 15 + appearance.density.textDelta, true);
                tintImage(view, R.id.ccmImage, palette.secondary);
                break;
            case R.layout.v_addnewitem:
                view.setBackgroundColor(palette.background);
                // Extra padding uses the density scale and turns off clipping so items can scroll
                // under it.
                padList(view.findViewById(R.id.addNewItemList), 12, appearance.density.scaleDp(6));
                break;
            default: return false;
        }
        return true;
    }

    /**
     * Title and subtitle colors are set by calling the toolbar's methods by name through
     * XposedHelpers, so any toolbar class with those methods works.
     */
    private void styleMain(View view) {
        view.setBackgroundColor(palette.background);
        View toolbar = view.findViewById(R.id.actionBar);
        setBackgroundPreservingPadding(toolbar, barBackground(toolbar, palette.surface, false, true));
        toolbar.setMinimumHeight(dp(toolbar, 60));
        XposedHelpers.callMethod(toolbar, "setTitleTextColor", palette.text);
        XposedHelpers.callMethod(toolbar, "setSubtitleTextColor", palette.secondary);
        view.findViewById(R.id.navigationContainer).setBackgroundColor(palette.background);
    }

    /**
     * Push-to-talk layout goes first so the bar and list below are styled in their final
     * arrangement.
     */
    private void styleBookmarks(View view) {
        pttLayout.applyBookmarks(view, pttSettings.barSize);
        view.setBackgroundColor(palette.background);
        padList(view.findViewById(R.id.bookmarkList), 12, appearance.density.scaleDp(8));
        View addBar = view.findViewById(R.id.barClosed);
        // The add bar gets only a top divider line, separating it from the list above.
        setBackgroundPreservingPadding(addBar, barBackground(addBar, palette.surface, true, false));
        // Forces every descendant to redraw after the bar's background changes.
        invalidateChildren((ViewGroup) addBar);
        View swipe = view.findViewById(R.id.swiperefresh);
        // Swipe refresh colors are also set by method name; the spinner gets a one-color scheme of
        // the accent.
        XposedHelpers.callMethod(swipe, "setProgressBackgroundColorSchemeColor", palette.card);
        XposedHelpers.callMethod(swipe, "setColorSchemeColors", new int[]{palette.accent});
    }

    private void styleBookmark(View view, boolean active) {
        View content = view.findViewById(R.id.bookmarkItemContentParent);
        // Active bookmarks use the control color, inactive ones the card color.
        content.setBackground(bookmarkCard(content, active ? palette.control : palette.card));
        int label = 16 + appearance.density.textDelta;
        text(view.findViewById(R.id.bicDesc), palette.text, label, true);
        ImageView icon = view.findViewById(active ? R.id.bicConnectedImage : R.id.bicImage);
        icon.setImageTintList(ColorStateList.valueOf(palette.accent));
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int base = appearance.density.scaleDp(58);
        int text = appearance.density.scaleDp(40);
        // Row height is the larger of a base height and a text height plus the label in sp. At
        // density 2 with base 58, text 40 and label 16 at font scale 1: max(116, 80+32) = 116 px;
        // a label of 20 at font scale 1.3 gives 80+52 = 132, so large fonts grow the row.
        params.height = Math.max(dp(view, base), dp(view, text) + sp(view, label));
        view.setLayoutParams(params);
    }

    private void styleConnection(View view) {
        pttLayout.applyConnection(view, pttSettings);
        view.setBackgroundColor(palette.background);
        padList(view.findViewById(R.id.connection_list), 8, appearance.density.scaleDp(6));
        View bottom = view.findViewById(R.id.barClosed);
        // Bottom bar gets a top divider only.
        setBackgroundPreservingPadding(bottom, barBackground(bottom, palette.surface, true, false));
        invalidateChildren((ViewGroup) bottom);
    }

    private void styleChatListItem(View view) {
        int margin = dp(view, 3);
        // The 3 dp vertical inset spaces the cards apart while the view keeps its full height for
        // touches.
        view.setBackground(new InsetDrawable(cardRipple(view, palette.card, palette.radius), 0, margin, 0, margin));
        view.setMinimumHeight(dp(view, appearance.density.scaleDp(64)));
        ((LinearLayout) view).setGravity(Gravity.CENTER_VERTICAL);
        pad(view, 12, appearance.density.scaleDp(9));
        text(view.findViewById(R.id.clName), palette.text, 16 + appearance.density.textDelta, true);
        text(view.findViewById(R.id.clInfo), palette.secondary, 12, false);
        text(view.findViewById(R.id.clTimestamp), palette.accent, 12, true);
        View image = view.findViewById(R.id.clImage);
        tintImage(view, R.id.clImage, palette.secondary);
        image.setMinimumHeight(dp(image, 44));
        image.setMinimumWidth(dp(image, 44));
    }

    private void styleChat(View view) {
        view.setBackgroundColor(palette.background);
        TextView title = view.findViewById(R.id.chatName);
        text(title, palette.text, 16, true);
        pad(title, 16, 9);

        View bottom = view.findViewById(R.id.clEnterText);
        setBackgroundPreservingPadding(bottom, barBackground(bottom, palette.surface, true, false));

        TextView input = view.findViewById(R.id.edit_text);
        // Clearing the tint keeps the state drawable below from being tinted over.
        input.setBackgroundTintList(null);
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = shape(input, palette.card, palette.radius);
        focused.setStroke(dp(input, 1), palette.accent);
        GradientDrawable normal = shape(input, palette.card, palette.radius);
        normal.setStroke(dp(input, 1), palette.outline);
        // StateListDrawable picks the first matching state, so the focused entry must precede the
        // empty state set, which matches anything.
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[0], normal);
        input.setBackground(states);

        input.setMinimumHeight(dp(input, 44));
        pad(input, 12, 8);
        input.setTextColor(palette.text);
        input.setHintTextColor(palette.secondary);

        ImageView send = view.findViewById(R.id.button_send);
        send.setBackground(ripple(send, palette.control, palette.radius));
        send.setImageTintList(ColorStateList.valueOf(palette.accent));
        send.setMinimumWidth(dp(send, 48));
        send.setMinimumHeight(dp(send, 44));
        pad(send, 12, 8);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) send.getLayoutParams();
        // The send button sits at the bottom of its row with 8 dp margins on each side.
        params.gravity = Gravity.BOTTOM;
        params.setMarginStart(dp(send, 8));
        params.setMarginEnd(dp(send, 8));

        styleChatFormatButton(view.findViewById(R.id.button_add_file));
        styleChatFormatButton(view.findViewById(R.id.button_bold));
        styleChatFormatButton(view.findViewById(R.id.button_image));
    }

    private void styleChatFormatButton(View icon) {
        // instanceof is false for null, so a missing button id is skipped without error.
        if (!(icon instanceof ImageView)) return;
        ImageView image = (ImageView) icon;
        image.setImageTintList(ColorStateList.valueOf(palette.secondary));
        image.setMinimumWidth(dp(image, 44));
        image.setMinimumHeight(dp(image, 44));
        // Transparent ripple with radius palette minus 6, floored at 8.
        image.setBackground(ripple(image, Color.TRANSPARENT, Math.max(8, palette.radius - 6)));
    }

    private void styleMessage(View view) {
        // chatTextScale is a percent. The name size is clamped to 0.9–1.15 of 14 while the message
        // scales freely: 130 gives name 16.1 and message 18.2; 80 gives name 12.6 and message
        // 11.2.
        float scale = appearance.chatTextScale / 100f;
        float bubble = 14f * Math.min(1.15f, Math.max(0.9f, scale));
        TextView name = view.findViewById(R.id.chatMessageName);
        name.setTextColor(palette.accent);
        name.setTextSize(bubble);
        name.setTypeface(MEDIUM);
        TextView message = view.findViewById(R.id.chatMessageText);
        message.setTextColor(palette.text);
        message.setTextSize(14f * scale);
        message.setLinkTextColor(palette.accent);
        TextView timestamp = view.findViewById(R.id.chatMessageTimestamp);
        text(timestamp, palette.secondary, 11, false);
        pad(view.findViewById(R.id.messageBox), appearance.density.scaleDp(10), appearance.density.scaleDp(7));
    }

    /**
     * Records the view only when a replacement was drawn, so refresh repaints only views this
     * class owns.
     */
    boolean applyBoundBackground(View view, int background) {
        if (renderBoundBackground(view, background)) {
            boundBackgrounds.put(view, background);
            return true;
        }
        return false;
    }

    /**
     * Handles two view ids: message boxes accept only the three message drawables, and bookmark
     * content accepts three bookmark drawables; anything else returns false and leaves the
     * original drawable.
     */
    private boolean renderBoundBackground(View view, int background) {
        if (view.getId() == R.id.messageBox) {
            if (background != R.drawable.message_box_not_me && background != R.drawable.message_box_me && background != R.drawable.message_box_servermessage) return false;
            view.setBackground(messageBubble(view, palette, appearance.bubbleStyle, background));
            return true;
        }
        if (view.getId() == R.id.bookmarkItemContentParent && (background == R.drawable.custom_border_bg || background == R.drawable.bookmark_disconnected || background == R.drawable.bookmark_connected)) {
            // Connected state is taken from which icon id exists inside the view; with neither
            // icon the view is not a bookmark row and is left alone.
            boolean connected = view.findViewById(R.id.bicConnectedImage) != null;
            if (!connected && view.findViewById(R.id.bicImage) == null) return false;
            // The plain border drawable maps to control or card by connection state, while both
            // bookmark state drawables map to the outgoing color.
            int color = background == R.drawable.custom_border_bg
                    ? (connected ? palette.control : palette.card)
                    : palette.outgoing;
            view.setBackground(bookmarkCard(view, color));
            return true;
        }
        return false;
    }

    /**
     * Static so callers with their own palette can build bubbles. Flat style fills own messages
     * with control and an accent stroke, server messages with surface, and others transparent with
     * an outline stroke. Otherwise bubbles are filled, with an outline only in OLED mode with
     * borders.
     */
    static GradientDrawable messageBubble(View view, ThemePalette palette,
                                                  Appearance.BubbleStyle style, int background) {
        GradientDrawable bubble = new GradientDrawable();
        if (style == Appearance.BubbleStyle.FLAT) {
            bubble.setColor(background == R.drawable.message_box_me ? palette.control
                    : background == R.drawable.message_box_servermessage ? palette.surface : Color.TRANSPARENT);
            bubble.setStroke(dp(view, 1), background == R.drawable.message_box_me ? palette.accent
                    : palette.outline);
        } else {
            bubble.setColor(background == R.drawable.message_box_me ? palette.outgoing
                    : background == R.drawable.message_box_servermessage ? palette.surface : palette.card);
            if (palette.oled && palette.oledBorders) bubble.setStroke(dp(view, 1), palette.dialogOutline);
        }
        float round = dp(view, palette.radius);
        // GradientDrawable radii run top-left, top-right, bottom-right, bottom-left; own messages
        // get the small tail at bottom-right, others at bottom-left. The tail is radius/3 clamped
        // to 4–6 dp: radius 12 gives 4, radius 24 gives 6.
        if (style == Appearance.BubbleStyle.MODERN
                && background != R.drawable.message_box_servermessage) {
            float tail = dp(view, Math.max(4, Math.min(6, palette.radius / 3)));
            if (background == R.drawable.message_box_me) {
                bubble.setCornerRadii(new float[]{round, round, round, round, tail, tail, round, round});
            } else {
                bubble.setCornerRadii(new float[]{round, round, round, round, round, round, tail, tail});
            }
        } else if (background == R.drawable.message_box_servermessage) {
            // Server messages use palette radius minus 4, floored at 8.
            bubble.setCornerRadius(dp(view, Math.max(8, palette.radius - 4)));
        } else {
            bubble.setCornerRadius(round);
        }
        return bubble;
    }

    /**
     * Only adjusts the caller's paints; the ring keeps its shadow while animating.
     */
    void applyVoiceControl(Paint fill, Paint ring, Paint line,
                                   boolean pressed, boolean animating) {
        fill.setColorFilter(pressed ? palette.pressedFilter : palette.controlFilter);
        fill.clearShadowLayer();
        line.setColorFilter(palette.glyphFilter);
        if (!animating) ring.clearShadowLayer();
    }

    /**
     * Muted always wins; otherwise a key press or a touch press counts.
     */
    boolean overlayPressed(boolean hardwarePressed) {
        return !muted && (keyDown || hardwarePressed);
    }

    boolean isPttPressed(View talkButton) {
        return overlayPressed(pressedPttButtons.contains(talkButton));
    }

    void setPttPressed(View talkButton, boolean pressed) {
        // add and remove return false when nothing changed, so repeated events cause no redraw or
        // second haptic pulse.
        if (!(pressed ? pressedPttButtons.add(talkButton) : pressedPttButtons.remove(talkButton))) return;
        talkButton.invalidate();
        if (pttSettings.hapticFeedback) performPttHaptic(talkButton, pressed);
    }

    static void performPttHaptic(View view, boolean pressed) {
        if (pressed) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        } else if (Build.VERSION.SDK_INT >= 27) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY_RELEASE);
        }
    }

    boolean drawConfiguredPtt(View talkButton, Canvas canvas, boolean active) {
        // The CURRENT style returns false so the caller draws its stock button; other styles are
        // drawn here at full alpha.
        if (pttSettings.style == PttButton.Style.CURRENT) return false;
        pttButton.draw(canvas, talkButton.getWidth(), talkButton.getHeight(), pttSettings.style, palette,
                active, 255, null);
        return true;
    }

    /**
     * Wraps the image's drawable in an Overlay once and reuses the wrapper on later calls,
     * reconfiguring it each time; with no drawable nothing is wrapped and no alpha is applied.
     */
    void updatePttOverlay(ImageView overlay) {
        PttButton.Overlay wrapper = null;
        Drawable icon = overlay.getDrawable();
        if (icon != null) {
            if (icon instanceof PttButton.Overlay) {
                wrapper = (PttButton.Overlay) icon;
            } else {
                wrapper = new PttButton.Overlay(icon.mutate(), pttButton, this);
                overlay.setImageDrawable(wrapper);
            }
            wrapper.configure(pttSettings.style, palette, pttSettings.idleOpacity);
        }

        boolean current = pttSettings.style == PttButton.Style.CURRENT;
        // Only the CURRENT style gets a rounded background and glyph filter, with the circle's
        // alpha matched to the wrapper; other styles clear both.
        if (current) {
            GradientDrawable circle = shape(overlay, palette.control, palette.radius);
            if (palette.oled && palette.oledBorders) circle.setStroke(dp(overlay, 1), palette.dialogOutline);
            if (wrapper != null) circle.setAlpha(wrapper.effectiveAlpha());
            overlay.setBackground(circle);
        } else {
            overlay.setBackground(null);
        }
        overlay.setColorFilter(current ? palette.glyphFilter : null);
        pttLayout.resizeOverlay(overlay, pttSettings.floatingSize);
    }

    void applyWindow(Window frame) {
        // Recorded so refresh can recolor the same window later.
        window = new WeakReference<>(frame);
        if (Build.VERSION.SDK_INT >= 29) frame.getDecorView().setForceDarkAllowed(false);
        frame.setBackgroundDrawable(new ColorDrawable(palette.background));
        // Bar colors are set directly only below API 35.
        if (Build.VERSION.SDK_INT < 35) {
            frame.setStatusBarColor(Color.TRANSPARENT);
            frame.setNavigationBarColor(palette.surface);
        }
        applyBarAppearance(frame);
    }

    /**
     * From API 30 the insets controller gets the same mask as value and mask, so those bits are
     * set when the palette is light and cleared otherwise. Older versions clear the flag bits and
     * set them again only for light palettes, using a wider flag set from API 26.
     */
    void applyBarAppearance(Window frame) {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = frame.getInsetsController();
            if (controller != null) {
                int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
                controller.setSystemBarsAppearance(palette.light ? light : 0, light);
            }
            return;
        }
        View decor = frame.getDecorView();
        int flags = Build.VERSION.SDK_INT >= 26
                ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility((decor.getSystemUiVisibility() & ~flags)
                | (palette.light ? flags : 0));
    }

    private Drawable barBackground(View view, int color, boolean topLine, boolean bottomLine) {
        // A plain color is used when OLED borders are off or no line is asked for. Otherwise the
        // divider color sits underneath and the surface layer is inset by one line at the chosen
        // edges, leaving a thin divider visible.
        if ((palette.oled && !palette.oledBorders) || (!topLine && !bottomLine)) return new ColorDrawable(color);
        int line = Math.max(1, dp(view, 1));
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{
                new ColorDrawable(palette.divider), new ColorDrawable(color)});
        drawable.setLayerInset(1, 0, topLine ? line : 0, 0, bottomLine ? line : 0);
        drawable.setPadding(0, 0, 0, 0);
        return drawable;
    }

    /**
     * setBackground may replace the view's padding with the drawable's padding, so the relative
     * padding is saved and restored.
     */
    private static void setBackgroundPreservingPadding(View view, Drawable background) {
        int start = view.getPaddingStart();
        int top = view.getPaddingTop();
        int end = view.getPaddingEnd();
        int bottom = view.getPaddingBottom();
        view.setBackground(background);
        view.setPaddingRelative(start, top, end, bottom);
    }

    private InsetDrawable bookmarkCard(View view, int color) {
        int spacing = dp(view, 3);
        return new InsetDrawable(cardRipple(view, color, palette.radius), 0, spacing, 0, spacing);
    }

    /**
     * The white mask only bounds the ripple to the rounded shape; OLED mode with borders adds a 1
     * dp outline to the card.
     */
    RippleDrawable cardRipple(View view, int color, int radiusDp) {
        GradientDrawable drawable = shape(view, color, radiusDp);
        if (palette.oled && palette.oledBorders) drawable.setStroke(dp(view, 1), palette.dialogOutline);
        return new RippleDrawable(palette.ripple, drawable, shape(view, Color.WHITE, radiusDp));
    }

    RippleDrawable ripple(View view, int color, int radiusDp) {
        return new RippleDrawable(palette.ripple, shape(view, color, radiusDp),
                shape(view, Color.WHITE, radiusDp));
    }

    static GradientDrawable shape(View view, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(view, radiusDp));
        return drawable;
    }

    static void pad(View view, int horizontalDp, int verticalDp) {
        int horizontal = dp(view, horizontalDp);
        int vertical = dp(view, verticalDp);
        view.setPaddingRelative(horizontal, vertical, horizontal, vertical);
    }

    /**
     * With clipping off, list items scroll into the padding instead of being cut at its edge.
     */
    private static void padList(View view, int horizontalDp, int verticalDp) {
        pad(view, horizontalDp, verticalDp);
        ((ViewGroup) view).setClipToPadding(false);
    }

    /**
     * A non-bold call leaves the existing typeface in place rather than resetting it.
     */
    static void text(TextView view, int color, int sizeSp, boolean bold) {
        view.setTextColor(color);
        view.setTextSize(sizeSp);
        if (bold) view.setTypeface(MEDIUM);
    }

    /**
     * Rounds dp to pixels: 3 dp at density 2.625 is 7.875, giving 8.
     */
    static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    /**
     * Unlike dp, this follows the user's font scale.
     */
    private static int sp(View view, int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                view.getResources().getDisplayMetrics()));
    }

    void tintToolbar(View toolbar) {
        // Both icons are fetched by method name; either may be null and is then skipped.
        tintToolbarIcon((Drawable) XposedHelpers.callMethod(toolbar, "getNavigationIcon"));
        tintToolbarIcon((Drawable) XposedHelpers.callMethod(toolbar, "getOverflowIcon"));
    }

    void tintToolbarIcon(Drawable icon) {
        // mutate keeps the tint from reaching other users of the same drawable state.
        if (icon != null) icon.mutate().setTint(palette.text);
    }

    private static void tintImage(View view, int image, int color) {
        ((ImageView) view.findViewById(image)).setImageTintList(ColorStateList.valueOf(color));
    }

    private static void invalidateChildren(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.invalidate();
            if (child instanceof ViewGroup) invalidateChildren((ViewGroup) child);
        }
    }

    /**
     * put returns the color stored last time. The label is recolored on its first styling, or when
     * it still shows that stored color; a color set by other code in between is kept.
     */
    private void styleClient(TextView text) {
        Integer previous = clientDefaults.put(text, palette.secondary);
        if (previous == null || previous == text.getCurrentTextColor()) text.setTextColor(palette.secondary);
        text.setTextSize(14 + appearance.density.textDelta);
    }

    void updateBoundClient(View item, ColorStateList bound) {
        TextView text = item.findViewById(Target.CLIENT_NAME);
        // Only a label still showing the bound list's default color is switched to the palette's
        // secondary color.
        if (text.getCurrentTextColor() == bound.getDefaultColor()) text.setTextColor(palette.secondary);
    }

    /**
     * Clears touch presses and the surfaces' overlay press before zeroing call state, so no button
     * stays drawn as pressed.
     */
    void resetCall() {
        pressedPttButtons.clear();
        surfaces.clearOverlayPress();
        callState(false, false, false);
        updateStrips();
    }

    void callState(boolean speaking, boolean muted, boolean keyDown) {
        this.speaking = speaking;
        this.muted = muted;
        this.keyDown = keyDown;
        // Each tracked connection view's toolbar background is invalidated so it redraws with the
        // new state.
        for (Map.Entry<View, Integer> entry : layouts.entrySet()) {
            View view = entry.getKey();
            if (view != null && entry.getValue() == R.layout.ts3fragment_connection_view) {
                view.findViewById(R.id.toolbarBg).invalidate();
            }
        }
        surfaces.refreshPtt();
    }

    /**
     * Draws nothing when neither speaking nor muted; muted takes precedence. Stroke is 4.5% of the
     * shorter side. For 100x80, min is 80, stroke 3.6 and circle radius 37.2, so the ring's outer
     * edge at 39 stays inside 40; muted draws a diagonal reaching 20 px each way from the center.
     */
    void drawCallState(Canvas canvas, int width, int height) {
        if (!speaking && !muted) return;
        float min = Math.min(width, height);
        indicator.setStyle(Paint.Style.STROKE);
        indicator.setStrokeWidth(min * 0.045f);
        indicator.setColor(muted ? 0xffef5350 : 0xff36cd86);
        if (muted) {
            canvas.drawLine(width / 2f - min * 0.25f, height / 2f - min * 0.25f,
                    width / 2f + min * 0.25f, height / 2f + min * 0.25f, indicator);
        } else {
            canvas.drawCircle(width / 2f, height / 2f, min * 0.465f, indicator);
        }
    }

    void updateStrips() {
        for (NetworkStrip strip : strips) strip.update();
    }

    void onStats(long connection, int client) {
        for (NetworkStrip strip : strips) strip.receive(connection, client);
    }

    /**
     * Returns the child from the first tracked view of that layout that is shown; iteration order
     * is unspecified, and the result is null when none is shown or the id is absent.
     */
    View visibleChild(int layout, int id) {
        for (Map.Entry<View, Integer> entry : layouts.entrySet()) {
            View host = entry.getKey();
            if (entry.getValue() == layout && host != null && host.isShown()) return host.findViewById(id);
        }
        return null;
    }
}
