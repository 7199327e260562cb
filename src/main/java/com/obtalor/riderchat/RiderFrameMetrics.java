/*
 * Counts rendered frames for activity windows and sorts them as slow or frozen by each frame's
 * total duration. A single background handler thread is created lazily on the first attach and
 * shared by every listener, so the per-frame callbacks run off the main thread. The counters are
 * static atomics that any thread can read through the getters. They only grow, since nothing in
 * this class resets them. Callers keep the listener that attach returns and pass it back to
 * detach.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.view.FrameMetrics;
import android.view.Window;

import java.util.concurrent.atomic.AtomicLong;

final class RiderFrameMetrics {
    /**
     * Process-wide totals shared by all attached windows. The atomics let the metrics thread
     * increment them while other threads read them.
     */
    private static final AtomicLong TOTAL = new AtomicLong();
    private static final AtomicLong SLOW = new AtomicLong();
    private static final AtomicLong FROZEN = new AtomicLong();
    /**
     * Created together under the class lock and then reused. Both stay alive for the life of the
     * process.
     */
    private static android.os.HandlerThread thread;
    private static android.os.Handler handler;
    private RiderFrameMetrics() {}
    /**
     * Returns null when the window is missing or registration throws; otherwise returns the
     * listener to hand to detach.
     */
    static Window.OnFrameMetricsAvailableListener attach(Activity host) {
        if (host == null || host.getWindow() == null) return null;
        synchronized (RiderFrameMetrics.class) {
            if (thread == null) {
                thread = new android.os.HandlerThread("rider-frame-metrics");
                thread.start();
                handler = new android.os.Handler(thread.getLooper());
            }
        }
        // Runs on the shared handler thread. The drop count is ignored, so only frames that were
        // actually delivered are counted.
        Window.OnFrameMetricsAvailableListener listener = (window, frameMetrics, dropCountSinceLastInvocation) -> {
            long ns = frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION);
            TOTAL.incrementAndGet();
            // 16,666,666 ns is one frame at 60 Hz. A 20 ms frame counts as slow but not frozen,
            // while an 800 ms frame counts as both.
            if (ns > 16_666_666L) SLOW.incrementAndGet();
            if (ns > 700_000_000L) FROZEN.incrementAndGet();
        };
        try { host.getWindow().addOnFrameMetricsAvailableListener(listener, handler); return listener; }
        catch (Throwable ignored) { return null; }
    }
    /**
     * Does nothing when any argument is null, and swallows removal failures.
     */
    static void detach(Activity host, Window.OnFrameMetricsAvailableListener listener) {
        if (host == null || listener == null || host.getWindow() == null) return;
        try { host.getWindow().removeOnFrameMetricsAvailableListener(listener); } catch (Throwable ignored) {}
    }
    static long totalFrames() { return TOTAL.get(); }
    static long slowFrames() { return SLOW.get(); }
    static long frozenFrames() { return FROZEN.get(); }
}
