// Stand-in for androidx.media3.exoplayer.source.ProgressiveMediaSource (Media3): a single media
// file read through a data source factory.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;

public final class ProgressiveMediaSource implements MediaSource {
    private final MediaItem mediaItem;
    private final java.util.Map<String, String> requestProperties;

    ProgressiveMediaSource(MediaItem mediaItem, java.util.Map<String, String> requestProperties) {
        this.mediaItem = mediaItem;
        this.requestProperties = requestProperties;
    }

    @Override
    public java.util.Map<String, String> requestProperties() {
        return requestProperties;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    public static final class Factory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        @Override
        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            // Headers pass only from a DefaultHttpDataSource.Factory given directly. A wrapping
            // factory yields none, though Media3 still sends them.
            return new ProgressiveMediaSource(mediaItem, dataSourceFactory instanceof DefaultHttpDataSource.Factory
                    ? ((DefaultHttpDataSource.Factory) dataSourceFactory).requestProperties : java.util.Collections.emptyMap());
        }
    }
}
