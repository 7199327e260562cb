/*
 * Routes each event of one room's flow to the session until the generation moves on. Disconnects
 * end the session, and changes in the local participant's connection quality drive video quality.
 * Remote video is unsubscribed when receiving is off, and subscribed audio gets its per-listener
 * volume. Participant and mute changes reach the callback and refresh video views through
 * videoObserver.
 */
package com.obtalor.riderchat

import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

internal suspend fun LiveKitManager.collectRoomEvents(
    attempt: Int,
    newRoom: Room,
    callback: LiveKitManager.Callback,
    listenerUid: String
) {
    newRoom.events.collect { roomEvent ->
        // Eski olaylar UI'a karışıp yeni oturumu iptal ettiremez.
        if (attempt != generation) return@collect
        when (roomEvent) {
            is RoomEvent.Disconnected -> if (connected) {
                disconnect(); callback.onDisconnected()
            }
            is RoomEvent.ConnectionQualityChanged -> if (videoCapable &&
                roomEvent.participant == newRoom.localParticipant
            ) when (roomEvent.quality) {
                ConnectionQuality.POOR, ConnectionQuality.LOST -> adjustVideoQuality(newRoom, true)
                ConnectionQuality.EXCELLENT, ConnectionQuality.GOOD -> adjustVideoQuality(
                    newRoom,
                    connectionSettings.getBoolean("power_saver", true)
                )
                // Diğer durumlarda kalite değişmez.
                else -> Unit
            }
            is RoomEvent.TrackPublished -> if (videoCapable && !receiveVideo &&
                roomEvent.publication.kind == Track.Kind.VIDEO
            ) {
                (roomEvent.publication as? RemoteTrackPublication)?.setSubscribed(false)
            }
            is RoomEvent.TrackSubscribed -> {
                // The identity may be null and is passed to outputVolume as it is, together with
                // listenerUid.
                val identity = roomEvent.participant.identity?.value
                applyRemoteAudio(roomEvent.publication, outputVolume(listenerUid, identity))
                if (roomEvent.track is VideoTrack) {
                    // Repeats the TrackPublished unsubscribe for video that still got subscribed
                    // while receiving is off.
                    if (videoCapable && !receiveVideo) {
                        (roomEvent.publication as? RemoteTrackPublication)?.setSubscribed(false)
                    }
                    // Views are refreshed for every video subscription, even one that was just
                    // unsubscribed.
                    videoObserver?.run()
                }
            }
            is RoomEvent.ActiveSpeakersChanged -> scheduleSpeakerIndicators()
            is RoomEvent.ParticipantConnected -> {
                // Join and leave callbacks fire only while connected, but the video refresh runs
                // regardless.
                if (connected) callback.onParticipantJoined()
                videoObserver?.run()
            }
            is RoomEvent.ParticipantDisconnected -> {
                if (connected) callback.onParticipantLeft()
                videoObserver?.run()
            }
            // Yerel mikrofon uzaktan susturulduğunda bildirilir.
            is RoomEvent.TrackMuted -> {
                // Only the local microphone triggers onRemoteMuted; other mutes just refresh the
                // views.
                if (roomEvent.participant == newRoom.localParticipant &&
                    roomEvent.publication.source == Track.Source.MICROPHONE
                ) callback.onRemoteMuted()
                videoObserver?.run()
            }
            is RoomEvent.TrackUnmuted, is RoomEvent.TrackUnsubscribed,
            is RoomEvent.TrackUnpublished, is RoomEvent.Reconnected ->
                videoObserver?.run()
            else -> Unit
        }
    }
}
