/*
 * Draws a push-to-talk button onto a Canvas in one of several styles, using a single shared Paint.
 * Fills go through color(), which resets the paint to FILL after any stroke. Overlay wraps the
 * host drawable and either draws the host drawable itself (CURRENT style) or this renderer. It
 * dims the button to the idle opacity while not pressed, then lets the owner paint call state on
 * top.
 */
package dev.aya.teamspeakmodern;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/** Shared, theme-aligned vector push-to-talk rendering for the bottom bar and draggable overlay. */
final class PttButton {
  /**
   * Each key is the string stored in preferences and the suffix of the label's string id.
   */
  enum Style {
    CURRENT("current"),
    MICROPHONE("microphone"),
    TEXT("text"),
    OUTLINE_RING("outline_ring"),
    ROUNDED_SQUARE("rounded_square");

    final String key;

    Style(String key) {
      this.key = key;
    }

    static Style fromKey(String key) {
      // A null or unknown key matches nothing and falls back to CURRENT.
      for (Style style : values()) if (style.key.equals(key)) return style;
      return CURRENT;
    }

    String label(ModuleStrings strings) {
      return strings.text("ptt.style." + key);
    }
  }

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  PttButton() {
    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setStrokeCap(Paint.Cap.ROUND);
  }

  /**
   * Draw a W×H button. The caller supplies a drawable to center inside it only for {@link Style#CURRENT}.
   */
  void draw(
      Canvas canvas,
      int width,
      int height,
      Style style,
      ThemePalette palette,
      boolean active,
      int opacity,
      Drawable current) {
    // The button is 80% of the shorter side; a 100x60 area gives 48. It draws nothing if that is
    // zero or the palette is null.
    float side = Math.min(width, height) * .80F;
    if (side <= 0 || palette == null) return;
    // A layer is saved only for partial opacity; 0 marks that no layer needs restoring at the end.
    int layer =
        opacity < 255
            ? canvas.saveLayerAlpha(0, 0, width, height, opacity)
            : 0;
    float cx = width * .5F;
    float cy = height * .5F;
    boolean text = style == Style.TEXT;
    boolean outlined = style == Style.OUTLINE_RING;
    boolean rectangular = style == Style.ROUNDED_SQUARE;
    float half = side * .5F;
    // TEXT draws a pill whose height is 62% of its width; the other styles draw a square shape.
    float yHalf = text ? side * .31F : half;
    // only the rounded square uses a fixed corner radius; the other shapes are fully rounded
    float radius = rectangular ? side * .28F : yHalf;
    // The pressed glow is the same shape grown by 8% of the side on every edge, in accent at alpha
    // 66.
    if (active) {
      float glow = side * .08F;
      color(palette.accent, 66);
      canvas.drawRoundRect(
          cx - half - glow,
          cy - yHalf - glow,
          cx + half + glow,
          cy + yHalf + glow,
          radius + glow,
          radius + glow,
          paint);
    }
    int fill = active ? palette.accent : palette.control;
    // This resolves to palette.text whenever idle. When active, it picks black or white, whichever
    // contrasts with the accent fill.
    int glyph = active ? (Color.luminance(fill) > .179F ? Color.BLACK : Color.WHITE) : palette.text;
    if (outlined) {
      // Idle, the ring sits on a translucent surface fill (alpha 107); pressed, the fill is opaque
      // accent. The accent stroke is drawn on top either way.
      color(active ? palette.accent : palette.surface, active ? 255 : 107);
      canvas.drawRoundRect(cx - half, cy - yHalf, cx + half, cy + yHalf, radius, radius, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(2, side * .055F));
      paint.setColor(palette.accent);
      canvas.drawRoundRect(cx - half, cy - yHalf, cx + half, cy + yHalf, radius, radius, paint);
    } else {
      color(fill, 255);
      canvas.drawRoundRect(cx - half, cy - yHalf, cx + half, cy + yHalf, radius, radius, paint);
      // Only idle filled shapes get a thin outline, so they stay visible against the background.
      if (!active) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.5F, side * .025F));
        paint.setColor(palette.dialogOutline);
        canvas.drawRoundRect(cx - half, cy - yHalf, cx + half, cy + yHalf, radius, radius, paint);
      }
    }
    // CURRENT with a null drawable falls through to the microphone glyph.
    if (style == Style.CURRENT && current != null) {
      // center the supplied drawable in a square half the size of the shorter side
      int radiusPx = Math.round(Math.min(width, height) * .25F);
      current.setBounds(
          Math.round(cx) - radiusPx,
          Math.round(cy) - radiusPx,
          Math.round(cx) + radiusPx,
          Math.round(cy) + radiusPx);
      current.draw(canvas);
    } else if (text) {
      color(glyph, 255);
      paint.setTextSize(side * .31F);
      // Moving the baseline by half of ascent plus descent centers the text on cy.
      canvas.drawText("PTT", cx, cy - (paint.ascent() + paint.descent()) * .5F, paint);
    } else microphone(canvas, cx, cy, side, glyph);
    if (layer != 0) canvas.restoreToCount(layer);
  }

  /**
   * Draws the microphone glyph from a few fractions of side. A rounded capsule forms the body, and
   * a 0–180° arc forms the cup under it, since y grows downward. Below these sit a stem and a
   * short base line.
   */
  private void microphone(Canvas canvas, float cx, float cy, float side, int glyph) {
    color(glyph, 255);
    float body = side * .085F;
    canvas.drawRoundRect(cx - body, cy - side * .24F, cx + body, cy + side * .07F, body, body, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(side * .036F);
    float arc = side * .155F;
    float top = cy - side * .035F;
    canvas.drawArc(cx - arc, top - arc, cx + arc, top + arc, 0, 180, false, paint);
    canvas.drawLine(cx, top + arc, cx, cy + side * .23F, paint);
    canvas.drawLine(cx - body, cy + side * .23F, cx + body, cy + side * .23F, paint);
  }

  /**
   * Every fill starts here, so a STROKE style left by an earlier outline does not carry over.
   */
  private void color(int color, int alpha) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(color);
    paint.setAlpha(alpha);
  }

  /** Drawable wrapper that draws the push-to-talk button in the selected style in place of the original. */
  static final class Overlay extends Drawable {
    private final Drawable original;
    private final PttButton renderer;
    private final TeamSpeakStyle owner;
    private Style style = Style.CURRENT;
    private ThemePalette palette;
    private int idleOpacity = PttSettings.DEFAULT_OPACITY;
    /**
     * The alpha the host set on this drawable; idle dimming is applied on top of it, not stored in
     * it.
     */
    private int alpha = 255;
    private boolean active;

    Overlay(Drawable original, PttButton renderer, TeamSpeakStyle owner) {
      this.owner = owner;
      this.original = original;
      this.renderer = renderer;
    }

    void configure(Style style, ThemePalette palette, int opacity) {
      this.style = style;
      this.palette = palette;
      idleOpacity = opacity;
      invalidateSelf();
    }

    boolean isActive() {
      // The result comes from the owner, which receives the local pressed flag; callers should not
      // read the active field directly.
      return owner.overlayPressed(active);
    }

    boolean setActive(boolean active) {
      // Returns whether the state changed, and repaints only then.
      if (this.active == active) return false;
      this.active = active;
      invalidateSelf();
      return true;
    }

    // idle opacity applies only while not transmitting
    int effectiveAlpha() {
      // With alpha 255 and idle opacity 60, the idle result is round(255 * 0.6) = 153.
      return isActive() ? alpha : Math.round(alpha * (idleOpacity / 100F));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
      original.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
      int layer = canvas.save();
      drawButton(canvas);
      // The button draws in bounds coordinates; the owner draws call state relative to the bounds
      // origin. restoreToCount undoes this translate.
      canvas.translate(getBounds().left, getBounds().top);
      owner.drawCallState(canvas, getBounds().width(), getBounds().height());
      canvas.restoreToCount(layer);
    }

    private void drawButton(Canvas canvas) {
      int opacity = effectiveAlpha();
      if (style == Style.CURRENT) {
        if (opacity != alpha) {
          // The host drawable is dimmed only for this draw, then set back to the host alpha.
          original.setAlpha(opacity);
          original.draw(canvas);
          original.setAlpha(alpha);
        } else original.draw(canvas);
        return;
      }
      Rect bounds = getBounds();
      int layer = canvas.save();
      // The renderer draws from (0,0), so the canvas is moved to the bounds origin.
      canvas.translate(bounds.left, bounds.top);
      renderer.draw(canvas, bounds.width(), bounds.height(), style, palette, isActive(), opacity, null);
      canvas.restoreToCount(layer);
    }

    @Override
    public int getIntrinsicWidth() {
      return original.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
      return original.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
      this.alpha = alpha;
      // The alpha is forwarded too, so the CURRENT style draws the host drawable at the same
      // alpha.
      original.setAlpha(alpha);
      invalidateSelf();
    }

    @Override
    public int getAlpha() {
      return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
      original.setColorFilter(filter);
      invalidateSelf();
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }
}
