package com.obtalor.riderchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The super admin's voice effect, applied in place to 16-bit PCM capture after noise filtering.
 * Only a capture started by a super admin is changed; everyone else's audio passes untouched.
 * The pitch effects read the signal back from a short delay line at another speed, crossfading two
 * read heads; "robot" multiplies the voice with a low sine (ring modulation).
 */
final class VoiceChangerProcessor {
    /** Parallel arrays: IDS[i] is stored, LABELS[i] is shown. */
    static final String[] IDS = {"off", "deep", "high", "robot"};
    static final String[] LABELS = {"Kapalı", "Kalın Ses", "İnce Ses", "Robot"};
    private static final String KEY = "voice_changer_effect";
    /** Delay line length in seconds; one crossfade cycle of a read head. */
    private static final double WINDOW = 0.04;

    private final SharedPreferences settings;
    private final boolean admin;
    private float[][] delay;
    private int rate, channels, write;
    private double offset, phase;

    VoiceChangerProcessor(Context context) {
        settings = preferences(context);
        admin = MicrophoneNoiseFilter.isDeepFilterOwner();
    }

    static String selected(Context context) { return preferences(context).getString(KEY, "off"); }

    static void select(Context context, String id) { preferences(context).edit().putString(KEY, id).apply(); }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("riderchat_settings", Context.MODE_PRIVATE);
    }

    /** The effect is read per buffer, so a new choice applies to a running capture. */
    void process(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate, int bytesRead) {
        String effect = settings.getString(KEY, "off");
        boolean robot = "robot".equals(effect);
        double ratio = "deep".equals(effect) ? 0.75 : "high".equals(effect) ? 1.35 : 1.0;
        // "off" and any unknown stored id leave the audio as it is.
        if (!admin || (!robot && ratio == 1.0) || buffer.isReadOnly() || channelCount < 1 || channelCount > 2
                || sampleRate < 8000 || (audioFormat != AudioFormat.ENCODING_PCM_16BIT
                && audioFormat != AudioFormat.ENCODING_DEFAULT)) return;
        int frames = Math.min(bytesRead, buffer.remaining()) / (channelCount * 2);
        if (frames <= 0) return;
        if (delay == null || rate != sampleRate || channels != channelCount) {
            rate = sampleRate; channels = channelCount;
            delay = new float[channelCount][(int) (sampleRate * WINDOW) + 2];
            write = 0; offset = 0; phase = 0;
        }
        int length = delay[0].length, window = length - 2;
        int first = buffer.position();
        ByteOrder previousOrder = buffer.order();
        buffer.order(ByteOrder.nativeOrder());
        try {
            for (int frame = 0; frame < frames; frame++) {
                // The read heads drift by (1 - ratio) samples per sample, wrapped inside the window.
                offset = ((offset + 1.0 - ratio) % window + window) % window;
                double second = (offset + window / 2.0) % window;
                double fade = Math.sin(Math.PI * offset / window);
                // sin² + cos² = 1, so the two heads always sum to full level.
                double gain1 = fade * fade, gain2 = 1.0 - gain1;
                double ring = Math.sin(phase);
                phase += 2 * Math.PI * 70.0 / sampleRate;
                if (phase > 2 * Math.PI) phase -= 2 * Math.PI;
                for (int channel = 0; channel < channelCount; channel++) {
                    int index = first + (frame * channelCount + channel) * 2;
                    float sample = buffer.getShort(index);
                    double out;
                    if (robot) {
                        out = sample * ring;
                    } else {
                        float[] line = delay[channel];
                        line[write] = sample;
                        out = gain1 * read(line, write - offset) + gain2 * read(line, write - second);
                    }
                    buffer.putShort(index, (short) Math.max(-32768, Math.min(32767, Math.round(out))));
                }
                write = (write + 1) % length;
            }
        } finally {
            buffer.order(previousOrder);
        }
    }

    /** Linear interpolation at a fractional position behind the write head. */
    private static double read(float[] line, double position) {
        int length = line.length;
        double at = (position % length + length) % length;
        int low = (int) at, high = (low + 1) % length;
        double fraction = at - low;
        return line[low] * (1 - fraction) + line[high] * fraction;
    }
}
