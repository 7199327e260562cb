// Stand-in for io.livekit.android.room.track (LiveKit Android SDK): tracks, their publications and
// capture/publish options. No microphone or camera is opened and no frames are sent or received: a
// local track keeps its options and whether it captures (a local audio track hands the buffers
// given to LocalAudioTrack.captured to its buffer callback), a remote one its volume, a video track
// the renderers attached to it; a remote publication that is unsubscribed holds no track.
package io.livekit.android.room.track

import io.livekit.android.audio.AudioBufferCallback
import io.livekit.android.util.FlowDelegate
import livekit.org.webrtc.VideoSink

abstract class Track internal constructor(val name: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO }
    enum class Source { CAMERA, MICROPHONE }
}

class LocalAudioTrack internal constructor(name: String, val options: LocalAudioTrackOptions) :
    Track(name, Kind.AUDIO) {
    @Volatile private var bufferCallback: AudioBufferCallback? = null

    /** Published and not muted: the microphone's buffers reach this track. */
    internal var capturing = false
        set(value) {
            field = value
            if (value) live += this else live -= this
        }

    fun setAudioBufferCallback(callback: AudioBufferCallback?) {
        bufferCallback = callback
    }

    /** The microphone is never opened ahead of publishing here, so there is nothing to stop. */
    fun stopPrewarm() = Unit

    companion object {
        private val live = java.util.concurrent.CopyOnWriteArraySet<LocalAudioTrack>()

        /**
         * The device's microphone: a buffer it captured (PCM, [bytesRead] bytes from the buffer's
         * position) goes to the buffer callback of each capturing track, which may change it in
         * place before it would be sent. There is no microphone to open here, so a run hands the
         * captured sound in. Returns the capture time the callbacks leave.
         */
        @JvmStatic
        fun captured(buffer: java.nio.ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int): Long {
            var time = System.nanoTime()
            for (track in live) {
                time = track.bufferCallback?.onBuffer(buffer, audioFormat, channelCount, sampleRate, bytesRead, time) ?: time
            }
            return time
        }
    }
}

class RemoteAudioTrack internal constructor(name: String) : Track(name, Kind.AUDIO) {
    private var level = 1.0

    fun setVolume(volume: Double) {
        level = volume
    }
}

open class VideoTrack internal constructor(name: String) : Track(name, Kind.VIDEO) {
    private val renderers = mutableListOf<VideoSink>()

    fun addRenderer(renderer: VideoSink) {
        renderers += renderer
    }

    fun removeRenderer(renderer: VideoSink) {
        renderers -= renderer
    }
}

class RemoteVideoTrack internal constructor(name: String) : VideoTrack(name)

class LocalVideoTrack internal constructor(name: String, options: LocalVideoTrackOptions) :
    VideoTrack(name) {
    var options: LocalVideoTrackOptions by FlowDelegate(options)
    internal var capturing = false

    fun switchCamera(position: CameraPosition) {
        options = options.copy(position = position)
    }

    fun restartTrack(options: LocalVideoTrackOptions) {
        this.options = options
    }

    internal fun startCapture() {
        capturing = true
    }

    fun stopCapture() {
        capturing = false
    }
}

open class TrackPublication internal constructor(track: Track?, val source: Track.Source) {
    var track: Track? = track
        internal set
    val kind: Track.Kind
        get() = if (source == Track.Source.CAMERA) Track.Kind.VIDEO else Track.Kind.AUDIO
    var muted = false
        internal set
}

class RemoteTrackPublication internal constructor(private val remote: Track, source: Track.Source) :
    TrackPublication(remote, source) {
    private var on = true

    fun setSubscribed(subscribed: Boolean) {
        track = if (subscribed) remote else null
    }

    fun setEnabled(enabled: Boolean) {
        on = enabled
    }
}

enum class CameraPosition { FRONT, BACK }

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

data class LocalVideoTrackOptions(
    val position: CameraPosition? = CameraPosition.FRONT,
    val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30),
)

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val autoGainControl: Boolean = true,
)

data class AudioTrackPublishDefaults(val audioBitrate: Int? = null, val dtx: Boolean = true)

data class VideoTrackPublishDefaults(val videoEncoding: VideoEncoding? = null)
