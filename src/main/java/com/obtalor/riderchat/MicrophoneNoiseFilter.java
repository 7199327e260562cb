/*
 * Processes each captured microphone buffer in place for room, private-call or plain capture,
 * choosing between an experimental deep-filter stage and a legacy RNNoise chain with voice
 * changing, then optionally applying a rider-mode limiter and group voice leveling. Settings are
 * copied from one private SharedPreferences store into volatile fields at construction and again
 * whenever a relevant key changes, so onBuffer on the audio thread reads cached values rather than
 * preferences. Static helpers read and validate the same keys for settings screens. An instance
 * can be published per capture kind through registerLiveInput so a live note can be attached, and
 * close withdraws it and releases the processors.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;

import io.livekit.android.audio.AudioBufferCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class MicrophoneNoiseFilter implements AudioBufferCallback, AutoCloseable {
    private static final String SETTINGS = "riderchat_settings";
    private static final String ENABLED_KEY = "microphone_noise_filter";
    private static final String AI_MODE_KEY = "ai_noise_mode";
    private static final String NOISE_LEVEL_KEY = "rnnoise_filter_level";
    private static final String RNNOISE_KEY = "rnnoise_enabled";
    private static final String ADMIN_DFN_KEY = "superadmin_deepfilter_selected";
    private static final String DYNAMICS_KEY = "microphone_speech_dynamics";
    static final String GROUP_LEVEL_KEY = "group_voice_leveling_pilot";
    /**
     * Latest registered instances for room and private-call capture, read and written only under
     * the class lock.
     */
    private static MicrophoneNoiseFilter roomInput;
    private static MicrophoneNoiseFilter callInput;
    private final boolean privateCall;
    /**
     * True only for room capture; together with privateCall it decides between group leveling and
     * the plain-capture rider limiter and legacy dynamics.
     */
    private final boolean roomCapture;
    private final SharedPreferences settings;
    private final SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
    private final VoiceChangerProcessor voiceChanger;
    private final LegacyRnnoiseChain legacy;
    private final GroupVoiceLeveler leveler = new GroupVoiceLeveler();
    /**
     * Fixed at construction; later loss of ownership is tracked in adminCaptureRevoked because
     * onBuffer re-checks ownership on every buffer.
     */
    private final boolean adminCapture;
    private RiderDeepFilterProcessor deepFilter;
    /**
     * Per-buffer results reset at the top of onBuffer; the leveler skips frames the deep filter
     * handled and takes speechDetected as its speech hint.
     */
    private boolean deepFilterFrameActive;
    private boolean speechDetected;
    /**
     * Once set it is never cleared for this instance, so deep filtering stays off for its lifetime
     * even if ownership comes back.
     */
    private volatile boolean adminCaptureRevoked;
    private volatile boolean enabled;
    private volatile boolean groupLeveling;
    private volatile boolean speechDynamics;
    private volatile boolean rnnoiseEnabled;
    private volatile boolean deepFilterRequested;
    /**
     * Limits processor start to one try per eligible stretch; onBuffer clears it whenever deep
     * filtering becomes ineligible, so a later eligible buffer tries again.
     */
    private boolean deepFilterAttempted;
    private boolean deepFilterWasActive;
    private volatile boolean notesInputEnabled;
    private RiderLiveNote liveNote;
    private volatile String selectedAiMode;
    private volatile String noiseLevel;
    private volatile boolean captureMuted;
    private volatile boolean riderAudio;
    private boolean deepFilterFailureLogged;
    private boolean levelerActive;

    private MicrophoneNoiseFilter(Context context, boolean inCall, boolean room) {
        privateCall = inCall;
        roomCapture = room;
        settings = preferences(context);
        adminCapture = isDeepFilterOwner();
        voiceChanger = new VoiceChangerProcessor(context);
        legacy = new LegacyRnnoiseChain(voiceChanger);
        // Private calls read their own mode key, so the listener reacts to that key and ignores
        // the room mode key, and vice versa.
        String modeKey = inCall ? "private_call_ai_noise_mode" : AI_MODE_KEY;
        refreshAudioSettings(modeKey);
        settingsListener = (values, changedKey) -> {
            // A null key, delivered when preferences are cleared on newer Android, forces a full
            // re-read; the rider_mode keys are listed because rider mode reads its values from
            // them.
            if (changedKey == null || "rider_mode_owner".equals(changedKey)
                    || "rider_mode_noise".equals(changedKey)
                    || "rider_mode_dynamics".equals(changedKey)
                    || "rider_mode_rnnoise".equals(changedKey)
                    || ENABLED_KEY.equals(changedKey) || RNNOISE_KEY.equals(changedKey)
                    || NOISE_LEVEL_KEY.equals(changedKey) || ADMIN_DFN_KEY.equals(changedKey)
                    || modeKey.equals(changedKey) || GROUP_LEVEL_KEY.equals(changedKey)
                    || DYNAMICS_KEY.equals(changedKey)) {
                refreshAudioSettings(modeKey);
            }
        };
        // SharedPreferences keeps listeners only weakly, so holding it in a field keeps it alive
        // until close unregisters it.
        settings.registerOnSharedPreferenceChangeListener(settingsListener);
    }

    /**
     * Plain capture is neither room nor private call, so group leveling never runs while the rider
     * limiter and legacy dynamics may.
     */
    MicrophoneNoiseFilter(Context context) {
        this(context, false, false);
    }

    MicrophoneNoiseFilter(Context context, boolean privateCall) {
        // Capture made through this constructor is always exactly one of private-call or room
        // capture.
        this(context, privateCall, !privateCall);
    }

    /**
     * In rider mode the enable, RNNoise and dynamics flags come from rider_mode keys, the AI mode
     * is forced to balanced, and the noise level passes through RiderNoisePolicy.
     */
    private void refreshAudioSettings(String modeKey) {
        boolean rider = RiderModeSettings.active(settings);
        riderAudio = rider;
        enabled = settings.getBoolean(rider ? "rider_mode_noise" : ENABLED_KEY, true);
        rnnoiseEnabled = settings.getBoolean(rider
                ? "rider_mode_rnnoise" : RNNOISE_KEY, true);
        String selectedNoiseLevel = settings.getString(NOISE_LEVEL_KEY, "standard");
        // The deep-filter request also needs admin capture that has not been revoked and the
        // device check, not just the stored flag.
        deepFilterRequested = adminCapture && !adminCaptureRevoked
                && deepFilterBundledForDevice()
                && settings.getBoolean(ADMIN_DFN_KEY, false);
        noiseLevel = RiderNoisePolicy.effectiveLevel(rider, selectedNoiseLevel);
        selectedAiMode = rider ? "balanced" : settings.getString(modeKey, "balanced");
        speechDynamics = settings.getBoolean(rider
                ? "rider_mode_dynamics" : DYNAMICS_KEY, true);
        groupLeveling = settings.getBoolean(GROUP_LEVEL_KEY, true);
    }

    static boolean groupLevelingEnabled(Context context) {
        return preferences(context).getBoolean(GROUP_LEVEL_KEY, true);
    }

    static String privateCallMode(Context context) {
        String mode = preferences(context)
                .getString("private_call_ai_noise_mode", "balanced");
        // Any stored string other than off, balanced or hard reads back as balanced.
        return "off".equals(mode) || "balanced".equals(mode)
                || "hard".equals(mode) ? mode : "balanced";
    }

    static void savePrivateCallMode(Context context, String mode) {
        // Invalid modes are dropped without error, leaving the stored value unchanged.
        if ("off".equals(mode) || "balanced".equals(mode) || "hard".equals(mode)) {
            preferences(context).edit()
                    .putString("private_call_ai_noise_mode", mode)
                    .apply();
        }
    }

    static String selectedMode(Context context) {
        // Unset reads as hard here, while the constructor path defaults the same key to balanced;
        // unknown strings read as balanced.
        String mode = preferences(context).getString(AI_MODE_KEY, "hard");
        return "off".equals(mode) || "balanced".equals(mode) || "hard".equals(mode)
                ? mode : "balanced";
    }

    static void saveSelectedMode(Context context, String mode) {
        if ("off".equals(mode) || "balanced".equals(mode) || "hard".equals(mode)) {
            preferences(context).edit().putString(AI_MODE_KEY, mode).apply();
        }
    }

    static String effectiveMode(Context context) {
        return selectedMode(context);
    }

    static boolean isDeepFilterOwner() {
        // Any runtime failure, such as Firebase not being initialized, counts as not being the
        // owner.
        try {
            return MainActivity.isSuperAdminAccount(
                    FirebaseAuth.getInstance().getUid());
        } catch (RuntimeException error) {
            return false;
        }
    }

    static boolean deepFilterBundledForDevice() {
        return false;
    }

    static boolean ultraCaptureSelected(Context context, boolean privateCall) {
        SharedPreferences values = preferences(context);
        boolean owner = isDeepFilterOwner();
        // Recomputes the per-buffer eligibility from stored values, passing ownership for both
        // admin arguments and false for muted.
        String mode = values.getString(privateCall
                ? "private_call_ai_noise_mode" : AI_MODE_KEY, "balanced");
        return RiderDeepFilterAccess.mayProcess(owner, owner,
                deepFilterBundledForDevice(),
                values.getBoolean(ADMIN_DFN_KEY, false),
                RiderModeSettings.active(values),
                values.getBoolean(ENABLED_KEY, true),
                values.getBoolean(RNNOISE_KEY, true),
                !"off".equals(mode), false);
    }

    static boolean deepFilterSelectable() {
        return RiderDeepFilterAccess.maySelect(
                isDeepFilterOwner(), deepFilterBundledForDevice());
    }

    static String noiseLevel(Context context) {
        SharedPreferences values = preferences(context);
        // The shown level combines ownership, device support and the admin flag with the stored
        // level.
        return RiderDeepFilterAccess.effectiveSelection(isDeepFilterOwner(),
                deepFilterBundledForDevice(),
                values.getBoolean(ADMIN_DFN_KEY, false),
                values.getString(NOISE_LEVEL_KEY, "standard"));
    }

    static void saveNoiseLevel(Context context, String level) {
        SharedPreferences values = preferences(context);
        // Selecting deepfilter sets only the admin flag, so the stored level remains as the
        // fallback; for non-selectable users it is ignored.
        if ("deepfilter".equals(level)) {
            if (deepFilterSelectable()) {
                values.edit().putBoolean(ADMIN_DFN_KEY, true).apply();
            }
        } else if ("standard".equals(level) || "balanced".equals(level)
                || "strong".equals(level)) {
            SharedPreferences.Editor editor =
                    values.edit().putString(NOISE_LEVEL_KEY, level);
            // Picking a standard level clears the flag for owners so the deep filter is
            // deselected; other strings are ignored entirely.
            if (isDeepFilterOwner()) editor.putBoolean(ADMIN_DFN_KEY, false);
            editor.apply();
        }
    }

    static boolean isRnnoiseEnabled(Context context) {
        return preferences(context).getBoolean(RNNOISE_KEY, true);
    }

    static void saveRnnoiseEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(RNNOISE_KEY, enabled).apply();
    }

    static boolean isEnabled(Context context) {
        return preferences(context).getBoolean(ENABLED_KEY, true);
    }

    static void saveEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(ENABLED_KEY, enabled).apply();
    }

    static boolean isDynamicsEnabled(Context context) {
        return preferences(context).getBoolean(DYNAMICS_KEY, true);
    }

    static void saveDynamicsEnabled(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(DYNAMICS_KEY, enabled).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }


    static synchronized MicrophoneNoiseFilter liveInput(boolean privateCall) {
        // Null before registration or after that instance closes.
        return privateCall ? callInput : roomInput;
    }

    void registerLiveInput() {
        synchronized (MicrophoneNoiseFilter.class) {
            if (privateCall) callInput = this;
            else roomInput = this;
        }
    }

    void setNotesInputEnabled(boolean enabled) {
        notesInputEnabled = enabled;
    }

    synchronized boolean attachNote(RiderLiveNote note) {
        // Only one note at a time, and none while notes are off or capture is muted.
        if (!notesInputEnabled || captureMuted || liveNote != null) return false;
        liveNote = note;
        return true;
    }

    synchronized void detachNote(RiderLiveNote note) {
        // The note's input is closed even when it is not the attached one; the field is cleared
        // only for the attached note.
        note.inputClosed();
        if (liveNote == note) liveNote = null;
    }

    /**
     * Synchronized with note attach, detach and close. The order is: settle deep-filter
     * eligibility, filter, feed the note the filtered audio, then level.
     */
    @Override
    public synchronized long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount,
                         int sampleRate, int bytesRead, long captureTimeNs) {
        speechDetected = false;
        deepFilterFrameActive = false;
        // Ownership is re-read every buffer; the first failure marks the instance revoked and
        // refreshes settings so deepFilterRequested turns false.
        boolean allowDeepFilter = adminCapture && !adminCaptureRevoked
                && isDeepFilterOwner();
        if (adminCapture && !adminCaptureRevoked && !allowDeepFilter) {
            adminCaptureRevoked = true;
            refreshAudioSettings(privateCall ? "private_call_ai_noise_mode" : AI_MODE_KEY);
        }
        boolean useDeepFilter = RiderDeepFilterAccess.mayProcess(
                adminCapture && !adminCaptureRevoked, allowDeepFilter,
                deepFilterBundledForDevice(), deepFilterRequested, riderAudio,
                enabled, rnnoiseEnabled, !"off".equals(selectedAiMode), captureMuted);
        if (!useDeepFilter) {
            if (deepFilter != null) {
                Log.i("RiderDeepFilter", "Capture ineligible: "
                        + deepFilter.diagnostics());
                deepFilter.close();
                deepFilter = null;
            }
            deepFilterAttempted = false;
            deepFilterFailureLogged = false;
        } else if (!deepFilterAttempted && channelCount == 1 && sampleRate == 48000
                && (audioFormat == android.media.AudioFormat.ENCODING_PCM_16BIT
                || audioFormat == android.media.AudioFormat.ENCODING_DEFAULT)) {
            deepFilterAttempted = true;
            deepFilter = RiderDeepFilterProcessor.start(true);
        }
        long timestamp = filterBuffer(buffer, audioFormat, channelCount, sampleRate,
                bytesRead, captureTimeNs);
        // The note is fed after filtering, so it receives processed audio.
        if (notesInputEnabled && !captureMuted && liveNote != null) {
            liveNote.offer(buffer, audioFormat, channelCount, sampleRate, bytesRead);
        }
        // Leveling needs room or call capture, writable 16-bit PCM, unmuted capture and a frame
        // the deep filter did not handle; the speech hint counts only when noise filtering is
        // actually on.
        if ((roomCapture || privateCall) && (groupLeveling || speechDynamics)
                && !deepFilterFrameActive && !captureMuted && !buffer.isReadOnly()
                && (audioFormat == android.media.AudioFormat.ENCODING_PCM_16BIT
                || audioFormat == android.media.AudioFormat.ENCODING_DEFAULT)) {
            leveler.process(buffer, bytesRead, speechDetected && enabled && rnnoiseEnabled
                            && !"off".equals(selectedAiMode), groupLeveling,
                    speechDynamics);
            levelerActive = true;
        } else if (levelerActive) {
            // Reset once when leveling stops, so the next leveled frame starts from fresh state.
            leveler.reset();
            levelerActive = false;
        }
        return timestamp;
    }

    /**
     * Returns the capture time unchanged on the deep-filter path, otherwise the timestamp the
     * legacy chain returns.
     */
    private long filterBuffer(ByteBuffer buffer, int audioFormat, int channelCount,
                              int sampleRate, int bytesRead,
                              long captureTimeNs) {
        String mode = selectedAiMode;
        boolean canFilter = !captureMuted && enabled && !buffer.isReadOnly()
                && channelCount == 1
                && sampleRate == 48000
                && (audioFormat == android.media.AudioFormat.ENCODING_PCM_16BIT
                || audioFormat == android.media.AudioFormat.ENCODING_DEFAULT);
        // Uses the smaller of bytesRead and remaining; for example, 960 bytes read with 1000
        // remaining gives 480 samples, which is 10 ms at 48 kHz.
        int sampleCount = canFilter
                ? Math.min(bytesRead, buffer.remaining()) / Short.BYTES : 0;
        // The deep-filter path is taken only when process returns true; otherwise the buffer falls
        // through to the legacy chain.
        if (canFilter && sampleCount > 0 && deepFilter != null && deepFilter.process(
                buffer, bytesRead,
                deepFilterRequested && isDeepFilterOwner() && !adminCaptureRevoked
                        && rnnoiseEnabled && !"off".equals(mode) && !riderAudio
                        && channelCount == 1 && sampleRate == 48000)) {
            if (!deepFilterWasActive) {
                deepFilterWasActive = true;
                Log.i("RiderDeepFilter", "Experimental DFN3 active");
            }
            deepFilterFrameActive = true;
            // Samples are read at absolute indexes in native order, so position is untouched, and
            // the original order is restored even on exception.
            ByteOrder old = buffer.order();
            buffer.order(ByteOrder.nativeOrder());
            double sum = 0;
            try {
                for (int i = 0; i < sampleCount; i++) {
                    double value = buffer.getShort(buffer.position()
                            + i * Short.BYTES) / 32768d;
                    sum += value * value;
                }
                // Speech means an RMS of at least 0.015 of full scale; a steady amplitude of 500
                // gives 500/32768 ≈ 0.0153, which just counts.
                speechDetected = Math.sqrt(sum / sampleCount) >= 0.015d;
            } finally {
                buffer.order(old);
            }
            // After deep filtering only the voice changer runs; the legacy chain is suspended for
            // this frame.
            legacy.suspend();
            voiceChanger.process(buffer, audioFormat, channelCount, sampleRate, bytesRead);
            return captureTimeNs;
        } else if (deepFilterWasActive) {
            deepFilterWasActive = false;
            Log.i("RiderDeepFilter", "RNNoise fallback");
        }
        // A failure reason is logged once per eligible stretch, because onBuffer clears the flag
        // when deep filtering becomes ineligible.
        if (deepFilter != null && !deepFilterFailureLogged
                && deepFilter.failureReason() != null) {
            deepFilterFailureLogged = true;
            Log.w("RiderDeepFilter", deepFilter.diagnostics());
        }
        // The limiter runs only on plain capture in rider mode with noise filtering disabled, and
        // before the legacy chain.
        if (!roomCapture && !privateCall && !captureMuted && !enabled
                && !buffer.isReadOnly() && riderAudio && speechDynamics) {
            riderDynamics(buffer, audioFormat, channelCount, sampleRate, bytesRead);
        }
        long timestamp = legacy.process(buffer, audioFormat, channelCount, sampleRate,
                bytesRead, captureTimeNs, captureMuted, enabled, rnnoiseEnabled, mode,
                noiseLevel, !roomCapture && !privateCall && speechDynamics);
        speechDetected = legacy.speechDetected();
        return timestamp;
    }

    private void riderDynamics(ByteBuffer buffer, int audioFormat, int channelCount,
                               int sampleRate, int bytesRead) {
        // Stereo buffers are handled as interleaved 16-bit samples, each limited on its own.
        if (buffer.isReadOnly() || channelCount < 1 || channelCount > 2 || sampleRate < 8000
                || (audioFormat != android.media.AudioFormat.ENCODING_PCM_16BIT
                && audioFormat != android.media.AudioFormat.ENCODING_DEFAULT)) {
            return;
        }
        int start = buffer.position();
        // The end is rounded down to whole samples, so an odd byte count leaves the last byte
        // untouched.
        int end = start + Math.min(bytesRead, buffer.remaining()) / Short.BYTES
                * Short.BYTES;
        ByteOrder order = buffer.order();
        buffer.order(ByteOrder.nativeOrder());
        try {
            for (int index = start; index < end; index += Short.BYTES) {
                int sample = buffer.getShort(index);
                int value = Math.abs(sample);
                // Magnitudes above 8192 are compressed 3:1 with the sign kept; 20000 becomes 8192
                // + 11808/3 = 12128, and full scale maps to 16384, so the value always fits a
                // short.
                if (value > 8192) {
                    value = 8192 + (value - 8192) / 3;
                    buffer.putShort(index, (short) (sample < 0 ? -value : value));
                }
            }
        } finally {
            buffer.order(order);
        }
    }

    /**
     * Muted capture skips deep filtering, note feeding and leveling, is passed to the legacy chain
     * as muted, and refuses new notes.
     */
    void setCaptureMuted(boolean captureMuted) {
        this.captureMuted = captureMuted;
    }

    @Override
    public synchronized void close() {
        notesInputEnabled = false;
        if (liveNote != null) {
            liveNote.inputClosed();
            liveNote = null;
        }
        // Static slots are cleared only if they still point at this instance, so a newer
        // registration survives.
        synchronized (MicrophoneNoiseFilter.class) {
            if (callInput == this) callInput = null;
            if (roomInput == this) roomInput = null;
        }
        settings.unregisterOnSharedPreferenceChangeListener(settingsListener);
        // With enabled false, buffers arriving after close fail the canFilter check.
        enabled = false;
        if (deepFilter != null) {
            Log.i("RiderDeepFilter", "Capture closed: " + deepFilter.diagnostics());
            deepFilter.close();
            deepFilter = null;
        }
        legacy.close();
    }

}
