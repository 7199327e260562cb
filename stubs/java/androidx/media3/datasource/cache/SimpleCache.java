// Stand-in for androidx.media3.datasource.cache.SimpleCache (Media3): makes the cache folder. The
// stand-in player reads no media, so nothing is written to it.
package androidx.media3.datasource.cache;

import androidx.media3.database.StandaloneDatabaseProvider;

import java.io.File;

public final class SimpleCache {
    public SimpleCache(File cacheDir, LeastRecentlyUsedCacheEvictor evictor, StandaloneDatabaseProvider databaseProvider) {
        cacheDir.mkdirs();
    }
}
