// Stand-in for androidx.media3.exoplayer.source.MediaSource (Media3): the media item a player is
// given, with the factory that makes sources from items.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

public interface MediaSource {
    MediaItem getMediaItem();

    /** Headers an http(s) source is fetched with (DefaultHttpDataSource's request properties). */
    default java.util.Map<String, String> requestProperties() {
        return java.util.Collections.emptyMap();
    }

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
