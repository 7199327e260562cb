// Stand-in for androidx.media3.transformer.VideoEncoderSettings (Media3): the requested video
// bitrate. The stand-in transform encodes nothing, so it is not kept.
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    private VideoEncoderSettings() {
    }

    public static final class Builder {
        public Builder setBitrate(int bitrate) { return this; }

        public VideoEncoderSettings build() { return new VideoEncoderSettings(); }
    }
}
