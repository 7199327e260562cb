// Stand-in for androidx.media3.datasource.cache.CacheDataSource (Media3): a cache in front of an
// upstream source factory (see DataSource: nothing is read or cached).
package androidx.media3.datasource.cache;

import androidx.media3.datasource.DataSource;

public final class CacheDataSource {
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

    private CacheDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        public Factory setCache(SimpleCache cache) { return this; }

        public Factory setUpstreamDataSourceFactory(DataSource.Factory upstream) { return this; }

        public Factory setFlags(int flags) { return this; }
    }
}
