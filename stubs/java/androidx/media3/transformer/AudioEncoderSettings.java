// Stand-in for androidx.media3.transformer.AudioEncoderSettings (Media3): the requested audio
// bitrate. The stand-in transform encodes nothing, so it is not kept.
package androidx.media3.transformer;

public final class AudioEncoderSettings {
    private AudioEncoderSettings() {
    }

    public static final class Builder {
        public Builder setBitrate(int bitrate) { return this; }

        public AudioEncoderSettings build() { return new AudioEncoderSettings(); }
    }
}
