/*
 * Draws a jeweled frame as a Drawable, either a round portrait ring or a rectangular cover border,
 * from a stone palette, a pattern name and a frame name. draw picks four colours from palette,
 * adjusts them for neon, then hands off to drawPortrait or drawCover. Both share one Paint through
 * paintColor, stroke and gem, so each drawing step resets that Paint before setting its own style.
 * The frame name maps to its index in a fixed list, and that index selects counts, sizes and
 * ornaments.
 */
package com.obtalor.riderchat;

import android.graphics.Canvas;
import android.graphics.Color;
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

final class RiderGemArtwork extends Drawable {
    private final boolean round;
    private final String stone;
    private final String pattern;
    private final String frame;
    private final boolean neon;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    RiderGemArtwork(String stone, String pattern, String frame, boolean round) { this(stone, pattern, frame, round, false); }
    RiderGemArtwork(String stone, String pattern, String frame, boolean round, boolean neon) {
        this.neon = neon;
        // Null arguments fall back to defaults, so the switch in palette and the string
        // comparisons never receive null.
        this.stone = stone == null ? "rider" : stone;
        this.pattern = pattern == null ? "facets" : pattern;
        this.frame = frame == null ? "royal" : frame;
        this.round = round;
    }

    /**
     * Builds a new four-colour array on each call. Index 0 is used for fills and dark bases, and 1
     * to 3 for strokes and gradients. Unknown keys, including the "rider" default, take the
     * default branch, and "gold" and "black-gold" share one palette.
     */
    static int[] palette(String key) {
        switch (key) {
            case "diamond": return new int[]{-12887164, -1, -6563841, -11942145};
            case "ruby": return new int[]{-11729124, -49810, -15671, -5043908};
            case "emerald": return new int[]{-16762834, -12851542, -2621455, -16741272};
            case "gold": case "black-gold": return new int[]{-11916789, -11686, -2361, -4690156};
            case "galaxy": return new int[]{-14545075, -4879873, -797441, -10341177};
            case "cyber": return new int[]{-16499892, -16715521, -2490369, -16749435};
            default: return new int[]{-13693361, -3642374, -468993, -8312380};
        }
    }

    /**
     * Diamond and gold get one fixed non-white value, and every other key gets white.
     */
    static int readableText(String key) { return "diamond".equals(key) || "gold".equals(key) ? -14148807 : Color.WHITE; }

    @Override public void draw(Canvas canvas) {
        // Bounds under 10 px on either side draw nothing. Translating to the top-left corner lets
        // the helpers work in local 0..w and 0..h coordinates, and restoreToCount undoes the
        // translate along with anything the helpers left saved.
        Rect b = getBounds(); if (b.width() < 10 || b.height() < 10) return;
        int save = canvas.save(); canvas.translate(b.left, b.top);
        int[] c = palette(stone);
        // Changing c does not affect later draws, because palette builds a new array. c[3] is
        // derived from the already adjusted c[1], so these three lines must keep this order.
        if (neon) {
            c[1] = RiderThemeArtwork.mix(c[1], Color.WHITE, .20f);
            c[2] = RiderThemeArtwork.mix(c[2], Color.WHITE, .45f);
            c[3] = RiderThemeArtwork.mix(c[1], c[3], .40f);
        }
        float w = b.width(), h = b.height();
        if (round) drawPortrait(canvas, w, h, c); else drawCover(canvas, w, h, c);
        canvas.restoreToCount(save);
    }

    /**
     * Every drawing step starts here, because reset clears the previous style and shader. The
     * colour's own alpha is scaled by the drawable alpha, so 0x55 (85) at alpha 128 gives
     * 85*128/255 = 42.
     */
    private void paintColor(int color) {
        paint.reset(); paint.setAntiAlias(true); paint.setColor(color); paint.setAlpha(Color.alpha(color) * alpha / 255); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND);
    }
    private void stroke(Canvas cv, float cx, float cy, float r, float width, int color) {
        paintColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width); cv.drawCircle(cx, cy, r, paint);
    }
    /**
     * Draws a six-point gem centred on (cx, cy) that reaches size above and below the centre: fill
     * in c[0], outline in c[1], then facet lines in c[2]. Stroke widths scale with size but never
     * fall below 1.8 and 1.2 px.
     */
    private void gem(Canvas cv, float cx, float cy, float size, int[] c) {
        Path p = new Path(); p.moveTo(cx, cy - size); p.lineTo(cx + size * .86f, cy - size * .22f); p.lineTo(cx + size * .70f, cy + size * .52f); p.lineTo(cx, cy + size); p.lineTo(cx - size * .70f, cy + size * .52f); p.lineTo(cx - size * .86f, cy - size * .22f); p.close();
        paintColor(c[0]); paint.setStyle(Paint.Style.FILL); cv.drawPath(p, paint); paintColor(c[1]); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1.8f, size * .16f)); cv.drawPath(p, paint);
        Path facet = new Path(); facet.moveTo(cx, cy - size); facet.lineTo(cx, cy + size); facet.moveTo(cx - size * .86f, cy - size * .22f); facet.lineTo(cx + size * .86f, cy - size * .22f); facet.moveTo(cx - size * .70f, cy + size * .52f); facet.lineTo(cx + size * .70f, cy + size * .52f); paintColor(c[2]); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1.2f, size * .11f)); cv.drawPath(facet, paint);
    }

    private void drawPortrait(Canvas cv, float w, float h, int[] c) {
        // A frame name missing from ids leaves templateIndex at 0, the same as "royal". r is 31%
        // of the shorter side, and ring sits 11.5 px outside it.
        float cx = w * .5f, cy = h * .51f, r = Math.min(w, h) * .31f; int templateIndex = 0; String[] ids = {"royal","gem","crown","imperial","diamond","emerald","ruby","golden","obsidian","galaxy","aurora","legendary"}; for (int i = 0; i < ids.length; i++) if (ids[i].equals(frame)) templateIndex = i; float ring = r + 11.5f;
        // The outer halo keeps c[3]'s RGB with alpha 0x55 and is skipped in neon mode.
        if (!neon) stroke(cv, cx, cy, ring + 10.5f, 4.5f, 0x55000000 | (c[3] & 0xffffff));
        stroke(cv, cx, cy, ring, 15f, c[0]);
        // paintColor is bypassed here, so alpha has to be reapplied by hand after reset. Null
        // positions spread the six colours evenly around the circle.
        paint.reset(); paint.setAntiAlias(true); paint.setAlpha(alpha); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(neon ? 12f : 9.5f); paint.setShader(new SweepGradient(cx, cy, new int[]{c[1],c[2],c[3],c[1],c[2],c[1]}, null)); cv.drawCircle(cx, cy, ring, paint); paint.setShader(null);
        stroke(cv, cx, cy, ring + 8.5f, 3.6f, c[2]); stroke(cv, cx, cy, r + 1.5f, 3.6f, c[1]); stroke(cv, cx, cy, r - .5f, 1.5f, c[0]);
        // The tooth count cycles on index mod 3 (0→12, 1→10, 2→16) and the size on parity. For
        // example, "crown" (index 2) gets 16 teeth of size 5.4, and "gem" (index 1) gets 10 of
        // size 6.8.
        int teeth = templateIndex % 3 == 0 ? 12 : templateIndex % 3 == 1 ? 10 : 16; float size = templateIndex % 2 == 0 ? 5.4f : 6.8f;
        for (int i = 0; i < teeth; i++) {
            // Teeth start at the top (angle −π/2), and the canvas is rotated about each tooth so
            // it faces outward. save/restore keeps each rotation local.
            double a = -Math.PI / 2.0 + (Math.PI * 2.0 * i / teeth); float gx = cx + (float)Math.cos(a) * ring, gy = cy + (float)Math.sin(a) * ring; cv.save(); cv.rotate((float)Math.toDegrees(a) + 90f, gx, gy);
            // Indices 2, 7 and 10 draw rounded bars instead of gems, and each bar's fill steps
            // through the palette by (i + index) mod 4.
            if (templateIndex == 2 || templateIndex == 7 || templateIndex == 10) { paintColor(c[(i + templateIndex) % 4]); paint.setStyle(Paint.Style.FILL); cv.drawRoundRect(new RectF(gx-3.8f, gy-5.8f, gx+3.8f, gy+5.8f), 2.4f, 2.4f, paint); paintColor(c[2]); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.3f); cv.drawRoundRect(new RectF(gx-3.8f, gy-5.8f, gx+3.8f, gy+5.8f), 2.4f, 2.4f, paint); } else gem(cv, gx, gy, size, c); cv.restore();
        }
        // Draws four arcs a quarter-turn apart, each start shifted 9° per frame index and each
        // sweep lengthened 6° per index mod 4. Index 3 gives starts of 37°, 127°, 217° and 307°,
        // each sweeping 52°.
        paintColor(c[2]); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3.0f); for (int i = 0; i < 4; i++) { float start = 10f + 90f * i + templateIndex * 9f; cv.drawArc(new RectF(cx-ring-13.5f, cy-ring-13.5f, cx+ring+13.5f, cy+ring+13.5f), start, 34f + (templateIndex % 4) * 6f, false, paint); }
        // "prismatic" draws 16 alternating dots and the other three patterns draw 12. A pattern
        // outside both lists draws neither dots nor rings.
        if ("stellar".equals(pattern) || "prismatic".equals(pattern) || "imperial".equals(pattern) || "facets".equals(pattern)) { int n = "prismatic".equals(pattern) ? 16 : 12; for (int i = 0; i < n; i++) { double a = Math.PI*2*i/n; paintColor(i % 2 == 0 ? c[2] : c[1]); paint.setStyle(Paint.Style.FILL); cv.drawCircle(cx + (float)Math.cos(a)*(ring+6.5f), cy + (float)Math.sin(a)*(ring+6.5f), 3.1f, paint); } }
        if ("engraved".equals(pattern) || "filigree".equals(pattern) || "rays".equals(pattern)) { for (int i = 0; i < 12; i++) { double a = Math.PI*2*i/12; paintColor(c[1]); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.8f); cv.drawCircle(cx + (float)Math.cos(a)*(ring+3.5f), cy + (float)Math.sin(a)*(ring+3.5f), 3.8f, paint); } }
        // The crown's base sits 13 px above the ring, with a small gem at its centre.
        Path crown = new Path(); float top = cy - ring - 13f; crown.moveTo(cx-20f, top+13f); crown.lineTo(cx-17f, top-6f); crown.lineTo(cx-8f, top+2f); crown.lineTo(cx, top-13f); crown.lineTo(cx+8f, top+2f); crown.lineTo(cx+17f, top-6f); crown.lineTo(cx+20f, top+13f); crown.close(); paintColor(c[0]); paint.setStyle(Paint.Style.FILL); cv.drawPath(crown, paint); paintColor(c[1]); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3f); cv.drawPath(crown, paint); gem(cv, cx, top+3f, 4.2f, c);
        gem(cv, cx, cy + ring + 10.5f, 9.2f, c); gem(cv, cx - ring * .67f, cy + ring * .72f, 6.2f, c); gem(cv, cx + ring * .67f, cy + ring * .72f, 6.2f, c);
    }

    private void drawCover(Canvas cv, float w, float h, int[] c) {
        // The four "deep" patterns widen the margin and strokes. gap is half the opening left in
        // the bottom edge: for 400×200 bounds, gap = min(108, 112) = 108, so the edge is open
        // between x 92 and 308.
        float m = "stellar".equals(pattern) || "imperial".equals(pattern) || "filigree".equals(pattern) || "prismatic".equals(pattern) ? 15f : 11f; float l = m, t = m, rgt = w-m, bottom = h-m, gap = Math.min(w*.27f, h*.56f);
        paintColor(c[0]); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth("stellar".equals(pattern) || "imperial".equals(pattern) || "filigree".equals(pattern) || "prismatic".equals(pattern) ? 29f : 21f); Path inset = new Path(); inset.moveTo(l,bottom-26f); inset.lineTo(l,t+17f); inset.quadTo(l,t,l+18f,t); inset.lineTo(rgt-18f,t); inset.quadTo(rgt,t,rgt,t+18f); inset.lineTo(rgt,bottom-26f); inset.quadTo(rgt,bottom,rgt-22f,bottom); inset.lineTo(w/2f+gap,bottom); inset.moveTo(w/2f-gap,bottom); inset.lineTo(l+22f,bottom); inset.quadTo(l,bottom,l,bottom-26f); cv.drawPath(inset, paint);
        // Second, narrower pass over the same path, using a diagonal gradient, so the c[0] pass
        // shows as an outer band. Alpha is reapplied by hand here, as in drawPortrait.
        paint.reset(); paint.setAntiAlias(true); paint.setAlpha(alpha); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(neon ? ("stellar".equals(pattern) || "imperial".equals(pattern) || "filigree".equals(pattern) || "prismatic".equals(pattern) ? 20f : 14f) : ("stellar".equals(pattern) || "imperial".equals(pattern) || "filigree".equals(pattern) || "prismatic".equals(pattern) ? 16f : 11f)); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND); paint.setShader(new LinearGradient(l,t,rgt,bottom, new int[]{c[1],c[2],c[3],c[1]}, null, Shader.TileMode.CLAMP)); cv.drawPath(inset, paint); paint.setShader(null);
        paintColor(c[2]); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(("stellar".equals(pattern) || "imperial".equals(pattern) || "filigree".equals(pattern) || "prismatic".equals(pattern)) ? 3.5f : 2.5f); cv.drawPath(inset, paint);
        paintColor(c[3]); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3.2f); cv.drawLine(l+15f,t+16f,l+64f,t+16f,paint); cv.drawLine(rgt-15f,t+16f,rgt-64f,t+16f,paint); cv.drawLine(l+15f,t+24f,l+15f,bottom-32f,paint); cv.drawLine(rgt-15f,t+24f,rgt-15f,bottom-32f,paint);
        for (int i=0;i<4;i++){ gem(cv,l+22f+i*18f,t+3f,i%2==0?5.6f:3.6f,c); gem(cv,rgt-22f-i*18f,t+3f,i%2==0?5.6f:3.6f,c);}
        boolean deep = "stellar".equals(pattern) || "imperial".equals(pattern) || "filigree".equals(pattern) || "prismatic".equals(pattern);
        gem(cv,l+10f,t+10f,deep?17f:12f,c); gem(cv,rgt-10f,t+10f,deep?17f:12f,c); gem(cv,l+10f,bottom-10f,deep?17f:12f,c); gem(cv,rgt-10f,bottom-10f,deep?17f:12f,c);
        // sx and sy turn each corner's extra gems and arc inward, toward the centre.
        if (deep) { for (float x : new float[]{l+10f,rgt-10f}) for (float y : new float[]{t+10f,bottom-10f}) { float sx=x<w/2f?1f:-1f, sy=y<h/2f?1f:-1f; gem(cv,x+28f*sx,y,8f,c); gem(cv,x,y+28f*sy,8f,c); paintColor(c[2]); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.8f); Path e=new Path(); e.moveTo(x+45f*sx,y); e.quadTo(x+45f*sx,y+45f*sy,x,y+45f*sy); cv.drawPath(e,paint);} }
        // Each side gets 3 + index mod 4 stones, evenly spaced in a lane of at most 114 px. For
        // example, "royal" at 400 px width places 3 stones 25, 50 and 75 px past l+14, mirrored
        // from the right.
        String[] ids={"royal","gem","crown","imperial","diamond","emerald","ruby","golden","obsidian","galaxy","aurora","legendary"}; int ti=0; for(int i=0;i<ids.length;i++) if(ids[i].equals(frame)) ti=i; int stones=3+(ti%4); float lane=Math.min(w*.25f,114f); for(int i=0;i<stones;i++){float x=l+14f+lane*(i+1)/(stones+1), xr=rgt-14f-lane*(i+1)/(stones+1); float s=4f+(ti%3)*1f; gem(cv,x,t+9f,s,c); gem(cv,xr,t+9f,s,c);}
        // Indices 2, 3, 7 and 11 get a crest at the top centre. Every other index gets a single
        // gem, larger on even indices.
        if (ti==2||ti==3||ti==7||ti==11){Path crest=new Path(); crest.moveTo(w*.5f-19f,t+18f); crest.lineTo(w*.5f-15f,t+3f); crest.lineTo(w*.5f-7f,t+10f); crest.lineTo(w*.5f,t-5f); crest.lineTo(w*.5f+7f,t+10f); crest.lineTo(w*.5f+15f,t+3f); crest.lineTo(w*.5f+19f,t+18f); crest.close(); paintColor(c[0]); paint.setStyle(Paint.Style.FILL); cv.drawPath(crest,paint); paintColor(c[2]); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.4f); cv.drawPath(crest,paint); gem(cv,w*.5f,t+11f,3.8f,c);} else { gem(cv,w*.5f,t+9f,ti%2==0?10.2f:7.5f,c); }
    }

    /**
     * Only stored here; it takes effect at draw time through paintColor and the gradient passes.
     */
    @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
