/*
 * Turns the advanced microphone path on or off per account by storing the uid of the account that
 * enabled it. The path counts as selected only while the current uid matches that stored value, so
 * switching accounts turns it off. active() also requires the general noise-filter preference, and
 * while rider mode is active it requires the rider-mode noise preference too; both preferences
 * default to true.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.content.SharedPreferences;

/** Account-scoped selector for the advanced microphone cleanup path. */
final class RiderAdvancedSettings {
    private static final String KEY = "rnnoise_advenced_uid";
    private RiderAdvancedSettings() {}

    static boolean selected(Context context) {
        String uid = RiderIntelligentSettings.uid();
        return uid != null && uid.equals(RiderIntelligentSettings.prefs(context).getString(KEY, ""));
    }

    static void select(Context context, boolean enabled) {
        String uid = RiderIntelligentSettings.uid();
        SharedPreferences.Editor edit = RiderIntelligentSettings.prefs(context).edit();
        // Disabling, or enabling with no signed-in uid, removes the key, so selected() is false.
        if (enabled && uid != null) edit.putString(KEY, uid); else edit.remove(KEY);
        edit.apply();
    }

    static boolean active(Context context) {
        SharedPreferences prefs = RiderIntelligentSettings.prefs(context);
        return selected(context) && prefs.getBoolean("microphone_noise_filter", true)
                && (!RiderModeSettings.active(prefs) || prefs.getBoolean("rider_mode_noise", true));
    }
}
