/*
 * Mutes or denoises 48 kHz mono PCM blocks in place using an RnnoiseProcessor. filter and close
 * both lock the instance, so no filter call reaches the processor after close.
 */
package com.obtalor.riderchat;

import java.nio.ByteBuffer;

final class RiderP2pPcmFilter implements AutoCloseable {
    private final RnnoiseProcessor noise = new RnnoiseProcessor();
    private boolean closed;

    synchronized boolean filter(ByteBuffer pcm, int byteCount, int rate, int channels,
                                boolean mute, boolean requireNoise) {
        // Rejects without touching the buffer unless it is writable, holds at least byteCount
        // bytes and byteCount is a positive multiple of 960; for example 1920 passes and 1000
        // fails.
        if (closed || pcm == null || pcm.isReadOnly() || byteCount <= 0
                || byteCount > pcm.remaining() || rate != 48_000 || channels != 1
                || byteCount % 960 != 0) return false;
        if (mute) {
            silence(pcm, byteCount);
            return true;
        }
        // With requireNoise false, the audio passes through unchanged.
        if (!requireNoise) return true;
        // If noise suppression is required but unavailable or fails, the block is zeroed and false
        // is returned, so unprocessed audio is not passed on.
        if (!noise.isAvailable() || !noise.process(pcm, byteCount, "standard")) {
            silence(pcm, byteCount);
            return false;
        }
        return true;
    }

    private static void silence(ByteBuffer pcm, int byteCount) {
        for (int index = 0; index < byteCount; index++) {
            // Uses absolute writes from the current position, so the buffer's position is left
            // unchanged.
            pcm.put(pcm.position() + index, (byte) 0);
        }
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            noise.close();
        }
    }
}
