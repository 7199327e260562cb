/*
 * Decodes an image from a content URI at a bounded size, crops its centred square, and encodes two
 * WebP images as single-line Base64 strings. One is a 160 × 160 thumbnail and the other a preview
 * whose encoded length fits PREVIEW_LIMIT. decodeRaw supplies a bitmap for a separate crop step
 * whose result goes to fromCropped, while load runs the same square-and-encode steps straight from
 * the URI. fingerprint hashes a thumbnail string, and every failure surfaces as an IOException
 * with a user-facing message.
 */
package com.obtalor.riderchat;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Converts one user-selected image into deliberately small WebP payloads.
 */
final class ProfilePhoto {
    /**
     * Serves as both the first preview edge tried and the decoder's cap on the source's shorter
     * side.
     */
    private static final int TARGET = 1080;

    /**
     * Counts Base64 characters, not bytes. At 4 characters per 3 bytes it allows about 480,000
     * bytes of WebP.
     */
    static final int PREVIEW_LIMIT = 640_000;
    final String thumbnail;
    final String preview;

    private ProfilePhoto(String thumbnail, String preview) {
        this.thumbnail = thumbnail;
        this.preview = preview;
    }

    static Bitmap decodeRaw(ContentResolver resolver, Uri uri) throws IOException {
        Bitmap source = decode(resolver, uri);
        if (source == null) {
            throw new IOException(RiderLanguage.t("Fotoğraf açılamadı."));
        }
        return source;
    }

    static ProfilePhoto fromCropped(Bitmap cropped) throws IOException {
        if (cropped == null) {
            throw new IOException(RiderLanguage.t("Fotoğraf açılamadı."));
        }
        // Takes the centred square: a 1200 × 900 input gives side 900, taken from x 150, y 0. The
        // thumbnail is always scaled to 160 px, so a smaller square is enlarged for it.
        int side = Math.min(cropped.getWidth(), cropped.getHeight());
        Bitmap square = Bitmap.createBitmap(
                cropped,
                (cropped.getWidth() - side) / 2,
                (cropped.getHeight() - side) / 2,
                side,
                side
        );
        String thumbnail = encode(
                Bitmap.createScaledBitmap(square, 160, 160, true),
                82
        );
        if (thumbnail.length() > 120_000) {
            throw new IOException(RiderLanguage.t("Fotoğraf önizlemesi çok büyük."));
        }
        // Tries each edge from largest down, at qualities 92, 85 and 78, and returns the first
        // encoding within PREVIEW_LIMIT, which takes up to twelve encodes. The edge never exceeds
        // the square, so a 700 px square is tried at 700 three times before 640.
        int[] sizes = {TARGET, 960, 800, 640};
        for (int size : sizes) {
            int edge = Math.min(size, side);
            Bitmap preview = Bitmap.createScaledBitmap(square, edge, edge, true);
            for (int quality : new int[]{92, 85, 78}) {
                String encoded = encode(preview, quality);
                if (encoded.length() <= PREVIEW_LIMIT) {
                    return new ProfilePhoto(thumbnail, encoded);
                }
            }
        }
        throw new IOException(RiderLanguage.t("Fotoğraf boyutu çok büyük."));
    }

    /**
     * Runs the same steps as fromCropped on the decoded image, with no crop step in between.
     */
    static ProfilePhoto load(ContentResolver resolver, Uri uri) throws IOException {
        Bitmap source = decode(resolver, uri);
        if (source == null) {
            throw new IOException(RiderLanguage.t("Fotoğraf açılamadı."));
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(
                source,
                (source.getWidth() - side) / 2,
                (source.getHeight() - side) / 2,
                side,
                side
        );
        String thumbnail = encode(
                Bitmap.createScaledBitmap(square, 160, 160, true),
                82
        );
        if (thumbnail.length() > 120_000) {
            throw new IOException(RiderLanguage.t("Fotoğraf önizlemesi çok büyük."));
        }
        int[] sizes = {TARGET, 960, 800, 640};
        for (int size : sizes) {
            int edge = Math.min(size, side);
            Bitmap preview = Bitmap.createScaledBitmap(square, edge, edge, true);
            for (int quality : new int[]{92, 85, 78}) {
                String encoded = encode(preview, quality);
                if (encoded.length() <= PREVIEW_LIMIT) {
                    return new ProfilePhoto(thumbnail, encoded);
                }
            }
        }
        throw new IOException(RiderLanguage.t("Fotoğraf boyutu çok büyük."));
    }

    /** Short stable hash of the thumbnail (URL-safe Base64 of its SHA-256). */
    static String fingerprint(String thumbnail) {
        // SHA-256 of the UTF-8 bytes is 32 bytes, which unpadded URL-safe Base64 writes as 43
        // characters. The same thumbnail string always gives the same value.
        try {
            return Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256")
                            .digest(thumbnail.getBytes(StandardCharsets.UTF_8)),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
            );
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(impossible);
        }
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri) throws IOException {
        // On API 28 and later ImageDecoder scales while decoding, keeping the shorter side within
        // 1080 and the longer within 2200 and never enlarging. Example: 4000 × 3000 gives min(1,
        // 0.36, 0.55) = 0.36, so it decodes at 1440 × 1080.
        if (Build.VERSION.SDK_INT >= 28) {
            return ImageDecoder.decodeBitmap(
                    ImageDecoder.createSource(resolver, uri),
                    (decoder, info, src) -> {
                        int width = info.getSize().getWidth();
                        int height = info.getSize().getHeight();
                        float decodeScale = Math.min(1f, Math.min(
                                TARGET / (float) Math.min(width, height),
                                2200f / Math.max(width, height)
                        ));
                        decoder.setTargetSize(
                                Math.max(1, Math.round(width * decodeScale)),
                                Math.max(1, Math.round(height * decodeScale))
                        );
                        // Forces a software bitmap, so the later crop, scale and compress calls
                        // work on ordinary pixel memory.
                        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                    }
            );
        }
        // On older versions a first pass reads only the dimensions, and a stream that yields none
        // returns null.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side divided by it is at most 2200. For
        // example, 5000 goes through 1, 2 and 4, giving about 1250. Each pass consumes its stream,
        // so every pass opens a fresh one.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize
                > 2200) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream input = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) {
            return null;
        }
        int orientation;
        try (InputStream input = resolver.openInputStream(uri)) {
            orientation = new ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
        } catch (IOException ignored) {
            // If the EXIF data cannot be read, the image is returned as decoded, without rotation.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // Builds a transform for each flipped or rotated EXIF orientation. Normal, undefined and
        // any other value return the bitmap as is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true
        );
    }

    private static String encode(Bitmap bitmap, int quality) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // compress returns false on failure, which becomes an IOException. NO_WRAP keeps the
        // Base64 output on one line.
        if (!bitmap.compress(Bitmap.CompressFormat.WEBP, quality, out)) {
            throw new IOException(RiderLanguage.t("Fotoğraf sıkıştırılamadı."));
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
