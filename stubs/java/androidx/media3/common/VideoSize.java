// Stand-in for androidx.media3.common.VideoSize (Media3): a video's width and height in pixels.
package androidx.media3.common;

public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
