/*
 * Cleans 16-bit PCM capture buffers in place, passes them to the voice changer, and reports
 * whether the last buffer held speech. Each call to process stores the caller's settings and then
 * takes one of four paths: it silences a muted buffer, sends the buffer straight to the voice
 * changer when filtering is disabled, runs RNNoise on mono 48 kHz audio, or runs a local high-pass
 * filter, noise gate and level limiter. Filter history, gate gain and the noise-floor estimate
 * persist between calls. They are rebuilt when the sample rate or channel count changes, or after
 * suspend, muting or an unusable buffer clears filtering. The capture timestamp is returned
 * unchanged on every path.
 */
package com.obtalor.riderchat;

import android.media.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class LegacyRnnoiseChain implements AutoCloseable {

    /**
     * High-pass corner frequency in hertz; content below it is attenuated before gating.
     */
    private static final double CUTOFF_HZ = 150.0;
    /**
     * Gate gain when no speech is measured, about -13 dB.
     */
    private static final double MIN_GAIN = 0.22;
    /**
     * Full-scale magnitude of signed 16-bit samples, used to normalize RMS levels to 0..1.
     */
    private static final double SCALE = 32768.0;

    private final RnnoiseProcessor rnnoise = new RnnoiseProcessor();
    private final VoiceChangerProcessor voiceChanger;

    /**
     * Normalized biquad coefficients, recomputed in reset for the current sample rate.
     */
    private double feedforward0, feedforward1, feedforward2;
    private double feedback1, feedback2;
    private double gain = 1.0;
    /**
     * Noise floor as a fraction of full scale; 0.006 is the starting guess until updateNoiseFloor
     * has measured half a second.
     */
    private double noiseFloor = 0.006;
    private double quietestLevel = Double.POSITIVE_INFINITY;
    private int observedFrames;
    /**
     * Per-channel filter history; two slots suffice because only mono and stereo buffers reach the
     * filter.
     */
    private final double[] previousInput = new double[2];
    private final double[] olderInput = new double[2];
    private final double[] previousOutput = new double[2];
    private final double[] olderOutput = new double[2];
    private double dynamicsGain = 1.0;
    private double gateAttack;
    private double gateRelease;
    private double limiterAttack;
    private double limiterRelease;
    /**
     * Frame count that the four smoothing coefficients were computed for; zero forces
     * recomputation after reset.
     */
    private int smoothingFrameCount;
    private boolean captureMuted;
    private boolean enabled;
    private boolean rnnoiseEnabled;
    private String selectedAiMode;
    private String noiseLevel;
    private boolean speechDynamics;
    private boolean speechDetected;
    /**
     * False means the next filtered buffer must call reset first, so history from an earlier
     * stream is never applied.
     */
    private boolean filtering;
    private int sampleRate;
    private int channels;

    LegacyRnnoiseChain(VoiceChangerProcessor voiceChanger) {
        this.voiceChanger = voiceChanger;
    }

    long process(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate,
                 int bytesRead, long capturedAt, boolean captureMuted, boolean enabled,
                 boolean rnnoiseEnabled, String aiMode, String noiseLevel, boolean speechDynamics) {
        this.captureMuted = captureMuted;
        this.enabled = enabled;
        this.rnnoiseEnabled = rnnoiseEnabled;
        this.selectedAiMode = aiMode;
        // "strong" is treated as "standard", so it also skips the local high-pass ahead of
        // RNNoise.
        this.noiseLevel = "strong".equals(noiseLevel) ? "standard" : noiseLevel;
        this.speechDynamics = speechDynamics;
        // Cleared so that paths which return early report no speech.
        speechDetected = false;
        return filterBuffer(buffer, audioFormat, channelCount, sampleRate, bytesRead, capturedAt);
    }

    boolean speechDetected() {
        return speechDetected;
    }

    void suspend() {
        filtering = false;
    }

    @Override
    public void close() {
        rnnoise.close();
    }

    private long filterBuffer(
            ByteBuffer buffer,
            int audioFormat,
            int channels,
            int sampleRate,
            int bytesRead,
            long capturedAt) {
        // Overwrites the unread bytes with silence: 128 is the midpoint of unsigned 8-bit PCM, and
        // zero is used for every other encoding.
        if (captureMuted && !buffer.isReadOnly()) {
            int unreadBytes = Math.max(0, Math.min(bytesRead, buffer.remaining()));
            int end = buffer.position() + unreadBytes;
            for (int index = buffer.position(); index < end; index++) {
                buffer.put(index, (byte) (audioFormat == AudioFormat.ENCODING_PCM_8BIT
                        ? 128 : 0));
            }
            filtering = false;
            return capturedAt;
        }
        if (!enabled && !buffer.isReadOnly()) {
            voiceChanger.process(buffer, audioFormat, channels, sampleRate, bytesRead);
            return capturedAt;
        }
        // Only writable 16-bit mono or stereo buffers at 8 kHz or more are filtered; anything else
        // returns untouched and also skips the voice changer.
        if (buffer.isReadOnly() || channels < 1 || channels > 2 || sampleRate < 8000
                || (audioFormat != AudioFormat.ENCODING_PCM_16BIT
                && audioFormat != AudioFormat.ENCODING_DEFAULT)) {
            filtering = false;
            return capturedAt;
        }
        String aiMode = selectedAiMode;
        int capturedBytes = Math.min(bytesRead, buffer.remaining());
        // Two bytes per channel per frame, so 1920 stereo bytes give 480 frames, and a trailing
        // partial frame is ignored.
        int frames = capturedBytes / (channels * 2);
        if (frames <= 0) {
            return capturedAt;
        }
        boolean highPassed = false;
        // RNNoise is used only for mono 48 kHz buffers made of whole 480-sample frames, so a
        // 960-frame buffer qualifies and a 1000-frame one falls through to the local chain.
        if (rnnoiseEnabled && !"off".equals(aiMode) && channels == 1
                && sampleRate == 48000
                && frames % 480 == 0
                && rnnoise.isAvailable()) {
            String rnnoiseLevel = noiseLevel;
            if (!"standard".equals(rnnoiseLevel)) {
                if (!filtering || this.sampleRate != sampleRate || this.channels != channels) {
                    reset(sampleRate, channels);
                }
                int firstSampleIndex = buffer.position();
                ByteOrder previousOrder = buffer.order();
                // Samples are accessed by absolute index in native order, which leaves the
                // position alone; finally restores the caller's byte order.
                buffer.order(ByteOrder.nativeOrder());
                try {
                    for (int index = 0; index < frames; index++) {
                        int sampleIndex = firstSampleIndex + index * 2;
                        buffer.putShort(sampleIndex,
                                pcm16(highPass(buffer.getShort(sampleIndex), 0)));
                    }
                    // Prevents the fallback below from high-passing the same samples twice if
                    // RNNoise declines the buffer.
                    highPassed = true;
                } finally {
                    buffer.order(previousOrder);
                }
            }
            // When RNNoise handles the buffer, its speech probability replaces the local detector;
            // otherwise control falls into the local chain.
            if (rnnoise.process(buffer, bytesRead, rnnoiseLevel)) {
                speechDetected = rnnoise.lastSpeechProbability() >= 0.35f;
                voiceChanger.process(buffer, audioFormat, channels, sampleRate, bytesRead);
                return capturedAt;
            }
        }
        int firstSampleIndex = buffer.position();
        if (!filtering || this.sampleRate != sampleRate || this.channels != channels) {
            reset(sampleRate, channels);
        }
        // One-pole factors 1 - exp(-T/tau) for buffer duration T: with 480 frames at 48 kHz, T is
        // 10 ms, gate attack is about 0.92 and release about 0.12.
        if (smoothingFrameCount != frames) {
            smoothingFrameCount = frames;
            double seconds = (double) frames / sampleRate;
            gateAttack = 1.0 - Math.exp(-seconds / 0.004);
            gateRelease = 1.0 - Math.exp(-seconds / 0.080);
            limiterAttack = 1.0 - Math.exp(-seconds / 0.008);
            limiterRelease = 1.0 - Math.exp(-seconds / 0.160);
        }
        int lastSampleIndex = firstSampleIndex + frames * channels * 2;
        ByteOrder previousOrder = buffer.order();
        buffer.order(ByteOrder.nativeOrder());
        try {
            double sumSquares = 0.0;
            // First pass: filter each sample, store it rounded, and accumulate energy for the RMS
            // level.
            for (int index = firstSampleIndex; index < lastSampleIndex; ) {
                for (int channel = 0; channel < this.channels; channel++, index += 2) {
                    double sample = highPassed ? buffer.getShort(index)
                            : highPass(buffer.getShort(index), channel);
                    sumSquares += sample * sample;
                    buffer.putShort(index, pcm16(sample));
                }
            }
            double level = Math.sqrt(sumSquares / (this.channels * frames)) / SCALE;
            updateNoiseFloor(level, frames);
            double noiseReference = level / noiseFloor;
            // Maps the level-to-floor ratio onto 0..1, from noise at 1.3 to full speech at 3.0; a
            // level of 0.012 over a floor of 0.006 gives ratio 2.0, speech 0.41 and target gain
            // about 0.54.
            double speech = Math.max(0.0, Math.min(1.0, (noiseReference - 1.3) / 1.7));
            double targetGain = MIN_GAIN + (1.0 - MIN_GAIN) * speech;
            speechDetected = speech >= 0.35;
            double targetGain0 = gain;
            double difference = targetGain - gain;
            // The gate opens with the fast attack factor and closes with the slower release
            // factor.
            double gateTargetGain = gain + difference * (targetGain > gain ? gateAttack : gateRelease);
            double gatedPeak = level * gateTargetGain;
            double desiredDynamicsGain = 1.0;
            // Above 0.1 full-scale RMS after gating, the gain is compressed and floored at 0.35; a
            // gated level of 0.4 gives 0.25^0.55, about 0.47.
            if (speechDynamics && gatedPeak > 0.1) {
                desiredDynamicsGain = Math.max(0.35,
                        Math.pow(0.1 / gatedPeak, 0.55));
            }
            double dynamicsDelta = desiredDynamicsGain - dynamicsGain;
            // Reducing gain uses the faster limiter attack, and recovering gain uses the slower
            // release.
            dynamicsGain += dynamicsDelta
                    * (desiredDynamicsGain < dynamicsGain
                    ? limiterAttack : limiterRelease);
            // Ramp the gate gain from its previous value to the new one across the buffer.
            double gainPerFrame = (gateTargetGain - targetGain0) / frames;
            // The gain is stepped before each frame so the last frame lands exactly on the target,
            // which avoids a jump at the next buffer.
            for (int index = firstSampleIndex; index < lastSampleIndex; ) {
                gain += gainPerFrame;
                for (int channel = 0; channel < this.channels; channel++, index += 2) {
                    short sample = buffer.getShort(index);
                    double gatedSample = sample * gain;
                    buffer.putShort(index,
                            pcm16(gatedSample * dynamicsGain));
                }
            }
            // Snaps to the exact target to remove rounding drift from the repeated additions.
            gain = gateTargetGain;
        } finally {
            buffer.order(previousOrder);
        }
        voiceChanger.process(buffer, audioFormat, channels, sampleRate, bytesRead);
        return capturedAt;
    }

    /**
     * Adopts the new format, clears all history and estimates, and derives the high-pass
     * coefficients by the bilinear transform with K = tan(pi * fc / fs).
     */
    private void reset(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        filtering = true;
        gain = 1.0;
        dynamicsGain = 1.0;
        noiseFloor = 0.006;
        quietestLevel = Double.POSITIVE_INFINITY;
        observedFrames = 0;
        smoothingFrameCount = 0;
        Arrays.fill(previousInput, 0.0);
        Arrays.fill(olderInput, 0.0);
        Arrays.fill(previousOutput, 0.0);
        Arrays.fill(olderOutput, 0.0);
        double tangent = Math.tan(Math.PI * CUTOFF_HZ / sampleRate);
        // The sqrt(2) damping gives a Butterworth response; at 48 kHz K is about 0.0098, so
        // feedforward0 is about 0.986.
        double secondPoleTangent = Math.sqrt(2.0) * tangent;

        // Second-order high-pass, direct form I:
        //   y[n] = b0*x[n] + b1*x[n-1] + b2*x[n-2]
        //          - a1*y[n-1] - a2*y[n-2]
        // Each channel keeps its own history and all coefficients are normalized.
        double normalizer = secondPoleTangent + 1.0 + tangent * tangent;
        feedforward0 = 1.0 / normalizer;
        feedforward1 = -2.0 * feedforward0;
        feedforward2 = feedforward0;
        feedback1 = 2.0 * (tangent * tangent - 1.0) * feedforward0;
        feedback2 = (1.0 - secondPoleTangent + tangent * tangent) * feedforward0;
    }

    /**
     * Advances one channel's filter by one sample, so it must be called once per sample in stream
     * order.
     */
    private double highPass(double sample, int channel) {
        double filtered = feedforward0 * sample
                + feedforward1 * previousInput[channel]
                + feedforward2 * olderInput[channel]
                - feedback1 * previousOutput[channel]
                - feedback2 * olderOutput[channel];
        olderInput[channel] = previousInput[channel];
        previousInput[channel] = sample;
        olderOutput[channel] = previousOutput[channel];
        previousOutput[channel] = filtered;
        return filtered;
    }

    /**
     * The quietest buffer level in a window of at least half a second serves as the background
     * estimate.
     */
    private void updateNoiseFloor(double level, int frames) {
        quietestLevel = Math.min(quietestLevel, level);
        observedFrames += frames;
        // With 480-frame buffers at 48 kHz, an update happens every 50 buffers.
        if (observedFrames < sampleRate / 2) {
            return;
        }
        // The estimate is limited to 0.003..0.030 and moves halfway down toward a quieter value
        // but only 18% of the way up.
        double measuredFloor = Math.max(0.003, Math.min(0.030, quietestLevel));
        double difference = measuredFloor - noiseFloor;
        noiseFloor += difference * (measuredFloor < noiseFloor ? 0.5 : 0.18);
        quietestLevel = Double.POSITIVE_INFINITY;
        observedFrames = 0;
    }

    /**
     * Rounds and saturates instead of wrapping, so 40000.0 becomes 32767.
     */
    private static short pcm16(double sample) {
        return (short) Math.round(Math.max(-32768.0, Math.min(32767.0, sample)));
    }
}
