/*
 * Brings the local participant's camera in line with manager.cameraRequested, repeating the toggle
 * until the request stops changing during it. Each pass may create the default video track and
 * park it in manager.cameraPublishing, calls setCameraEnabled, and on success swaps the
 * camera-options observer job. Shared manager state is cleared on failure and in cleanup only
 * while attempt equals manager.generation, so a superseded task leaves a newer task's state alone.
 * The optional report callback gets true once the state settles, or false on failure for the
 * current attempt.
 */
package com.obtalor.riderchat

import android.util.Log
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException
import java.util.function.Consumer
import kotlinx.coroutines.launch

class CameraEnabledTask(
    private val currentRoom: Room,
    private val manager: LiveKitManager,
    private val report: Consumer<Boolean>?,
    private val attempt: Int
) {
    suspend fun run() {
        try {
            val participant = currentRoom.localParticipant
            var desired: Boolean
            var changed: Boolean
            // The requested state may change while the camera is being toggled; repeat until it settles.
            do {
                desired = manager.cameraRequested
                if (desired) {
                    // The track is parked here so the options observer launched after a successful
                    // enable can read it.
                    manager.cameraPublishing = participant.getOrCreateDefaultVideoTrack()
                }
                changed = participant.setCameraEnabled(desired)
                // A false result means the toggle failed; while this attempt is current, the request is
                // cleared and failure is reported.
                if (!changed) {
                    if (attempt == manager.generation) {
                        manager.stopPendingCamera()
                        manager.cameraRequested = false
                        report?.accept(false)
                    }
                    return
                }

                // The previous observer is cancelled before any new one starts, so at most one job
                // observes camera options.
                manager.cameraOptionsJob?.cancel()
                if (desired) {
                    // This relies on cameraPublishing having been set earlier in the same pass; if
                    // it is null, the IllegalStateException is handled by the generic catch.
                    val track = checkNotNull(manager.cameraPublishing)
                    manager.cameraOptionsJob = manager.scope.launch {
                        manager.observeCameraOptions(track)
                    }
                }
                manager.cameraPublishing = null
            } while (manager.cameraRequested != desired)
            report?.accept(true)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (attempt == manager.generation) {
                manager.cameraRequested = false
                manager.stopPendingCamera()
                Log.w("RiderChat", "Kamera durumu değiştirilemedi", error)
                report?.accept(false)
            }
        } finally {
            // Only the current attempt clears cameraJob and notifies videoObserver.
            if (attempt == manager.generation) {
                manager.cameraPublishing = null
                manager.cameraJob = null
                manager.videoObserver?.run()
            }
        }
    }

}
