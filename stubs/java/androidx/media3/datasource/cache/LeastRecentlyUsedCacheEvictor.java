// Stand-in for androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor (Media3): the cache's
// size limit; the stand-in cache stays empty.
package androidx.media3.datasource.cache;

public final class LeastRecentlyUsedCacheEvictor {
    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
    }
}
