// Stand-in for io.livekit.android.room.Room (LiveKit Android SDK): connects to nothing remote.
// connect() takes the local participant's identity from the access token (a JWT whose "sub" claim
// names the user, as LiveKit tokens do); the room keeps its publish and capture settings, its local
// participant and tracks, and posts its events. No one else joins, so there are no remote
// participants and no active speakers.
package io.livekit.android.room

import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.VideoTrackPublishDefaults
import java.util.Base64
import org.json.JSONObject

class Room internal constructor() {
    val events = EventListenable<RoomEvent>()
    val localParticipant = LocalParticipant(this)
    var audioTrackPublishDefaults = AudioTrackPublishDefaults()
    var videoTrackCaptureDefaults = LocalVideoTrackOptions()
    var videoTrackPublishDefaults = VideoTrackPublishDefaults()
    var adaptiveStream = false
    var dynacast = false
    val activeSpeakers: List<Participant> = emptyList()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> = emptyMap()

    suspend fun connect(url: String, token: String) {
        val payload = token.split('.').getOrNull(1) ?: throw IllegalArgumentException("invalid token")
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(payload)))
        localParticipant.identity = Participant.Identity(claims.getString("sub"))
    }

    fun initVideoRenderer(renderer: TextureViewRenderer) {
        renderer.initialized = true
    }

    /** Unpublishes the local tracks and posts Disconnected. */
    fun disconnect() {
        localParticipant.trackPublications.values.toList()
            .forEach { publication -> publication.track?.let { localParticipant.unpublishTrack(it) } }
        events.post(RoomEvent.Disconnected())
    }

    /** Nothing native is held, so there is nothing more to free after disconnect(). */
    fun release() = Unit
}
