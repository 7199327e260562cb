// Stand-in for io.livekit.android.renderer.TextureViewRenderer (LiveKit Android SDK): the view a
// video track renders into. No video arrives here, so it stays empty; it keeps its scaling and
// mirroring for when it would draw.
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoSink

class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    /** Set by Room.initVideoRenderer, cleared by release. */
    internal var initialized = false
    private var scaling = RendererCommon.ScalingType.SCALE_ASPECT_FIT
    private var mirrored = false

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        scaling = scalingType
    }

    fun setMirror(mirror: Boolean) {
        mirrored = mirror
    }

    fun release() {
        initialized = false
    }
}
