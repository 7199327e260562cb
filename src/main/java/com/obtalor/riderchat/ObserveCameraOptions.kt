package com.obtalor.riderchat

import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.util.flow

/**
 * Suspends while the calling coroutine lives, and cancelling it stops the refreshes.
 */
internal suspend fun LiveKitManager.observeCameraOptions(track: LocalVideoTrack) {
    // Kamera ayarları değiştikçe video görünümleri yenilenir.
    track::options.flow.collect { videoObserver?.run() }
}
