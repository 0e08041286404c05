/*
 * One immutable set of colours, radius and filters that the styling code paints with. create
 * resolves it from an Appearance in one colour mode: the theme gives an accent and a tinted
 * neutral base, a custom accent replaces the theme's, OLED mode turns the base black, and every
 * other colour is a blend of the base towards the text colour or the accent. Material 3 takes its
 * accent from the system's dynamic colours where the platform has them (API 31).
 */
package dev.aya.teamspeakmodern;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;

final class ThemePalette {
    final int accent;
    final int secondary;
    final int surface;
    final int text;
    final int control;
    final int card;
    final int background;
    final int dialog;
    final int outgoing;
    final int outline;
    final int dialogOutline;
    final int divider;
    final int radius;
    final ColorStateList ripple;
    final ColorFilter pressedFilter;
    final ColorFilter controlFilter;
    final ColorFilter glyphFilter;
    final boolean light;
    final boolean oled;
    final boolean oledBorders;

    private ThemePalette(int accent, int base, Appearance.Mode mode, boolean oledBorders, int radius) {
        this.accent = accent;
        this.radius = radius;
        this.oledBorders = oledBorders;
        light = mode == Appearance.Mode.LIGHT;
        oled = mode == Appearance.Mode.OLED;
        text = light ? 0xFF1B1B1F : 0xFFE6E6EA;
        background = oled ? Color.BLACK : base;
        surface = blend(background, text, oled ? .04f : .05f);
        dialog = blend(background, text, oled ? 0f : .07f);
        card = blend(background, text, .08f);
        control = blend(background, accent, light ? .16f : .24f);
        outgoing = blend(background, accent, light ? .22f : .32f);
        secondary = blend(text, background, .38f);
        outline = blend(background, text, .24f);
        dialogOutline = blend(background, text, oled ? .2f : .12f);
        divider = blend(background, text, .1f);
        ripple = ColorStateList.valueOf(Color.argb(light ? 0x26 : 0x33,
                Color.red(accent), Color.green(accent), Color.blue(accent)));
        pressedFilter = new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN);
        controlFilter = new PorterDuffColorFilter(control, PorterDuff.Mode.SRC_IN);
        glyphFilter = new PorterDuffColorFilter(text, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The mode is passed in rather than read from the appearance, because following the system
     * resolves it from the current configuration.
     */
    static ThemePalette create(Context context, Appearance appearance, Appearance.Mode mode) {
        int accent = appearance.customAccent != 0 ? appearance.customAccent
                : themeAccent(context, appearance.theme, mode);
        return new ThemePalette(accent, base(appearance.theme, mode), mode,
                appearance.oledBorders, appearance.effectiveRadius());
    }

    /** Background, card and accent of a theme, for the swatches beside its name. */
    static int[] previewColors(Context context, Appearance.Theme theme, Appearance.Mode mode) {
        ThemePalette palette = create(context, new Appearance(mode, theme, false), mode);
        return new int[]{palette.background, palette.card, palette.accent};
    }

    private static int themeAccent(Context context, Appearance.Theme theme, Appearance.Mode mode) {
        boolean light = mode == Appearance.Mode.LIGHT;
        switch (theme) {
            case MATERIAL_3:
                if (Build.VERSION.SDK_INT >= 31) {
                    return context.getColor(light ? android.R.color.system_accent1_600
                            : android.R.color.system_accent1_200);
                }
                return light ? 0xFF6750A4 : 0xFFD0BCFF;
            case TEAMSPEAK_BLUE: return light ? 0xFF1565C0 : 0xFF4FA3F7;
            case GRAPHITE: return light ? 0xFF455A64 : 0xFFB0BEC5;
            case EMERALD: return light ? 0xFF00796B : 0xFF34D399;
            case ROSE: return light ? 0xFFC2185B : 0xFFF48FB1;
            case CATPPUCCIN: return light ? 0xFF8839EF : 0xFFCBA6F7;
            default: return light ? 0xFFB45309 : 0xFFFBBF24;
        }
    }

    /** The neutral base of a theme: near white in light mode, a tinted dark grey otherwise. */
    private static int base(Appearance.Theme theme, Appearance.Mode mode) {
        boolean light = mode == Appearance.Mode.LIGHT;
        switch (theme) {
            case TEAMSPEAK_BLUE: return light ? 0xFFF4F7FC : 0xFF111823;
            case GRAPHITE: return light ? 0xFFF5F5F5 : 0xFF17181A;
            case EMERALD: return light ? 0xFFF3F8F6 : 0xFF101A17;
            case ROSE: return light ? 0xFFFCF4F7 : 0xFF1C1216;
            case CATPPUCCIN: return light ? 0xFFEFF1F5 : 0xFF1E1E2E;
            case AMBER: return light ? 0xFFFCF8F1 : 0xFF1B1711;
            default: return light ? 0xFFFEF7FF : 0xFF141218;
        }
    }

    /** Mixes the fraction of `to` into `from`, channel by channel, and keeps the result opaque. */
    private static int blend(int from, int to, float fraction) {
        return Color.rgb(
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
    }
}
