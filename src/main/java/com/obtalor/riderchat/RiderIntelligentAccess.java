/*
 * Two static checks. allowed is true only when all five flags are true. supported accepts a
 * writable mono 48000 Hz buffer of format 1 or 2 whose byte count is positive, fits in remaining,
 * is at most 9600 and is a multiple of 960.
 */
package com.obtalor.riderchat;

/** Checks for feature access and for supported audio buffers. */
final class RiderIntelligentAccess {
    static boolean allowed(boolean owner, boolean selected, boolean available, boolean enabled,
                           boolean modeOn) {
        return owner && selected && available && enabled && modeOn;
    }

    static boolean supported(int format, int channels, int rate, int bytes,
                             int remaining, boolean readOnly) {
        if (readOnly || format != 1 && format != 2 || channels != 1
                || rate != 48000) return false;
        int pcmBytes = bytes;
        return pcmBytes > 0 && pcmBytes <= remaining
                && pcmBytes <= 4_800 * Short.BYTES && pcmBytes % 960 == 0;
    }

    private RiderIntelligentAccess() {
    }
}
