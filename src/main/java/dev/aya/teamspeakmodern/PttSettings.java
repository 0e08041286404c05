/*
 * Holds push-to-talk preferences: a button style, bar and floating size percentages, idle opacity,
 * and haptic feedback. The constructor clamps each number into its range and snaps it to its step.
 * from and save read and write the same preference keys, so a saved value loads back unchanged.
 * scale turns a pixel size and a percent into a rounded pixel size.
 */
package dev.aya.teamspeakmodern;

import android.content.SharedPreferences;

/** Immutable push-to-talk preferences shared by the bar and floating overlay. */
final class PttSettings {
  static final int DEFAULT_SIZE = 100;
  // Every value is a multiple of this step from the lower bound.
  static final int SIZE_STEP = 5;
  static final int BAR_MIN = 75;
  static final int BAR_MAX = 135;
  static final int FLOATING_MIN = 60;
  static final int FLOATING_MAX = 150;
  // Idle opacity in percent; 100 leaves the button unchanged.
  static final int DEFAULT_OPACITY = 100;
  static final int OPACITY_MIN = 30;
  static final int OPACITY_MAX = 100;
  static final int OPACITY_STEP = 5;

  final PttButton.Style style;
  final int barSize;
  final int floatingSize;
  final int idleOpacity;
  final boolean hapticFeedback;

  PttSettings(PttButton.Style style, int barSize, int floatingSize) {
    // The shorter form uses full idle opacity and no haptic feedback.
    this(style, barSize, floatingSize, DEFAULT_OPACITY, false);
  }

  PttSettings(PttButton.Style style, int barSize, int floatingSize, int idleOpacity,
      boolean hapticFeedback) {
    // A null style becomes CURRENT, so style is never null.
    this.style = style == null ? PttButton.Style.CURRENT : style;
    this.barSize = clampStep(barSize, BAR_MIN, BAR_MAX, SIZE_STEP);
    this.floatingSize = clampStep(floatingSize, FLOATING_MIN, FLOATING_MAX, SIZE_STEP);
    this.idleOpacity = clampStep(idleOpacity, OPACITY_MIN, OPACITY_MAX, OPACITY_STEP);
    this.hapticFeedback = hapticFeedback;
  }

  static PttSettings defaults() {
    return new PttSettings(PttButton.Style.CURRENT, DEFAULT_SIZE, DEFAULT_SIZE, DEFAULT_OPACITY, false);
  }

  static PttSettings from(SharedPreferences prefs) {
    return new PttSettings(
        PttButton.Style.fromKey(prefs.getString("ptt_style", PttButton.Style.CURRENT.key)),
        prefs.getInt("ptt_bar_size", DEFAULT_SIZE),
        prefs.getInt("ptt_floating_size", DEFAULT_SIZE),
        prefs.getInt("ptt_idle_opacity", DEFAULT_OPACITY),
        prefs.getBoolean("ptt_haptic_feedback", false));
  }

  void save(SharedPreferences prefs) {
    // apply() commits the edit to memory at once and writes it to disk in the background.
    prefs.edit()
        .putString("ptt_style", style.key)
        .putInt("ptt_bar_size", barSize)
        .putInt("ptt_floating_size", floatingSize)
        .putInt("ptt_idle_opacity", idleOpacity)
        .putBoolean("ptt_haptic_feedback", hapticFeedback)
        .apply();
  }

  static int scale(int dimension, int percent) {
    // 144 px at 135% is 194.4, which rounds to 194.
    return Math.round(dimension * (percent / 100f));
  }

  static int clampStep(int value, int min, int max, int step) {
    int clamped = Math.max(min, Math.min(max, value));
    // Snaps to the nearest step counted from min; clampStep(83, 75, 135, 5) gives 75 + round(1.6)
    // * 5 = 85. Each range span (60, 90, 70) is a multiple of 5, so snapping never passes max.
    return min + Math.round((clamped - min) / (float) step) * step;
  }
}
