// Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory (Media3): makes a
// progressive source for each media item.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
    private final ProgressiveMediaSource.Factory progressive;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        progressive = new ProgressiveMediaSource.Factory(dataSourceFactory);
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        // Every item becomes progressive here; Media3 picks DASH, HLS or SmoothStreaming sources
        // by content type.
        return progressive.createMediaSource(mediaItem);
    }
}
