// Stand-in for androidx.media3.transformer.DefaultEncoderFactory (Media3): the encoder settings an
// export asks for. The stand-in transform encodes nothing, so they are not kept.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory {
    private DefaultEncoderFactory() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) { return this; }

        public Builder setRequestedAudioEncoderSettings(AudioEncoderSettings settings) { return this; }

        public DefaultEncoderFactory build() { return new DefaultEncoderFactory(); }
    }
}
