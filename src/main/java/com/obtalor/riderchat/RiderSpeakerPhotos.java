/*
 * Shows a user's profile photo inside a TextView otherwise used for initials, reading photoBase64
 * from that uid's publicProfiles document. A decoded photo is downsampled, drawn into a 120x120
 * circular bitmap and kept in a bitmap LRU cache. A second cache remembers the Base64 each bitmap
 * came from, so an unchanged snapshot reuses the bitmap instead of decoding again. In power-saver
 * mode the document is read once; otherwise a snapshot listener registered with the screen
 * listeners keeps the photo current. A missing, empty or undecodable photo, or a permission
 * denial, falls back to a placeholder oval with the initials.
 */
package com.obtalor.riderchat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.util.LruCache;
import android.widget.TextView;

/** Loads circular speaker photos from public profiles. */
final class RiderSpeakerPhotos {
    private final MainActivity host;
    /**
     * Holds at most 24 bitmaps, since an LruCache without sizeOf counts each entry as one.
     */
    private final LruCache<String, Bitmap> speakerAvatarCache = new LruCache<>(24);
    /**
     * Sized in bytes at two per Java char, so the cache holds up to 512 KiB of Base64 source text
     * in total.
     */
    private final LruCache<String, String> speakerAvatarSources =
            new LruCache<String, String>(512 * 1024) {
                @Override protected int sizeOf(String key, String value) {
                    return value.length() * 2;
                }
            };

    RiderSpeakerPhotos(MainActivity host) { this.host = host; }

    void clear() {
        speakerAvatarCache.evictAll();
        speakerAvatarSources.evictAll();
    }

    void applySpeakerPhoto(TextView initials, Bitmap bitmap, String fallbackText) {
        // Padding and compound drawables are cleared so the background image or oval fills the
        // whole view.
        initials.setPadding(0, 0, 0, 0);
        initials.setCompoundDrawables(null, null, null, null);
        if (bitmap == null) {
            initials.setText(fallbackText);
            GradientDrawable placeholder = new GradientDrawable();
            placeholder.setShape(GradientDrawable.OVAL);
            placeholder.setColor(host.currentTheme().accentSoft);
            placeholder.setStroke(host.dp(1), host.currentTheme().line);
            initials.setBackground(placeholder);
        } else {
            initials.setText("");
            initials.setBackground(new BitmapDrawable(host.getResources(), bitmap));
        }
    }

    void loadSpeakerPhoto(String uid, TextView initials, String fallbackText) {
        // The version, owner and ticket are captured now and compared in the callback, so results
        // that arrive after a screen change or session change are ignored.
        int version = host.screenVersion;
        String owner = host.myUid();
        long ticket = host.socialTicket();
        if (!host.socialCurrent(owner, ticket)) return;
        boolean oneShot = host.saving("power_saver");
        Bitmap cached = speakerAvatarCache.get(uid);
        // A cached bitmap is shown at once; the fetch still runs and may replace it.
        if (cached != null) applySpeakerPhoto(initials, cached, fallbackText);
        OracleDatabase.DocumentReference reference = host.database()
                .collection("publicProfiles").document(uid);
        OracleDatabase.EventListener<OracleDatabase.DocumentSnapshot> apply = (doc, error) -> {
            if (!host.socialCurrent(owner, ticket) || !host.onScreen(version)) return;
            if (error != null || doc == null || !doc.exists()) {
                // A missing document (no error) or a permission denial clears both caches and
                // shows the placeholder; any other error leaves the current display unchanged.
                if (error == null || error.getCode() == OracleDatabase.OracleException.Code.PERMISSION_DENIED) {
                    speakerAvatarCache.remove(uid);
                    speakerAvatarSources.remove(uid);
                    applySpeakerPhoto(initials, null, fallbackText);
                }
                return;
            }
            String value = doc.getString("photoBase64");
            if (value == null || value.isEmpty()) {
                speakerAvatarCache.remove(uid);
                speakerAvatarSources.remove(uid);
                applySpeakerPhoto(initials, null, fallbackText);
                return;
            }
            Bitmap existing = speakerAvatarCache.get(uid);
            // The bitmap is reused only when the stored source matches the new value exactly.
            // Either cache may have evicted its entry on its own, and then the photo is decoded
            // again.
            if (existing != null && value.equals(speakerAvatarSources.get(uid))) {
                applySpeakerPhoto(initials, existing, fallbackText);
                return;
            }
            try {
                byte[] raw = Base64.decode(value, Base64.DEFAULT);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first decode pass reads only the dimensions. The sample size then doubles
                // until both sides are at most 240: for 1000x800, a size of 4 gives 250x200, so it
                // stops at 8, giving 125x100.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (bounds.outWidth / options.inSampleSize > 240
                        || bounds.outHeight / options.inSampleSize > 240) {
                    options.inSampleSize *= 2;
                }
                Bitmap source = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
                // Data that cannot be decoded returns here without changing the view.
                if (source == null) return;
                // Whatever its aspect ratio, the source is stretched to fill 120x120 and clipped
                // to a circle of radius 60 at the center.
                Bitmap output = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                Path clip = new Path();
                clip.addCircle(60f, 60f, 60f, Path.Direction.CW);
                canvas.clipPath(clip);
                canvas.drawBitmap(source, null, new Rect(0, 0, 120, 120), paint);
                if (source != output) source.recycle();
                speakerAvatarCache.put(uid, output);
                speakerAvatarSources.put(uid, value);
                applySpeakerPhoto(initials, output, fallbackText);
            } catch (Exception ignored) { applySpeakerPhoto(initials, null, fallbackText); }
        };
        // Failures that are not an OracleException are dropped, leaving the current view as it is.
        if (oneShot) {
            reference.getForDisplay()
                    .addOnSuccessListener(document -> apply.onEvent(document, null))
                    .addOnFailureListener(error -> {
                        if (error instanceof OracleDatabase.OracleException) {
                            apply.onEvent(null, (OracleDatabase.OracleException) error);
                        }
                    });
        } else {
            host.screenListeners.addScreen(reference.addSnapshotListener(apply));
        }
    }
}
