/*
 * Waits, then sets lowVideoQuality and reapplies video defaults for the room. If the camera is
 * enabled and no camera job is active, it also restarts the camera track with captureSize().
 * Restart failures are only logged.
 */
package com.obtalor.riderchat

import android.util.Log
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.delay

internal suspend fun LiveKitManager.adjustVideoQuality(
    reduce: Boolean,
    target: Room
) {
    // Hızlı düşür, seçili ayar dolayısıyla ihtiyat dolunca sakin yükselt.
    delay(if (reduce) 2000L else 9000L)
    // A delay of up to nine seconds can outlast a room change, so a request for a room that is no
    // longer current is dropped before any state changes.
    if (room != target) return
    lowVideoQuality = reduce
    setVideoDefaults(target)
    val publication = target.localParticipant.getTrackPublication(Track.Source.CAMERA)
    val track = (publication?.track as? LocalVideoTrack).takeIf { isCameraEnabled() } ?: return
    // Kamera işlemi sürerken yeniden başlatma yapılmaz.
    if (cameraJob?.isActive == true) return
    try {
        track.restartTrack(track.options.copy(captureParams = captureSize()))
    } catch (error: RuntimeException) {
        Log.w("RiderChat", "Video kalitesi değiştirilemedi", error)
    }
}
