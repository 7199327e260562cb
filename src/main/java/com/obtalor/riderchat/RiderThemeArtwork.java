/*
 * Draws theme-dependent artwork in two forms: a View that paints a rounded preview tile for one
 * theme, and a static factory for full-page background drawables. Pro themes are delegated to
 * RiderProArt in both cases. Themes accepted by isSpecial get a hand-drawn emblem in the tile and
 * a faint procedural line pattern on the page. Other themes get a plain cached colour page and a
 * generic two-card emblem. Geometry is mostly expressed as fractions of the width and height so it
 * scales with any size.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.obtalor.riderchat.RiderStyle.Theme;

import java.util.HashMap;
import java.util.Map;

final class RiderThemeArtwork extends View {
    /**
     * Shared across all contexts and keyed by theme.id, so each plain theme reuses one
     * ColorDrawable instance for every caller.
     */
    private static final Map<String, ColorDrawable> COLOR_BG_CACHE = new HashMap<>();

    private final Theme theme;
    private final Drawable proPreview;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    RiderThemeArtwork(Context context, Theme theme) {
        super(context);
        this.theme = theme;
        // Built once here and left null for non-pro themes; onDraw touches it only in the pro
        // branch.
        this.proPreview = RiderStyle.isProTheme(theme) ? RiderProArt.themeBackground(context, theme, true) : null;
    }

    /**
     * Lists the themes that get patterned backgrounds and custom emblems; any pro theme counts as
     * special too.
     */
    static boolean isSpecial(Theme t) {
        return RiderStyle.isProTheme(t) || t == Theme.RIDER || t == Theme.GAMER || t == Theme.CAR_CULTURE
                || t == Theme.MINIMAL || t == Theme.CYBER || t == Theme.BLACK_GOLD || t == Theme.TOKYO_NIGHT
                || t == Theme.EMERALD || t == Theme.GALAXY || t == Theme.RETRO_WAVE;
    }

    /**
     * Blends each RGB channel linearly after clamping ratio to 0..1, and drops alpha because
     * Color.rgb returns an opaque colour. For example, mixing black toward white at .35 gives 255
     * × .35 = 89.25, truncated to 89 per channel.
     */
    static int mix(int from, int to, float ratio) {
        float w = Math.max(0f, Math.min(1f, ratio));
        return Color.rgb((int) (Color.red(from) * (1f - w) + Color.red(to) * w),
                (int) (Color.green(from) * (1f - w) + Color.green(to) * w),
                (int) (Color.blue(from) * (1f - w) + Color.blue(to) * w));
    }

    /**
     * Checks run in order: pro themes first, then non-special themes from the cache. Special
     * themes get a new drawable on every call.
     */
    static Drawable pageBackground(Context context, Theme theme) {
        if (RiderStyle.isProTheme(theme)) return RiderProArt.themeBackground(context, theme, false);
        if (!isSpecial(theme)) return COLOR_BG_CACHE.computeIfAbsent(theme.id, k -> new ColorDrawable(theme.page));
        return new Drawable() {
            final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                canvas.drawColor(theme.page); float width = bounds.width(), height = bounds.height();
                strokePaint.setStyle(Paint.Style.STROKE); strokePaint.setStrokeWidth(1.2f);
                // Keeps the accent's RGB but replaces its alpha with 0x12 (18 of 255), or 0x08 for
                // MINIMAL, so the pattern stays faint over the page colour.
                strokePaint.setColor((theme.accent & 0x00FFFFFF) | (theme == Theme.MINIMAL ? 0x08000000 : 0x12000000));
                // Each special theme takes exactly one branch, and spacing is in raw pixels with
                // no density scaling. For example, CYBER and GAMER get a 66-pixel grid. GALAXY
                // places 20 dots at i·97 and i·193 taken modulo the size, with the size floored at
                // 1 so empty bounds still give finite positions. MINIMAL falls through to the
                // final branch, which draws 1-pixel-tall rounded strips every 180 pixels.
                if (theme == Theme.CYBER || theme == Theme.GAMER) { for (float x = 0; x < width; x += 66) canvas.drawLine(x, 0, x, height, strokePaint); for (float y = 0; y < height; y += 66) canvas.drawLine(0, y, width, y, strokePaint); }
                else if (theme == Theme.BLACK_GOLD) { for (float y = 36; y < height; y += 145) { canvas.drawLine(width*.12f, y, width*.88f, y, strokePaint); canvas.drawLine(width*.12f, y+4, width*.38f, y+4, strokePaint); } }
                else if (theme == Theme.TOKYO_NIGHT) { for (float x = 24; x < width; x += 92) canvas.drawLine(x, height*.10f, x + 32, height*.90f, strokePaint); }
                else if (theme == Theme.EMERALD) { for (float y = 28; y < height; y += 125) canvas.drawArc(new RectF(width*.08f, y, width*.72f, y+180), 10, 110, false, strokePaint); }
                else if (theme == Theme.GALAXY) { for (int i = 0; i < 20; i++) { float x = (i * 97f) % Math.max(width, 1f), y = (i * 193f) % Math.max(height, 1f); canvas.drawCircle(x, y, i % 3 == 0 ? 2f : 1f, strokePaint); } }
                else if (theme == Theme.RETRO_WAVE) { for (float y = height*.55f; y < height; y += 55) canvas.drawLine(0, y, width, y, strokePaint); for (float x = 0; x < width; x += 62) canvas.drawLine(width*.5f, height*.52f, x, height, strokePaint); }
                else if (theme == Theme.CAR_CULTURE) { for (float y = -width; y < height + width; y += 96) canvas.drawLine(0, y, width, y + width*.38f, strokePaint); }
                else if (theme == Theme.RIDER) { for (float y = 0; y < height; y += 130) canvas.drawArc(new RectF(width*.70f, y-48, width*1.18f, y+150), 180, 125, false, strokePaint); }
                else { for (float y = 60; y < height; y += 180) canvas.drawRoundRect(new RectF(width*.08f, y, width*.92f, y+1), 1, 1, strokePaint); }
                // Leaves the reused paint in fill style; the next draw sets stroke again before
                // any pattern.
                strokePaint.setStyle(Paint.Style.FILL);
            }
            // Alpha and colour filters are ignored, so callers cannot fade or tint this
            // background.
            public void setAlpha(int a) {}
            public void setColorFilter(ColorFilter c) {}
            // Reported opaque because every draw begins by filling with theme.page.
            public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
        };
    }

    /**
     * Fills a 12dp rounded tile with the page colour, then draws the theme's emblem in the accent
     * colour inside the same rounded clip. Strokes are 2dp wide and round-capped.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); float w = getWidth(), h = getHeight(); float d = getResources().getDisplayMetrics().density;
        // A zero-size view has nothing to paint, so it returns before any shapes or paths are
        // built.
        if (w <= 0 || h <= 0) return;
        paint.setStyle(Paint.Style.FILL); paint.setColor(theme.page); canvas.drawRoundRect(new RectF(0, 0, w, h), 12*d, 12*d, paint);
        // The clip keeps emblem parts that overflow the tile (such as the RIDER arc, whose box
        // starts at −0.30h) inside the rounded corners. It is undone by the restore at the end.
        canvas.save(); Path clip = new Path(); clip.addRoundRect(new RectF(0,0,w,h), 12*d, 12*d, Path.Direction.CW); canvas.clipPath(clip);
        paint.setStrokeWidth(2*d); paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(theme.accent);
        if (RiderStyle.isProTheme(theme)) {
            // The preview is stretched to the full view bounds, so the pro artwork fills the whole
            // tile.
            proPreview.setBounds(0, 0, getWidth(), getHeight());
            proPreview.draw(canvas);
        } else if (theme == Theme.RIDER) {
            // The two underlines use the accent mixed 35% toward white, which sets them apart from
            // the arc above.
            paint.setStyle(Paint.Style.STROKE); canvas.drawArc(new RectF(w*.23f,-h*.30f,w*.82f,h*.78f), 15, 155, false, paint); paint.setColor(mix(theme.accent, Color.WHITE, .35f)); canvas.drawLine(w*.15f,h*.82f,w*.84f,h*.82f,paint); canvas.drawLine(w*.29f,h*.95f,w*.70f,h*.95f,paint);
        } else if (theme == Theme.GAMER) {
            paint.setStyle(Paint.Style.STROKE); canvas.drawRoundRect(new RectF(w*.31f,h*.20f,w*.69f,h*.76f), 12*d,12*d,paint); canvas.drawLine(w*.40f,h*.48f,w*.49f,h*.48f,paint); canvas.drawLine(w*.445f,h*.40f,w*.445f,h*.57f,paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(w*.60f,h*.44f,3*d,paint); canvas.drawCircle(w*.63f,h*.55f,3*d,paint);
        } else if (theme == Theme.CAR_CULTURE) {
            // The gauge arc uses a 3dp stroke, then the width drops back to 2dp for the needle and
            // its hub.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3*d); canvas.drawArc(new RectF(w*.28f,h*.12f,w*.72f,h*.94f),190,160,false,paint); paint.setStrokeWidth(2*d); canvas.drawLine(w*.50f,h*.57f,w*.67f,h*.28f,paint); canvas.drawCircle(w*.50f,h*.57f,3*d,paint);
        } else if (theme == Theme.BLACK_GOLD) {
            paint.setStyle(Paint.Style.STROKE); canvas.drawRoundRect(new RectF(w*.22f,h*.16f,w*.78f,h*.84f),11*d,11*d,paint); canvas.drawLine(w*.29f,h*.50f,w*.71f,h*.50f,paint);
        } else if (theme == Theme.TOKYO_NIGHT) {
            paint.setStyle(Paint.Style.STROKE); canvas.drawCircle(w*.52f,h*.42f,h*.25f,paint); canvas.drawLine(w*.15f,h*.80f,w*.85f,h*.80f,paint);
        } else if (theme == Theme.EMERALD) {
            paint.setStyle(Paint.Style.STROKE); Path gem=new Path(); gem.moveTo(w*.30f,h*.18f); gem.lineTo(w*.70f,h*.18f); gem.lineTo(w*.85f,h*.48f); gem.lineTo(w*.50f,h*.86f); gem.lineTo(w*.15f,h*.48f); gem.close(); canvas.drawPath(gem, paint);
        } else if (theme == Theme.GALAXY) {
            paint.setStyle(Paint.Style.STROKE); canvas.drawCircle(w*.50f,h*.51f,h*.24f,paint); canvas.drawArc(new RectF(w*.20f,h*.25f,w*.80f,h*.80f),25,220,false,paint); canvas.drawCircle(w*.72f,h*.27f,3*d,paint);
        } else if (theme == Theme.RETRO_WAVE) {
            paint.setStyle(Paint.Style.STROKE); canvas.drawCircle(w*.5f,h*.42f,h*.22f,paint); canvas.drawLine(w*.12f,h*.72f,w*.88f,h*.72f,paint); canvas.drawLine(w*.12f,h*.85f,w*.88f,h*.85f,paint);
        } else if (theme == Theme.CYBER) {
            paint.setStyle(Paint.Style.STROKE); Path hex=new Path(); hex.moveTo(w*.33f,h*.20f); hex.lineTo(w*.65f,h*.20f); hex.lineTo(w*.80f,h*.50f); hex.lineTo(w*.65f,h*.80f); hex.lineTo(w*.33f,h*.80f); hex.lineTo(w*.19f,h*.50f); hex.close(); canvas.drawPath(hex, paint); canvas.drawLine(w*.32f,h*.50f,w*.68f,h*.50f,paint); canvas.drawLine(w*.50f,h*.28f,w*.50f,h*.72f,paint);
        } else {
            // Paint is still in fill style here, so the soft card is filled. The second card is
            // offset and outlined in the full accent, overlapping the first.
            paint.setColor(theme.accentSoft); canvas.drawRoundRect(new RectF(w*.27f,h*.19f,w*.67f,h*.71f),8*d,8*d,paint); paint.setColor(theme.accent); paint.setStyle(Paint.Style.STROKE); canvas.drawRoundRect(new RectF(w*.34f,h*.28f,w*.74f,h*.81f),8*d,8*d,paint);
        }
        // Branches leave the paint in stroke style, so it is reset to fill after the clip is
        // undone.
        canvas.restore(); paint.setStyle(Paint.Style.FILL);
    }

}
