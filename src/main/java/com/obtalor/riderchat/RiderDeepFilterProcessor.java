/*
 * Runs a native frame filter engine on a background thread, with output held a fixed number of
 * frames behind input. process() converts 16-bit PCM in the caller's buffer to floats in an
 * eight-slot ring and wakes the worker. It then overwrites the same bytes with the results from
 * DELAY frames earlier. The worker opens the engine handle, parks until submitted passes
 * completed, filters one slot at a time and advances completed. Any error, late result or format
 * change calls fail(), which stops both sides for good; when the worker exits it closes the
 * handle, zeroes the rings and releases the process-wide ownership flag.
 */
package com.obtalor.riderchat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

final class RiderDeepFilterProcessor implements AutoCloseable {
    /**
     * FRAME is samples per frame (960 bytes of 16-bit PCM), DELAY is how many frames output trails
     * input, and MAX_BATCH is the most frames one process() call accepts.
     */
    private static final int FRAME = 480, RING = 8, DELAY = 4, MAX_BATCH = 2;
    private static final long FRAME_NS = 10_000_000L;
    /**
     * Static, so only one processor at a time can hold a worker; it is set in launch() and cleared
     * when that worker ends or fails to start.
     */
    private static final AtomicBoolean OWNED = new AtomicBoolean();

    interface Engine { long open(); boolean process(long handle, float[] input, float[] output); void close(long handle); }
    interface Clock { long now(); }

    private final Engine engine; private final Clock clock; private final float[][] input = new float[RING][FRAME]; private final float[][] output = new float[RING][FRAME];
    private volatile boolean ready, stopped; private volatile String failure; private Thread worker;
    /**
     * submitted and completed are frame sequence numbers, and sequence n uses slot n % RING in
     * both rings; only process() advances submitted and only the worker advances completed.
     */
    private volatile long submitted, completed, primedFrames, emittedFrames, clippedSamples, deadlineMisses, slowFrames, worstNs, totalNs, peakBacklog;

    RiderDeepFilterProcessor(Engine engine, Clock clock) { this.engine = engine; this.clock = clock; }
    static RiderDeepFilterProcessor start(boolean enabled) {
        if (!enabled) return null;
        RiderDeepFilterProcessor processor = new RiderDeepFilterProcessor(new Engine() {
            public long open() { return RiderDeepFilterNative.open(); }
            public boolean process(long h, float[] i, float[] o) { return RiderDeepFilterNative.nativeProcess(h, i, o); }
            public void close(long h) { RiderDeepFilterNative.nativeDestroy(h); }
        }, System::nanoTime);
        // Returns null when disabled or when another processor already owns the worker.
        return processor.launch() ? processor : null;
    }

    synchronized boolean launch() {
        if (stopped || worker != null || !OWNED.compareAndSet(false, true)) return false;
        try { worker = new Thread(this::runWorker, "rider-dfn-inference"); worker.setDaemon(true); worker.start(); return true; }
        catch (RuntimeException | Error e) { failure = "worker-start"; stopped = true; OWNED.set(false); return false; }
    }

    private void runWorker() {
        long handle = 0;
        try {
            try {
                // The handle is opened on the worker thread; until ready is set, process() returns
                // false without failing.
                handle = engine.open(); if (handle == 0) { fail("model-open"); return; } if (stopped) return; ready = true;
                while (!stopped) {
                    long index = completed;
                    // When caught up, the worker parks until process(), fail() or close() unparks
                    // it; a spurious wakeup just rechecks the loop.
                    if (index >= submitted) { LockSupport.park(); continue; }
                    int slot = (int)(index % RING);
                    long start = clock.now();
                    if (!engine.process(handle, input[slot], output[slot])) { fail("native-process"); return; }
                    long elapsed = Math.max(0L, clock.now() - start); worstNs = Math.max(worstNs, elapsed); totalNs += elapsed; if (elapsed > FRAME_NS) slowFrames++;
                    // A NaN or infinite sample stops the processor; samples above 32767/32768 or
                    // below -1 are counted as clipped, e.g. 1.0 becomes 32768 and is clamped to
                    // 32767.
                    for (float s : output[slot]) { if (!Float.isFinite(s)) { fail("non-finite-output"); break; } if (s > 32767f / 32768f || s < -1f) clippedSamples++; }
                    // Rechecking stopped keeps a frame that failed or was cancelled mid-run from
                    // being published as completed.
                    if (stopped) break; completed = index + 1;
                }
            } catch (RuntimeException | LinkageError e) { fail("native-exception"); }
        } finally {
            stopped = true; ready = false;
            // Errors from close are swallowed so the ring clearing and ownership release below
            // still run.
            try { if (handle != 0) engine.close(handle); }
            catch (RuntimeException | LinkageError ignored) { }
            finally { synchronized (this) { for (float[] f : input) Arrays.fill(f, 0f); for (float[] f : output) Arrays.fill(f, 0f); } OWNED.set(false); }
        }
    }

    synchronized boolean process(ByteBuffer pcm, int bytes, boolean eligible) {
        if (stopped) return false;
        // Only one or two whole frames (960 or 1920 bytes) in a writable buffer are accepted.
        // Before the first submission a mismatch just skips filtering, but afterwards it would
        // break the delayed stream's alignment, so the processor fails.
        if (!eligible || pcm == null || pcm.isReadOnly() || bytes <= 0 || bytes > pcm.remaining() || bytes % (FRAME * 2) != 0 || bytes / (FRAME * 2) > MAX_BATCH) { if (submitted > 0) fail("capture-format-or-discontinuity"); return false; }
        if (!ready) return false; int frames = bytes / (FRAME * 2); long base = submitted;
        // Every frame emitted now must already be processed: with base 10 and 2 frames, sequences
        // 6 and 7 are emitted, so completed must be at least 8.
        if (completed < Math.max(0L, base + frames - DELAY)) { deadlineMisses++; fail("output-deadline-missed"); return false; }
        if (base + frames - completed > RING) { fail("input-ring-full"); return false; }
        // Absolute indexes leave the buffer position unchanged; PCM is handled in native byte
        // order and the caller's order is restored in finally.
        int offset = pcm.position(); ByteOrder order = pcm.order(); pcm.order(ByteOrder.nativeOrder());
        try {
            // Queue the captured frames for the worker.
            for (int frame = 0; frame < frames; frame++) {
                float[] samples = input[(int)((base + frame) % RING)];
                for (int sample = 0; sample < FRAME; sample++) samples[sample] = pcm.getShort(offset + (frame * FRAME + sample) * 2) / 32768f;
            }
            if (stopped) return false;
            // Output lags DELAY frames behind the input; silence is written until the pipeline is primed.
            for (int frame = 0; frame < frames; frame++) {
                long sequence = base + frame - DELAY; int destination = offset + frame * FRAME * 2;
                // The first DELAY frames of the stream have no result yet, so they are written as
                // silence.
                if (sequence < 0) { for (int sample = 0; sample < FRAME; sample++) pcm.putShort(destination + sample * 2, (short)0); primedFrames++; continue; }
                float[] result = output[(int)(sequence % RING)];
                for (int sample = 0; sample < FRAME; sample++) pcm.putShort(destination + sample * 2, (short)Math.max(-32768, Math.min(32767, Math.round(result[sample] * 32768f))));
                emittedFrames++;
            }
            // submitted is published only after both rings are touched, so the worker never reads
            // a slot before its input is written.
            peakBacklog = Math.max(peakBacklog, base + frames - completed); submitted = base + frames; LockSupport.unpark(worker); return true;
        } finally { pcm.order(order); }
    }

    /**
     * Keeps only the first reason; later calls just reassert stopped and wake the worker so it can
     * exit.
     */
    private void fail(String reason) { if (failure == null) failure = reason; stopped = true; Thread thread = worker; if (thread != null) LockSupport.unpark(thread); }
    String failureReason() { return failure; } long completedFrames() { return completed; } boolean isReady() { return ready && !stopped; }
    /**
     * avgUs divides total inference time by completed frames, e.g. 25,000,000 ns over 5 frames
     * gives 5000, and is 0 before any frame completes.
     */
    String diagnostics() { long frames = completed; return "frames=" + frames + " slowOver10ms=" + slowFrames + " avgUs=" + (frames == 0 ? 0 : totalNs / frames / 1000) + " maxUs=" + (worstNs / 1000) + " primed=" + primedFrames + " emitted=" + emittedFrames + " peakBacklog=" + peakBacklog + " deadlineMisses=" + deadlineMisses + " clippedSamples=" + clippedSamples + " reason=" + (failure == null ? "none" : failure); }
    /**
     * Only signals the worker; the native handle is released when the worker exits, which
     * awaitTermination() waits for.
     */
    @Override public synchronized void close() { stopped = true; Thread thread = worker; if (thread != null) LockSupport.unpark(thread); }

    boolean awaitTermination(long millis) throws InterruptedException {
        // True when no worker was ever started, or when it finished within the timeout.
        Thread thread = worker; if (thread == null) return true; thread.join(millis); return !thread.isAlive();
    }
}
