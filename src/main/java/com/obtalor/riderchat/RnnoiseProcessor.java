/*
 * Passes 16-bit PCM audio, in 480-sample frames, through a native RNNoise instance, then scales
 * each frame by a smoothed gain chosen from the speech probability the native code returns. The
 * native library is loaded once per class. If it or nativeCreate is missing, handle stays 0, and
 * process() leaves buffers untouched and returns false. process() and close() are synchronized
 * over the same handle, and speechGain carries over between calls.
 */
package com.obtalor.riderchat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// RNNoise based noise suppression; does nothing when the native library is unavailable.
final class RnnoiseProcessor implements AutoCloseable {
    private static final boolean LOADED;

    static {
        boolean loaded = false;
        try {
            System.loadLibrary("riderchat_rnnoise");
            loaded = true;
        } catch (UnsatisfiedLinkError ignored) {
            loaded = false;
        }
        LOADED = loaded;
    }

    private static native long nativeCreate();
    private static native void nativeDestroy(long handle);
    private static native float nativeProcess(long handle, float[] frame);

    private final float[] frame = new float[480];
    private long handle;
    private float lastSpeechProbability;
    private float speechGain = 1f;

    RnnoiseProcessor() {
        if (LOADED) {
            try {
                handle = nativeCreate();
            } catch (UnsatisfiedLinkError unavailable) {
                handle = 0L;
            }
        }
    }

    boolean isAvailable() {
        return handle != 0L;
    }

    float lastSpeechProbability() {
        return lastSpeechProbability;
    }

    synchronized boolean process(ByteBuffer buffer, int byteLength, String mode) {
        if (handle == 0L || buffer.isReadOnly()) return false;
        // Works in whole frames only: 1920 bytes gives 960 samples and two frames, while 1000
        // bytes gives 500 samples and is rejected.
        int total = Math.min(byteLength, buffer.remaining()) / 2;
        if (total <= 0 || total % 480 != 0) return false;
        // Uses absolute indexes from the current position, so the buffer's position is never
        // moved. The original byte order is restored in finally.
        int base = buffer.position();
        ByteOrder original = buffer.order();
        buffer.order(ByteOrder.nativeOrder());
        try {
            lastSpeechProbability = 0f;
            for (int offset = 0; offset < total; offset += 480) {
                for (int i = 0; i < 480; i++) {
                    frame[i] = buffer.getShort(base + (offset + i) * 2);
                }
                float probability = nativeProcess(handle, frame);
                lastSpeechProbability = Math.max(lastSpeechProbability, probability);
                float targetGain = 1f;
                if ("balanced".equals(mode) || "strong".equals(mode)) {
                    float floor = "strong".equals(mode) ? 0.30f : 0.65f;
                    float low = "strong".equals(mode) ? 0.30f : 0.16f;
                    float high = "strong".equals(mode) ? 0.78f : 0.55f;
                    // Maps probability linearly between low and high. In strong mode, 0.54 gives
                    // confidence 0.5 and a target gain of 0.65; any other mode keeps a gain of 1.
                    float confidence = Math.max(0f, Math.min(1f, (probability - low) / (high - low)));
                    targetGain = floor + (1f - floor) * confidence;
                }
                // Gain rises quickly and falls slowly: moving from 1 toward 0.3, it only reaches
                // 0.93 after one frame.
                float smooth = targetGain > speechGain ? 0.80f : 0.10f;
                float priorGain = speechGain;
                speechGain += (targetGain - speechGain) * smooth;
                // Spreads the change across the frame so the last sample reaches the new gain
                // without a jump.
                float step = (speechGain - priorGain) / 480f;
                float rampedGain = priorGain;
                for (int i = 0; i < 480; i++) {
                    rampedGain += step;
                    frame[i] *= rampedGain;
                }
                for (int i = 0; i < 480; i++) {
                    float value = frame[i];
                    // Clamps before the cast so loud samples saturate instead of wrapping; for
                    // example, 40000 becomes 32767.
                    buffer.putShort(base + (offset + i) * 2,
                            (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value))));
                }
            }
        } catch (UnsatisfiedLinkError unavailable) {
            return false;
        } finally {
            buffer.order(original);
        }
        return true;
    }

    @Override
    public synchronized void close() {
        if (handle != 0L) {
            nativeDestroy(handle);
            handle = 0L;
        }
    }
}
