// Stand-in for androidx.media3.common.MediaItem (Media3): a media URI with an optional clip range.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    public final Uri uri;
    public final ClippingConfiguration clippingConfiguration;

    private MediaItem(Uri uri, ClippingConfiguration clippingConfiguration) {
        this.uri = uri;
        this.clippingConfiguration = clippingConfiguration;
    }

    public static MediaItem fromUri(String uri) {
        return fromUri(Uri.parse(uri));
    }

    public static MediaItem fromUri(Uri uri) {
        return new Builder().setUri(uri).build();
    }

    public static final class Builder {
        private Uri uri;
        private ClippingConfiguration clipping = new ClippingConfiguration.Builder().build();

        public Builder setUri(Uri uri) { this.uri = uri; return this; }

        public Builder setClippingConfiguration(ClippingConfiguration clipping) { this.clipping = clipping; return this; }

        public MediaItem build() { return new MediaItem(uri, clipping); }
    }

    /** Start and end in milliseconds; an end of C.TIME_UNSET runs to the end of the source. */
    public static final class ClippingConfiguration {
        public final long startPositionMs;
        public final long endPositionMs;

        private ClippingConfiguration(long startPositionMs, long endPositionMs) {
            this.startPositionMs = startPositionMs;
            this.endPositionMs = endPositionMs;
        }

        public static final class Builder {
            /**
             * The end defaults to C.TIME_UNSET here, whereas Media3 defaults it to
             * C.TIME_END_OF_SOURCE.
             */
            private long start, end = C.TIME_UNSET;

            /**
             * No range checks here, whereas Media3 rejects a negative start or end.
             */
            public Builder setStartPositionMs(long start) { this.start = start; return this; }

            public Builder setEndPositionMs(long end) { this.end = end; return this; }

            public ClippingConfiguration build() { return new ClippingConfiguration(start, end); }
        }
    }
}
