/*
 * Routes voice audio to the earpiece, a Bluetooth headset or the speaker while this object holds
 * the communication audio mode. start records the previous mode and declines while a phone call is
 * active or ringing. apply picks a target from the user's preference or from the automatic order
 * Bluetooth, earpiece, speaker. It pushes that target to the platform, stores what actually took
 * effect, and runs the change callback. Device add and remove events call apply again, so
 * choices() and the preference are revalidated each time. close reverses the routing and restores
 * the earlier mode only when start was the one that changed it.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns communication audio routing for voice traffic.
 *
 * Android 12 and later route through communication devices, older releases
 * through Bluetooth SCO and the speakerphone flag. Device changes re-apply the
 * routing and notify the listener.
 */
final class CallAudioRoute implements AutoCloseable {
    /**
     * Routing never reads label or icon. They are carried for callers.
     */
    enum Output {
        EARPIECE("Ahize", 6),
        BLUETOOTH("Bluetooth", 30),
        SPEAKER("Hoparlör", 17);

        final String label;
        final int icon;
        Output(String label, int icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    private final AudioManager audio;
    private final Runnable changed;
    /**
     * Any device change re-runs apply. A newly connected headset is picked up automatically, and a
     * vanished preferred device falls back.
     */
    private final AudioDeviceCallback devices = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] ignored) { apply(); }

        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] ignored) { apply(); }
    };
    private boolean started;
    /**
     * True only when start switched the mode itself, so close leaves alone a communication mode
     * that was already set.
     */
    private boolean ownsMode;
    /**
     * Used before Android 12 only. It records whether SCO is on, so that SCO is started or stopped
     * only on a change.
     */
    private boolean legacyBluetooth;
    private int previousMode;
    /**
     * The route last applied, reported by current(). It stays EARPIECE until the first apply.
     */
    private Output output = Output.EARPIECE;
    /** Null means automatic routing; otherwise the user's explicit choice. */
    private Output preference;

    CallAudioRoute(Context context, Runnable changed) {
        audio = context.getSystemService(AudioManager.class);
        this.changed = changed;
    }

    void start(Output preferred) {
        // A missing AudioManager leaves started false, which turns apply and close into no-ops.
        if (started || audio == null) return;
        previousMode = audio.getMode();
        // During a cellular call or ringing, nothing is touched and started stays false.
        if (previousMode == AudioManager.MODE_IN_CALL
                || previousMode == AudioManager.MODE_RINGTONE) {
            return;
        }
        preference = preferred;
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        ownsMode = previousMode != AudioManager.MODE_IN_COMMUNICATION;
        started = true;
        audio.registerAudioDeviceCallback(devices, new Handler(Looper.getMainLooper()));
        apply();
    }

    Output current() { return output; }

    Output preference() { return preference; }

    /**
     * The speaker is always offered. The earpiece and Bluetooth appear only when present, in that
     * order.
     */
    List<Output> choices() {
        List<Output> result = new ArrayList<>(3);
        if (available(Output.EARPIECE)) result.add(Output.EARPIECE);
        if (available(Output.BLUETOOTH)) result.add(Output.BLUETOOTH);
        result.add(Output.SPEAKER);
        return result;
    }

    void select(Output requested) {
        // An unavailable request is ignored and the earlier preference is kept.
        if (!choices().contains(requested)) return;
        preference = requested;
        apply();
    }

    void apply() {
        if (!started) return;
        List<Output> choices = choices();
        // A preference whose device has gone is dropped back to automatic, so it is not restored
        // when the device returns.
        if (preference != null && !choices.contains(preference)) preference = null;
        // Automatic choice with a Bluetooth headset connected gives BLUETOOTH. Without one it
        // gives EARPIECE, and on a device with no earpiece it gives SPEAKER.
        Output target = preference != null ? preference
                : choices.contains(Output.BLUETOOTH) ? Output.BLUETOOTH
                : choices.contains(Output.EARPIECE) ? Output.EARPIECE : Output.SPEAKER;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo selected = deviceFor(target);
            AudioDeviceInfo active = audio.getCommunicationDevice();
            // The platform call is skipped when the wanted device is already the active one.
            if (selected != null && (active == null || active.getId() != selected.getId())) {
                try {
                    // If the platform rejects the request, output reports the device that is
                    // actually active instead.
                    if (!audio.setCommunicationDevice(selected) && active != null) {
                        Output actual = typeOf(active.getType());
                        if (actual != null) target = actual;
                    }
                } catch (SecurityException error) {
                    // A SecurityException while choosing Bluetooth falls back to the earpiece or
                    // speaker. For other targets the target is kept as is.
                    if (target == Output.BLUETOOTH) {
                        target = choices.contains(Output.EARPIECE) ? Output.EARPIECE : Output.SPEAKER;
                        AudioDeviceInfo fallback = deviceFor(target);
                        if (fallback != null) {
                            try { audio.setCommunicationDevice(fallback); }
                            catch (SecurityException ignored) {}
                        }
                    }
                }
            }
        } else {
            boolean wantsBluetooth = target == Output.BLUETOOTH;
            // SCO is toggled only on a transition. If it is refused, legacyBluetooth keeps its old
            // value and the target falls back.
            if (legacyBluetooth != wantsBluetooth) {
                try {
                    if (wantsBluetooth) audio.startBluetoothSco();
                    else audio.stopBluetoothSco();
                    audio.setBluetoothScoOn(wantsBluetooth);
                    legacyBluetooth = wantsBluetooth;
                } catch (SecurityException error) {
                    if (wantsBluetooth) target = choices.contains(Output.EARPIECE)
                            ? Output.EARPIECE : Output.SPEAKER;
                }
            }
            // The speakerphone flag is reapplied on every call, separately from SCO.
            audio.setSpeakerphoneOn(target == Output.SPEAKER);
        }
        // Runs after every apply, even when the route did not change, so listeners can be called
        // repeatedly.
        output = target;
        changed.run();
    }

    private boolean available(Output requested) {
        if (audio == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 on, available means listed as a communication device. Older releases
            // accept any output device of the matching type.
            return deviceFor(requested) != null;
        }
        for (AudioDeviceInfo device
                : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (typeOf(device.getType()) == requested) return true;
        }
        return false;
    }

    private AudioDeviceInfo deviceFor(Output requested) {
        for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
            if (typeOf(device.getType()) == requested) return device;
        }
        return null;
    }

    /**
     * Wired, USB and other types map to null, so they are never offered or targeted.
     */
    private static Output typeOf(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_HEARING_AID:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return Output.BLUETOOTH;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return Output.SPEAKER;
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return Output.EARPIECE;
            default: return null;
        }
    }

    /**
     * A second close, or a close without a successful start, does nothing. The earlier mode is
     * restored only if it was changed here and nothing has since moved away from communication
     * mode.
     */
    @Override public void close() {
        if (!started) return;
        started = false;
        audio.unregisterAudioDeviceCallback(devices);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audio.clearCommunicationDevice();
        } else {
            if (legacyBluetooth) {
                audio.stopBluetoothSco();
                audio.setBluetoothScoOn(false);
                legacyBluetooth = false;
            }
            audio.setSpeakerphoneOn(false);
        }
        if (ownsMode && audio.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            audio.setMode(previousMode);
        }
    }
}
