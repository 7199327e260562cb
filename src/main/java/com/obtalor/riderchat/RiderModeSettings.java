/*
 * Persists rider mode in the private shared preferences file "riderchat_settings". OWNER holds the
 * uid that entered, and the mode counts as active only while that uid equals the current Firebase
 * user. enter stores the owner and turns every flag on, exit removes them all, and both refresh
 * AutomaticPowerSaver. set changes only the four sound flags during an active session.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;

final class RiderModeSettings {
    static final String OWNER = "rider_mode_owner";
    static final String NOISE = "rider_mode_noise";
    static final String DTX = "rider_mode_dtx";
    static final String DYNAMICS = "rider_mode_dynamics";
    static final String RNNOISE = "rider_mode_rnnoise";
    static final String ULTRA = "rider_mode_ultra";

    private RiderModeSettings() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("riderchat_settings", Context.MODE_PRIVATE);
    }

    static boolean active(SharedPreferences prefs) {
        String owner = prefs.getString(OWNER, "");
        // Active requires a stored owner equal to getUid(), so a signed-out user is never active.
        return owner != null && !owner.isEmpty()
                && owner.equals(FirebaseAuth.getInstance().getUid());
    }

    static boolean active(Context context) {
        return active(prefs(context));
    }

    static boolean enabled(Context context, String key) {
        // This parses as (ULTRA && active) || stored value, and a missing key reads true. After
        // exit removes every key, enabled(NOISE) therefore returns true.
        return ULTRA.equals(key) && active(context) || prefs(context).getBoolean(key, true);
    }

    /**
     * A null uid or one that differs from the stored owner wipes all rider settings and returns
     * false. A matching uid keeps them.
     */
    static boolean restore(Context context, String uid) {
        String owner = prefs(context).getString(OWNER, "");
        if (uid == null || !uid.equals(owner)) {
            exit(context);
            return false;
        }
        AutomaticPowerSaver.refresh(context);
        return true;
    }

    static void enter(Context context, String uid) {
        if (uid == null || uid.isEmpty()) return;
        prefs(context).edit()
                .putString(OWNER, uid)
                .putBoolean(NOISE, true)
                .putBoolean(DTX, true)
                .putBoolean(DYNAMICS, true)
                .putBoolean(RNNOISE, true)
                .putBoolean(ULTRA, true)
                .apply();
        AutomaticPowerSaver.refresh(context);
    }

    static void exit(Context context) {
        prefs(context).edit()
                .remove(OWNER)
                .remove(NOISE)
                .remove(DTX)
                .remove(DYNAMICS)
                .remove(RNNOISE)
                .remove(ULTRA)
                .apply();
        AutomaticPowerSaver.refresh(context);
    }

    static void set(Context context, String key, boolean value) {
        // Writes outside an active session, or to OWNER or ULTRA, are silently dropped.
        if (!active(context) || !(NOISE.equals(key) || DTX.equals(key)
                || DYNAMICS.equals(key) || RNNOISE.equals(key))) return;
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
