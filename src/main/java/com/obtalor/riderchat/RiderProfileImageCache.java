/*
 * Decodes Base64 profile photos into Bitmaps and keeps them in an LRU cache keyed by
 * ProfilePhoto.fingerprint of the encoded text, so the same photo string reuses one decoded Bitmap
 * until clear() drops every entry.
 */
package com.obtalor.riderchat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.LruCache;

final class RiderProfileImageCache {
    private final LruCache<String, Bitmap> profileImageCache =
            new LruCache<String, Bitmap>(6 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Weighs each entry by its allocated bytes, which makes the 6 * 1024 * 1024
                    // limit a 6 MiB byte budget rather than an entry count.
                    return value.getAllocationByteCount();
                }
            };

    Bitmap decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) return null;
        try {
            String key = ProfilePhoto.fingerprint(encoded);
            Bitmap cached = profileImageCache.get(key);
            if (cached != null) return cached;
            byte[] pixels = Base64.decode(encoded, Base64.DEFAULT);
            Bitmap decoded = BitmapFactory.decodeByteArray(pixels, 0, pixels.length);
            // A null result means the bytes were not a decodable image; it is not cached, so the
            // same string is decoded again on the next call.
            if (decoded != null) profileImageCache.put(key, decoded);
            return decoded;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    void clear() {
        profileImageCache.evictAll();
    }
}
