/*
 * Passes microphone capture buffers from LiveKit through one of two noise engines, chosen once at
 * construction: an advanced RNNoise-based path or a native engine, each used only when its
 * settings are active. Each buffer goes through onBuffer under the instance lock. There it
 * re-checks settings, silences the buffer when muted or disabled, processes it in place, then
 * applies the voice changer. Any failure moves the instance to the classic filter through fallback
 * for the rest of its life. A static per-kind registry lets other code find the live instance, and
 * an attached live note receives each finished buffer.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.media.AudioFormat;
import android.util.Log;

import io.livekit.android.audio.AudioBufferCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class RiderIntelligentCapture implements AudioBufferCallback, AutoCloseable {
    /**
     * One registered instance per kind, private call or room, guarded by the class lock; register
     * and close take that lock while already holding the instance lock.
     */
    private static RiderIntelligentCapture callInput;
    private static RiderIntelligentCapture roomInput;
    private final Context context;
    private final boolean privateCall;
    private final MicrophoneNoiseFilter classic;
    private final VoiceChangerProcessor voiceChanger;
    private final boolean advancedSession;
    private RiderAdvancedAudio advanced;
    /**
     * Scratch space for the native path: 4800 16-bit samples, which is 100 ms of mono audio at 48
     * kHz.
     */
    private final short[] pcm = new short[4800];
    private long handle;
    private boolean failed;
    /**
     * Set whenever audio stops reaching an engine; the next processed buffer first resets the
     * engine and clears the flag, so state from before a gap is not carried over.
     */
    private boolean paused;
    private boolean closed;
    private boolean captureEnabled = true;
    private boolean notesEnabled;
    private boolean muted;
    private boolean processingLogged;
    private RiderLiveNote note;

    /**
     * The advanced branch returns early, so handle stays 0 and only advanced is used there;
     * otherwise failed ends true unless the native engine returned a non-zero handle.
     */
    RiderIntelligentCapture(Context appContext, boolean privateCall,
                            MicrophoneNoiseFilter classic) {
        context = appContext.getApplicationContext();
        this.privateCall = privateCall;
        this.classic = classic;
        voiceChanger = new VoiceChangerProcessor(appContext);
        advancedSession = RiderAdvancedSettings.active(appContext);
        if (advancedSession) {
            try {
                advanced = new RiderAdvancedAudio();
                failed = !advanced.available();
                if (failed) {
                    fallback("RNNoise unavailable");
                }
            } catch (LinkageError | RuntimeException e) {
                fallback("Advenced init failed");
            }
            return;
        }
        try {
            if (RiderIntelligentSettings.active(appContext, privateCall)) {
                handle = RiderIntelligentNative.open(true);
            }
        } catch (LinkageError | RuntimeException e) {
            Log.w("RiderIntelligent", "Native init failed", e);
        }
        failed = handle == 0;
    }

    static synchronized RiderIntelligentCapture liveInput(boolean privateCall) {
        return privateCall ? callInput : roomInput;
    }

    /**
     * A closed instance never registers again, so a late register call cannot undo close.
     */
    synchronized void register() {
        if (closed) return;
        synchronized (RiderIntelligentCapture.class) {
            if (privateCall) callInput = this; else roomInput = this;
        }
    }

    /**
     * Unmuting does not clear paused, so the engine is reset on the first buffer after it.
     */
    synchronized void setCaptureMuted(boolean value) {
        muted = value;
        if (value) paused = true;
    }

    /**
     * Notes input and capture share one switch; turning it off pauses capture, so the engine
     * resets when it is turned back on.
     */
    synchronized void setNotesInputEnabled(boolean value) {
        notesEnabled = value;
        captureEnabled = value;
        if (!value) paused = true;
    }

    /**
     * Holds at most one note; returns false when closed, muted, notes are off or another note is
     * already attached.
     */
    synchronized boolean attachNote(RiderLiveNote candidate) {
        if (closed || muted || !notesEnabled || note != null) return false;
        note = candidate;
        return true;
    }

    /**
     * The candidate is always told its input closed, even if it never held the slot; a different
     * attached note is left in place.
     */
    synchronized void detachNote(RiderLiveNote candidate) {
        candidate.inputClosed();
        if (note == candidate) note = null;
    }

    /**
     * Nothing clears failed afterwards, so later buffers all go to the classic filter. Close
     * errors are ignored and the handle is zeroed regardless, so it is never closed twice.
     */
    private void fallback(String reason) {
        failed = true;
        if (advanced != null) {
            advanced.close();
            advanced = null;
        }
        if (handle != 0) {
            try {
                RiderIntelligentNative.close(handle);
            } catch (LinkageError | RuntimeException ignored) {
            } finally {
                handle = 0;
            }
        }
        Log.w("RiderIntelligent", "Classic fallback: " + reason);
    }

    @Override
    public synchronized long onBuffer(ByteBuffer buffer, int format, int channels,
                                      int samplingRate, int bytesRead, long captureTime) {
        if (closed) return captureTime;
        // Only the native path drops the note when the signed-in account stops being the owner
        // account; the advanced path keeps it.
        if (!advancedSession && !RiderIntelligentSettings.owner() && note != null) {
            note.inputClosed();
            note = null;
        }
        // Settings are re-read on every buffer, so a change of selection, account or noise options
        // takes effect mid-session by switching to the classic filter.
        if (!failed && (advancedSession ? !RiderAdvancedSettings.active(context)
                : !RiderIntelligentSettings.active(context, privateCall))) {
            fallback("selection or account changed");
        }
        // While muted or disabled, the buffer becomes silence, and the engines, the classic filter
        // and the note never see it.
        if (muted || !captureEnabled) {
            paused = true;
            if (!buffer.isReadOnly()) {
                int start = buffer.position();
                // Clamped to bytes actually present after position: bytesRead 1920 with 1000
                // remaining silences 1000 bytes; a negative bytesRead silences none.
                int end = start + Math.max(0, Math.min(bytesRead, buffer.remaining()));
                // 8-bit PCM is unsigned, so its silence level is 128
                byte silence = (byte) (format == AudioFormat.ENCODING_PCM_8BIT ? 128 : 0);
                for (int i = start; i < end; i++) buffer.put(i, silence);
            }
            return captureTime;
        }
        if (!failed && !RiderIntelligentAccess.supported(format, channels, samplingRate, bytesRead,
                buffer.remaining(), buffer.isReadOnly())) {
            fallback("unsupported PCM format");
        }
        if (!failed) {
            // Samples are read in native byte order; the caller's order is restored in finally
            // even if processing throws.
            ByteOrder previous = buffer.order();
            buffer.order(ByteOrder.nativeOrder());
            try {
                if (advancedSession) {
                    if (paused) {
                        advanced.reset();
                        paused = false;
                    }
                    if (!advanced.process(buffer, bytesRead)) fallback("Advenced rejected buffer");
                } else {
                    if (paused) {
                        RiderIntelligentNative.reset(handle);
                        paused = false;
                    }
                    int start = buffer.position();
                    // Two bytes per 16-bit sample; absolute reads and writes leave the position
                    // unchanged, and results are written back only when the engine accepts them.
                    int samples = bytesRead / 2;
                    for (int i = 0; i < samples; i++) pcm[i] = buffer.getShort(start + i * 2);
                    if (RiderIntelligentNative.process(handle, pcm, samples)) {
                        for (int i = 0; i < samples; i++) {
                            buffer.putShort(start + i * 2, pcm[i]);
                        }
                    } else {
                        fallback("native rejected buffer");
                    }
                }
            } catch (LinkageError | RuntimeException e) {
                fallback("processing error");
            } finally {
                buffer.order(previous);
            }
            if (!failed) {
                if (!processingLogged) {
                    processingLogged = true;
                    Log.i("RiderIntelligent", advancedSession
                            ? "Advenced capture active (48 kHz mono)"
                            : "Experimental capture active (48 kHz mono)");
                }
                // The voice changer runs only after a successful engine pass, never in classic
                // fallback.
                voiceChanger.process(buffer, format, channels, samplingRate, bytesRead);
            }
        }
        // Also reached when the failure happened on this same buffer, so the classic filter still
        // handles it; its returned capture time replaces the input one.
        if (failed) {
            captureTime = classic.onBuffer(buffer, format, channels, samplingRate, bytesRead, captureTime);
        }
        if (notesEnabled && note != null) {
            note.offer(buffer, format, channels, samplingRate, bytesRead);
        }
        return captureTime;
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        synchronized (RiderIntelligentCapture.class) {
            if (callInput == this) callInput = null;
            if (roomInput == this) roomInput = null;
        }
        if (note != null) {
            note.inputClosed();
            note = null;
        }
        if (advanced != null) {
            advanced.close();
            advanced = null;
        }
        if (handle != 0) {
            try {
                RiderIntelligentNative.close(handle);
            } catch (LinkageError | RuntimeException ignored) {
            } finally {
                handle = 0;
            }
        }
    }
}
