/*
 * Turns battery, mode and thermal inputs into a power level, "ultra", "power" or the selected
 * value, and that level into delays, durations and a bitrate. Every method is static and keeps no
 * state. Any level other than "ultra" or "power" gets the normal values.
 */
package com.obtalor.riderchat;

/** Pure power-saving and thermal decisions. */
final class RiderPowerPolicy {
    private RiderPowerPolicy() {}

    /**
     * Rider mode with ultra gives "ultra". Otherwise the automatic low-battery check applies: with
     * battery 15, scale 100 and threshold 20, 1500 ≤ 2000 gives "ultra" unless the device is
     * charging and restoreOnCharge is set. The long arithmetic avoids int overflow, and a negative
     * battery or zero scale keeps the selected level.
     */
    static String effective(String selected, boolean riderMode,
            boolean ultraMode, boolean automatic, int threshold, int battery,
            int scale, boolean charging, boolean restoreOnCharge) {
        if (riderMode && ultraMode) return "ultra";
        boolean low = automatic && battery >= 0 && scale > 0
                && (long) battery * 100L <= (long) threshold * scale
                && !(charging && restoreOnCharge);
        return low ? "ultra" : selected;
    }

    static int audioBitrate(boolean highQuality) {
        return highQuality ? 48_000 : 32_000;
    }

    static long renderDelay(String effectivePower) {
        return "ultra".equals(effectivePower) ? 180L
                : "power".equals(effectivePower) ? 90L : 45L;
    }

    static long renderDelay(String effectivePower, boolean severeThermal) {
        long delay = renderDelay(effectivePower);
        // A severe thermal state raises the delay to at least 240ms.
        return severeThermal ? Math.max(delay, 240L) : delay;
    }

    static long idleSnapshotDelay(String effectivePower,
            boolean severeThermal) {
        return severeThermal || "ultra".equals(effectivePower)
                ? 10_000L : "power".equals(effectivePower)
                ? 30_000L : 60_000L;
    }

    static long heartbeatDelay(String effectivePower) {
        return "ultra".equals(effectivePower)
                ? 90_000L : 60_000L;
    }

    static long navigationDuration(String effectivePower,
            boolean riderMode, boolean severeThermal,
            boolean animationsEnabled) {
        return riderMode || severeThermal || !animationsEnabled
                || "ultra".equals(effectivePower) ? 0L
                : "power".equals(effectivePower) ? 120L : 160L;
    }

    static long socketIdleGrace(String effectivePower,
            boolean visible, boolean riderMode) {
        // The grace period applies only to a visible screen outside rider mode and ultra; in every
        // other case it is 0.
        return visible && !riderMode
                && !"ultra".equals(effectivePower)
                ? ("power".equals(effectivePower)
                ? 750L : 1_200L) : 0L;
    }
}
