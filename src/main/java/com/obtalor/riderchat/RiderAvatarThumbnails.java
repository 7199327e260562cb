/*
 * Turns base64 profile photos into small bitmaps and puts them into `ImageView`s, checking a
 * memory LRU first, then a WEBP file in the cache directory, and only then decoding the photo.
 * `bind` answers at once from memory; otherwise it queues `decodeProfileThumbnail` on a two-thread
 * pool and posts the result to the main thread. On the main thread, a generation stamp and the
 * per-view pending key drop results made stale by `clear` or by rebinding the view. Until `init`
 * has set the disk directory, only the memory tier works.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Adaptive avatar cache for profile pictures.
 * <p>
 * Memory LRU — sized to total avatar byte budget (not URL/contact count).<br>
 * Disk — each unique encoded avatar decodes once, is stored as a tiny thumbnail,
 * and survives process death. Contacts sharing one photo share one Bitmap.
 * Scroll — async decode; bitmap shown only if the row still wants the same key.
 */
final class RiderAvatarThumbnails {
    private RiderAvatarThumbnails() {
    }

    /** Largest thumbnail side in pixels after sampling. */
    private static final int AVATAR_MAX_SIDE_PX = 160;
    /** LRU ceiling in bytes. */
    private static final int AVATAR_MEM_CACHE_BYTES = 12 * 1024 * 1024;
    /** Disk avatar thumbnail store ceiling. */
    private static final long AVATAR_DISK_BYTES = 10L * 1024 * 1024;
    /**
     * Posted results are applied on the main looper, since views may only be touched there.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two daemon threads at background priority. The priority is set inside the runnable so that
     * it applies to the new thread itself.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(() -> {
            try {
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_BACKGROUND);
            } catch (Throwable ignored) {
            }
            task.run();
        }, "rider-avatar-decode");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Holds the last key requested for each view. Weak keys let views that are no longer
     * referenced be dropped from the map.
     */
    private static final Map<ImageView, String> PENDING_KEYS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Guarded by the class lock; `clear` increments it so decodes queued earlier are discarded.
     */
    private static int generation;
    private static volatile boolean scrollPaused;
    private static volatile File diskDir;
    /**
     * Counts disk writes; every thirtieth write triggers a trim of the disk store.
     */
    private static volatile int diskWrites;

    private static final LruCache<String, Bitmap> avatarThumbnails =
            new LruCache<String, Bitmap>(AVATAR_MEM_CACHE_BYTES) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Measures entries in bytes, with at least 1, so the byte budget governs
                    // eviction. A 160x160 ARGB_8888 thumbnail takes 102,400 bytes, so about 122
                    // fit in 12 MiB.
                    return Math.max(1, value.getAllocationByteCount());
                }
            };

    static void setScrollPaused(boolean paused) {
        scrollPaused = paused;
    }

    /**
     * A null context is ignored. The directory lives under the application cache directory.
     */
    static void init(Context context) {
        if (context == null) {
            return;
        }
        File dir = new File(
                context.getApplicationContext().getCacheDir(), "rider_avatar_thumbs");
        //noinspection ResultOfMethodCallIgnored
        if (!dir.exists()) {
            dir.mkdirs();
        }
        diskDir = dir;
    }

    /**
     * Runs under the same class lock used to read `generation`, so a stamp taken in `bind` is
     * either before or after the increment.
     */
    static synchronized void clear() {
        generation++;
        PENDING_KEYS.clear();
        avatarThumbnails.evictAll();
    }

    private static String keyFor(String encoded) {
        return ProfilePhoto.fingerprint(encoded);
    }

    private static File diskFile(String key) {
        File dir = diskDir;
        if (dir == null || key == null || key.isEmpty()) {
            return null;
        }
        // Returns null before `init` or for an empty key. Colons in the key become underscores in
        // the file name.
        return new File(dir, key.replace(':', '_') + ".webp");
    }

    static Bitmap decodeProfileThumbnail(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        String key = keyFor(encoded);
        Bitmap fromMem = avatarThumbnails.get(key);
        if (fromMem != null) {
            return fromMem;
        }
        // Disk store: survives process death and LRU eviction.
        File file = diskFile(key);
        // A non-empty disk file that decodes is put back into memory and returned without decoding
        // the photo again.
        if (file != null && file.isFile() && file.length() > 0) {
            Bitmap fromDisk = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (fromDisk != null) {
                avatarThumbnails.put(key, fromDisk);
                return fromDisk;
            }
        }
        try {
            byte[] avatarBytes = Base64.decode(encoded, Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only pass reads the dimensions without allocating pixels; unreadable data
            // gives non-positive sizes and returns null.
            BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            int side = AVATAR_MAX_SIDE_PX;
            int sample = 1;
            // Doubles the sample until both sides fit in 160. For 1000x600: 500x300, 250x150, then
            // 125x75 at sample 8.
            while (bounds.outWidth / sample > side || bounds.outHeight / sample > side) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(
                    avatarBytes, 0, avatarBytes.length, options);
            if (bitmap != null) {
                avatarThumbnails.put(key, bitmap);
                if (file != null) {
                    // Write failures are ignored; the bitmap is still cached in memory and
                    // returned.
                    try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.WEBP, 82, out);
                    } catch (Throwable ignored) {
                    }
                    // Keep the disk store bounded: trim every 30 writes.
                    if (++diskWrites % 30 == 0) {
                        RiderGalleryThumbnails.trimDisk(diskDir, AVATAR_DISK_BYTES);
                    }
                }
            }
            return bitmap;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    static void bind(ImageView view, String encoded) {
        if (view == null || encoded == null || encoded.isEmpty()) {
            return;
        }
        String key = keyFor(encoded);
        // The key is recorded before the cache check, so any decode still in flight for an earlier
        // key is rejected when it finishes. On a miss, the view keeps its previous image until the
        // decode arrives.
        PENDING_KEYS.put(view, key);
        Bitmap cached = avatarThumbnails.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        final int stamp;
        synchronized (RiderAvatarThumbnails.class) {
            stamp = generation;
        }
        WORK.execute(() -> {
            // While scroll pausing is requested, delay the decode briefly.
            if (scrollPaused) {
                try {
                    Thread.sleep(45);
                } catch (InterruptedException ignored) {
                }
            }
            Bitmap decoded = decodeProfileThumbnail(encoded);
            if (decoded == null) {
                return;
            }
            MAIN.post(() -> {
                synchronized (RiderAvatarThumbnails.class) {
                    if (stamp != generation) {
                        return;
                    }
                }
                String current = PENDING_KEYS.get(view);
                // Skips the result if the view was bound to another photo in the meantime.
                if (!key.equals(current)) {
                    return;
                }
                if (view.isAttachedToWindow() || view.getParent() != null) {
                    view.setImageBitmap(decoded);
                }
            });
        });
    }
}
