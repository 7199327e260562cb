/*
 * Shows a photo or a looping video in a full-screen black dialog, with optional gradient overlay
 * bars. Both viewers share attachFullscreenGestures. It supports pinch and double-tap zoom,
 * panning while zoomed, and turning swipes and single taps into caller callbacks. The short
 * showPhoto overload builds its own dialog. The long overload takes a dialog from
 * createFullscreenDialog, which may be secure, and returns the ImageView so the caller can change
 * it later. Every entry point bails out when the host activity is finishing or destroyed.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

final class RiderFullscreenMedia {
    private RiderFullscreenMedia() {}

    /**
     * With secure set, FLAG_SECURE keeps the window out of screenshots and screen recordings.
     */
    static Dialog createFullscreenDialog(MainActivity host, boolean secure) {
        Dialog dialog = new Dialog(host, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true); dialog.setCanceledOnTouchOutside(true);
        Window win = dialog.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // This flag is required for the status bar and navigation bar colours below to take
            // effect.
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.setStatusBarColor(Color.BLACK);
            win.setNavigationBarColor(Color.BLACK);
            if (secure) win.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        return dialog;
    }

    /**
     * Returns null and shows nothing if any required input is null or the host is going away. The
     * dialog passed in is left as it is in that case.
     */
    static ImageView showPhoto(MainActivity host, Dialog dialog, Bitmap bitmap, String title, Runnable onDownload, View extraTopAction, String bottomButtonLabel, Runnable onBottomButton) {
        if (host == null || dialog == null || bitmap == null || host.isFinishing() || host.isDestroyed()) return null;
        FrameLayout root = new FrameLayout(host);
        root.setBackgroundColor(Color.BLACK);

        ImageView picture = new ImageView(host);
        picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
        picture.setImageBitmap(bitmap);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, both here and in the layout params below.
        root.addView(picture, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        LinearLayout topBar = new LinearLayout(host);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(host.dp(16), host.dp(18), host.dp(16), host.dp(14));
        // The gradient runs from translucent black to transparent, which keeps white controls
        // readable over bright photos.
        topBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x99000000, 0x00000000}));
        // The top bar is attached only when it has a title, a download action or an extra action.
        // A bar holding only the spacer is never shown.
        boolean hasTop = (title != null && !title.isEmpty()) || onDownload != null || extraTopAction != null;
        if (title != null && !title.isEmpty()) {
            TextView subtitle = host.polishedText(title, 15, Color.WHITE, true);
            topBar.addView(subtitle, new LinearLayout.LayoutParams(0, -2, 1));
        } else {
            View spacer = new View(host);
            topBar.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        }
        if (onDownload != null) {
            View download = RiderPanels.iconButton(host, 33, "İndir", 0x66000000, Color.WHITE, onDownload);
            topBar.addView(download, new LinearLayout.LayoutParams(host.dp(40), host.dp(40)));
        }
        if (extraTopAction != null) {
            LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(host.dp(40), host.dp(40));
            eLp.setMarginStart(host.dp(8));
            topBar.addView(extraTopAction, eLp);
        }
        if (hasTop) root.addView(topBar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout bottomBar = null;
        // The bottom bar needs both a non-empty label and a callback.
        if (bottomButtonLabel != null && !bottomButtonLabel.isEmpty() && onBottomButton != null) {
            bottomBar = new LinearLayout(host);
            bottomBar.setGravity(Gravity.CENTER);
            bottomBar.setPadding(host.dp(20), host.dp(14), host.dp(20), host.dp(24));
            bottomBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x99000000, 0x00000000}));
            Button action = host.polishedButton(bottomButtonLabel, 0xCC1C1C1E, 0xCC1C1C1E, Color.WHITE, onBottomButton);
            bottomBar.addView(action, new LinearLayout.LayoutParams(-1, host.dp(46)));
            root.addView(bottomBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        }

        // These final copies let the tap lambda capture the overlays. A null overlay is simply
        // skipped when toggling.
        View topOverlay = hasTop ? topBar : null;
        View bottomOverlay = bottomBar;
        // The photo has no previous or next swipe. A downward swipe dismisses the dialog, and a
        // single tap flips each overlay's visibility separately.
        attachFullscreenGestures(host, picture, null, null, dialog::dismiss, () -> {
            if (topOverlay != null) topOverlay.setVisibility(topOverlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            if (bottomOverlay != null) bottomOverlay.setVisibility(bottomOverlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        dialog.setContentView(root);
        dialog.show();
        return picture;
    }

    static void showPhoto(MainActivity host, Bitmap bitmap, String title, Runnable onDownload) {
        if (host == null || bitmap == null || host.isFinishing() || host.isDestroyed()) return;
        Dialog dialog = createFullscreenDialog(host, false);
        showPhoto(host, dialog, bitmap, title, onDownload, null, null, null);
    }

    /**
     * With deleteOnDismiss set, the file is deleted when the dialog closes, whether by back, tap
     * or swipe.
     */
    static void showVideo(MainActivity host, File videoFile, String title, boolean deleteOnDismiss) {
        if (host == null || videoFile == null || host.isFinishing() || host.isDestroyed()) return;
        Dialog dialog = createFullscreenDialog(host, false);
        FrameLayout root = new FrameLayout(host);
        root.setBackgroundColor(Color.BLACK);

        VideoView video = new VideoView(host);
        video.setVideoPath(videoFile.getAbsolutePath());
        // Playback starts only once the media is prepared, and looping is set before the start
        // call.
        video.setOnPreparedListener(mp -> { mp.setLooping(true); video.start(); });
        root.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        if (title != null && !title.isEmpty()) {
            LinearLayout topBar = new LinearLayout(host);
            topBar.setPadding(host.dp(16), host.dp(18), host.dp(16), host.dp(14));
            topBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x99000000, 0x00000000}));
            TextView subtitle = host.polishedText(title, 15, Color.WHITE, true);
            topBar.addView(subtitle);
            root.addView(topBar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        }

        // Gestures attach to the whole root, so zooming also scales the title bar. A single tap
        // toggles play and pause.
        attachFullscreenGestures(host, root, null, null, dialog::dismiss, () -> {
            if (video.isPlaying()) video.pause(); else video.start();
        });

        // Stops playback before the file is deleted. The result of delete is ignored.
        dialog.setOnDismissListener(d -> {
            video.stopPlayback();
            if (deleteOnDismiss) videoFile.delete();
        });
        dialog.setContentView(root);
        dialog.show();
    }

    /**
     * Keeps all gesture state in one-element arrays, because the lambda and the anonymous
     * listeners can only capture effectively final locals. Each call owns its own state, and any
     * null callback is skipped.
     */
    static void attachFullscreenGestures(MainActivity host, View target, Runnable onSwipePrev, Runnable onSwipeNext, Runnable onSwipeDismiss, Runnable onSingleTap) {
        final float[] scale = {1f};
        final float[] panX = {0f};
        final float[] panY = {0f};
        final float[] downX = {0f};
        final float[] downY = {0f};
        final float[] lastX = {0f};
        final float[] lastY = {0f};
        final boolean[] multiTouch = {false};
        final boolean[] wasPanned = {false};
        final boolean[] resyncPan = {false};

        ScaleGestureDetector pinchDetector = new ScaleGestureDetector(host, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                multiTouch[0] = true;
                // Clamps the zoom to the range 1 to 4. For example, 3.5 × 1.3 = 4.55 becomes 4.
                scale[0] = Math.max(1f, Math.min(4f, scale[0] * detector.getScaleFactor()));
                // Any zoom up to 1.02 snaps to exactly 1 and clears the pan, so a nearly unzoomed
                // view cannot drift.
                if (scale[0] <= 1.02f) { scale[0] = 1f; panX[0] = 0f; panY[0] = 0f; }
                target.setScaleX(scale[0]);
                target.setScaleY(scale[0]);
                target.setTranslationX(panX[0]);
                target.setTranslationY(panY[0]);
                return true;
            }
        });
        GestureDetector gesture = new GestureDetector(host, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent event) {
                // Toggles between 1 and 2.5 and always recentres. Because the threshold is 1.05, a
                // scale of 1.03 zooms in to 2.5 instead of resetting.
                scale[0] = scale[0] > 1.05f ? 1f : 2.5f;
                panX[0] = 0f; panY[0] = 0f;
                target.animate().scaleX(scale[0]).scaleY(scale[0]).translationX(0f).translationY(0f).setDuration(160).start();
                return true;
            }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                if (onSingleTap != null) onSingleTap.run();
                return true;
            }
        });
        // Both detectors see every event before the manual handling below. Returning true consumes
        // the whole gesture stream.
        target.setOnTouchListener((view, event) -> {
            if (event.getPointerCount() > 1) multiTouch[0] = true;
            pinchDetector.onTouchEvent(event);
            gesture.onTouchEvent(event);
            int action = event.getActionMasked();
            // A new gesture clears all per-gesture flags and records the start point for swipe
            // distances.
            if (action == MotionEvent.ACTION_DOWN) {
                downX[0] = event.getRawX(); downY[0] = event.getRawY();
                lastX[0] = downX[0]; lastY[0] = downY[0];
                multiTouch[0] = false; wasPanned[0] = false; resyncPan[0] = false;
            } else if (action == MotionEvent.ACTION_POINTER_UP) {
                // The finger reported first may change, so the next move only re-reads the position.
                resyncPan[0] = true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Raw screen coordinates are used so the deltas are not skewed by the translation
                // applied to the view itself.
                if (scale[0] > 1.02f && event.getPointerCount() == 1 && !resyncPan[0]) {
                    panX[0] += event.getRawX() - lastX[0];
                    panY[0] += event.getRawY() - lastY[0];
                    target.setTranslationX(panX[0]);
                    target.setTranslationY(panY[0]);
                    wasPanned[0] = true;
                }
                // Clearing the flag after every move means only the first move after a finger
                // lifts is skipped.
                resyncPan[0] = false;
                lastX[0] = event.getRawX(); lastY[0] = event.getRawY();
            } else if (action == MotionEvent.ACTION_UP && !multiTouch[0] && scale[0] <= 1.02f && !wasPanned[0]) {
                float dx = event.getRawX() - downX[0];
                float dy = event.getRawY() - downY[0];
                // A horizontal swipe needs more than 56 dp and must be at least 1.4 times the
                // vertical distance. For example, dx = -100 dp with dy = 30 dp runs next.
                if (Math.abs(dx) > host.dp(56) && Math.abs(dx) > Math.abs(dy) * 1.4f) {
                    if (dx > 0 && onSwipePrev != null) onSwipePrev.run();
                    else if (dx < 0 && onSwipeNext != null) onSwipeNext.run();
                } else if (dy > host.dp(90) && Math.abs(dy) > Math.abs(dx) * 1.4f && onSwipeDismiss != null) {
                    onSwipeDismiss.run();
                }
            }
            return true;
        });
    }
}
