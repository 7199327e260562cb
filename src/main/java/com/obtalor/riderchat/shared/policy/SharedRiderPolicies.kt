/*
 * Pure functions that turn rider settings, battery and thermal state into string-keyed noise and
 * power modes, bitrates and render delays, and that check rider and message ids; each call is
 * independent and keeps no state.
 */
package com.obtalor.riderchat.shared.policy

import kotlin.jvm.JvmStatic

/**
 * Platform-independent rider/profile policies. */
object SharedRiderPolicies {
    @JvmStatic
    fun effectiveNoiseLevel(riderMode: Boolean, savedProfile: String?): String =
        if (!riderMode && savedProfile == "balanced") "balanced" else "standard"

    // Rider ultra mode, or an automatic low-battery switch (unless charging restores it), forces "ultra".
    @JvmStatic
    fun effectivePowerMode(
        selected: String,
        riderMode: Boolean,
        riderUltra: Boolean,
        automatic: Boolean,
        threshold: Int,
        level: Int,
        scale: Int,
        charging: Boolean,
        restoreOnCharge: Boolean,
    ): String = when {
        riderMode && riderUltra -> "ultra"
        // Compares level/scale with the threshold percentage by cross-multiplying in Long, so no
        // integer division or overflow occurs; e.g. level 15, scale 100, threshold 20 gives 1500
        // <= 2000, so ultra. A negative level or a zero scale skips the switch.
        automatic && level >= 0 && scale > 0 &&
            level * 100L <= threshold.toLong() * scale &&
            !(charging && restoreOnCharge) -> "ultra"
        else -> selected
    }

    @JvmStatic
    fun audioBitrate(highQuality: Boolean): Int = if (highQuality) 48_000 else 32_000

    @JvmStatic
    fun renderDelayMs(mode: String, severeThermal: Boolean): Long {
        val base = when (mode) {
            "ultra" -> 180L
            "power" -> 90L
            else -> 45L
        }
        // Severe thermal state raises the delay to at least 240 ms, e.g. "power" goes from 90 to
        // 240, while any mode already above 240 would be kept.
        return if (severeThermal) maxOf(base, 240L) else base
    }

    @JvmStatic
    fun validRiderId(id: String?): Boolean = id != null && id.matches(Regex("[a-z0-9_]{4,20}"))

    @JvmStatic
    fun normalizeRiderId(value: String): String = value.trim().lowercase().removePrefix("@")

    /** Message ids must be exactly 20 alphanumeric characters. */
    @JvmStatic
    fun validMessageId(id: String?): Boolean = id != null && id.matches(Regex("[A-Za-z0-9]{20}"))
}
