// Stand-in for io.livekit.android.room.Room (LiveKit Android SDK): joins the media room table of the
// server replacement, with no media. connect() takes the local participant's identity from the
// access token (a JWT whose "sub" claim names the user, as LiveKit tokens do) and opens WSS
// <serverUrl>/rtc?access_token=… (sent to riderchat.server when that is set, as the app's own
// clients are). The others in the room become remote participants; their publishing, unpublishing,
// muting and speaking, and their leaving, arrive as the room's events; the local participant's
// publications reach them the same way. No audio or video frames are sent or received.
package io.livekit.android.room

import android.os.Handler
import android.os.Looper
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrackPublishDefaults
import java.io.IOException
import java.util.Base64
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class Room internal constructor() {
    val events = EventListenable<RoomEvent>()
    val localParticipant = LocalParticipant(this)
    var audioTrackPublishDefaults = AudioTrackPublishDefaults()
    var videoTrackCaptureDefaults = LocalVideoTrackOptions()
    var videoTrackPublishDefaults = VideoTrackPublishDefaults()
    var adaptiveStream = false
    var dynacast = false
    var activeSpeakers: List<Participant> = emptyList()
        private set
    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remotes

    /** The open connection to the room table; messages are handled on the main thread. */
    private var socket: WebSocket? = null
    private val main = Handler(Looper.getMainLooper())

    suspend fun connect(url: String, token: String) {
        val payload = token.split('.').getOrNull(1) ?: throw IllegalArgumentException("invalid token")
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(payload)))
        localParticipant.identity = Participant.Identity(claims.getString("sub"))
        val named = (url.trimEnd('/') + "/rtc").replaceFirst("wss://", "https://").toHttpUrl()
        val server = System.getProperty("riderchat.server")?.toHttpUrl()
        val target = named.newBuilder().addQueryParameter("access_token", token).apply {
            if (server != null) scheme(server.scheme).host(server.host).port(server.port)
        }.build()
        suspendCancellableCoroutine { joined ->
            val opened = client.newWebSocket(
                Request.Builder().url(target).header("X-Rider-Host", named.host).build(),
                object : WebSocketListener() {
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        main.post { if (socket === webSocket) receive(JSONObject(text), joined) }
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(1000, null)
                        main.post { lost(webSocket, joined, reason) }
                    }

                    override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
                        main.post { lost(webSocket, joined, "could not join the room (${response?.code ?: error})") }
                    }
                },
            )
            socket = opened
            joined.invokeOnCancellation { opened.cancel() }
        }
    }

    fun initVideoRenderer(renderer: TextureViewRenderer) {
        renderer.initialized = true
    }

    /** Unpublishes the local tracks, leaves the room and posts Disconnected. */
    fun disconnect() {
        localParticipant.trackPublications.values.toList()
            .forEach { publication -> publication.track?.let { localParticipant.unpublishTrack(it) } }
        socket?.close(1000, null)
        socket = null
        remotes.clear()
        activeSpeakers = emptyList()
        events.post(RoomEvent.Disconnected())
    }

    /** Nothing native is held, so there is nothing more to free after disconnect(). */
    fun release() = Unit

    /** Tells the others in the room about a local publication ("publish", "unpublish", "mute"). */
    internal fun send(type: String, sid: String, source: Track.Source, muted: Boolean) {
        socket?.send(
            JSONObject().put("type", type).put("sid", sid).put("source", source.name).put("muted", muted).toString(),
        )
    }

    private fun receive(message: JSONObject, joined: CancellableContinuation<Unit>) {
        val identity = Participant.Identity(message.optString("identity"))
        val participant = remotes[identity]
        when (message.optString("type")) {
            "joined" -> {
                val present = message.getJSONArray("participants")
                for (i in 0 until present.length()) arrive(present.getJSONObject(i), false)
                localParticipant.trackPublications.forEach { (sid, publication) ->
                    send("publish", sid, publication.source, publication.muted)
                }
                if (joined.isActive) joined.resume(Unit)
            }
            "participant" -> arrive(message.getJSONObject("participant"), true)
            "publish" -> if (participant != null) publish(participant, message)
            "unpublish" -> participant?.publications?.remove(message.optString("sid"))
                ?.let { unsubscribe(participant, it) }
            "mute" -> participant?.publications?.get(message.optString("sid"))?.let { publication ->
                publication.muted = message.optBoolean("muted")
                events.post(
                    if (publication.muted) RoomEvent.TrackMuted(participant, publication)
                    else RoomEvent.TrackUnmuted(participant, publication),
                )
            }
            "speaking" -> {
                val speaker = if (identity == localParticipant.identity) localParticipant else participant
                speaker?.let { speak(it, message.optBoolean("speaking")) }
            }
            "left" -> remotes.remove(identity)?.let { gone ->
                gone.publications.values.toList().forEach { unsubscribe(gone, it) }
                gone.publications.clear()
                if (gone.isSpeaking) speak(gone, false)
                events.post(RoomEvent.ParticipantDisconnected(gone))
            }
        }
    }

    /** A participant in the room: announced when it came after this one joined. */
    private fun arrive(description: JSONObject, announce: Boolean) {
        val participant = RemoteParticipant(Participant.Identity(description.getString("identity")))
        remotes[participant.identity!!] = participant
        if (announce) events.post(RoomEvent.ParticipantConnected(participant))
        val tracks = description.getJSONArray("tracks")
        for (i in 0 until tracks.length()) publish(participant, tracks.getJSONObject(i))
        if (description.optBoolean("speaking")) speak(participant, true)
    }

    /** A remote publication, subscribed at once as LiveKit's auto-subscribe does. */
    private fun publish(participant: RemoteParticipant, track: JSONObject) {
        val source = Track.Source.valueOf(track.getString("source"))
        val sid = track.getString("sid")
        val remote = if (source == Track.Source.CAMERA) RemoteVideoTrack(sid) else RemoteAudioTrack(sid)
        val publication = RemoteTrackPublication(remote, source)
        publication.muted = track.optBoolean("muted")
        participant.publications[sid] = publication
        events.post(RoomEvent.TrackPublished(publication, participant))
        events.post(RoomEvent.TrackSubscribed(remote, publication, participant))
    }

    private fun unsubscribe(participant: RemoteParticipant, publication: TrackPublication) {
        publication.track?.let { events.post(RoomEvent.TrackUnsubscribed(it, publication, participant)) }
        events.post(RoomEvent.TrackUnpublished(publication, participant))
    }

    private fun speak(participant: Participant, speaking: Boolean) {
        participant.isSpeaking = speaking
        activeSpeakers = (listOf(localParticipant) + remotes.values).filter { it.isSpeaking }
        events.post(RoomEvent.ActiveSpeakersChanged(activeSpeakers))
    }

    /** The room table closed this connection, or it could not be opened. */
    private fun lost(webSocket: WebSocket, joined: CancellableContinuation<Unit>, reason: String) {
        if (socket !== webSocket) return
        socket = null
        if (joined.isActive) {
            joined.resumeWithException(IOException(reason))
            return
        }
        remotes.clear()
        activeSpeakers = emptyList()
        events.post(RoomEvent.Disconnected())
    }

    private companion object {
        /** Built on first use, so it trusts what the process trusts by then. */
        val client by lazy { OkHttpClient() }
    }
}
