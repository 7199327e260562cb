/*
 * Draws a three-dot typing indicator on a rounded background that fades the dots in a staggered
 * loop. The loop redraws itself every 100 ms only while the view is shown, its window is visible,
 * the host screen is resumed and riderMode is off; otherwise the dots stay at a steady alpha.
 */
package com.obtalor.riderchat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

final class RiderTypingDots extends View {
  private final MainActivity host;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private long started;

  RiderTypingDots(MainActivity host, boolean own) {
    super(host); this.host = host;
    RiderStyle.Theme theme = host.theme;
    setBackground(RiderStyle.rounded(host, own ? theme.accentSoft : theme.surface, 16));
    setContentDescription(RiderLanguage.t("yazıyor…"));
    setVisibility(GONE);
  }

  void show(boolean visible) {
    if (visible) {
      // The start time resets only when the view becomes visible, so repeated show(true) calls do
      // not restart the animation.
      if (getVisibility() != VISIBLE) started = android.os.SystemClock.uptimeMillis();
      setVisibility(VISIBLE); invalidate();
    } else setVisibility(GONE);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    long time = android.os.SystemClock.uptimeMillis() - started;
    boolean animating = isShown() && getWindowVisibility() == VISIBLE && host.isScreenResumed() && !host.riderMode;
    for (int i = 0; i < 3; i++) {
      // Üç nokta statik kalmasın; ekran görünmüyorsa döngü invalidate etmeden durur.
      long phase = (time + i * 170L) % (1_100L + i * 73L);
      paint.setColor(host.theme.accent);
      // Alpha peaks at 255 when phase is 350 and falls to 75 at 0 or from 700 on. With per-dot
      // offsets of 170 ms and periods of 1100, 1173 and 1246 ms, the dots drift apart over time.
      paint.setAlpha(animating ? (int) (75 + 180 * Math.max(0, 1 - Math.abs(phase - 350) / 350.0)) : 180);
      canvas.drawCircle(getWidth() / 2f + (i - 1) * host.dp(10), getHeight() / 2f, host.dp(3), paint);
    }
    if (animating) postInvalidateDelayed(100);
  }

  @Override protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // Restarts the redraw loop that onDraw stops while the window is hidden.
    if (visibility == VISIBLE) invalidate();
  }
}
