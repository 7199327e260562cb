/*
 * Draws one of a fixed set of line icons, chosen by an integer id, on a 24 by 24 unit grid, either
 * as a live View or rendered once into a bitmap drawable. onDraw scales and centres that grid in
 * the view, resets the shared Path and Paint, and then a single switch branch builds the strokes
 * for the current id; a few branches add a faint or solid fill. The static helpers build a
 * throwaway instance, lay it out at a square pixel size and paint it into a bitmap that can sit at
 * the start of a TextView's text. The ink colour and the icon id can be changed after
 * construction, and each setter requests a redraw.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

/**
 * All coordinates in onDraw are grid units from 0 to 24, so every icon keeps its proportions at
 * any size; the view is marked unimportant for accessibility, so it carries no spoken meaning of
 * its own.
 */
final class RiderNavIcon extends View {
    /**
     * Icon ids are the keys of the switch in onDraw and run without gaps from 0 to 60; an id
     * outside these falls to the default branch and draws nothing. ACCEPT and CHECK produce the
     * same check-mark path.
     */
    static final int HOME = 0, ROOMS = 1, CHAT = 2, PEOPLE = 3, PERSON = 4, BELL = 5, PHONE = 6, CAMERA = 7;
    static final int VIDEO = 8, NOTE = 9, LOCK = 10, MAIL = 11, WAVE = 12, CHEVRON = 13, EDIT = 14, REMOVE = 15;
    static final int QUEUE = 16, VOLUME = 17, PLAY = 18, PAUSE = 19, MUTE = 20, MIC = 21, SEND = 22, BATTERY = 23;
    static final int PALETTE = 24, LEAF = 25, BACK = 26, CLOSE = 27, MIC_OFF = 28, HANGUP = 29, BLUETOOTH = 30;
    static final int EXIT = 31, ACCEPT = 32, DOWNLOAD = 33, UNDO = 34, GALLERY = 35, MORE = 36, HEART = 37, PIN = 38;
    static final int PIN_OFF = 39, CROWN = 40, CHART = 41, IMAGES = 42, SHIELD = 43, GEM = 44, FLAME = 45, EYE = 46;
    static final int EYE_OFF = 47, COMPASS = 48, ADD = 49, REFRESH = 50, SHARE = 51, CHECK = 52, SEARCH = 53, WIND = 54;
    static final int FILTER = 55, USER_ADD = 56, MUSIC = 57, SETTINGS = 58, STOP = 59, LOCATION = 60;

    /**
     * One Paint and one Path are reused on every frame instead of being allocated in onDraw; each
     * branch must leave the paint back in stroke style with the full ink colour.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * The ink is kept apart from the paint because softFill and the VIDEO branch lower the paint's
     * alpha, and setColor(ink) is how that alpha is put back.
     */
    private int ink;
    private int icon;

    RiderNavIcon(Context context, int icon, int ink) {
        super(context);
        this.icon = icon;
        this.ink = ink;
        paint.setColor(ink);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is set in grid units, and the canvas is scaled before drawing, so the
        // line grows with the icon: at a scale of 1.5 the stroke is about 2.5 pixels wide.
        paint.setStrokeWidth(1.65f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Renders the icon once into a square ARGB bitmap whose side is the pixel size returned by
     * RiderStyle.dp for sizeDp, and wraps that bitmap as a drawable that already has its bounds
     * set.
     */
    static Drawable drawable(Context context, int icon, int ink, int sizeDp) {
        RiderNavIcon view = new RiderNavIcon(context, icon, ink);
        int size = RiderStyle.dp(context, sizeDp);
        // The view is never attached to a window, so this explicit layout is what gives it a width
        // and height; without it getWidth() would be 0, the scale would be 0 and the bitmap would
        // stay blank.
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // View.draw runs onDraw on the bitmap canvas. A new instance has no padding and is not
        // selected, so the icon fills the whole square and HEART is drawn as an outline.
        view.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    /**
     * Puts the rendered icon at the start of the text (the left in left-to-right layouts) with a 6
     * dp gap. Passing null for the top, end and bottom slots clears any drawables already set
     * there.
     */
    static void label(TextView target, int icon, int ink, int sizeDp) {
        target.setCompoundDrawablesRelative(drawable(target.getContext(), icon, ink, sizeDp), null, null, null);
        target.setCompoundDrawablePadding(RiderStyle.dp(target.getContext(), 6));
    }

    /**
     * Any alpha in the colour carries through to the strokes and caps the soft fill, because
     * softFill limits its alpha to the ink's own alpha.
     */
    void setInkColor(int color) {
        ink = color;
        paint.setColor(ink);
        invalidate();
    }

    /**
     * The redraw is requested only when the id actually changes, so setting the same icon again
     * costs nothing.
     */
    void setIcon(int iconId) {
        if (icon != iconId) {
            icon = iconId;
            invalidate();
        }
    }

    /**
     * Paints the given shape as a faint fill under the outline that is stroked next. The paint is
     * left in stroke style with the full ink colour, so the caller can stroke straight away.
     */
    private void softFill(Canvas canvas, Path shape) {
        paint.setStyle(Paint.Style.FILL);
        // The fill alpha is the ink alpha capped at 44: an opaque ink gives 44 out of 255, while
        // an ink with alpha 30 keeps 30, so the fill is never stronger than the stroke.
        paint.setAlpha(Math.min(44, Color.alpha(ink)));
        canvas.drawPath(shape, paint);
        // setAlpha changed the alpha stored in the paint's colour; setting the colour again
        // restores the ink's own alpha for the strokes that follow.
        paint.setColor(ink);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.save();
        // The scale fits the 24-unit grid into the smaller padded side. For a 48 by 48 view with 6
        // pixels of padding on every side, min(36, 36) / 24 gives 1.5.
        float scale = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 24f;
        // The offsets centre the scaled grid in the full view size, not the padded area, so
        // padding shrinks the icon without shifting it. In the 48 pixel example the offset is (48
        // - 36) / 2 = 6 on each axis.
        float dx = (getWidth() - 24f * scale) / 2f;
        float dy = (getHeight() - 24f * scale) / 2f;
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        // The shared path still holds the shape from the last frame, so it is cleared before any
        // branch appends to it.
        path.reset();
        // Style and colour are set again on every frame, so each branch starts from a stroke with
        // the full ink alpha whatever the branch before it left behind.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ink);
        switch (icon) {
        case HOME:
            path.moveTo(3f, 10f); path.lineTo(12f, 3f); path.lineTo(21f, 10f);
            path.lineTo(21f, 21f); path.lineTo(15f, 21f); path.lineTo(15f, 15f);
            path.lineTo(9f, 15f); path.lineTo(9f, 21f); path.lineTo(3f, 21f); path.close();
            canvas.drawPath(path, paint); break;
        case ROOMS:
            // A point on a stand radiating waves to both sides.
            canvas.drawCircle(12f, 10f, 2.0f, paint);
            // Arc angles are in degrees, measured clockwise from three o'clock because the y axis
            // points down. Each pair of arcs spans about 84 degrees, centred on 180 for the left
            // arc and on 0 for the right arc.
            canvas.drawArc(5f, 3f, 19f, 17f, 138f, 84f, false, paint);
            canvas.drawArc(5f, 3f, 19f, 17f, -42f, 84f, false, paint);
            canvas.drawArc(1f, 0f, 23f, 20f, 139f, 81f, false, paint);
            canvas.drawArc(1f, 0f, 23f, 20f, -40f, 81f, false, paint);
            canvas.drawLine(12f, 13f, 12f, 21f, paint); canvas.drawLine(8f, 21f, 16f, 21f, paint); break;
        case CHAT:
            path.moveTo(8f, 19f); path.lineTo(4f, 22f); path.lineTo(5f, 18f);
            path.quadTo(2f, 17f, 2f, 13f); path.lineTo(2f, 8f);
            path.quadTo(2f, 3f, 7f, 3f); path.lineTo(17f, 3f);
            path.quadTo(22f, 3f, 22f, 8f); path.lineTo(22f, 13f);
            path.quadTo(22f, 19f, 17f, 19f); path.close();
            // The faint fill goes down before the outline so that the stroke sits on top at full
            // strength.
            softFill(canvas, path);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            // The three filled dots sit at x 7, 12 and 17 on the bubble's middle line.
            for (int i = 0; i < 3; i++) canvas.drawCircle(7f + i * 5f, 11f, 1.15f, paint);
            paint.setStyle(Paint.Style.STROKE); break;
        case PEOPLE:
            canvas.drawCircle(9f, 7f, 3.4f, paint);
            // The arcs for the second head and for both shoulders are open arcs (useCenter is
            // false), so only the curves are stroked, with no lines back to the centre.
            canvas.drawArc(12f, 4f, 20f, 11f, -90f, 180f, false, paint);
            canvas.drawArc(2f, 12f, 16f, 25f, 182f, 176f, false, paint);
            canvas.drawArc(11f, 12f, 23f, 25f, 218f, 140f, false, paint); break;
        case PERSON:
            canvas.drawCircle(12f, 7f, 4f, paint);
            path.moveTo(4f, 21f); path.cubicTo(4f, 11f, 20f, 11f, 20f, 21f); path.close();
            canvas.drawPath(path, paint); break;
        case BELL:
            path.moveTo(5f, 18f); path.lineTo(19f, 18f); path.lineTo(17f, 15f);
            path.lineTo(17f, 10f); path.cubicTo(17f, 3f, 7f, 3f, 7f, 10f); path.lineTo(7f, 15f); path.close();
            canvas.drawPath(path, paint);
            canvas.drawLine(12f, 2f, 12f, 4f, paint); canvas.drawArc(10f, 18f, 14f, 22f, 0f, 180f, false, paint); break;
        case PHONE:
            path.moveTo(7f, 3f); path.lineTo(10f, 7f); path.lineTo(8f, 10f);
            path.cubicTo(9f, 13f, 11f, 15f, 14f, 16f); path.lineTo(17f, 14f);
            path.lineTo(21f, 17f); path.lineTo(20f, 20f);
            path.cubicTo(19f, 23f, 12f, 21f, 7f, 16f); path.cubicTo(3f, 12f, 1f, 6f, 4f, 4f); path.close();
            softFill(canvas, path);
            canvas.drawPath(path, paint);
            canvas.drawArc(12f, 2f, 23f, 13f, -90f, 85f, false, paint);
            canvas.drawArc(13f, 5f, 19f, 11f, -90f, 80f, false, paint); break;
        case CAMERA:
            path.moveTo(3f, 7f); path.lineTo(8f, 7f); path.lineTo(10f, 4f);
            path.lineTo(15f, 4f); path.lineTo(17f, 7f); path.lineTo(21f, 7f);
            path.lineTo(21f, 20f); path.lineTo(3f, 20f); path.close();
            canvas.drawPath(path, paint); canvas.drawCircle(12f, 13f, 3.5f, paint); break;
        case VIDEO:
            paint.setStyle(Paint.Style.FILL);
            // This fill uses a fixed alpha of 42 instead of softFill's cap, so it does not follow
            // a translucent ink; setColor on the next line restores the ink alpha before the
            // outline.
            paint.setAlpha(42);
            canvas.drawRoundRect(2f, 6f, 15f, 18f, 3f, 3f, paint);
            paint.setColor(ink);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(2f, 6f, 15f, 18f, 3f, 3f, paint);
            path.moveTo(15f, 10f); path.lineTo(22f, 7f); path.lineTo(22f, 17f); path.lineTo(15f, 14f);
            canvas.drawPath(path, paint); break;
        case NOTE:
            canvas.drawRoundRect(4f, 3f, 20f, 21f, 3f, 3f, paint);
            canvas.drawLine(8f, 8f, 16f, 8f, paint); canvas.drawLine(8f, 12f, 16f, 12f, paint); canvas.drawLine(8f, 16f, 13f, 16f, paint); break;
        case LOCK:
            canvas.drawRoundRect(5f, 10f, 19f, 21f, 3f, 3f, paint);
            canvas.drawArc(8f, 3f, 16f, 13f, 180f, 180f, false, paint);
            canvas.drawLine(8f, 8f, 8f, 10f, paint); canvas.drawLine(16f, 8f, 16f, 10f, paint); canvas.drawLine(12f, 14f, 12f, 16f, paint); break;
        case MAIL:
            canvas.drawRoundRect(2f, 5f, 22f, 19f, 3f, 3f, paint);
            path.moveTo(3f, 7f); path.lineTo(12f, 13f); path.lineTo(21f, 7f); canvas.drawPath(path, paint); break;
        case WAVE:
            for (int i = 0; i < 5; i++) {
                // The bar half-heights run 2, 5, 9, 5, 2 from left to right: the centre bar spans
                // y 3 to 21, and the outer bars span y 10 to 14.
                int h = i == 2 ? 9 : (i % 2 == 0 ? 2 : 5);
                canvas.drawLine(4 + i * 4, 12 - h, 4 + i * 4, 12 + h, paint);
            }
            break;
        case CHEVRON:
        case BACK:
            // One three-point path serves both cases by mirroring. CHEVRON, with edge 9, goes
            // (9,6), (15,12), (9,18) and points right; BACK, with edge 15, goes (15,6), (9,12),
            // (15,18) and points left.
            int edge = icon == BACK ? 15 : 9;
            path.moveTo(edge, 6f); path.lineTo(24 - edge, 12f); path.lineTo(edge, 18f); canvas.drawPath(path, paint); break;
        case EDIT:
            path.moveTo(4f, 16f); path.lineTo(16f, 4f); path.lineTo(20f, 8f); path.lineTo(8f, 20f); path.lineTo(3f, 21f); path.close();
            canvas.drawPath(path, paint); canvas.drawLine(13f, 7f, 17f, 11f, paint); break;
        case REMOVE:
            canvas.drawLine(4f, 7f, 20f, 7f, paint); canvas.drawLine(9f, 4f, 15f, 4f, paint);
            path.moveTo(6f, 7f); path.lineTo(7f, 21f); path.lineTo(17f, 21f); path.lineTo(18f, 7f); canvas.drawPath(path, paint);
            canvas.drawLine(10f, 11f, 10f, 17f, paint); canvas.drawLine(14f, 11f, 14f, 17f, paint); break;
        case QUEUE:
            // The rows sit at y 6, 12 and 18; the bullet is a stroked circle of radius 0.5, so the
            // round stroke makes it look like a dot.
            for (int i = 0; i < 3; i++) { float y = 6f + i * 6f; canvas.drawCircle(4f, y, 0.5f, paint); canvas.drawLine(8f, y, 20f, y, paint); } break;
        case VOLUME:
        case MUTE:
            path.moveTo(3f, 9f); path.lineTo(7f, 9f); path.lineTo(12f, 5f); path.lineTo(12f, 19f); path.lineTo(7f, 15f); path.lineTo(3f, 15f); path.close();
            canvas.drawPath(path, paint);
            // Both ids share the speaker body; MUTE adds a cross to the right of it, and VOLUME
            // adds two sound arcs centred on the horizontal axis.
            if (icon == MUTE) { canvas.drawLine(15f, 9f, 21f, 15f, paint); canvas.drawLine(21f, 9f, 15f, 15f, paint); }
            else { canvas.drawArc(9f, 6f, 18f, 18f, -53f, 106f, false, paint); canvas.drawArc(8f, 3f, 22f, 21f, -52f, 104f, false, paint); } break;
        case PLAY:
            path.moveTo(8f, 4f); path.lineTo(20f, 12f); path.lineTo(8f, 20f); path.close(); canvas.drawPath(path, paint); break;
        case PAUSE:
            canvas.drawLine(8f, 5f, 8f, 19f, paint); canvas.drawLine(16f, 5f, 16f, 19f, paint); break;
        case MIC:
        case MIC_OFF:
            canvas.drawRoundRect(9f, 3f, 15f, 14f, 3f, 3f, paint);
            canvas.drawArc(6f, 6f, 18f, 18f, 0f, 180f, false, paint);
            canvas.drawLine(12f, 18f, 12f, 21f, paint); canvas.drawLine(9f, 21f, 15f, 21f, paint);
            // The off variant is the same microphone with a diagonal slash drawn over it.
            if (icon == MIC_OFF) canvas.drawLine(3f, 3f, 21f, 21f, paint); break;
        case SEND:
            path.moveTo(3f, 11f); path.lineTo(21f, 3f); path.lineTo(13f, 21f); path.lineTo(10f, 14f); path.close();
            canvas.drawPath(path, paint); canvas.drawLine(10f, 14f, 21f, 3f, paint); break;
        case BATTERY:
            canvas.drawRoundRect(2f, 7f, 20f, 17f, 3f, 3f, paint);
            canvas.drawLine(22f, 10f, 22f, 14f, paint); canvas.drawLine(6f, 12f, 15f, 12f, paint); break;
        case PALETTE:
            path.moveTo(13f, 3f); path.cubicTo(5f, 2f, 2f, 8f, 3f, 14f);
            path.cubicTo(4f, 21f, 15f, 23f, 15f, 17f); path.cubicTo(14f, 13f, 22f, 17f, 21f, 10f);
            path.cubicTo(20f, 5f, 17f, 3f, 13f, 3f); canvas.drawPath(path, paint);
            canvas.drawCircle(7f, 11f, 0.7f, paint); canvas.drawCircle(10f, 7f, 0.7f, paint); canvas.drawCircle(15f, 7f, 0.7f, paint); break;
        case LEAF:
            path.moveTo(5f, 18f); path.cubicTo(3f, 7f, 11f, 4f, 21f, 3f); path.cubicTo(20f, 13f, 17f, 20f, 7f, 19f);
            canvas.drawPath(path, paint); canvas.drawLine(3f, 22f, 15f, 10f, paint); break;
        case CLOSE:
            canvas.drawLine(6f, 6f, 18f, 18f, paint); canvas.drawLine(18f, 6f, 6f, 18f, paint); break;
        case HANGUP:
            path.moveTo(2f, 14f); path.cubicTo(5f, 5f, 19f, 5f, 22f, 14f); path.lineTo(22f, 17f);
            path.lineTo(17f, 17f); path.lineTo(16f, 13f); path.cubicTo(13f, 12f, 11f, 12f, 8f, 13f); path.lineTo(7f, 17f); path.lineTo(2f, 17f); path.close();
            canvas.drawPath(path, paint); break;
        case BLUETOOTH:
            path.moveTo(6f, 6f); path.lineTo(18f, 17f); path.lineTo(12f, 22f); path.lineTo(12f, 2f); path.lineTo(18f, 7f); path.lineTo(6f, 18f); canvas.drawPath(path, paint); break;
        case EXIT:
            path.moveTo(10f, 3f); path.lineTo(3f, 3f); path.lineTo(3f, 21f); path.lineTo(10f, 21f);
            path.moveTo(8f, 12f); path.lineTo(21f, 12f); path.moveTo(16f, 7f); path.lineTo(21f, 12f); path.lineTo(16f, 17f); canvas.drawPath(path, paint); break;
        case ACCEPT:
        case SEARCH:
            // ACCEPT draws the same three-point check as CHECK; SEARCH draws a lens with a handle
            // running to the bottom-right corner.
            if (icon == ACCEPT) { path.moveTo(4f, 12f); path.lineTo(9f, 17f); path.lineTo(20f, 6f); canvas.drawPath(path, paint); }
            else { canvas.drawCircle(10f, 10f, 6.5f, paint); canvas.drawLine(15f, 15f, 21f, 21f, paint); } break;
        case DOWNLOAD:
        case SHARE:
            if (icon == DOWNLOAD) {
                // Several moveTo calls start separate subpaths inside the one shared path, so the
                // shaft, the arrow head and the tray are stroked in a single drawPath call.
                path.moveTo(12f, 3f); path.lineTo(12f, 16f); path.moveTo(7f, 11f); path.lineTo(12f, 16f); path.lineTo(17f, 11f);
                path.moveTo(4f, 18f); path.lineTo(4f, 21f); path.lineTo(20f, 21f); path.lineTo(20f, 18f); canvas.drawPath(path, paint);
            } else {
                canvas.drawLine(7f, 11f, 17f, 5f, paint); canvas.drawLine(7f, 13f, 17f, 19f, paint);
                canvas.drawCircle(5f, 12f, 3f, paint); canvas.drawCircle(19f, 4f, 3f, paint); canvas.drawCircle(19f, 20f, 3f, paint);
            } break;
        case UNDO:
            path.moveTo(9f, 7f); path.lineTo(5f, 11f); path.lineTo(9f, 15f); canvas.drawPath(path, paint);
            canvas.drawLine(5f, 11f, 14f, 11f, paint); canvas.drawArc(10f, 6f, 22f, 18f, -90f, 245f, false, paint); break;
        case GALLERY:
            canvas.drawRoundRect(2f, 4f, 22f, 20f, 3f, 3f, paint);
            canvas.drawCircle(8f, 9f, 2f, paint);
            path.moveTo(3f, 17f); path.lineTo(9f, 12f); path.lineTo(13f, 15f); path.lineTo(17f, 11f); path.lineTo(21f, 16f);
            canvas.drawPath(path, paint); break;
        case MORE:
            canvas.drawCircle(12f, 5f, 1.6f, paint); canvas.drawCircle(12f, 12f, 1.6f, paint); canvas.drawCircle(12f, 19f, 1.6f, paint); break;
        case HEART:
            // The heart is solid only while the view is selected, through View.setSelected; the
            // style goes back to stroke right after the draw.
            if (isSelected()) paint.setStyle(Paint.Style.FILL);
            path.moveTo(12f, 21f); path.cubicTo(9f, 18f, 2f, 13f, 2f, 8f); path.cubicTo(2f, 2f, 9f, 1f, 12f, 6f); path.cubicTo(15f, 1f, 22f, 2f, 22f, 8f); path.cubicTo(22f, 13f, 15f, 18f, 12f, 21f);
            canvas.drawPath(path, paint); paint.setStyle(Paint.Style.STROKE); break;
        case PIN:
        case PIN_OFF:
            path.moveTo(8f, 3f); path.lineTo(16f, 3f); path.lineTo(15f, 9f); path.lineTo(19f, 13f); path.lineTo(5f, 13f); path.lineTo(9f, 9f); path.close();
            // The pin body and the needle are always drawn; PIN_OFF only adds a slash from the
            // bottom-left to the top-right.
            canvas.drawPath(path, paint); canvas.drawLine(12f, 13f, 12f, 22f, paint); if (icon == PIN_OFF) canvas.drawLine(3f, 21f, 21f, 3f, paint); break;
        case CROWN:
            path.moveTo(3f, 7f); path.lineTo(7f, 11f); path.lineTo(12f, 5f); path.lineTo(17f, 11f); path.lineTo(21f, 7f); path.lineTo(19f, 19f); path.lineTo(5f, 19f); path.close();
            canvas.drawPath(path, paint); canvas.drawLine(6f, 22f, 18f, 22f, paint); break;
        case CHART:
            canvas.drawLine(3f, 21f, 21f, 21f, paint); canvas.drawRoundRect(5f, 12f, 9f, 21f, 1f, 1f, paint); canvas.drawRoundRect(11f, 7f, 15f, 21f, 1f, 1f, paint); canvas.drawRoundRect(17f, 3f, 21f, 21f, 1f, 1f, paint); break;
        case IMAGES:
            canvas.drawRoundRect(3f, 7f, 19f, 22f, 2f, 2f, paint);
            path.moveTo(7f, 4f); path.lineTo(20f, 2f); path.quadTo(22f, 2f, 22f, 4f); path.lineTo(23f, 16f); canvas.drawPath(path, paint);
            canvas.drawCircle(8f, 12f, 1.5f, paint);
            // The path is cleared in the middle of the case because it is reused for the mountain
            // line. Without the reset, the back card's outline would be stroked a second time
            // together with the new line.
            path.reset(); path.moveTo(4f, 20f); path.lineTo(9f, 15f); path.lineTo(12f, 18f); path.lineTo(15f, 14f); path.lineTo(19f, 19f); canvas.drawPath(path, paint); break;
        case SHIELD:
            path.moveTo(12f, 2f); path.lineTo(21f, 5f); path.lineTo(20f, 13f); path.quadTo(19f, 18f, 12f, 22f); path.quadTo(5f, 18f, 4f, 13f); path.lineTo(3f, 5f); path.close();
            canvas.drawPath(path, paint); break;
        case GEM:
            path.moveTo(3f, 8f); path.lineTo(7f, 3f); path.lineTo(17f, 3f); path.lineTo(21f, 8f); path.lineTo(12f, 22f); path.close();
            canvas.drawPath(path, paint); canvas.drawLine(3f, 8f, 21f, 8f, paint);
            canvas.drawLine(7f, 3f, 12f, 22f, paint); canvas.drawLine(17f, 3f, 12f, 22f, paint); break;
        case FLAME:
            path.moveTo(13f, 2f); path.cubicTo(14f, 9f, 22f, 10f, 20f, 17f); path.cubicTo(18f, 24f, 5f, 24f, 4f, 16f);
            path.cubicTo(3f, 11f, 8f, 8f, 8f, 5f); path.cubicTo(11f, 8f, 12f, 11f, 13f, 2f); path.close(); canvas.drawPath(path, paint); break;
        case EYE:
        case EYE_OFF:
            path.moveTo(2f, 12f); path.quadTo(12f, 0f, 22f, 12f); path.quadTo(12f, 24f, 2f, 12f); canvas.drawPath(path, paint);
            canvas.drawCircle(12f, 12f, 3f, paint); if (icon == EYE_OFF) canvas.drawLine(3f, 3f, 21f, 21f, paint); break;
        case COMPASS:
            canvas.drawCircle(12f, 12f, 9.5f, paint);
            path.moveTo(16.5f, 7.5f); path.lineTo(14f, 14f); path.lineTo(7.5f, 16.5f); path.lineTo(10f, 10f); path.close(); canvas.drawPath(path, paint); break;
        case ADD:
            canvas.drawLine(12f, 5f, 12f, 19f, paint); canvas.drawLine(5f, 12f, 19f, 12f, paint); break;
        case REFRESH:
            canvas.drawArc(4f, 4f, 20f, 20f, -45f, 285f, false, paint); path.moveTo(21f, 3f); path.lineTo(21f, 9f); path.lineTo(15f, 9f); canvas.drawPath(path, paint); break;
        case CHECK:
            path.moveTo(4f, 12f); path.lineTo(9f, 17f); path.lineTo(20f, 6f); canvas.drawPath(path, paint); break;
        case WIND:
            path.moveTo(2f, 7f); path.lineTo(15f, 7f); path.cubicTo(22f, 7f, 22f, 1f, 17f, 2f);
            path.moveTo(2f, 12f); path.lineTo(19f, 12f); path.cubicTo(24f, 12f, 24f, 18f, 19f, 18f);
            path.moveTo(2f, 17f); path.lineTo(12f, 17f); path.cubicTo(17f, 17f, 17f, 23f, 12f, 22f);
            canvas.drawPath(path, paint); break;
        case FILTER:
            int[] fy = {5, 12, 19};
            for (int i = 0; i < 3; i++) canvas.drawLine(3f, fy[i], 21f, fy[i], paint);
            // The three knobs sit at (8,5), (16,12) and (8,19), on the three lines. Each knob is
            // filled and the style is set back to stroke inside the loop, so the loop ends in
            // stroke style.
            for (int i = 0; i < 3; i++) { int px = i == 1 ? 16 : 8; int py = 5 + i * 7; paint.setStyle(Paint.Style.FILL); canvas.drawCircle(px, py, 2.5f, paint); paint.setStyle(Paint.Style.STROKE); } break;
        case USER_ADD:
            canvas.drawCircle(9f, 7f, 3.5f, paint); path.moveTo(2f, 21f); path.cubicTo(2f, 12f, 16f, 12f, 16f, 21f); canvas.drawPath(path, paint);
            canvas.drawLine(19f, 7f, 19f, 15f, paint); canvas.drawLine(15f, 11f, 23f, 11f, paint); break;
        case MUSIC:
            path.moveTo(9f, 18f); path.lineTo(9f, 5f); path.lineTo(21f, 2f); path.lineTo(21f, 15f);
            path.moveTo(9f, 9f); path.lineTo(21f, 6f); canvas.drawPath(path, paint);
            canvas.drawOval(3f, 16f, 9f, 21f, paint); canvas.drawOval(15f, 13f, 21f, 18f, paint); break;
        case SETTINGS:
            canvas.drawCircle(12f, 12f, 3.3f, paint);
            // Each tooth is drawn at the top and then rotated about the centre by i times 45
            // degrees. save and restore keep each rotation separate, since without them the turns
            // would add up to 0, 45, 135, 270 degrees and so on.
            for (int i = 0; i < 8; i++) { canvas.save(); canvas.rotate(i * 45f, 12f, 12f); canvas.drawRoundRect(10f, 2f, 14f, 6f, 1f, 1f, paint); canvas.restore(); }
            canvas.drawCircle(12f, 12f, 7f, paint); break;
        case STOP:
            canvas.drawRoundRect(5f, 5f, 19f, 19f, 2f, 2f, paint); break;
        case LOCATION:
            paint.setStyle(Paint.Style.FILL);
            // With the even-odd rule, the circle added below cuts a hole in the filled pin rather
            // than being filled over.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.moveTo(12f, 2f);
            path.cubicTo(8.1f, 2f, 5f, 5.1f, 5f, 9f);
            path.cubicTo(5f, 13.8f, 12f, 19.5f, 12f, 19.5f);
            path.cubicTo(12f, 19.5f, 19f, 13.8f, 19f, 9f);
            path.cubicTo(19f, 5.1f, 15.9f, 2f, 12f, 2f);
            path.close();
            // This circle belongs to the same path as the pin outline, which is what lets the
            // even-odd rule subtract it in the single drawPath call.
            path.addCircle(12f, 9f, 2.7f, Path.Direction.CW);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            // The flat ellipse under the pin's tip is stroked, not filled, because the style was
            // set back to stroke just before it.
            canvas.drawOval(6.2f, 19.2f, 17.8f, 22.4f, paint);
            break;
        // Unknown ids leave the view blank; the canvas is still restored below.
        default:
            break;
        }
        // Restoring removes the translate and scale, so drawing after onDraw, such as the View's
        // foreground or a caller reusing the canvas, is not affected by this icon's grid.
        canvas.restore();
    }
}
