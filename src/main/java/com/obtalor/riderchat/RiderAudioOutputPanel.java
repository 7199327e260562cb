/*
 * Builds a dialog that lists every call audio output and routes communication audio to the one the
 * user picks. `showSystem` reads the usable outputs and the current route from `AudioManager`
 * through `choices` and `current`, then passes them to `show`. When a row is picked, `select`
 * applies the route and the caller is told the re-read route, or a toast reports failure. On
 * Android S and later, routing goes through the communication-device API; before S it toggles
 * Bluetooth SCO and the speakerphone. Both `showSystem` and `select` refuse to act while the audio
 * mode is in-call or ringtone.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class RiderAudioOutputPanel {
    private RiderAudioOutputPanel() {
    }

    /**
     * Adds one row per `Output` enum value, in declaration order, whatever `choices` holds. Rows
     * not in `choices` stay visible but are dimmed and get no click listener. A row is active only
     * when it is both available and equal to `selected`, so a null or unavailable `selected`
     * leaves nothing checked.
     */
    static void show(
            Activity host,
            List<CallAudioRoute.Output> choices,
            CallAudioRoute.Output selected,
            Consumer<CallAudioRoute.Output> choose) {
        // Returns before building anything, so no dialog is attached to an activity window that is
        // going away.
        if (host.isFinishing() || host.isDestroyed()) {
            return;
        }
        final Dialog dialog = new Dialog(host);
        // The title bar is removed because the header built below serves as the title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        RiderStyle.Theme theme = RiderStyle.theme(host);

        LinearLayout panel = new LinearLayout(host);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The same 12dp padding is used for the panel, the title and each row, so they line up.
        int padding = RiderStyle.dp(host, 12);
        panel.setPadding(padding, padding, padding, padding);
        panel.setBackground(RiderStyle.outlined(host, theme.page, 24));

        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(host);
        title.setText(RiderLanguage.t("Ses çıkışı"));
        title.setTextColor(theme.ink);
        title.setTextSize(20);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setPadding(padding, padding, padding, padding);
        header.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        panel.addView(header);

        for (CallAudioRoute.Output output : CallAudioRoute.Output.values()) {
            boolean available = choices.contains(output);
            // Requiring `available` stops a stale selection that is no longer in `choices` from
            // showing a check mark.
            boolean active = available && selected == output;
            LinearLayout row = new LinearLayout(host);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(RiderStyle.dp(host, 56));
            row.setPadding(padding, padding, padding, padding);
            ColorStateList ripple = ColorStateList.valueOf(0x207E44C5);
            GradientDrawable rowBackground = RiderStyle.rounded(
                    host, active ? theme.accentSoft : theme.surface, 14);
            row.setBackground(new RippleDrawable(ripple, rowBackground, null));

            RiderNavIcon icon = new RiderNavIcon(
                    host, output.icon, active ? theme.accent : theme.ink);
            row.addView(icon, new LinearLayout.LayoutParams(
                    RiderStyle.dp(host, 25), RiderStyle.dp(host, 25)));

            TextView label = new TextView(host);
            String text = RiderLanguage.t(output.label);
            // Unavailable rows get a second localized line under the output name.
            if (!available) {
                text += "\n" + RiderLanguage.t("Bağlı cihaz yok");
            }
            label.setText(text);
            label.setTextColor(theme.ink);
            label.setTextSize(15);
            label.setPadding(padding, 0, padding, 0);
            // A zero width with weight 1 lets the label fill the space between the leading icon
            // and the optional check icon.
            row.addView(label, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            if (active) {
                RiderNavIcon check = new RiderNavIcon(host, 32, theme.accent);
                row.addView(check, new LinearLayout.LayoutParams(
                        RiderStyle.dp(host, 23), RiderStyle.dp(host, 23)));
            }
            row.setSelected(active);
            row.setEnabled(available);
            // Disabled rows are drawn at 45% opacity and are not focusable, so keyboard or D-pad
            // users skip them.
            row.setAlpha(available ? 1f : 0.45f);
            row.setFocusable(available);
            if (available) {
                // The dialog is dismissed before `choose` runs, so the callback never works
                // against an open panel.
                row.setOnClickListener(view -> {
                    dialog.dismiss();
                    choose.accept(output);
                });
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = RiderStyle.dp(host, 8);
            panel.addView(row, rowParams);
        }
        RiderPanels.showPanel(host, dialog, panel);
    }

    /**
     * Does nothing when there is no `AudioManager`. `current(audio)` may be null, in which case no
     * row is marked active.
     */
    static void showSystem(Activity host, Consumer<CallAudioRoute.Output> changed) {
        AudioManager audio = host.getSystemService(AudioManager.class);
        if (audio == null) {
            return;
        }
        if (audio.getMode() == AudioManager.MODE_IN_CALL
                || audio.getMode() == AudioManager.MODE_RINGTONE) {
            // Leave the route alone while a call is ringing or active.
            return;
        }
        show(
                host,
                choices(audio),
                current(audio),
                output -> {
                    // On success the route is read again with `current` rather than echoing
                    // `output`, so `changed` gets whatever route is really in effect, which may be
                    // null. `changed` may itself be null.
                    if (select(audio, output)) {
                        if (changed != null) {
                            changed.accept(current(audio));
                        }
                    } else {
                        Toast.makeText(
                                host,
                                RiderLanguage.t("Ses çıkışı değiştirilemedi."),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Maps a device type to an output. SCO, hearing aid and BLE headset all collapse to BLUETOOTH,
     * and any other type, such as a wired headset, gives null and is ignored by callers.
     */
    private static CallAudioRoute.Output type(int type) {
        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            return CallAudioRoute.Output.SPEAKER;
        }
        if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
            return CallAudioRoute.Output.EARPIECE;
        }
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_HEARING_AID
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET) {
            return CallAudioRoute.Output.BLUETOOTH;
        }
        return null;
    }

    /**
     * Collects each distinct output once, in device order, so two Bluetooth devices still give one
     * BLUETOOTH entry. A SecurityException stops the scan and keeps what was gathered so far.
     */
    private static List<CallAudioRoute.Output> choices(AudioManager audio) {
        List<CallAudioRoute.Output> out = new ArrayList<>();
        try {
            // From S on, only devices usable for communication are listed; before S, every output
            // device is.
            AudioDeviceInfo[] devices = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? audio.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0])
                    : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                CallAudioRoute.Output output = type(device.getType());
                if (output != null && !out.contains(output)) {
                    out.add(output);
                }
            }
        } catch (SecurityException ignored) {
        }
        // Before S, SPEAKER is always offered, so the list is never empty there; from S on, it can
        // be.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                && !out.contains(CallAudioRoute.Output.SPEAKER)) {
            out.add(CallAudioRoute.Output.SPEAKER);
        }
        return out;
    }

    /**
     * From S on, the route is the communication device's mapped type, or null when there is none
     * or its type is unmapped. Before S it checks SCO, then the speakerphone, and otherwise
     * assumes EARPIECE if one exists. A SecurityException gives null.
     */
    static CallAudioRoute.Output current(AudioManager audio) {
        if (audio == null) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo device = audio.getCommunicationDevice();
                return device == null ? null : type(device.getType());
            }
            if (audio.isBluetoothScoOn()) {
                return CallAudioRoute.Output.BLUETOOTH;
            }
            if (audio.isSpeakerphoneOn()) {
                return CallAudioRoute.Output.SPEAKER;
            }
            return choices(audio).contains(CallAudioRoute.Output.EARPIECE)
                    ? CallAudioRoute.Output.EARPIECE
                    : null;
        } catch (SecurityException ignored) {
            return null;
        }
    }

    /**
     * The mode and availability are checked again because they can change while the dialog is
     * open.
     */
    private static boolean select(AudioManager audio, CallAudioRoute.Output output) {
        if (audio.getMode() == AudioManager.MODE_IN_CALL
                || audio.getMode() == AudioManager.MODE_RINGTONE
                || !choices(audio).contains(output)) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Uses the first listed device whose type maps to `output` and returns the
                // platform's own success flag; if none matches, it returns false.
                for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                    if (type(device.getType()) == output) {
                        return audio.setCommunicationDevice(device);
                    }
                }
                return false;
            }
            // Before S, true only means the calls were made, not that the route changed. EARPIECE
            // is reached by turning both SCO and the speakerphone off.
            if (output == CallAudioRoute.Output.BLUETOOTH) {
                audio.setSpeakerphoneOn(false);
                audio.startBluetoothSco();
                audio.setBluetoothScoOn(true);
            } else {
                audio.stopBluetoothSco();
                audio.setBluetoothScoOn(false);
                audio.setSpeakerphoneOn(output == CallAudioRoute.Output.SPEAKER);
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
