/*
 * Runs an offline comparison for the super-admin account: a chosen WAV file is read, denoised once
 * by RNNoise and once by the native engine, timed per 10 ms block, then shown in a dialog that
 * plays the raw and both processed versions. choose opens the picker, and the host must forward
 * activity results to onResult. onResult does the work on a background thread, and BUSY keeps it
 * to one run at a time. The three results become temporary WAV files in the cache directory,
 * deleted when the dialog closes or any step fails. Account ownership is re-checked before, during
 * and after processing.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class RiderIntelligentLab {
    private static final int REQUEST = 9838;
    /**
     * Largest accepted data chunk: 30 s of 48 kHz mono 16-bit audio, 2,880,000 bytes.
     */
    private static final int MAX_BYTES = 48_000 * 2 * 30;
    private static final AtomicBoolean BUSY = new AtomicBoolean();

    private RiderIntelligentLab() {}

    static void choose(MainActivity host) {
        if (!host.isSuperAdmin() || !RiderIntelligentSettings.selectable()) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("audio/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            host.startActivityForResult(intent, REQUEST);
        } catch (RuntimeException e) {
            host.message(RiderLanguage.t("Ses testi başlatılamadı."));
        }
    }

    /**
     * Returns true for every result with this request code, cancelled ones included, so the host
     * treats it as handled; false leaves it to other handlers.
     */
    static boolean onResult(MainActivity host, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST) return false;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                || !host.isSuperAdmin()) return true;
        // A file chosen while a run is active is dropped; BUSY is cleared in finally on every exit
        // from the worker.
        if (!BUSY.compareAndSet(false, true)) return true;
        Uri uri = data.getData();
        new Thread(() -> {
            File[] generated = null;
            try {
                if (!RiderIntelligentSettings.selectable()) throw new IOException("access");
                byte[] input;
                try (InputStream stream = host.getContentResolver().openInputStream(uri)) {
                    input = readWav(stream);
                }
                byte[] classic = new byte[input.length];
                byte[] experimental = new byte[input.length];
                long classicNanos = runClassic(input, classic);
                long experimentalNanos = runExperimental(input, experimental);
                // Checked again after the slow processing so no files are written if the account
                // changed meanwhile.
                if (!RiderIntelligentSettings.owner()) throw new IOException("access");
                byte[][] samples = {input, classic, experimental};
                generated = new File[3];
                for (int i = 0; i < generated.length; i++) {
                    generated[i] = File.createTempFile("rider_audio_lab_", ".wav", host.getCacheDir());
                    try (RandomAccessFile out = new RandomAccessFile(generated[i], "rw")) {
                        RiderLiveNote.writeHeader(out, samples[i].length, 48_000, 1);
                        out.write(samples[i]);
                    }
                }
                File[] ready = generated;
                // Blocks are 960 bytes, 480 samples or 10 ms at 48 kHz. runExperimental runs one
                // more block than runClassic, hence blocks + 1 below: a 48,000-byte input gives 50
                // classic and 51 native blocks.
                double blocks = Math.ceil(input.length / 960.0);
                host.runOnUiThread(() -> {
                    // The activity may have closed or the account changed while the worker ran, so
                    // the files are deleted instead of shown.
                    if (host.isFinishing() || host.isDestroyed() || !host.isSuperAdmin()) {
                        cleanup(ready); return;
                    }
                    double classicMicros = classicNanos / 1_000.0 / blocks;
                    double experimentalMicros = experimentalNanos / 1_000.0 / (blocks + 1.0);
                    try {
                        show(host, ready, classicMicros, experimentalMicros);
                    } catch (RuntimeException e) {
                        // If the dialog cannot be shown its dismiss listener never runs, so the
                        // files are deleted here.
                        cleanup(ready);
                    }
                });
            } catch (Exception | LinkageError e) {
                // generated is null if failure came before file creation and may hold null entries
                // if it came midway; cleanup handles both.
                cleanup(generated);
                host.runOnUiThread(() -> {
                    if (host.isFinishing() || host.isDestroyed() || !host.isSuperAdmin()) return;
                    host.message(RiderLanguage.t("48 kHz mono PCM16 WAV (en fazla 30 saniye) gerekli; RNNoise ve yeni motor hazır olmalı."));
                });
            } finally {
                BUSY.set(false);
            }
        }, "RiderChat-AudioLab").start();
        return true;
    }

    /**
     * Reads n bytes as an unsigned little-endian integer; with n = 4 a high top byte makes the int
     * negative, which callers undo with toUnsignedLong.
     */
    private static int le(DataInputStream in, int n) throws IOException {
        int value = 0;
        for (int i = 0; i < n; i++) value |= in.readUnsignedByte() << (i * 8);
        return value;
    }

    private static String tag(DataInputStream in) throws IOException {
        byte[] value = new byte[4];
        in.readFully(value);
        return new String(value, StandardCharsets.US_ASCII);
    }

    /**
     * skip may return 0 before the end, so one byte is read instead; at end of stream that read
     * throws EOFException and ends the loop.
     */
    private static void skip(DataInputStream in, long bytes) throws IOException {
        while (bytes > 0) {
            long skipped = in.skip(bytes);
            if (skipped <= 0) {
                in.readUnsignedByte();
                skipped = 1;
            }
            bytes -= skipped;
        }
    }

    /**
     * Walks RIFF chunks and returns the first data chunk's bytes, which must come after an
     * accepted fmt chunk; anything malformed throws IOException.
     */
    private static byte[] readWav(InputStream stream) throws IOException {
        if (stream == null) throw new IOException("empty stream");
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        if (!"RIFF".equals(tag(in))) throw new IOException("RIFF");
        long remaining = Integer.toUnsignedLong(le(in, 4));
        // The RIFF size must cover at least the WAVE tag and at most the largest data chunk plus
        // 64 KiB for headers and other chunks.
        if (remaining < 4 || remaining > MAX_BYTES + 65_536L || !"WAVE".equals(tag(in))) throw new IOException("WAVE");
        remaining -= 4L;
        boolean format = false;
        while (remaining >= 8) {
            String id = tag(in);
            long size = Integer.toUnsignedLong(le(in, 4));
            remaining -= 8L;
            // Chunks are padded to an even length, so size 17 takes 18 bytes; a chunk claiming
            // more than remains in the RIFF body is rejected.
            long padded = size + (size & 1L);
            if (padded > remaining) throw new IOException("chunk size");
            if ("fmt ".equals(id)) {
                // Requires PCM format 1, one channel, 48,000 Hz, 96,000 bytes per second, block
                // align 2 and 16 bits; extra fmt bytes are skipped.
                if (size < 16 || le(in, 2) != 1 || le(in, 2) != 1 || le(in, 4) != 48_000
                        || le(in, 4) != 96_000 || le(in, 2) != 2 || le(in, 2) != 16) throw new IOException("format");
                format = true;
                skip(in, padded - 16);
            } else if ("data".equals(id)) {
                // At least one 10 ms frame of 960 bytes, no more than the 30 s cap, and a whole
                // number of 16-bit samples.
                if (!format || size < 960 || size > MAX_BYTES || size % 2 != 0) throw new IOException("data");
                byte[] output = new byte[(int) size];
                in.readFully(output);
                return output;
            } else {
                skip(in, padded);
            }
            remaining -= padded;
        }
        throw new IOException("no data");
    }

    /**
     * Processes 960-byte frames in place through the buffer wrapping frame, summing only the
     * processing time. The last partial frame is zero-padded and only its real bytes are copied
     * out, so output length equals input length.
     */
    private static long runClassic(byte[] input, byte[] output) throws IOException {
        byte[] frame = new byte[960];
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.nativeOrder());
        long nanos = 0;
        try (RnnoiseProcessor processor = new RnnoiseProcessor()) {
            if (!processor.isAvailable()) throw new IOException("RNNoise unavailable");
            for (int offset = 0; offset < input.length; offset += frame.length) {
                // Aborts between frames if the signed-in account stops being the owner.
                if (!RiderIntelligentSettings.owner()) throw new IOException("access");
                Arrays.fill(frame, (byte) 0);
                int count = Math.min(frame.length, input.length - offset);
                System.arraycopy(input, offset, frame, 0, count);
                long start = System.nanoTime();
                boolean ok = processor.process(buffer, frame.length, "standard");
                nanos += System.nanoTime() - start;
                if (!ok) throw new IOException("RNNoise rejected frame");
                System.arraycopy(frame, 0, output, offset, count);
            }
        }
        return nanos;
    }

    /**
     * Reads little-endian 16-bit samples in 480-sample frames, zero-filled past the end, and
     * writes engine output from the second frame on until output is full. The handle is closed
     * even on failure.
     */
    private static long runExperimental(byte[] input, byte[] output) throws IOException {
        short[] frame = new short[480];
        long handle = RiderIntelligentNative.open(true);
        if (handle == 0) throw new IOException("native unavailable");
        long nanos = 0;
        try {
            ByteBuffer source = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer sink = ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN);
            // Output lags input by one block: one extra block is run and the first result is dropped
            for (int position = 0; position < input.length + 960; position += 960) {
                if (!RiderIntelligentSettings.owner()) throw new IOException("access");
                Arrays.fill(frame, (short) 0);
                for (int i = 0; i < frame.length && source.remaining() >= 2; i++) frame[i] = source.getShort();
                long start = System.nanoTime();
                boolean ok = RiderIntelligentNative.process(handle, frame, frame.length);
                nanos += System.nanoTime() - start;
                if (!ok) throw new IOException("native rejected frame");
                if (position > 0) {
                    for (int i = 0; i < frame.length && sink.remaining() >= 2; i++) sink.putShort(frame[i]);
                }
            }
        } finally {
            RiderIntelligentNative.close(handle);
        }
        return nanos;
    }

    /**
     * Plays at most one file at a time: current holds the active player, and each tap releases the
     * previous one first.
     */
    private static void show(MainActivity host, File[] files, double rnnoiseMicros, double intelligentMicros) {
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout panel = RiderPanels.panel(host, "RiderChat Audio Lab", null);
        panel.addView(host.polishedText(String.format(Locale.ROOT,
                "RNNoise: %.1f µs / 10 ms\nIntelligent: %.1f µs / 10 ms",
                rnnoiseMicros, intelligentMicros), 14, host.currentTheme().ink, false));
        panel.addView(host.polishedText(RiderLanguage.t("Bu süreler pil ölçümü değildir. RNNoise çekirdeği karşılaştırılır."),
                12, host.currentTheme().muted, false));
        MediaPlayer[] current = {null};
        String[] labels = {"Ham ses", "RNNoise Classic", "RiderChat Intelligent Audio"};
        for (int i = 0; i < files.length; i++) {
            final int index = i;
            panel.addView(RiderPanels.row(host, 21, labels[i], null, false, false, () -> {
                stop(current);
                if (!host.isSuperAdmin()) { dialog.dismiss(); return; }
                try {
                    MediaPlayer player = new MediaPlayer();
                    current[0] = player;
                    player.setDataSource(files[index].getAbsolutePath());
                    // A player that finishes preparing after another tap replaced it, or after the
                    // account lost rights, is released instead of started.
                    player.setOnPreparedListener(value -> {
                        if (!host.isSuperAdmin() || current[0] != value) stop(current);
                        else value.start();
                    });
                    player.prepareAsync();
                } catch (Exception e) {
                    stop(current);
                }
            }));
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Dismisses the dialog if the account stops being super admin; the dismiss listener then
        // removes this guard, releases playback and deletes the files.
        FirebaseAuth.AuthStateListener guard = value -> {
            if (!host.isSuperAdmin()) dialog.dismiss();
        };
        dialog.setOnDismissListener(value -> {
            auth.removeAuthStateListener(guard);
            stop(current);
            cleanup(files);
        });
        RiderPanels.showPanel(host, dialog, panel);
        auth.addAuthStateListener(guard);
    }

    private static void stop(MediaPlayer[] current) {
        if (current[0] != null) {
            current[0].release();
            current[0] = null;
        }
    }

    /**
     * Null arrays and entries are skipped, and failed deletions are ignored.
     */
    private static void cleanup(File[] files) {
        if (files == null) return;
        for (File file : files) {
            if (file != null) file.delete();
        }
    }
}
