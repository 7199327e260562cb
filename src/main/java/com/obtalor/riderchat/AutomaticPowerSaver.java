/*
 * Keeps one process-wide listener on battery broadcasts and turns the user's chosen power mode
 * into an "effective" mode, which it stores in the shared settings file. Other code reads that
 * mode through the static getters. The first start builds the instance, moves old settings keys
 * into the new layout once, and registers the receiver. After that, every battery broadcast, every
 * start or refresh, and every select recomputes the mode with RiderPowerPolicy. The inputs are the
 * selected mode, the rider mode, the auto flag, the threshold, the charge level and the charging
 * state. applyEffective writes the result back only when it differs from what is stored.
 */
package com.obtalor.riderchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

final class AutomaticPowerSaver {
    static final String FILE = "riderchat_settings";
    static final String MODE_KEY = "rider_power_mode";
    static final String BALANCED = "balanced";
    static final String POWER = "power";
    static final String ULTRA = "ultra";

    /**
     * Created lazily under the class lock in start, always from the application context, so the
     * registered receiver is not tied to a short-lived component.
     */
    private static AutomaticPowerSaver instance;
    private final Context app;
    private final SharedPreferences prefs;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) update(intent);
        }
    };

    private AutomaticPowerSaver(Context context) {
        app = context;
        prefs = app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // This migration runs only while MODE_KEY is absent. Old manual=false becomes BALANCED,
        // and a missing or true flag becomes POWER. An old threshold is clamped to 20..40 (15
        // becomes 20, 55 becomes 40), and a missing one becomes 20.
        if (!prefs.contains(MODE_KEY)) {
            String mode = prefs.contains("power_saver_manual") && !prefs.getBoolean("power_saver_manual", true)
                    ? BALANCED : POWER;
            SharedPreferences.Editor editor = prefs.edit().putString(MODE_KEY, mode);
            if (prefs.contains("power_saver_threshold")) {
                editor.putInt("power_saver_threshold",
                        Math.max(20, Math.min(40, prefs.getInt("power_saver_threshold", 20))));
            } else {
                editor.putInt("power_saver_threshold", 20);
            }
            editor.apply();
        }
        app.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Repeated calls are harmless. Only the first call constructs and registers, and every call
     * re-evaluates right away from the current battery state.
     */
    static synchronized void start(Context context) {
        if (instance == null) instance = new AutomaticPowerSaver(context.getApplicationContext());
        instance.refresh();
    }

    static synchronized void refresh(Context context) {
        start(context);
    }

    static String selected(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getString(MODE_KEY, POWER);
    }

    /**
     * Until applyEffective has stored a value, this falls back to the selected mode, which itself
     * defaults to POWER.
     */
    static String effective(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return prefs.getString("rider_power_effective", selected(context));
    }

    static long renderDelay(Context context) {
        return RiderPowerPolicy.renderDelay(effective(context), RiderThermal.severe());
    }

    static boolean ultra(Context context) {
        return ULTRA.equals(effective(context));
    }

    /**
     * True for POWER, ULTRA and any other stored string, since only BALANCED counts as not saving.
     */
    static boolean saving(Context context) {
        return !BALANCED.equals(effective(context));
    }

    static void select(Context context, String mode) {
        // Unknown mode strings are ignored without feedback. A valid one is stored and then
        // applied at once, creating the instance if needed.
        if (!BALANCED.equals(mode) && !POWER.equals(mode) && !ULTRA.equals(mode)) return;
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putString(MODE_KEY, mode).apply();
        refresh(context);
    }

    private void refresh() {
        // With a null receiver this only returns the last battery broadcast, which can be null,
        // and registers nothing.
        Intent intent = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) update(intent);
        else applySelected();
    }

    private void applySelected() {
        applyEffective(RiderPowerPolicy.effective(selected(app), RiderModeSettings.active(prefs),
                true, false, 20, -1, -1, false, true));
    }

    private void update(Intent intent) {
        String selected = selected(app);
        boolean auto = prefs.getBoolean("power_saver_auto", true);
        // The stored threshold is clamped again on every read: 10 becomes 20 and 45 becomes 40.
        int threshold = Math.max(20, Math.min(40,
                prefs.getInt("power_saver_threshold", 20)));
        boolean restore = prefs.getBoolean("power_saver_restore_charging", true);
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Only CHARGING and FULL count as charging here. Unknown or missing status counts as not
        // charging.
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        String effective = RiderPowerPolicy.effective(selected, RiderModeSettings.active(prefs),
                true, auto, threshold, level, scale, charging, restore);
        applyEffective(effective);
    }

    private void applyEffective(String effective) {
        // power_saver mirrors "not BALANCED" and ultra_power_saver mirrors "ULTRA". For example,
        // "ultra" stores true and true, and "balanced" stores false and false. All three keys are
        // rewritten together whenever any one of them disagrees.
        if (!effective.equals(prefs.getString("rider_power_effective", ""))
                || prefs.getBoolean("power_saver", false) != !BALANCED.equals(effective)
                || prefs.getBoolean("ultra_power_saver", false) != ULTRA.equals(effective)) {
            prefs.edit().putString("rider_power_effective", effective)
                    .putBoolean("power_saver", !BALANCED.equals(effective))
                    .putBoolean("ultra_power_saver", ULTRA.equals(effective)).apply();
        }
    }
}
