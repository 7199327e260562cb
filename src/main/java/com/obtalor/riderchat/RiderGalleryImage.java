/*
 * An image view that fits a bitmap inside its bounds and lets the user zoom, pan and swipe between
 * photos. The drawn matrix is the fit scale base times the user zoom, followed by a translation
 * that apply clamps to the view. Pinch zoom keeps the point under the fingers fixed, and one
 * finger pans only while zoomed. At base zoom, a horizontal swipe runs the previous or next
 * callback, and any other release counts as a click.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

final class RiderGalleryImage extends ImageView {
    private final Matrix transform = new Matrix();
    private final ScaleGestureDetector detector;
    /**
     * base is the fit scale, zoom is the user multiplier from 1 to 4, and x and y are the image
     * offset in view pixels.
     */
    private float base = 1f; private float zoom = 1f; private float x; private float y;
    private float downX; private float downY; private float lastX; private float lastY; private boolean multi;
    private Runnable previous = () -> {}; private Runnable next = () -> {};

    RiderGalleryImage(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector gesture) {
                float old = zoom; zoom = Math.max(1f, Math.min(4f, zoom * gesture.getScaleFactor()));
                // Scales the offset around the focal point. With focus 200, x 0 and a zoom change
                // from 1 to 2, x becomes 200 - 200 × 2 = -200, so the content under the fingers
                // stays in place.
                float ratio = zoom / old; x = gesture.getFocusX() - (gesture.getFocusX() - x) * ratio; y = gesture.getFocusY() - (gesture.getFocusY() - y) * ratio;
                apply(); return true;
            }
        });
    }

    void navigation(Runnable prev, Runnable following) { previous = prev; next = following; }

    void photo(Bitmap bitmap) { setImageBitmap(bitmap); fit(); }

    /**
     * base depends on the view size, so any resize refits the image and resets the zoom.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); fit(); }

    private void fit() {
        zoom = 1f;
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) return;
        // The smaller ratio makes the whole image visible. A 2000×1000 image in a 1080×1920 view
        // gives min(0.54, 1.92) = 0.54.
        base = Math.min(getWidth() / (float) getDrawable().getIntrinsicWidth(), getHeight() / (float) getDrawable().getIntrinsicHeight()); x = 0; y = 0;
        apply();
    }

    private void apply() {
        if (getDrawable() == null) return;
        float w = getDrawable().getIntrinsicWidth() * base * zoom, h = getDrawable().getIntrinsicHeight() * base * zoom;
        // Fotoğraf görünümden küçükse ilgili eksende ortalanır; taşarsa kenarları
        // görünümün içinde boşluk bırakmayacak şekilde kaydırma sınırlanır.
        x = w <= getWidth() ? (getWidth() - w) / 2f : Math.max(getWidth() - w, Math.min(0, x));
        y = h <= getHeight() ? (getHeight() - h) / 2f : Math.max(getHeight() - h, Math.min(0, y));
        transform.reset(); transform.setScale(base * zoom, base * zoom); transform.postTranslate(x, y); setImageMatrix(transform);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN: multi = true; break;
            case MotionEvent.ACTION_DOWN: multi = false; downX = lastX = event.getX(); downY = lastY = event.getY(); break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped once a second finger has touched down during the gesture, and
                // while a pinch is in progress.
                if (!multi && !detector.isInProgress() && zoom > 1.01f) { x += event.getX() - lastX; y += event.getY() - lastY; apply(); }
                lastX = event.getX(); lastY = event.getY(); break;
            case MotionEvent.ACTION_UP:
                // Swipe and click detection happen only unzoomed and with one finger. A release
                // while zoomed does nothing.
                if (!multi && zoom <= 1.01f) {
                    float dx = event.getX() - downX, dy = event.getY() - downY;
                    // The swipe needs more than 48 dp and must be at least 1.5 times the vertical
                    // distance. A rightward swipe runs previous.
                    if (Math.abs(dx) > RiderStyle.dp(getContext(), 48) && Math.abs(dx) > Math.abs(dy) * 1.5f) (dx > 0 ? previous : next).run();
                    else performClick();
                }
                break;
        }
        return true;
    }

    /**
     * Always reports the click as handled.
     */
    @Override public boolean performClick() { super.performClick(); return true; }
}
