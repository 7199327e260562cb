/*
 * Decides whether the native capture engine is selected and may run. The selection is stored as
 * the super-admin uid in shared preferences, so it holds only while that same account is signed in
 * and the native library is loaded. active adds the noise settings of the current mode, and level
 * reports the noise level in effect.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;

final class RiderIntelligentSettings {
    static final String LEVEL = "rider_intelligent_experimental";
    private static final String KEY = "intelligent_audio_superadmin_uid";

    private RiderIntelligentSettings() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("riderchat_settings", Context.MODE_PRIVATE);
    }

    /**
     * Returns null if FirebaseAuth throws.
     */
    static String uid() {
        try {
            return FirebaseAuth.getInstance().getUid();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean owner() {
        return MainActivity.isSuperAdminAccount(uid());
    }

    static boolean selectable() {
        return owner() && RiderIntelligentNative.AVAILABLE;
    }

    /**
     * The stored uid must match the current one, so another signed-in account sees the engine as
     * unselected without the stored value being cleared.
     */
    static boolean selected(Context context) {
        String uid = uid();
        return MainActivity.isSuperAdminAccount(uid) && RiderIntelligentNative.AVAILABLE
                && uid.equals(prefs(context).getString(KEY, ""));
    }

    /**
     * Enabling is ignored when the library is missing; disabling works whenever the caller is
     * super admin.
     */
    static void select(Context context, boolean enabled) {
        String uid = uid();
        if (!MainActivity.isSuperAdminAccount(uid)) return;
        if (enabled && !RiderIntelligentNative.AVAILABLE) return;
        if (enabled) prefs(context).edit().putString(KEY, uid).apply();
        else prefs(context).edit().remove(KEY).apply();
    }

    /**
     * Passes allowed the relevant switch, rider noise in rider mode and the general filter
     * otherwise, both defaulting to true. It also passes whether AI mode counts as on: always in
     * rider mode, otherwise unless the call or room mode is off, which defaults to balanced.
     */
    static boolean active(Context context, boolean privateCall) {
        if (!selected(context)) return false;
        SharedPreferences prefs = prefs(context);
        boolean rider = RiderModeSettings.active(prefs);
        return RiderIntelligentAccess.allowed(owner(), true, true,
                prefs.getBoolean(rider ? "rider_mode_noise" : "microphone_noise_filter", true),
                rider || !"off".equals(prefs.getString(privateCall
                        ? "private_call_ai_noise_mode" : "ai_noise_mode", "balanced")));
    }

    /**
     * Advanced selection takes precedence over the native engine, which takes precedence over the
     * classic filter's own level.
     */
    static String level(Context context) {
        return RiderAdvancedSettings.selected(context) ? "rider_rnnoise_advenced"
                : selected(context)
                ? LEVEL : MicrophoneNoiseFilter.noiseLevel(context);
    }
}
