// Stand-in for io.livekit.android.events (LiveKit Android SDK): the room's event stream and its
// events: what its own participant publishes, what the others in the room do (see Room), and its
// disconnect.
package io.livekit.android.events

import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow

class EventListenable<T> internal constructor() {
    internal val events = MutableSharedFlow<T>(extraBufferCapacity = 64)

    internal fun post(event: T) {
        events.tryEmit(event)
    }
}

/** Runs [action] for each event posted from now on, until the calling coroutine is cancelled. */
suspend fun <T> EventListenable<T>.collect(action: suspend (T) -> Unit) {
    events.collect { action(it) }
}

sealed class RoomEvent {
    class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantDisconnected(val participant: RemoteParticipant) : RoomEvent()
    class TrackMuted(val participant: Participant, val publication: TrackPublication) : RoomEvent()
    class TrackUnmuted(val participant: Participant, val publication: TrackPublication) : RoomEvent()
    class TrackPublished(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    class TrackUnpublished(val publication: TrackPublication, val participant: Participant) : RoomEvent()
    class TrackSubscribed(
        val track: Track,
        val publication: TrackPublication,
        val participant: RemoteParticipant,
    ) : RoomEvent()
    class TrackUnsubscribed(
        val track: Track,
        val publication: TrackPublication,
        val participant: RemoteParticipant,
    ) : RoomEvent()
    class ActiveSpeakersChanged(val speakers: List<Participant>) : RoomEvent()
    class ConnectionQualityChanged(val participant: Participant, val quality: ConnectionQuality) : RoomEvent()
    class Reconnected : RoomEvent()
    class Disconnected : RoomEvent()
}
