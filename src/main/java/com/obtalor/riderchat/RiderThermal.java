/*
 * Watches device thermal status through PowerManager, which needs API 29 or later, and holds back
 * work until the device drops below THERMAL_STATUS_SEVERE. start() registers a lasting listener
 * that keeps the shared severe flag current, while hot() queries the status directly each time.
 * afterCooling() either runs work at once or registers a one-shot listener, and it returns a
 * canceller. repaintAfterCooling() ties that canceller to the view being detached.
 */
package com.obtalor.riderchat;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;

import java.util.function.BooleanSupplier;

final class RiderThermal {
    /**
     * Volatile because the main-executor listener writes it while callers on any thread may read
     * it.
     */
    private static volatile boolean severe;

    private RiderThermal() {}

    static boolean severe() { return severe; }

    static void start(Context context) {
        // Below API 29 there is no thermal API, so the flag stays false.
        if (Build.VERSION.SDK_INT < 29) return;
        PowerManager power = context.getSystemService(PowerManager.class);
        if (power == null) return;
        try {
            // Registering before reading the current status means a change between the two steps
            // is not lost. This listener is never removed.
            power.addThermalStatusListener(context.getMainExecutor(),
                    status -> severe = status >= PowerManager.THERMAL_STATUS_SEVERE);
            severe = power.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_SEVERE;
        } catch (RuntimeException unavailable) {
            Log.w("RiderThermal", "Thermal status unavailable", unavailable);
        }
    }

    static boolean hot(Activity activity) {
        if (Build.VERSION.SDK_INT < 29) return false;
        PowerManager power = activity.getSystemService(PowerManager.class);
        return power != null && power.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_SEVERE;
    }

    /**
     * The current supplier is checked at the moment work would run, so stale work is skipped. The
     * returned runnable is a no-op when nothing was registered.
     */
    static Runnable afterCooling(Activity activity, BooleanSupplier current, Runnable work) {
        if (!hot(activity)) {
            if (current.getAsBoolean()) work.run();
            return () -> {};
        }
        PowerManager power = activity.getSystemService(PowerManager.class);
        if (power == null) return () -> {};
        PowerManager.OnThermalStatusChangedListener listener = new PowerManager.OnThermalStatusChangedListener() {
            @Override public void onThermalStatusChanged(int status) {
                // Updates still at or above SEVERE are ignored. The first cooler update
                // unregisters the listener before running work, so work runs at most once.
                if (status >= PowerManager.THERMAL_STATUS_SEVERE) return;
                power.removeThermalStatusListener(this);
                if (current.getAsBoolean()) work.run();
            }
        };
        power.addThermalStatusListener(activity.getMainExecutor(), listener);
        return () -> power.removeThermalStatusListener(listener);
    }

    static void repaintAfterCooling(Activity activity, View view) {
        if (!hot(activity)) return;
        // A one-slot array lets the detach listener reach the canceller, which is only assigned
        // after the listener is created.
        Runnable[] cancel = new Runnable[]{null};
        View.OnAttachStateChangeListener cleanup =
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View attached) {}

                    // Detaching cancels the pending repaint and unregisters this listener.
                    @Override public void onViewDetachedFromWindow(View detached) {
                        if (cancel[0] != null) cancel[0].run();
                        detached.removeOnAttachStateChangeListener(this);
                    }
                };
        view.addOnAttachStateChangeListener(cleanup);
        // Attachment is the gate, so a detached view is not invalidated. The work also removes the
        // detach listener once it fires.
        cancel[0] = afterCooling(activity, view::isAttachedToWindow, () -> {
            view.removeOnAttachStateChangeListener(cleanup);
            view.invalidate();
        });
    }
}
