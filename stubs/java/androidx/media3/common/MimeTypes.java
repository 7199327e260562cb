// Stand-in for androidx.media3.common.MimeTypes (Media3): the MIME types RiderChat uses.
package androidx.media3.common;

public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";
    public static final String AUDIO_AAC = "audio/mp4a-latm";

    private MimeTypes() {
    }
}
