/*
 * Produces square thumbnails for gallery images supplied as base64 strings, trying a memory LRU
 * first, then WebP files in a cache subdirectory, and finally decoding the base64 with
 * power-of-two subsampling, a centre crop and scaling. Lookups that miss memory run on a
 * two-thread background pool and post the bitmap back through the activity's UI thread. A
 * generation counter shared under the class lock lets clear() invalidate in-flight work, so older
 * tasks neither fill the cache nor set the view. The disk tier is used only after init has set the
 * directory.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Image caching for Rider profile galleries:
 * bounded in-memory LRU of small WebP thumbs + persistent disk files under
 * cacheDir so scroll revisits never re-decode base64. The disk tier is
 * trimmed to a 10 MB byte bound.
 */
final class RiderGalleryThumbnails {
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; trimDisk then cuts the folder to three quarters of
     * this.
     */
    private static final long MAX_DISK_BYTES = 10L * 1024 * 1024;

    /**
     * Each worker thread lowers its own priority before running its task, and a failure to do so
     * is ignored.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(() -> {
            try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND); }
            catch (Throwable ignored) {}
            task.run();
        }, "rider-gallery-decode");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Sized in bytes of bitmap allocation against an 8 MB budget; the floor of 1 makes every entry
     * count toward the bound.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return Math.max(1, value.getAllocationByteCount());
        }
    };

    /**
     * Stays null until init runs, and in that case bind skips disk reads and writes.
     */
    private static volatile File diskDir;
    /**
     * Counts disk writes so that trimming runs once per 25 writes.
     */
    private static volatile int writeCount;
    /**
     * Read and changed only under the class lock; each clear increments it.
     */
    private static int generation;

    private RiderGalleryThumbnails() {}

    static void init(Context context) {
        if (context == null) return;
        File dir = new File(context.getApplicationContext().getCacheDir(), "rider_gallery_thumbs");
        if (!dir.exists()) dir.mkdirs();
        diskDir = dir;
    }

    /**
     * Bumping the generation before evicting makes tasks that captured the old value skip cache
     * puts and view updates.
     */
    static synchronized void clear() {
        generation++;
        CACHE.evictAll();
    }

    /**
     * Deletes oldest-modified files first, once the total exceeds maxBytes. For example, with 10
     * MB allowed and 12 MB present, it deletes until 7.5 MB or less remain, and only lengths of
     * files actually deleted are subtracted.
     */
    static void trimDisk(File dir, long maxBytes) {
        if (dir == null || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) return;
        long total = 0;
        for (File file : files) total += file.length();
        if (total <= maxBytes) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= maxBytes * 3L / 4L) break;
            long length = file.length();
            if (file.delete()) total -= length;
        }
    }

    static void bind(MainActivity host, ImageView view, String dataUrl, int size) {
        if (dataUrl == null || dataUrl.isEmpty()) return;
        String uid = host.myUid();
        String scope = uid != null ? uid : "anon";
        String fp = ProfilePhoto.fingerprint(dataUrl);
        // Memory keys carry the user scope, such as "anon:96:fp", but the disk file name does not.
        String key = scope + ":" + size + ":" + fp;

        Bitmap memory = CACHE.get(key);
        if (memory != null) { view.setImageBitmap(memory); return; }

        final int gen;
        synchronized (RiderGalleryThumbnails.class) { gen = generation; }
        final int thumb = size;
        WORK.execute(() -> {
            Bitmap result;
            File file;
            File dir = diskDir;
            try {
                // Memory is checked again because another task may have stored the same key
                // meanwhile.
                result = CACHE.get(key);
                file = dir != null ? new File(dir, (thumb + "_" + fp).replace(':', '_') + ".webp") : null;
                if (result == null && file != null && file.isFile() && file.length() > 0) {
                    result = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (result != null) {
                        synchronized (RiderGalleryThumbnails.class) {
                            if (gen == generation) CACHE.put(key, result);
                        }
                    }
                }
                if (result == null) {
                    byte[] bytes = Base64.decode(dataUrl, Base64.DEFAULT);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    // The header-only pass rejects missing or over-10000-pixel dimensions, ending
                    // the task without touching the view.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                            || bounds.outWidth > 10000 || bounds.outHeight > 10000) return;
                    bounds.inJustDecodeBounds = false;
                    bounds.inSampleSize = 1;
                    // For 4000x3000 at thumb 200, the sample size goes 1, 2, 4, 8 and stops when
                    // 4000/16=250 < 400 and 3000/16=187 < 200, decoding 500x375.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / (bounds.inSampleSize * 2) >= thumb * 2
                            || Math.min(bounds.outWidth, bounds.outHeight) / (bounds.inSampleSize * 2) >= thumb) {
                        bounds.inSampleSize *= 2;
                    }
                    result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    if (result == null) return;
                    // 500x375 crops to a 375 square at x offset 62, then scales to 200 because it
                    // exceeds thumb.
                    int edge = Math.min(result.getWidth(), result.getHeight());
                    Bitmap square = Bitmap.createBitmap(result, (result.getWidth() - edge) / 2,
                            (result.getHeight() - edge) / 2, edge, edge);
                    if (edge > thumb) square = Bitmap.createScaledBitmap(square, thumb, thumb, true);
                    result = square;
                    synchronized (RiderGalleryThumbnails.class) {
                        // A clear during decoding drops the result before it reaches the cache,
                        // disk or view.
                        if (gen != generation) return;
                        CACHE.put(key, result);
                    }
                    if (file != null) {
                        // A failed disk write is ignored; the memory cache already holds the thumb.
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            result.compress(Bitmap.CompressFormat.WEBP, 82, out);
                        } catch (Throwable ignored) {}
                        if (++writeCount % 25 == 0) trimDisk(dir, MAX_DISK_BYTES);
                    }
                }
                final Bitmap toSet = result;
                host.runOnUiThread(() -> {
                    // The bitmap is applied only if no clear happened, the current uid still
                    // matches the requesting one and the activity is alive.
                    synchronized (RiderGalleryThumbnails.class) { if (gen != generation) return; }
                    String current = host.myUid();
                    boolean userMatch = (uid == null && current == null) || (uid != null && uid.equals(current));
                    if (userMatch && !host.isDestroyed()) view.setImageBitmap(toSet);
                });
            } catch (RuntimeException ignored) {}
        });
    }
}
