package com.obtalor.riderchat.shared.policy

// Noise filter profiles, ordered by filtering strength.
enum class NoiseFilterMode(val level: Int) {
    /**
     * OFF is level 0; RiderCorePolicy never recommends it.
     */
    OFF(0),
    RNNOISE_STANDARD(1),
    RNNOISE_WIND_PLUS(2),
    DEEPFILTER_AI(3)
}
