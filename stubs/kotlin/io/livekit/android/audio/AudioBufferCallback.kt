// Stand-in for io.livekit.android.audio.AudioBufferCallback (LiveKit Android SDK): the hook a local
// microphone track hands its captured buffers to (LocalAudioTrack.captured: what the microphone records).
package io.livekit.android.audio

import java.nio.ByteBuffer

interface AudioBufferCallback {
    fun onBuffer(
        buffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ): Long
}
