/*
 * Maps riding speed and intercom use to a noise filter profile; 70 km/h or more always gives
 * DEEPFILTER_AI, while intercom alone lifts slow rides to wind filtering.
 */
package com.obtalor.riderchat.shared.policy

object RiderCorePolicy {
    const val SAMPLE_RATE_HZ = 48_000
    const val RNNOISE_FRAME_SIZE = 480

    fun recommendedModeForSpeed(
        speedKmh: Float,
        isBluetoothIntercom: Boolean
    ): NoiseFilterMode {
        return when {
            speedKmh >= 70f -> NoiseFilterMode.DEEPFILTER_AI
            speedKmh >= 30f || isBluetoothIntercom -> NoiseFilterMode.RNNOISE_WIND_PLUS
            else -> NoiseFilterMode.RNNOISE_STANDARD
        }
    }
}
