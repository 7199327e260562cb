// Stand-in for io.livekit.android.LiveKit, LiveKitOverrides and AudioOptions (LiveKit Android SDK):
// creates a room that connects to nothing remote. The audio-module customizer runs on a builder,
// as there is no native audio module to apply it to.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import livekit.org.webrtc.audio.JavaAudioDeviceModule

object LiveKit {
    fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room {
        overrides.audioOptions?.javaAudioDeviceModuleCustomizer?.invoke(JavaAudioDeviceModule.Builder())
        return Room()
    }
}

data class LiveKitOverrides(val audioOptions: AudioOptions? = null)

data class AudioOptions(
    val javaAudioDeviceModuleCustomizer: ((JavaAudioDeviceModule.Builder) -> Unit)? = null,
)
