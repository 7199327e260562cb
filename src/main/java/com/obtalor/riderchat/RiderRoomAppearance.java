package com.obtalor.riderchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import java.util.Arrays;

/**
 * Colours and backgrounds of a room's premium look: a style id (RiderPremiumExtras.STYLES) picks
 * a dark base and an accent, a cover pattern id draws faint accent lines over the panel.
 */
final class RiderRoomAppearance {
    private static final String[] STYLES = {"rider", "cyber", "black-gold", "galaxy", "minimal", "diamond", "emerald", "gold", "ruby"};
    /** Dark base per style, in STYLES order. White text stays readable on every one. */
    private static final int[] BASE = {0xFF140B1F, 0xFF091A2A, 0xFF111010, 0xFF140E35, 0xFF2B2A33, 0xFF1D2A3D, 0xFF0A2720, 0xFF2A1F08, 0xFF2A0A15};
    private static final int[] ACCENT = {0xFFBA42F5, 0xFF00DFC7, 0xFFD8AE55, 0xFFA88AFF, 0xFFB9AEDB, 0xFF9CC3F0, 0xFF40DFAA, 0xFFF2C14E, 0xFFFF4F7B};

    private RiderRoomAppearance() {}

    /** Unknown ids fall back to the first style, "rider". */
    private static int index(String style) { return Math.max(0, Arrays.asList(STYLES).indexOf(style)); }

    static int accent(String style) { return ACCENT[index(style)]; }

    /** Button fill of a style: its base lifted a little toward the accent. */
    static int control(String style) { return RiderUiValues.blend(BASE[index(style)], ACCENT[index(style)], .22f); }

    /** Readable ink on the given fill: near-black on light colours, white on dark ones. */
    static int contrast(int color) { return Color.luminance(color) > .5f ? 0xFF111111 : Color.WHITE; }

    /** Fill of the "Rider Modu Aç" shortcut on the home header. */
    static int riderShortcut(RiderStyle.Theme theme) { return theme.green; }

    /**
     * Card or panel drawn over the app theme: the theme surface tinted with the style accent, so
     * the theme's own ink stays readable, plus the cover pattern. Pattern "none" draws no cover.
     */
    static Drawable listPanel(Context context, RiderStyle.Theme theme, String style, String pattern, int radiusDp) {
        int accent = accent(style);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                RiderUiValues.blend(theme.surface, accent, theme.dark ? .10f : .06f),
                RiderUiValues.blend(theme.surface, accent, theme.dark ? .24f : .14f)});
        fill.setCornerRadius(RiderStyle.dp(context, radiusDp));
        fill.setStroke(RiderStyle.hairline(context), RiderUiValues.blend(theme.line, accent, .45f));
        return withPattern(context, fill, pattern, accent, theme.dark ? 0x30 : 0x22, radiusDp);
    }

    /** Full-strength swatch of a style (dark base to accent), used for previews with white text. */
    static Drawable panel(MainActivity host, String style, String pattern, int radiusDp) {
        int base = BASE[index(style)], accent = accent(style);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{base, RiderUiValues.blend(base, accent, .38f)});
        fill.setCornerRadius(host.dp(radiusDp));
        return withPattern(host, fill, pattern, accent, 0x55, radiusDp);
    }

    private static Drawable withPattern(Context context, GradientDrawable fill, String pattern, int accent, int alpha, int radiusDp) {
        if (pattern == null || "none".equals(pattern) || pattern.isEmpty()) return fill;
        return new LayerDrawable(new Drawable[]{fill, new Cover(pattern, (accent & 0x00FFFFFF) | (alpha << 24),
                RiderStyle.dp(context, radiusDp), context.getResources().getDisplayMetrics().density)});
    }

    /** Faint line art of one cover pattern, clipped to the panel's rounded corners. */
    private static final class Cover extends Drawable {
        private final String pattern;
        private final float radius, density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Cover(String pattern, int color, float radius, float density) {
            this.pattern = pattern; this.radius = radius; this.density = density;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.4f * density);
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            float w = b.width(), h = b.height(), step = 28 * density;
            if (w <= 0 || h <= 0) return;
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(new RectF(b), radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.translate(b.left, b.top);
            switch (pattern) {
                case "rider":
                    // Speed arcs sweeping in from the right edge.
                    for (float y = -h * .2f; y < h; y += step * 1.6f) canvas.drawArc(new RectF(w * .55f, y, w * 1.25f, y + h * .9f), 180, 110, false, paint);
                    break;
                case "galaxy":
                    // A fixed scatter of stars, so the cover looks the same on every redraw.
                    for (int i = 0; i < 24; i++) canvas.drawCircle((i * 97f) % w, (i * 53f) % h, (i % 3 == 0 ? 1.6f : .8f) * density, paint);
                    break;
                case "gold":
                    for (float y = step * .6f; y < h; y += step) { canvas.drawLine(w * .08f, y, w * .92f, y, paint); canvas.drawLine(w * .08f, y + 3 * density, w * .35f, y + 3 * density, paint); }
                    break;
                case "emerald":
                    for (float x = -h; x < w; x += step) { canvas.drawLine(x, 0, x + h, h, paint); canvas.drawLine(x + h, 0, x, h, paint); }
                    break;
                case "ruby":
                    for (float y = step / 2; y < h; y += step) for (float x = step / 2; x < w; x += step) {
                        Path gem = new Path();
                        gem.moveTo(x, y - step * .3f); gem.lineTo(x + step * .22f, y); gem.lineTo(x, y + step * .3f); gem.lineTo(x - step * .22f, y); gem.close();
                        canvas.drawPath(gem, paint);
                    }
                    break;
                default:
                    break;
            }
            canvas.restore();
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
