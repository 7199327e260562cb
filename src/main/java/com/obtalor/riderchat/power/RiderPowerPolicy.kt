package com.obtalor.riderchat.power

/**
 * Polling hızı ve realtime dinleyicilerin ne zaman açık kalacağı için güç kararları.
 *
 * Saf mantık (Android Context'i yok).
 */
object RiderPowerPolicy {

    const val FOREGROUND_POLL_MS = 5_000L
    const val BACKGROUND_POLL_MS = 30_000L

    /** Düşük-güç modu için daha yavaş taban. */
    const val LOW_BATTERY_POLL_MS = 45_000L

    const val PRESENCE_HEARTBEAT_MS = 25_000L

    /**
     * Polling aralığını seçer.
     *
     * Aktif bir LiveKit sesli odası hiçbir zaman yavaşlatılmaz; odada değilken
     * düşük-güç modu en yavaş aralığı, arka plan ise arka plan aralığını seçer.
     */
    fun recommendedPollIntervalMs(
        isAppInForeground: Boolean,
        isInActiveVoiceRoom: Boolean,
        isLowPowerMode: Boolean,
    ): Long = when {
        // Low-power mode outranks the foreground only outside a voice room. A foreground app in
        // low-power mode polls every 45 s.
        isLowPowerMode && !isInActiveVoiceRoom -> LOW_BATTERY_POLL_MS
        // An active room keeps the 5 s rate even in the background.
        isAppInForeground || isInActiveVoiceRoom -> FOREGROUND_POLL_MS
        else -> BACKGROUND_POLL_MS
    }

    /**
     * Realtime dinleyiciler yalnız iki durumda aktif kalır:
     *
     *  - uygulama ön planda, VEYA
     *  - kullanıcı aktif bir LiveKit sesli odasında.
     */
    fun shouldKeepRealtimeListenersActive(
        isAppInForeground: Boolean,
        isInActiveVoiceRoom: Boolean,
    ): Boolean = isAppInForeground || isInActiveVoiceRoom
}
