/*
 * Shows a full-screen dialog in which the user pans and pinch-zooms a bitmap behind a fixed
 * rectangular or circular frame, then passes the framed region to a callback. open builds the
 * layout: a title and hint, a CropCanvas that fills the remaining height, and cancel and apply
 * buttons. CropCanvas holds the zoom and offset that map bitmap pixels to view pixels. Its first
 * layout sets the frame and the smallest zoom, every pan and zoom passes through clamp so the
 * frame stays covered, and crop inverts the same mapping to cut the bitmap.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class PhotoCropper {
    private PhotoCropper() {
    }

    /**
     * Returns without showing anything when the activity is missing, finishing or destroyed, or
     * when the source is null, so onConfirmed is not called then. aspect is frame width over
     * height and must be positive, because CropCanvas divides by it.
     */
    static void open(
            MainActivity activity,
            String title,
            Bitmap source,
            float aspect,
            boolean circular,
            Consumer<Bitmap> onConfirmed
    ) {
        if (activity == null || source == null
                || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Dialog dialog = new Dialog(
                activity,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen
        );
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
        }

        RiderStyle.Theme theme = activity.currentTheme();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(
                activity.dp(18),
                activity.dp(18),
                activity.dp(18),
                activity.dp(10)
        );
        header.addView(activity.polishedText(title, 17, Color.WHITE, true));
        TextView hint = activity.polishedText(
                RiderLanguage.t("Tam görmek ve seçmek için sürükle veya iki parmakla yakınlaştır"),
                12,
                0xffb0b0b8,
                false
        );
        hint.setPadding(0, activity.dp(2), 0, 0);
        header.addView(hint);
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        CropCanvas canvas = new CropCanvas(activity, source, aspect, circular);
        // Height 0 with weight 1 gives the canvas all the height left after the header and action
        // row take their wrapped size.
        root.addView(canvas, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(
                activity.dp(18),
                activity.dp(12),
                activity.dp(18),
                activity.dp(20)
        );
        Button cancel = activity.polishedButton(
                RiderLanguage.t("Vazgeç"),
                0xff2c2c2e,
                0xff2c2c2e,
                Color.WHITE,
                dialog::dismiss
        );
        Button apply = activity.polishedButton(
                RiderLanguage.t("Uygula"),
                theme.accent,
                theme.accent,
                theme.onAccent,
                () -> {
                    // The crop is taken before dismissing, while the canvas still holds the last
                    // pan and zoom, and the callback runs only for a non-null result. If the
                    // canvas was never laid out, crop returns the whole source bitmap.
                    Bitmap cropped = canvas.crop();
                    dialog.dismiss();
                    if (cropped != null) {
                        onConfirmed.accept(cropped);
                    }
                }
        );
        actions.addView(cancel, new LinearLayout.LayoutParams(
                0,
                activity.dp(46),
                1f
        ));
        LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(
                0,
                activity.dp(46),
                1f
        );
        applyParams.setMarginStart(activity.dp(12));
        actions.addView(apply, applyParams);
        root.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        dialog.setContentView(root);
        dialog.show();
    }

    /**
     * Maps bitmap pixel (x, y) to view point (x * scale + transX, y * scale + transY), and frame
     * is the fixed crop window in view coordinates. Layout, touch, drawing and crop all read or
     * write just these values.
     */
    private static final class CropCanvas extends View {
        private final Bitmap bitmap;
        private final float aspect;
        private final boolean circular;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private final RectF frame = new RectF();
        private final ScaleGestureDetector scaleDetector;
        /**
         * Once laid out, scale stays between minScale and five times minScale. minScale is the
         * smallest zoom at which the bitmap still covers the whole frame.
         */
        private float scale = 1f;
        private float minScale = 1f;
        private float transX = 0f;
        private float transY = 0f;
        private float lastX;
        private float lastY;
        /**
         * Set on the first non-empty layout, so later size changes keep the user's pan and zoom
         * instead of recentring.
         */
        private boolean initialized;

        CropCanvas(MainActivity activity, Bitmap source, float ratio, boolean isCircular) {
            super(activity);
            bitmap = source;
            aspect = ratio;
            circular = isCircular;
            shade.setColor(0x99000000);
            shade.setStyle(Paint.Style.FILL);
            border.setColor(Color.WHITE);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(RiderStyle.dp(activity, 2));
            scaleDetector = new ScaleGestureDetector(
                    activity,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            // Clamps the zoom to [minScale, 5 × minScale] and moves the offset so
                            // the image point under the pinch focus stays under it. Example: focus
                            // x 500, transX 100, scale 1 → 2 gives ratio 2 and transX = 500 − 400
                            // × 2 = −300, and image pixel 400 maps to −300 + 800 = 500 again.
                            float next = Math.max(minScale, Math.min(
                                    minScale * 5f,
                                    scale * detector.getScaleFactor()
                            ));
                            float ratio = next / scale;
                            transX = detector.getFocusX()
                                    - (detector.getFocusX() - transX) * ratio;
                            transY = detector.getFocusY()
                                    - (detector.getFocusY() - transY) * ratio;
                            scale = next;
                            clamp();
                            invalidate();
                            return true;
                        }
                    }
            );
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            super.onSizeChanged(w, h, oldW, oldH);
            if (w <= 0 || h <= 0) {
                return;
            }
            // Example: w 1080, h 1500, aspect 1 gives inset 32.4 and an area of 1015.2 × 1435.2.
            // That area is narrower than the aspect (0.707 < 1), so the frame is a 1015.2 square
            // from (32.4, 242.4). A wider area would take the full height and derive the width.
            float inset = Math.min(w, h) * 0.03f;
            float areaW = w - inset * 2f;
            float areaH = h - inset * 2f;
            float frameW;
            float frameH;
            if (areaW / areaH > aspect) {
                frameH = areaH;
                frameW = frameH * aspect;
            } else {
                frameW = areaW;
                frameH = frameW / aspect;
            }
            frame.set(
                    (w - frameW) / 2f,
                    (h - frameH) / 2f,
                    (w + frameW) / 2f,
                    (h + frameH) / 2f
            );
            // The larger ratio makes the image cover the frame on both axes. For a 2000 × 1500
            // bitmap, max(0.5076, 0.6768) = 0.6768, so the height fits the frame and the width
            // overhangs.
            minScale = Math.max(
                    frameW / bitmap.getWidth(),
                    frameH / bitmap.getHeight()
            );
            // Only the first layout centres the image at minScale. Later size changes keep the
            // user's pan and zoom, raise the zoom to the new minScale if it fell below, and
            // re-clamp.
            if (!initialized) {
                initialized = true;
                scale = minScale;
                transX = frame.centerX() - bitmap.getWidth() * scale / 2f;
                transY = frame.centerY() - bitmap.getHeight() * scale / 2f;
            } else if (scale < minScale) {
                scale = minScale;
            }
            clamp();
        }

        /**
         * Moves the offset so that no frame edge lies outside the scaled bitmap. On each axis the
         * image's left or top edge may not sit inside the frame, and neither may its right or
         * bottom edge. When scale is at least minScale, both conditions can hold together.
         */
        private void clamp() {
            float width = bitmap.getWidth() * scale;
            float height = bitmap.getHeight() * scale;
            if (transX > frame.left) {
                transX = frame.left;
            }
            if (transX + width < frame.right) {
                transX = frame.right - width;
            }
            if (transY > frame.top) {
                transY = frame.top;
            }
            if (transY + height < frame.bottom) {
                transY = frame.bottom - height;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector sees every event first, so isInProgress below reflects the current
            // pinch.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Pans only with one finger and no pinch running. getX() without an index
                    // reads the first pointer. lastX and lastY still update during a pinch, so the
                    // first pan step after it does not jump.
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        transX += event.getX() - lastX;
                        transY += event.getY() - lastY;
                        clamp();
                        invalidate();
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP: {
                    // The lifted pointer is still in this event; track the one that stays.
                    int keep = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(keep);
                    lastY = event.getY(keep);
                    break;
                }
                default:
                    break;
            }
            // Returning true for every action, ACTION_DOWN included, keeps the rest of the gesture
            // coming to this view.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            matrix.reset();
            matrix.postScale(scale, scale);
            matrix.postTranslate(transX, transY);
            canvas.drawBitmap(bitmap, matrix, paint);

            // Subtracting the hole from a full-view rectangle leaves the area outside the frame,
            // which is then filled with the translucent shade.
            Path full = new Path();
            full.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            Path hole = new Path();
            if (circular) {
                // The radius is half the shorter frame side, so a non-square frame gets its
                // inscribed circle.
                hole.addCircle(
                        frame.centerX(),
                        frame.centerY(),
                        Math.min(frame.width(), frame.height()) / 2f,
                        Path.Direction.CCW
                );
            } else {
                hole.addRect(frame, Path.Direction.CCW);
            }
            full.op(hole, Path.Op.DIFFERENCE);
            canvas.drawPath(full, shade);

            if (circular) {
                canvas.drawCircle(
                        frame.centerX(),
                        frame.centerY(),
                        Math.min(frame.width(), frame.height()) / 2f,
                        border
                );
            } else {
                canvas.drawRect(frame, border);
            }
        }

        /**
         * Inverts the draw mapping, (view − trans) / scale, to locate the frame in bitmap pixels,
         * then rounds and trims the result to the bitmap. Example: frame.left 32.4, transX −200
         * and scale 0.6768 give left ≈ 343, and a width of 1015.2 / 0.6768 ≈ 1500, which is kept
         * since 2000 − 343 = 1657.
         */
        Bitmap crop() {
            // Before the first layout the frame is empty, and the source bitmap is returned
            // unchanged.
            if (frame.width() <= 0 || frame.height() <= 0 || scale <= 0f) {
                return bitmap;
            }
            int left = Math.max(0, Math.round((frame.left - transX) / scale));
            int top = Math.max(0, Math.round((frame.top - transY) / scale));
            int width = Math.min(
                    bitmap.getWidth() - left,
                    Math.max(1, Math.round(frame.width() / scale))
            );
            int height = Math.min(
                    bitmap.getHeight() - top,
                    Math.max(1, Math.round(frame.height() / scale))
            );
            return Bitmap.createBitmap(bitmap, left, top, width, height);
        }
    }
}
