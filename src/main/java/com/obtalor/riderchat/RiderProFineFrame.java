/*
 * Draws a decorative border, either a circle or a rounded rectangle, choosing a four-color palette
 * and an ornament motif from an id when it is built. draw lays down three strokes in order: a
 * solid base, a gradient band and a thin outer rim. It then places small ornaments, and dot picks
 * each one's shape from the motif. All drawing shares one Paint, so stroke and dot reset its
 * shader, color, alpha and style before each use. The alpha and color filter set on the drawable
 * reach every layer through that Paint.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;

final class RiderProFineFrame extends Drawable {
    /**
     * Each row holds four colors: index 0 is the base line, 1 to 3 are the gradient stops, and
     * index 2 also colors the outer rim and every ornament.
     */
    private static final int[][] PALETTES = {
            {-9023455, -10645, -2616, -4949213},
            {-9624777, -40318, -9760, -5492662},
            {-15376826, -11472970, -2490383, -14383256},
            {-10128769, -3545089, -393729, -6706241},
            {-9879157, -3696897, -729601, -8104264},
            {-13551293, -5720637, -920072, -10918797},
            {-13476241, -8063766, -1441799, -9719329},
            {-9876598, -2776321, -6228, -5405869},
            {-8760560, -739006, -3390, -3569378},
            {-14992784, -11892504, -3152897, -13670722},
            {-15053976, -13248282, -3408897, -7643914},
            {-9226926, -1536588, -8983, -4039800},
            {-13683910, -7696488, -1906964, -10788759},
            {-14205584, -11741528, -2621456, -9536270}
    };

    private final float density;
    private final boolean ring;
    /**
     * Always non-negative. Taken modulo 3, it picks how many gems a ring gets and which shape each
     * ornament takes.
     */
    private final int motif;
    private final int[] colors;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept apart from the paint because setColor overwrites the paint's alpha, so stroke and dot
     * apply it again after every color change.
     */
    private int alpha = 255;

    RiderProFineFrame(Context context, String id, boolean ring) {
        this.ring = ring;
        density = context.getResources().getDisplayMetrics().density;
        int archivePalette = RiderProArt.collection(id);
        // A collection palette wins; otherwise the preset index is used, which is -1 for ids that
        // match no preset.
        int palette = archivePalette >= 0 ? archivePalette : RiderProFrame.index(id);
        // Preset ids from the seventh on use the palette two slots further along.
        if (palette >= 6 && archivePalette < 0) palette += 2;
        String[] parts = RiderProFrame.parts(id);
        // Example: preset "solar_gold" is index 6, shifts to palette 8 and takes that row. An id
        // with no palette gets colors built from its signature style, or from "rider" when it is
        // not a signature id.
        colors = palette >= 0 && palette < PALETTES.length ? PALETTES[palette]
                : RiderGemArtwork.palette(parts == null ? "rider" : parts[0]);
        // With no palette, the id's hash modulo 8 picks the motif, or 0 for a null id; floorMod
        // keeps negative hashes in range 0 to 7.
        motif = palette >= 0 ? palette : Math.floorMod(id == null ? 0 : id.hashCode(), 8);
    }

    private void stroke(int color, float width) {
        // Clears any gradient left from the band pass so the plain color shows.
        paint.setShader(null);
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width(), height = bounds.height(), side = Math.min(width, height);
        // Bounds under 4 pixels on the shorter side draw nothing.
        if (side < 4f) return;
        canvas.save(); canvas.translate(bounds.left, bounds.top);
        float radius = density * (ring ? 2.1f : 3.1f);
        // Example: density 2 on a 100 px square rectangle frame gives radius 6.2, which the 3.8
        // percent size cap cuts to 3.8. Then drawn is 48.1, so a circle's outer edge sits exactly
        // on the bounds.
        float stroke = Math.min(radius, side * 0.038f);
        float drawn = side / 2f - stroke / 2f;
        // Half the stroke plus a small margin keeps the rectangle's stroke inside the bounds.
        float inset = stroke / 2f + 0.1f;
        RectF shape = new RectF(inset, inset, width - inset, height - inset);
        float corner = Math.min(density * 3f, side * 0.050f);

        stroke(colors[0], stroke);
        if (ring) canvas.drawCircle(width / 2f, height / 2f, drawn, paint);
        else canvas.drawRoundRect(shape, corner, corner, paint);

        // Gradient band over the base line, then a thin outer rim.
        stroke(colors[1], stroke * 0.72f);
        // Set after stroke(), because stroke() clears the shader. The sweep repeats its stops so
        // the color wraps around the circle and ends back on colors[1].
        paint.setShader(ring
                ? new SweepGradient(width / 2f, height / 2f, new int[]{
                        colors[1], colors[2], colors[3], colors[1], colors[2], colors[1]}, null)
                : new LinearGradient(0f, 0f, width, height, new int[]{
                        colors[1], colors[2], colors[3], colors[1]}, null, Shader.TileMode.CLAMP));
        if (ring) canvas.drawCircle(width / 2f, height / 2f, drawn, paint);
        else canvas.drawRoundRect(shape, corner, corner, paint);
        stroke(colors[2], stroke * 0.17f);
        // The rim is centered 0.28 stroke widths outward, so with its 0.17 width it lines the
        // outer edge of the 0.72-wide band.
        if (ring) canvas.drawCircle(width / 2f, height / 2f, drawn + stroke * 0.28f, paint);
        else {
            RectF glint = new RectF(shape);
            glint.inset(-stroke * 0.27f, -stroke * 0.27f);
            canvas.drawRoundRect(glint, corner, corner, paint);
        }

        if (ring) {
            // 8, 10 or 12 gems for motif remainders 0, 1 and 2, spaced evenly on the stroke's
            // center line. Passing g as salt cycles their shapes.
            int gems = 8 + (motif % 3) * 2;
            for (int g = 0; g < gems; g++) {
                double angle = Math.PI * 2.0 * g / gems;
                dot(canvas, width / 2f + (float) Math.cos(angle) * drawn,
                        height / 2f + (float) Math.sin(angle) * drawn,
                        stroke * 0.39f, g);
            }
        } else {
            // Ornaments along the top edge and down the left and right edges.
            for (int edge = 0; edge < 2; edge++) {
                for (int n = 0; n < 4; n++) {
                    // Example: stroke 3.8 puts the four ornaments 9.5, 17.86, 26.22 and 34.58 px
                    // in from the corner, and the same offsets are reused going down the side.
                    float x = stroke * (2.5f + n * 2.2f);
                    if (edge == 1) x = width - x;
                    dot(canvas, x, inset, stroke * 0.38f, n);
                    dot(canvas, edge == 0 ? inset : width - inset,
                            stroke * (2.5f + n * 2.2f), stroke * 0.33f, n);
                }
            }
            // Centered ornaments on the top and bottom edges use salts 0 and 1, so their shapes
            // can differ.
            dot(canvas, width / 2f, inset, stroke * 0.40f, 0);
            dot(canvas, width / 2f, height - inset, stroke * 0.40f, 1);
        }
        canvas.restore();
    }

    private void dot(Canvas canvas, float x, float y, float radius, int salt) {
        paint.setShader(null);
        paint.setColor(colors[2]); paint.setAlpha(alpha); paint.setStyle(Paint.Style.FILL);
        // The shape comes from (motif + salt) % 3: 0 is a circle, 1 is a four-point diamond
        // reaching radius along each axis, and 2 is a flat rounded bar 1.1 radii tall.
        if ((motif + salt) % 3 == 0) canvas.drawCircle(x, y, radius, paint);
        else if ((motif + salt) % 3 == 1) {
            Path star = new Path();
            star.moveTo(x, y - radius); star.lineTo(x + radius, y);
            star.lineTo(x, y + radius); star.lineTo(x - radius, y); star.close();
            canvas.drawPath(star, paint);
        } else canvas.drawRoundRect(new RectF(x - radius, y - radius * 0.55f,
                x + radius, y + radius * 0.55f), radius * 0.45f, radius * 0.45f, paint);
    }

    /**
     * Only stored here; stroke and dot apply it on the next draw.
     */
    @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
