/*
 * Holds one immutable set of appearance choices: colour mode, theme, corner style, density, chat
 * bubble style, an optional accent colour and a chat text scale. `from` reads each choice from
 * SharedPreferences and falls back to a default for any missing or unknown value, and `save`
 * writes the same keys back, so the two key sets must stay in step. The constructor forces the
 * accent to be opaque and snaps the text scale to a valid step, so an instance always holds usable
 * values. `effectiveMode` and `effectiveRadius` resolve the follow-system and inherit-from-theme
 * choices when they are read.
 */
package dev.aya.teamspeakmodern;

import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

final class Appearance {
    static final String PREFERENCES = "teamspeak_modern_appearance";
    static final int CHAT_SCALE_MIN = 85, CHAT_SCALE_MAX = 130, CHAT_SCALE_STEP = 5, CHAT_SCALE_DEFAULT = 100;

    final Mode mode;
    final Theme theme;
    final boolean followSystem;
    final boolean oledWhenDark;
    final boolean oledBorders;
    final int customAccent; // 0 = no custom colour
    final CornerStyle cornerStyle;
    final Density density;
    final BubbleStyle bubbleStyle;
    final int chatTextScale; // percent, CHAT_SCALE_MIN..MAX, step CHAT_SCALE_STEP

    /**
     * Uses the defaults: no OLED, borders on, no accent, theme corners, standard density, modern
     * bubbles and 100% text.
     */
    Appearance(Mode mode, Theme theme, boolean followSystem) {
        this(mode, theme, followSystem, false, true, 0,
                CornerStyle.THEME, Density.STANDARD, BubbleStyle.MODERN, CHAT_SCALE_DEFAULT);
    }

    Appearance(Mode mode, Theme theme, boolean followSystem, boolean oledWhenDark,
            boolean oledBorders, int customAccent,
            CornerStyle cornerStyle, Density density, BubbleStyle bubbleStyle, int chatTextScale) {
        this.mode = mode;
        this.theme = theme;
        this.followSystem = followSystem;
        this.oledWhenDark = oledWhenDark;
        this.oledBorders = oledBorders;
        // Keeps the RGB bits and sets alpha to FF, so 0x0080FF becomes 0xFF0080FF. An input of
        // exactly 0 stays 0, meaning no accent, and any non-zero stored result is opaque.
        this.customAccent = customAccent == 0 ? 0 : (0xFF000000 | (customAccent & 0x00FFFFFF));
        this.cornerStyle = cornerStyle;
        this.density = density;
        this.bubbleStyle = bubbleStyle;
        this.chatTextScale = clampChatScale(chatTextScale);
    }

    static Appearance defaults() { return new Appearance(Mode.DARK, Theme.MATERIAL_3, false); }

    /**
     * When following the system, the stored mode is ignored: night mode gives OLED or DARK
     * depending on oledWhenDark, and anything else gives LIGHT.
     */
    Mode effectiveMode(Configuration configuration) {
        if (!followSystem) return mode;
        boolean dark = (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (!dark) return Mode.LIGHT;
        return oledWhenDark ? Mode.OLED : Mode.DARK;
    }

    /**
     * A negative corner radius means the theme's radius is used, so THEME with GRAPHITE gives 10,
     * while ROUNDED gives 24 with any theme.
     */
    int effectiveRadius() { return cornerStyle.radius >= 0 ? cornerStyle.radius : theme.radius; }

    /**
     * Clamps the value to 85..130, then rounds to the nearest multiple of 5 from 85. For example,
     * 97 gives 2.4 steps, which rounds to 2, giving 95; 98 gives 2.6 steps, which rounds to 3,
     * giving 100; 200 clamps to 130.
     */
    static int clampChatScale(int percent) {
        int clamped = Math.max(CHAT_SCALE_MIN, Math.min(CHAT_SCALE_MAX, percent));
        int steps = Math.round((clamped - CHAT_SCALE_MIN) / (float) CHAT_SCALE_STEP);
        return CHAT_SCALE_MIN + steps * CHAT_SCALE_STEP;
    }

    /** Accepts RRGGBB with an optional leading '#'; the result is opaque. 0 if invalid. */
    static int parseHexColor(String text) {
        if (text == null) return 0;
        String value = text.trim();
        if (value.startsWith("#")) value = value.substring(1);
        // The length is checked after the '#' is removed, so "#FFF" and "FFFFFFF" both return 0.
        if (value.length() != 6) return 0;
        for (int i = 0; i < 6; i++) {
            char c = value.charAt(i);
            // Only hex digits pass, so a leading sign such as "+" or "-" is rejected before
            // Integer.parseInt could accept it.
            if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) return 0;
        }
        // With alpha set, a valid result is never 0, so 0 can only mean invalid input.
        return 0xFF000000 | Integer.parseInt(value, 16);
    }

    static String formatHexColor(int color) {
        // Drops alpha and pads to six uppercase digits, so 0xFF0080FF gives "#0080FF". Locale.ROOT
        // keeps the output the same in every locale.
        return String.format(Locale.ROOT, "#%06X", color & 0x00FFFFFF);
    }

    /**
     * Integers go through constructor normalisation, so a stored scale of 200 loads as 130 and a
     * stored accent loads as opaque.
     */
    static Appearance from(SharedPreferences preferences) {
        return new Appearance(
                findMode(preferences.getString("mode", Mode.DARK.key)),
                findTheme(preferences.getString("theme", Theme.MATERIAL_3.key)),
                preferences.getBoolean("follow_system", false),
                preferences.getBoolean("oled_when_dark", false),
                preferences.getBoolean("oled_borders", true),
                preferences.getInt("custom_accent", 0),
                findCornerStyle(preferences.getString("corner_style", CornerStyle.THEME.key)),
                findDensity(preferences.getString("density", Density.STANDARD.key)),
                findBubbleStyle(preferences.getString("bubble_style", BubbleStyle.MODERN.key)),
                preferences.getInt("chat_text_scale", CHAT_SCALE_DEFAULT));
    }

    void save(SharedPreferences preferences) {
        // apply() writes in the background; each key here must match the key read in `from`.
        preferences.edit()
                .putString("mode", mode.key).putString("theme", theme.key)
                .putBoolean("follow_system", followSystem)
                .putBoolean("oled_when_dark", oledWhenDark).putBoolean("oled_borders", oledBorders)
                .putInt("custom_accent", customAccent)
                .putString("corner_style", cornerStyle.key)
                .putString("density", density.key)
                .putString("bubble_style", bubbleStyle.key)
                .putInt("chat_text_scale", chatTextScale)
                .apply();
    }

    /**
     * Gives the theme label, then the mode label, wrapped by the appearance.summary_system string
     * when following the system. When an accent is set, " · #RRGGBB" is added.
     */
    String summary(Configuration configuration, ModuleStrings strings) {
        String mode = effectiveMode(configuration).label(strings);
        if (followSystem) mode = strings.text("appearance.summary_system", mode);
        String accent = customAccent != 0 ? " · " + formatHexColor(customAccent) : "";
        return theme.label(strings) + " · " + mode + accent;
    }

    /**
     * This linear search and the ones below return the default for a null or unknown key, because
     * the enum key's equals never matches null.
     */
    static Mode findMode(String key) {
        for (Mode value : Mode.values()) if (value.key.equals(key)) return value;
        return Mode.DARK;
    }

    static Theme findTheme(String key) {
        for (Theme value : Theme.values()) if (value.key.equals(key)) return value;
        return Theme.MATERIAL_3;
    }

    static CornerStyle findCornerStyle(String key) {
        for (CornerStyle value : CornerStyle.values()) if (value.key.equals(key)) return value;
        return CornerStyle.THEME;
    }

    static Density findDensity(String key) {
        for (Density value : Density.values()) if (value.key.equals(key)) return value;
        return Density.STANDARD;
    }

    static BubbleStyle findBubbleStyle(String key) {
        for (BubbleStyle value : BubbleStyle.values()) if (value.key.equals(key)) return value;
        return BubbleStyle.MODERN;
    }

    enum Mode {
        LIGHT("light"), DARK("dark"), OLED("oled");
        final String key;
        Mode(String key) { this.key = key; }
        /**
         * The string lookup key is built from the same key that is stored in preferences, so
         * renaming a key affects both.
         */
        String label(ModuleStrings strings) { return strings.text("appearance.mode." + key); }
    }

    enum Theme {
        MATERIAL_3("material3", 22), TEAMSPEAK_BLUE("teamspeak_blue", 16), GRAPHITE("graphite", 10),
        EMERALD("emerald", 18), ROSE("rose", 18), CATPPUCCIN("catppuccin", 20), AMBER("amber", 16);
        final String key;
        final int radius;
        Theme(String key, int radius) { this.key = key; this.radius = radius; }
        String label(ModuleStrings strings) { return strings.text("appearance.theme." + key); }
    }

    /** -1 follows the theme's own radius; otherwise an explicit radius. */
    enum CornerStyle {
        THEME("theme", -1), SHARP("sharp", 8), STANDARD("standard", 16), ROUNDED("rounded", 24);
        final String key;
        final int radius;
        CornerStyle(String key, int radius) { this.key = key; this.radius = radius; }
        String label(ModuleStrings strings) { return strings.text("appearance.corner." + key); }
    }

    enum Density {
        /**
         * COMPACT shrinks spacing by 14% and COMFORTABLE grows it by 14%; textDelta shifts text
         * size by -1, 0 or +1.
         */
        COMPACT("compact", 0.86f, -1), STANDARD("standard", 1.00f, 0), COMFORTABLE("comfortable", 1.14f, 1);
        final String key;
        final float scale;
        final int textDelta;
        Density(String key, float scale, int textDelta) {
            this.key = key; this.scale = scale; this.textDelta = textDelta;
        }
        String label(ModuleStrings strings) { return strings.text("appearance.density." + key); }
        /**
         * Never returns less than 1. For example, 14dp gives 12 in COMPACT (12.04) and 16 in
         * COMFORTABLE (15.96).
         */
        int scaleDp(int dp) { return Math.max(1, Math.round(dp * scale)); }
    }

    enum BubbleStyle {
        MODERN("modern"), ROUNDED("rounded"), FLAT("flat");
        final String key;
        BubbleStyle(String key) { this.key = key; }
        String label(ModuleStrings strings) { return strings.text("appearance.bubble." + key); }
    }
}
