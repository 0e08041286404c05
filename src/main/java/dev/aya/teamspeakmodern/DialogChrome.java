/*
 * Static helpers that restyle dialog and audio-settings views with colors and radii from a
 * ThemePalette. Backgrounds are built from TeamSpeakStyle.shape and may be wrapped in an
 * InsetDrawable, or in a LayerDrawable with a Chevron inside a RippleDrawable. The layout helpers
 * rewrite LayoutParams only when a value differs, so calling them again on the same view sets
 * nothing and triggers no new layout request. Several methods compare view ids against the
 * client's fixed ids and leave other views alone.
 */
package dev.aya.teamspeakmodern;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

final class DialogChrome {
    private DialogChrome() {}

    /**
     * A null background gives an empty Rect; otherwise the drawable fills in its own padding.
     */
    static Rect paddingOf(Drawable background) {
        Rect padding = new Rect();
        if (background != null) background.getPadding(padding);
        return padding;
    }

    /**
     * Non-elevated panels are square-cornered and unstroked, while elevated ones get the palette
     * radius plus 4 and a 1 dp outline. The surface is wrapped in an InsetDrawable only when some
     * side of padding is nonzero, so an all-zero Rect returns the bare shape.
     */
    static Drawable panel(View view, ThemePalette palette, Rect padding, boolean elevated) {
        GradientDrawable surface = TeamSpeakStyle.shape(view, palette.dialog, elevated ? palette.radius + 4 : 0);
        if (elevated) surface.setStroke(TeamSpeakStyle.dp(view, 1), palette.dialogOutline);
        return padding.left == 0 && padding.top == 0 && padding.right == 0 && padding.bottom == 0
                ? surface : new InsetDrawable(surface, padding.left, padding.top, padding.right, padding.bottom);
    }

    static void styleSpinner(Spinner spinner, ThemePalette palette) {
        // The radius is 8 below the palette radius but never under 8: a palette radius of 20 gives
        // 12, and 12 gives 8.
        int radius = Math.max(8, palette.radius - 8);
        // Light palettes fill the spinner with the card color, and dark ones with the background
        // color.
        GradientDrawable surface = TeamSpeakStyle.shape(spinner, palette.light ? palette.card : palette.background, radius);
        surface.setStroke(TeamSpeakStyle.dp(spinner, 1), palette.dialogOutline);
        Chevron chevron = new Chevron(palette.secondary, TeamSpeakStyle.dp(spinner, 2));
        LayerDrawable layers = new LayerDrawable(new Drawable[] {surface, chevron});
        // The chevron is a 16 dp square pinned to the end edge, 11 dp in from it. The 34 dp end
        // padding set below keeps the selected text clear of its 27 dp span.
        layers.setLayerSize(1, TeamSpeakStyle.dp(spinner, 16), TeamSpeakStyle.dp(spinner, 16));
        layers.setLayerGravity(1, Gravity.END | Gravity.CENTER_VERTICAL);
        layers.setLayerInsetRelative(1, 0, 0, TeamSpeakStyle.dp(spinner, 11), 0);
        // Clearing the tint lets the custom background show in its own colors.
        spinner.setBackgroundTintList(null);
        // The white shape serves only as the ripple mask, so the ripple is clipped to the same
        // rounded corners.
        spinner.setBackground(new RippleDrawable(palette.ripple, layers, TeamSpeakStyle.shape(spinner, Color.WHITE, radius)));
        spinner.setPaddingRelative(TeamSpeakStyle.dp(spinner, 12), TeamSpeakStyle.dp(spinner, 6),
                TeamSpeakStyle.dp(spinner, 34), TeamSpeakStyle.dp(spinner, 6));
        spinner.setMinimumHeight(TeamSpeakStyle.dp(spinner, 48));
        spinner.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    /**
     * Lets a long selection wrap onto a second line and ellipsize after that. Start and end
     * padding are zeroed, while top and bottom padding are kept.
     */
    static void styleSelection(TextView text) {
        text.setTextSize(15f);
        text.setSingleLine(false);
        text.setMaxLines(2);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setPaddingRelative(0, text.getPaddingTop(), 0, text.getPaddingBottom());
    }

    /**
     * Assumes the scroll view has a first child whose params are MarginLayoutParams. With no
     * child, content is null and the next call throws. It sets 20 dp start and end margins.
     */
    static void styleAudioBody(ScrollView body) {
        View content = body.getChildAt(0);
        ViewGroup.MarginLayoutParams margins =
                (ViewGroup.MarginLayoutParams) content.getLayoutParams();
        int margin = TeamSpeakStyle.dp(body, 20);
        if (margins.getMarginStart() != margin || margins.getMarginEnd() != margin) {
            margins.setMarginStart(margin);
            margins.setMarginEnd(margin);
            content.setLayoutParams(margins);
        }
    }

    /**
     * Rows with either of two fixed ids get 10 dp top padding and no bottom padding; all other
     * rows get 4 dp top and 5 dp bottom. The row height is forced to wrap content.
     */
    static void styleAudioRow(LinearLayout row) {
        ViewGroup.LayoutParams rowParams = row.getLayoutParams();
        if (rowParams.height != LinearLayout.LayoutParams.WRAP_CONTENT) {
            rowParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            row.setLayoutParams(rowParams);
        }
        int id = row.getId();
        boolean labelled = id == 2131296368 || id == 2131296370;
        row.setPaddingRelative(0, TeamSpeakStyle.dp(row, labelled ? 10 : 4), 0,
                TeamSpeakStyle.dp(row, labelled ? 0 : 5));
        // Spread the row's children evenly with a gap between them
        for (int index = 0; index < row.getChildCount(); index++) {
            View child = row.getChildAt(index);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
            // Children after the first get a 10 dp start margin. With zero width and weight 1,
            // three children each take a third of the row width minus 20 dp.
            int start = index == 0 ? 0 : TeamSpeakStyle.dp(row, 10);
            // The cast throws if a child's params are not LinearLayout params; they are replaced
            // only when a field differs.
            if (params.width != 0 || params.height != LinearLayout.LayoutParams.WRAP_CONTENT
                    || params.weight != 1f || params.getMarginStart() != start) {
                params.width = 0;
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.weight = 1f;
                params.setMarginStart(start);
                child.setLayoutParams(params);
            }
        }
    }

    /**
     * Raises an action's start margin to at least 8 dp, but only inside one of the two alert button
     * bars; a larger margin is kept. Views without a ViewGroup parent or margin params are skipped.
     */
    static void spaceAction(View action) {
        if (!(action.getParent() instanceof ViewGroup)
                || !(action.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        int parent = ((ViewGroup) action.getParent()).getId();
        if (parent != Target.ALERT_BUTTONS && parent != Target.CUSTOM_ALERT_BUTTONS) return;
        ViewGroup.MarginLayoutParams margins =
                (ViewGroup.MarginLayoutParams) action.getLayoutParams();
        int margin = TeamSpeakStyle.dp(action, 8);
        if (margins.getMarginStart() < margin) {
            margins.setMarginStart(margin);
            action.setLayoutParams(margins);
        }
    }

    /**
     * True for the platform content id and seven of the client's alert container ids.
     */
    static boolean isContainer(int id) {
        return id == android.R.id.content
                || id == Target.ALERT_BUTTONS || id == Target.ALERT_CONTENT
                || id == Target.ALERT_CUSTOM || id == Target.CUSTOM_ALERT_CONTENT
                || id == Target.CUSTOM_ALERT_BUTTONS || id == Target.ALERT_CONTAINER
                || id == Target.ALERT_HEADER;
    }

    // Down-pointing arrow drawn at the end of a spinner
    private static final class Chevron extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        /**
         * The width is in pixels. Round caps and joins soften the tip and both ends of the stroke.
         */
        Chevron(int color, int width) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * The path is rebuilt on each bounds change, so draw only strokes it. In a 40 px box, half
         * is 11.2: the arms start 4.48 px above center and meet 6.72 px below it.
         */
        @Override protected void onBoundsChange(Rect bounds) {
            float x = bounds.exactCenterX();
            float y = bounds.exactCenterY();
            float half = bounds.width() * .28f;
            path.reset();
            path.moveTo(x - half, y - half * .4f);
            path.lineTo(x, y + half * .6f);
            path.lineTo(x + half, y - half * .4f);
        }

        @Override public void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        /**
         * Only the stroke covers pixels, so the rest of the bounds stays transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
