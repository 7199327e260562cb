// Stand-in for io.livekit.android.room.participant (LiveKit Android SDK): the local participant,
// whose microphone and camera publications are kept here without opening a device and announced to
// the room (no media is sent), and the remote participants, the others in the room, kept by Room.
package io.livekit.android.room.participant

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.UUID

abstract class Participant internal constructor(identity: Identity?) {
    @JvmInline
    value class Identity(val value: String)

    var identity: Identity? = identity
        internal set
    internal val publications = LinkedHashMap<String, TrackPublication>()
    val trackPublications: Map<String, TrackPublication> get() = publications
    var isSpeaking = false
        internal set

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        publications.values.firstOrNull { it.source == source }
}

class RemoteParticipant internal constructor(identity: Identity) : Participant(identity)

class LocalParticipant internal constructor(private val room: Room) : Participant(null) {
    var audioTrackCaptureDefaults = LocalAudioTrackOptions()
    private var defaultAudioTrack: LocalAudioTrack? = null
    private var defaultVideoTrack: LocalVideoTrack? = null

    fun getOrCreateDefaultAudioTrack(): LocalAudioTrack =
        defaultAudioTrack ?: LocalAudioTrack("microphone", audioTrackCaptureDefaults)
            .also { defaultAudioTrack = it }

    fun getOrCreateDefaultVideoTrack(): LocalVideoTrack =
        defaultVideoTrack ?: LocalVideoTrack("camera", room.videoTrackCaptureDefaults)
            .also { defaultVideoTrack = it }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean =
        setTrackEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean =
        setTrackEnabled(Track.Source.CAMERA, enabled)

    /**
     * An existing publication is muted or unmuted (the camera also stops or restarts capture);
     * enabling without one publishes the default track of that source.
     */
    private fun setTrackEnabled(source: Track.Source, enabled: Boolean): Boolean {
        val existing = getTrackPublication(source)
        if (existing != null) {
            existing.muted = !enabled
            publications.entries.first { it.value === existing }.let { room.send("mute", it.key, source, !enabled) }
            (existing.track as? LocalAudioTrack)?.capturing = enabled
            (existing.track as? LocalVideoTrack)?.let { if (enabled) it.startCapture() else it.stopCapture() }
        } else if (enabled) {
            val track = if (source == Track.Source.CAMERA) {
                getOrCreateDefaultVideoTrack().also { it.startCapture() }
            } else {
                getOrCreateDefaultAudioTrack().also { it.capturing = true }
            }
            val publication = TrackPublication(track, source)
            val sid = "TR_" + UUID.randomUUID()
            publications[sid] = publication
            room.send("publish", sid, source, false)
            room.events.post(RoomEvent.TrackPublished(publication, this))
        }
        return true
    }

    /** Removes the track's publication; a default track unpublished is created anew next time. */
    fun unpublishTrack(track: Track, stopOnUnpublish: Boolean = true) {
        val entry = publications.entries.firstOrNull { it.value.track === track } ?: return
        publications.remove(entry.key)
        room.send("unpublish", entry.key, entry.value.source, entry.value.muted)
        if (stopOnUnpublish) (track as? LocalVideoTrack)?.stopCapture()
        (track as? LocalAudioTrack)?.capturing = false
        if (track === defaultAudioTrack) defaultAudioTrack = null
        if (track === defaultVideoTrack) defaultVideoTrack = null
        room.events.post(RoomEvent.TrackUnpublished(entry.value, this))
    }
}

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }
