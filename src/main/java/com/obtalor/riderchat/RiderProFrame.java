/*
 * Defines frame presets and packed signature ids, and draws a plain outline in the chosen metal
 * color. An id is either a preset name or "signature:style:pattern:frame". The constructor turns
 * either form into a color triple plus pattern and frame indices, which custom hands to
 * RiderProLuxury. Drawing, bounds, alpha and filters are all delegated to one lazily built
 * GradientDrawable.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

final class RiderProFrame extends Drawable {
    static final String PREFIX = "signature:";
    /**
     * IDS and NAMES are parallel arrays: the same index gives a preset's id, its display name and
     * its METAL row.
     */
    static final String[] IDS = {"royal_crown", "ruby_inferno", "emerald_aura",
            "diamond_frost", "amethyst_pulse", "obsidian_steel", "solar_gold",
            "midnight_cobalt", "cyber_neon", "sakura_rose", "titanium_carbon", "arctic_aurora"};
    static final String[] NAMES = {"Royal Crown", "Ruby Inferno", "Emerald Aura",
            "Diamond Frost", "Amethyst Pulse", "Obsidian Steel", "Solar Gold",
            "Midnight Cobalt", "Cyber Neon", "Sakura Rose", "Titanium Carbon", "Arctic Aurora"};
    // Per preset: stroke color, second color, text color.
    private static final int[][] METAL = {
            {-2309750, -9019075, -3898}, {-4374440, -10149071, -25688},
            {-12930158, -14590384, -5963806}, {-5647378, -11309691, -984321},
            {-4949538, -9944188, -1322497}, {-6577491, -12433326, -1577997},
            {-739006, -8760560, -3390}, {-11892504, -14992784, -3152897},
            {-13248282, -15053976, -3408897}, {-1536588, -9226926, -8983},
            {-7696488, -13683910, -1906964}, {-11741528, -14205584, -2621456}};
    /**
     * Lookup tables for a signature's pattern and frame parts. Only positions are used, and any
     * name not listed maps to position 0.
     */
    private static final String[] PATTERNS = {"facets", "rays", "lines", "engraved",
            "stellar", "imperial", "filigree", "prismatic"};
    private static final String[] FRAMES = {"royal", "gem", "crown", "imperial",
            "diamond", "emerald", "ruby", "golden", "obsidian", "galaxy", "aurora", "legendary", "slim"};

    /**
     * Returns -1 for null or unknown ids, and callers test for that value.
     */
    static int index(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return -1;
    }
    static String signature(String style, String pattern, String frame) {
        return PREFIX + style + ":" + pattern + ":" + frame;
    }
    static String[] parts(String id) {
        if (id == null || !id.startsWith(PREFIX)) return null;
        // The -1 limit keeps empty fields, so "signature:gold::" still yields three parts. A part
        // containing a colon changes the count, and the id is rejected. Example:
        // "signature:gold:rays:crown" gives {"gold", "rays", "crown"}.
        String[] parts = id.split(":", -1);
        return parts.length == 4 ? new String[]{parts[1], parts[2], parts[3]} : null;
    }
    private static int position(String[] values, String needle) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(needle)) return i;
        return 0;
    }
    private final Context context;
    private final String id;
    private final int[] metal;
    private final int patternVariant, metalVariant;
    private final boolean round;
    private Drawable art;

    RiderProFrame(Context context, String id, boolean round) {
        this.round = round;
        this.context = context;
        this.id = id;
        String[] packed = parts(id);
        int preview = index(id);
        // Signature ids take style, pattern and frame from their parts; other ids
        // use the preset at their index, or the first preset when unknown.
        if (packed != null) {
            metal = premiumMetal(packed[0]);
            patternVariant = position(PATTERNS, packed[1]);
            metalVariant = position(FRAMES, packed[2]);
        } else {
            int safe = Math.max(0, preview);
            metal = METAL[safe];
            patternVariant = safe;
            metalVariant = safe;
        }
    }

    /**
     * The four gem styles reuse preset rows 0 to 3, the next four build new triples, and any other
     * style, including an empty one, gets preset row 4.
     */
    private static int[] premiumMetal(String style) {
        switch (style) {
            case "gold": return METAL[0];
            case "ruby": return METAL[1];
            case "emerald": return METAL[2];
            case "diamond": return METAL[3];
            case "black-gold": return new int[]{-4613547, -12436949, -663644};
            case "cyber": return new int[]{-11155760, -14462108, -4852225};
            case "galaxy": return new int[]{-6385193, -12109457, -2503937};
            case "minimal": return new int[]{-5658957, -11185312, -1448209};
            default: return METAL[4];
        }
    }

    Drawable custom(int type) {
        // Types above 3 all map to mode 4.
        int mode = type == 0 ? 0 : type == 1 ? 1 : type == 2 ? 2 : type == 3 ? 3 : 4;
        return new RiderProLuxury(mode, metalVariant, patternVariant, metal);
    }

    static int customText(String id) {
        String[] packed = parts(id);
        // Non-signature ids get a fixed text color; signature ids get the third entry of their
        // style's color triple.
        return packed == null ? -1378817 : premiumMetal(packed[0])[2];
    }
    private Drawable artwork() {
        // Built once and cached, so the bounds, alpha and filter forwarded below all reach the
        // same instance that draw uses.
        if (art == null) {
            GradientDrawable d = new GradientDrawable();
            d.setColor(Color.TRANSPARENT);
            if (round) d.setShape(GradientDrawable.OVAL);
            else d.setCornerRadius(RiderStyle.dp(context, 16));
            // Transparent fill with a 3 dp stroke in the metal's first color. Round frames are
            // ovals; others get 16 dp corners.
            d.setStroke(RiderStyle.dp(context, 3), metal[0]);
            art = d;
        }
        return art;
    }

    static Drawable cover(String id, android.content.Context context) {
        return RiderProArt.decoration(context, id, 2);
    }
    /**
     * Forwarding the bounds sizes the outline; without it the inner drawable never gets this
     * drawable's size.
     */
    @Override protected void onBoundsChange(Rect bounds) { artwork().setBounds(bounds); }
    @Override public void draw(Canvas canvas) { artwork().draw(canvas); }
    @Override public void setAlpha(int alpha) { artwork().setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { artwork().setColorFilter(cf); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
