/*
 * Levels one buffer of 16-bit little-endian PCM at a time, boosting quiet speech, attenuating loud
 * passages and pulling peaks down to a limit. process measures energy and peak over the bytes from
 * the buffer position, picks a target gain, smooths the stored gain toward it across calls and
 * rewrites the samples in place. The gain field carries that smoothing between buffers and is
 * reset to 1 whenever a buffer is skipped, silent or already within range. The buffer's position
 * and byte order are left as found.
 */
package com.obtalor.riderchat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Adjusts the level of little-endian 16-bit PCM audio in place. */
final class GroupVoiceLeveler {
    /**
     * Highest absolute sample value allowed after scaling.
     */
    private static final int PEAK_LIMIT = 22_000;
    /**
     * Thresholds are compared as squared RMS times sample count, avoiding a square root per check.
     * Example: with 100 samples, speech counts as low when energy lies from 100 × 490² up to 100 ×
     * 2400².
     */
    private static final long SPEECH_FLOOR_SQUARED = 490L * 490L;
    /**
     * A mean level above 4700 RMS triggers compression toward 4100 RMS.
     */
    private static final long HIGH_SQUARED = 4_700L * 4_700L;
    private static final long LOW_SQUARED = 2_400L * 2_400L;
    /**
     * Smoothed gain carried from one buffer to the next; 1 means unchanged.
     */
    private double gain = 1;

    void reset() { gain = 1; }

    /**
     * read is the byte count of valid audio; speech marks the buffer as voice, balance enables
     * boost and compression, and soften alone only enforces the peak limit.
     */
    void process(ByteBuffer pcm, int read, boolean speech, boolean balance,
                 boolean soften) {
        // Read-only buffers cannot be rewritten, so they are left alone and the smoothing
        // restarts.
        if ((!balance && !soften) || pcm.isReadOnly()) {
            reset();
            return;
        }
        int position = pcm.position();
        // Only whole samples are processed: an odd byte count drops the last byte, and the count
        // never exceeds what remains in the buffer.
        int samples = Math.min(read, pcm.remaining()) / 2;
        if (samples <= 0) return;
        // Absolute getShort and putShort leave the position unchanged; the byte order is switched
        // to little-endian here and restored in finally.
        ByteOrder prior = pcm.order();
        pcm.order(ByteOrder.LITTLE_ENDIAN);
        try {
            long energy = 0;
            int peak = 0;
            int end = position + samples * 2;
            for (int index = position; index < end; index += 2) {
                int value = pcm.getShort(index);
                energy += (long) value * value;
                peak = Math.max(peak, Math.abs(value));
            }
            // An all-zero buffer has nothing to scale.
            if (peak == 0) {
                reset();
                return;
            }
            // Low requires speech with RMS from 490 up to but not including 2400.
            boolean low = balance && speech
                    && energy >= samples * SPEECH_FLOOR_SQUARED
                    && energy < samples * LOW_SQUARED;
            boolean compress = balance && energy > samples * HIGH_SQUARED;
            // Headroom is the largest factor keeping the peak at or below 22000, capped at 1.65; a
            // peak of 27500 gives 0.8.
            double headroom = Math.min(1.65, PEAK_LIMIT / (double) peak);
            // Normal-level audio within the peak limit passes untouched and drops the carried
            // gain.
            if (!low && !compress && peak <= PEAK_LIMIT) {
                reset();
                return;
            }
            double target = 1;
            if (low || compress) {
                double rms = Math.sqrt((double) energy / samples);
                // Example: RMS 2000 gives a boost target of min(1.65, 1.55) = 1.55; RMS 5000 gives
                // a cut target of 4100 / 5000 = 0.82.
                target = low ? Math.min(1.65, 3_100 / rms) : 4_100 / rms;
            }
            // Gain falls fast (72% of the gap per buffer) and rises slowly (10%); from 1, target
            // 1.55 moves it to 1.055 and target 0.82 moves it to 0.8704.
            gain += (target - gain) * (target < gain ? .72 : .10);
            // Low buffers can only be boosted and all others only reduced, so leftover gain from
            // the opposite case has no effect.
            double multiplier = low ? Math.max(1, gain)
                    : Math.min(1, gain);
            multiplier = Math.min(multiplier, headroom);
            // Factors within 0.001 of 1 leave the samples untouched.
            if (Math.abs(multiplier - 1) < .001) return;
            for (int index = position; index < end; index += 2) {
                double processed = pcm.getShort(index) * multiplier;
                // Since the multiplier never exceeds headroom, the rounded result stays within the
                // peak limit and fits in a short.
                pcm.putShort(index, (short) Math.round(processed));
            }
        } finally {
            pcm.order(prior);
        }
    }
}
