/*
 * Resolves a RiderPro frame id to one of eight artwork collections and builds the drawables shown
 * for it. collection turns an id into a row of RES and TEXT, and forTheme maps a style theme id to
 * a collection id. resolve decides which frame id a profile actually displays. asset and
 * decoration turn that id plus a part constant into a Drawable, falling back to RiderProFineFrame
 * or RiderProFrame for parts and ids without resources. themeBackground and shareCard compose
 * those drawables into backgrounds.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import org.json.JSONObject;

/**
 * Maps RiderPro collection ids to their artwork drawables.
 */
final class RiderProArt {
    /**
     * Part indices, used as column indexes into RES and passed as part arguments.
     */
    static final int RING = 0;
    static final int FRAME = 1;
    static final int COVER = 2;
    static final int BADGE = 3;
    static final int QR = 4;
    static final String AUTO = "theme_auto";

    /**
     * One row per collection, in the order collection returns. Columns follow the part constants
     * RING through QR.
     */
    private static final int[][] RES = {
            { R.drawable.pro_royal_ring, R.drawable.pro_royal_frame, R.drawable.pro_royal_cover, R.drawable.pro_royal_badge, R.drawable.pro_royal_qr },
            { R.drawable.pro_ruby_ring, R.drawable.pro_ruby_frame, R.drawable.pro_ruby_cover, R.drawable.pro_ruby_badge, R.drawable.pro_ruby_qr },
            { R.drawable.pro_emerald_ring, R.drawable.pro_emerald_frame, R.drawable.pro_emerald_cover, R.drawable.pro_emerald_badge, R.drawable.pro_emerald_qr },
            { R.drawable.pro_diamond_ring, R.drawable.pro_diamond_frame, R.drawable.pro_diamond_cover, R.drawable.pro_diamond_badge, R.drawable.pro_diamond_qr },
            { R.drawable.pro_amethyst_ring, R.drawable.pro_amethyst_frame, R.drawable.pro_amethyst_cover, R.drawable.pro_amethyst_badge, R.drawable.pro_amethyst_qr },
            { R.drawable.pro_steel_ring, R.drawable.pro_steel_frame, R.drawable.pro_steel_cover, R.drawable.pro_steel_badge, R.drawable.pro_steel_qr },
            { R.drawable.pro_aurora_ring, R.drawable.pro_aurora_frame, R.drawable.pro_aurora_cover, R.drawable.pro_aurora_badge, R.drawable.pro_aurora_qr },
            { R.drawable.pro_imperial_ring, R.drawable.pro_imperial_frame, R.drawable.pro_imperial_cover, R.drawable.pro_imperial_badge, R.drawable.pro_imperial_qr }
    };

    /**
     * Text colour per collection, indexed by the same row number as RES.
     */
    private static final int[] TEXT = {
            0xffffe8b2, 0xffffc4d2, 0xffdaffe9, 0xffecfaff,
            0xffeed9ff, 0xffe7edf5, 0xffd8fff8, 0xffffe9b2
    };

    /**
     * Returns a row index from 0 to 7, or -1 for null and unknown ids. Rows 0 to 4 reuse the part
     * constants purely as numbers.
     */
    static int collection(String id) {
        if (id == null) return -1;
        switch (id) {
            case "royal_crown": return RING;
            case "ruby_inferno": return FRAME;
            case "emerald_aura": return COVER;
            case "diamond_frost": return BADGE;
            case "amethyst_pulse": return QR;
            case "obsidian_steel": return 5;
            case "aurora_crystal": return 6;
            case "royal_amethyst": return 7;
            default: return -1;
        }
    }

    /**
     * Unknown and null theme ids fall back to aurora_crystal, so the result always has a
     * collection row.
     */
    static String forTheme(String themeId) {
        if (themeId == null) return "aurora_crystal";
        switch (themeId) {
            case "royal_amethyst": return "royal_amethyst";
            case "crimson_eclipse": return "ruby_inferno";
            case "diamond_platinum": return "diamond_frost";
            case "obsidian": return "obsidian_steel";
            default: return "aurora_crystal";
        }
    }

    /**
     * An AUTO frame follows the theme. A frame known as a collection, by RiderProFrame.index, or
     * by RiderProFrame.parts is kept as is. Anything else becomes a signature from the cosmetic
     * fields when active, or the theme's collection otherwise.
     */
    static String resolve(String frame, String theme, boolean active,
                          String style, String pattern, String paint) {
        if (AUTO.equals(frame)) return forTheme(theme);
        if (collection(frame) >= 0 || RiderProFrame.index(frame) >= 0
                || RiderProFrame.parts(frame) != null) return frame;
        return active ? RiderProFrame.signature(style, pattern, paint)
                : forTheme(theme);
    }

    static String resolve(JSONObject data, JSONObject cosmetic) {
        // The cosmetic fields are read only when cosmetic is active; otherwise fixed defaults are
        // passed, and resolve does not use them in that case.
        boolean active = cosmetic != null && cosmetic.optBoolean("active");
        return resolve(data.optString("frame", "classic"),
                data.optString("theme", "aurora_crystal"), active,
                active ? cosmetic.optString("style", "rider") : "rider",
                active ? cosmetic.optString("pattern", "facets") : "facets",
                active ? cosmetic.optString("frame", "royal") : "royal");
    }

    /**
     * Returns null for ids without a collection row. Ring, frame and QR parts are drawn by
     * RiderProFineFrame rather than loaded from RES.
     */
    static Drawable asset(Context context, String frame, int part) {
        int collection = collection(frame);
        if (collection < 0) return null;
        if (part == RING || part == FRAME || part == QR) {
            return new RiderProFineFrame(context, frame, part == RING);
        }
        Drawable drawable = context.getResources()
                .getDrawable(RES[collection][part], context.getTheme()).mutate();
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).setGravity(Gravity.FILL);
        }
        return drawable;
    }

    /**
     * Returns -1 for ids recognised by RiderProFrame.index; other non-collection ids get their
     * colour from RiderProFrame.customText.
     */
    static int text(String frame) {
        int collection = collection(frame);
        if (collection >= 0) return TEXT[collection];
        int simple = RiderProFrame.index(frame);
        if (simple >= 0) return -1;
        return RiderProFrame.customText(frame);
    }

    /**
     * Ring, frame and QR parts always use RiderProFineFrame, even for ids with no collection.
     * Other parts try the collection resource first, then a RiderProFrame custom drawable.
     */
    static Drawable decoration(Context context, String frame, int part) {
        if (part == RING || part == FRAME || part == QR) {
            return new RiderProFineFrame(context, frame, part == RING);
        }
        Drawable asset = asset(context, frame, part);
        if (asset != null) return asset;
        RiderProFrame decoration = new RiderProFrame(context, frame, part == RING);
        return decoration.custom(part);
    }

    static Drawable themeBackground(Context context, RiderStyle.Theme selected,
                                    boolean ribbon) {
        // forTheme always yields a collection id, so cover is non-null here.
        String collection = forTheme(selected.id);
        Drawable cover = asset(context, collection, COVER);
        Drawable strip = ribbon ? asset(context, collection, FRAME) : null;
        final Drawable art = cover;
        final Drawable end = strip;
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                if (bounds.width() <= 0 || bounds.height() <= 0) return;
                canvas.save();
                canvas.clipRect(bounds);
                canvas.drawColor(selected.page);
                // With ribbon, the cover and the frame strip are both stretched over the whole
                // bounds at full alpha.
                if (ribbon) {
                    art.setBounds(bounds);
                    art.draw(canvas);
                    end.setBounds(bounds);
                    end.draw(canvas);
                } else {
                    // Centre-crop scaling: the larger ratio makes the art cover both dimensions.
                    // For bounds of 1080×1920 and 500×500 art, scale is 3.84, giving 1920×1920 at
                    // left -420; clipRect cuts off the overflow.
                    float scale = Math.max(
                            bounds.width() / (float) art.getIntrinsicWidth(),
                            bounds.height() / (float) art.getIntrinsicHeight());
                    int drawWidth = Math.round(art.getIntrinsicWidth() * scale);
                    int drawHeight = Math.round(art.getIntrinsicHeight() * scale);
                    int left = bounds.centerX() - drawWidth / 2;
                    int top = bounds.centerY() - drawHeight / 2;
                    art.setBounds(left, top, left + drawWidth, top + drawHeight);
                    art.setAlpha(selected.dark ? 42 : 24);
                    art.draw(canvas);
                }
                canvas.restore();
            }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(ColorFilter filter) { }
            // Opaque holds because drawColor fills the clipped bounds before any art is drawn.
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

    static Drawable shareCard(Context context, RiderStyle.Theme theme, String frame) {
        // The rounded base and the clip below both use a 24 dp radius, so the cover stays within
        // the card's corners.
        Drawable base = RiderStyle.outlined(context, theme.page, 24);
        Drawable cover = decoration(context, frame, COVER);
        int accent = text(frame);
        return new Drawable() {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                base.setBounds(bounds);
                base.draw(canvas);
                canvas.save();
                Path clip = new Path();
                RectF r = new RectF(bounds);
                float radius = RiderStyle.dp(context, 24);
                clip.addRoundRect(r, radius, radius, Path.Direction.CW);
                canvas.clipPath(clip);
                cover.setBounds(bounds);
                cover.setAlpha(theme.dark ? 42 : 24);
                cover.draw(canvas);
                canvas.restore();
                p.setStyle(Paint.Style.STROKE);
                // Keeps the accent's RGB with alpha 0x99. An accent of -1 from text gives
                // 0x99ffffff, a translucent white.
                p.setColor((accent & 0x00ffffff) | 0x99000000);
                p.setStrokeWidth(RiderStyle.dp(context, 1));
                // The one-pixel inset keeps the stroke from being cut off at the bounds edge.
                r.inset(1f, 1f);
                canvas.drawRoundRect(r, radius, radius, p);
            }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(ColorFilter filter) { }
            // Translucent because the rounded corners leave pixels outside the base undrawn.
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    private RiderProArt() { }
}
