/*
 * Records 16-bit PCM audio from one of two sources into a WAV file on its own writer thread. The
 * source calls offer, which copies whole frames into a bounded queue; the writer drains it into
 * the file behind a 44-byte placeholder and writes the real header once input ends. Calls run
 * start, then offers, then finish, which detaches, waits up to a second and reports whether a
 * header was written. The volatile accepting flag links both sides: once false, new audio is
 * dropped and the writer exits after emptying the queue.
 */
package com.obtalor.riderchat;

import android.media.AudioFormat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Captures one continuous microphone recording into a file, then writes a
 * WAV-style header when the recording stops.
 */
final class RiderLiveNote {
    private final MicrophoneNoiseFilter source;
    private final RiderIntelligentCapture experimental;
    private final File destination;
    /**
     * Holds at most 64 chunks; offer never blocks, so a full queue ends the recording instead of
     * stalling the caller.
     */
    private final ArrayBlockingQueue<Chunk> queue = new ArrayBlockingQueue<>(64);
    private final Thread writer;
    /**
     * Cleared by a full queue, by inputClosed or by the writer exiting, and never set back to
     * true.
     */
    private volatile boolean accepting = true;
    /**
     * Set by the writer only after a header is written; finish reads it after join.
     */
    private volatile boolean valid;

    RiderLiveNote(File destination, MicrophoneNoiseFilter source) {
        this.destination = destination;
        this.source = source;
        this.experimental = null;
        writer = new Thread(this::write, "RiderChat-LiveNote");
    }

    RiderLiveNote(File destination, RiderIntelligentCapture experimental) {
        this.destination = destination;
        this.source = null;
        this.experimental = experimental;
        writer = new Thread(this::write, "RiderChat-LiveNote");
    }

    boolean start() {
        boolean accepted = experimental != null
                ? experimental.attachNote(this)
                : source.attachNote(this);
        // The writer thread starts only after the source has accepted this note.
        if (!accepted) return false;
        writer.start();
        return true;
    }

    void offer(ByteBuffer buffer, int encoding, int channels, int rate, int bytes) {
        if (!accepting || channels < 1 || channels > 2 || rate < 8_000) return;
        if (encoding != AudioFormat.ENCODING_PCM_16BIT
                && encoding != AudioFormat.ENCODING_DEFAULT) return;
        // Caps the copy at what the buffer holds; with 1023 bytes of stereo, 1023 % 4 = 3 trims it
        // to 1020.
        int available = Math.min(buffer.remaining(), bytes);
        available -= available % (channels * 2); // keep whole 16-bit frames only
        if (available <= 0) return;
        byte[] snapshot = new byte[available];
        // Copying through a duplicate leaves the caller's buffer position untouched, and the copy
        // stays valid after the caller reuses its buffer.
        buffer.duplicate().get(snapshot);
        if (!queue.offer(new Chunk(snapshot, rate, channels))) {
            accepting = false;
        }
    }

    void inputClosed() { accepting = false; }

    boolean finish() {
        if (experimental != null) {
            experimental.detachNote(this);
        } else {
            source.detachNote(this);
        }
        try {
            // Waits at most one second; a writer still running then makes finish report failure.
            writer.join(1_000);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        }
        return !writer.isAlive() && valid;
    }

    private void write() {
        long audio = 0;
        int rate = 0;
        int channels = 0;
        try (RandomAccessFile file = new RandomAccessFile(destination, "rw")) {
            file.setLength(0);
            file.write(new byte[44]); // placeholder for the header written at the end
            // Keeps draining queued chunks after accepting turns false; the 30 ms poll lets the
            // loop notice the flag soon.
            while (accepting || !queue.isEmpty()) {
                Chunk chunk = queue.poll(30, TimeUnit.MILLISECONDS);
                if (chunk == null) continue;
                if (rate == 0) {
                    rate = chunk.rate;
                    channels = chunk.channels;
                }
                // The first chunk fixes the format; a later chunk with another rate or channel
                // count ends the file so it matches one header.
                if (chunk.rate != rate || chunk.channels != channels) break;
                byte[] data = chunk.data;
                file.write(data);
                // For the limit check below, 48,000 Hz mono stops at 345,600,000 bytes, which at
                // 96,000 bytes per second is 3,600 seconds.
                audio += data.length;
                // stop once the size limit for this rate and channel count is reached
                if (audio >= rate * 7_200L * channels) break;
            }
            // With no audio, no header is written and valid stays false, leaving only the zeroed
            // placeholder.
            if (audio > 0) {
                writeHeader(file, audio, rate, channels);
                valid = true;
            }
        } catch (IOException | InterruptedException exception) {
            Log.w("RiderChatNotes", "Live microphone note could not be written", exception);
        } finally {
            // Runs on every exit path, so offers stop once the writer is gone.
            accepting = false;
        }
    }

    /**
     * Fills the 44-byte PCM header and writes it over the placeholder; for 44,100 Hz stereo the
     * byte rate is 176,400 and the block align 4, and the RIFF size is the data plus 36 header
     * bytes.
     */
    static void writeHeader(
            RandomAccessFile file, long audio, int rate, int channels) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + audio));
        header.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        header.putShort((short) 1).putShort((short) channels).putInt(rate);
        header.putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) audio);
        file.seek(0);
        file.write(header.array());
    }

    private record Chunk(byte[] data, int rate, int channels) {}
}
