/*
 * Cleans microphone audio in place, in 16-bit native-order PCM blocks that are whole multiples of
 * 960 bytes. Each sample first goes through a soft transient limiter driven by a slow envelope
 * follower. Each 960-byte frame is then denoised by RnnoiseProcessor, which also supplies a speech
 * probability. That probability drives a ramped speech gain, a slight high-frequency lift and a
 * fast-attack peak limiter. The filter state carries over between calls until reset().
 */
package com.obtalor.riderchat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Enhanced microphone path: short transient limiting, RNNoise, and speech level shaping. */
final class RiderAdvancedAudio implements AutoCloseable {
    static final String LEVEL = "rider_rnnoise_advenced";
    private final RnnoiseProcessor noise = new RnnoiseProcessor();
    /**
     * 9600 bytes is ten 960-byte frames, so process() rejects any block larger than that.
     */
    private final ByteBuffer scratch = ByteBuffer.allocateDirect(9_600)
            .order(ByteOrder.nativeOrder());
    private float previous;
    /**
     * One-pole low-pass state; value minus low is the high-frequency part lifted during speech.
     */
    private float low;
    /**
     * Slow follower of sample magnitude that sets the transient threshold.
     */
    private float envelope;
    private float transientGain = 1f;
    private float speechGain = 1f;
    private float limiter = 1f;

    boolean available() { return noise.isAvailable(); }

    void reset() {
        previous = 0f; low = 0f; envelope = 0f; transientGain = 1f; speechGain = 1f; limiter = 1f;
    }

    /**
     * Returns false and leaves pcm unchanged when the input is rejected or denoising fails,
     * because results are copied back only after every frame succeeds. It reads and writes by
     * absolute index from pcm's position, so pcm's position is not moved.
     */
    boolean process(ByteBuffer pcm, int readable) {
        if (!available() || readable <= 0 || readable > scratch.capacity()
                || readable % 960 != 0 || pcm.isReadOnly()
                || pcm.remaining() < readable) return false;
        ByteOrder old = pcm.order();
        pcm.order(ByteOrder.nativeOrder());
        try {
            int start = pcm.position();
            scratch.clear().limit(readable);
            for (int i = 0; i < readable; i += 2) {
                float value = pcm.getShort(start + i);
                float magnitude = Math.abs(value);
                // The follower rises with a coefficient of .002 and falls with .0006, so it tracks
                // the level over many samples and ignores short peaks.
                envelope += (magnitude - envelope) * (magnitude > envelope ? .002f : .0006f);
                // The threshold is five times the envelope, clamped to 10000–29000. Above it, only
                // 35% of the excess is kept. For example, with a threshold of 10000, a magnitude
                // of 20000 gives a target of 13500/20000 = 0.675.
                float allowed = Math.max(10_000f, Math.min(29_000f, envelope * 5f));
                float target = magnitude > allowed ? (allowed + ((magnitude - allowed) * .35f)) / magnitude : 1f;
                // The gain drops quickly (.65) and recovers slowly (.005).
                transientGain += (target - transientGain) * (target < transientGain ? .65f : .005f);
                scratch.putShort(i, clampPcm(value * transientGain));
            }
            // RNNoise works on 960-byte (480-sample) frames
            for (int offset = 0; offset < readable; offset += 960) {
                scratch.position(offset).limit(offset + 960);
                if (!noise.process(scratch, 960, "standard")) return false;
                float speechProbability = noise.lastSpeechProbability();
                float rms = 0f;
                for (int i = offset; i < offset + 960; i += 2) {
                    float value = scratch.getShort(i);
                    rms += value * value;
                }
                // RMS over the frame's 480 samples.
                rms = (float) Math.sqrt(rms / 480f);
                // Gain is raised only for likely speech above a small RMS floor, aiming at an RMS
                // of 5000 capped at 1.585. For example, an RMS of 4000 gives 1.25, and an RMS of
                // 2000 caps at 1.585.
                float targetSpeech = speechProbability > .55f && rms > 120f
                        ? Math.max(1f, Math.min(1.585f, 5_000f / rms)) : 1f;
                // The gain moves 10% of the way toward a higher target and 30% toward a lower one.
                float endGain = speechGain + (targetSpeech - speechGain) * (targetSpeech > speechGain ? .1f : .3f);
                // ramp the speech gain across the frame
                float gainStep = (endGain - speechGain) / 480f;
                for (int i = offset; i < offset + 960; i += 2) {
                    float value = scratch.getShort(i);
                    speechGain += gainStep;
                    low += (value - low) * .08f;
                    // Adds 4.5% of the high-passed signal only for frames judged as speech.
                    if (speechProbability > .55f) value += (value - low) * .045f;
                    value *= speechGain;
                    float magnitude = Math.abs(value);
                    float desiredLimiter = magnitude > 29_200f ? 29_200f / magnitude : 1f;
                    // The limiter drops at once to the ratio that brings the peak down to 29200,
                    // then recovers by .003 per sample.
                    limiter = desiredLimiter < limiter ? desiredLimiter
                            : limiter + ((desiredLimiter - limiter) * .003f);
                    scratch.putShort(i, clampPcm(value * limiter));
                }
                // Restores the full block limit so the next frame's position call stays in range,
                // whatever noise.process left behind.
                scratch.limit(readable);
            }
            for (int i = 0; i < readable; i += 2) pcm.putShort(start + i, scratch.getShort(i));
            return true;
        } finally { pcm.order(old); scratch.clear(); }
    }

    /**
     * Rounds to the nearest integer and clamps to the signed 16-bit range before narrowing.
     */
    private static short clampPcm(float value) { return (short) Math.max(-32_768, Math.min(32_767, Math.round(value))); }
    @Override public void close() {
        noise.close();
    }
}
