/*
 * Draws a small circular receipt mark that is hidden until a message is delivered. It shows a ring
 * once delivered and a ring with a filled dot once seen.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class MessageReceiptMark extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean seen;

    MessageReceiptMark(Context context, int color) {
        super(context);
        paint.setColor(color);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        update(false, false);
    }

    /**
     * The content description follows the seen flag, and a redraw is requested only when seen
     * changes, since that is the only state onDraw reads.
     */
    void update(boolean delivered, boolean isSeen) {
        setVisibility(delivered || isSeen ? View.VISIBLE : View.GONE);
        if (delivered || isSeen) {
            setContentDescription(RiderLanguage.t(isSeen ? "Görüldü" : "İletildi"));
        }
        if (seen != isSeen) {
            seen = isSeen;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes scale with the smaller side: a 40-pixel square gives radius 13.6, stroke about 3.7
        // and a dot radius of about 5.8.
        float diameter = Math.min(getWidth(), getHeight()) * 0.68f;
        float radius = diameter / 2f;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The style is reset on each draw because the fill pass leaves the shared paint in FILL
        // mode.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, radius * 0.27f));
        canvas.drawCircle(centerX, centerY, radius, paint);
        if (seen) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX, centerY, radius * 0.43f, paint);
        }
    }
}
