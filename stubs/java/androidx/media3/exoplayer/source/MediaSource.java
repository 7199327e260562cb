// Stand-in for androidx.media3.exoplayer.source.MediaSource (Media3): the media item a player is
// given, with the factory that makes sources from items.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

public interface MediaSource {
    MediaItem getMediaItem();

    interface Factory {
        MediaSource createMediaSource(MediaItem mediaItem);
    }
}
