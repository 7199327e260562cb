/*
 * Copies a video, either a local file: URI or an authorized HTTP download, into the device
 * gallery, one save at a time. save starts the work, or on API 28 and below first requests storage
 * permission and parks the URL in pending until onPermissions resumes it. Copying runs on a single
 * shared background thread. writeGallery picks MediaStore or a public Movies folder by API level.
 * complete is posted back to the UI thread to clear the busy flag, run the finished callback and
 * show the result.
 */
package com.obtalor.riderchat;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Saves local or downloaded videos to the system gallery. */
final class RiderVideoDownload {
    /**
     * Request code that onPermissions matches to recognise this class's permission result.
     */
    private static final int SAVE_PERMISSION = 9730;
    /**
     * Byte cap applied both to the declared response length and to the bytes actually copied,
     * since the declared length can be unknown.
     */
    private static final int MAX_BYTES = 13000000;
    /**
     * One worker thread shared by all instances, so saves run one after another.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Redirects are not followed, so a 3xx reply fails the success check; 90 seconds bounds the
     * whole call.
     */
    private static final OkHttpClient HTTP = RiderHttpClient.builder()
            .callTimeout(90, TimeUnit.SECONDS)
            .followRedirects(false)
            .build();

    private final Activity host;
    /**
     * URL waiting on the permission result; a non-null value also marks this instance busy.
     */
    private String pending;
    /**
     * True from the start of download until complete runs.
     */
    private boolean saving;
    /** Runs once the save asked for has ended, saved or not (e.g. to remove a temporary copy). */
    private Runnable finished;

    RiderVideoDownload(Activity host) {
        this.host = host;
    }

    void save(String url) {
        save(url, () -> {});
    }

    /**
     * A call while busy is refused by running its own callback at once; this.finished keeps
     * pointing at the running request's callback.
     */
    void save(String url, Runnable finished) {
        if (saving || pending != null) { finished.run(); return; }
        this.finished = finished;
        // Permission is asked only on API 28 and below; newer versions go through MediaStore in
        // writeGallery.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && host.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            pending = url;
            host.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SAVE_PERMISSION);
            return;
        }
        download(url);
    }

    /**
     * Returns false for other request codes so the caller can route them elsewhere. pending is
     * cleared before acting. An empty grants array counts as denied, ending the request through
     * finished directly, since saving was never set.
     */
    boolean onPermissions(int request, int[] grants) {
        if (request != SAVE_PERMISSION) return false;
        String url = pending;
        pending = null;
        if (url != null) {
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                download(url);
            } else {
                message("Videoyu kaydetmek için depolama izni gerekli.");
                finished.run();
            }
        }
        return true;
    }

    private void download(String url) {
        saving = true;
        message("Video indiriliyor…");
        // file: URLs are read straight from their path with no token; copy still enforces
        // MAX_BYTES.
        if (url.startsWith("file:")) {
            IO.execute(() -> {
                boolean ok = false;
                try (InputStream input = new FileInputStream(Uri.parse(url).getPath())) {
                    writeGallery(input);
                    ok = true;
                } catch (IOException | RuntimeException failure) {
                }
                // ok is reassigned, so the lambda cannot capture it; result is an effectively
                // final copy.
                boolean result = ok;
                host.runOnUiThread(() -> complete(result
                        ? "Video galeriye kaydedildi." : "Video kaydedilemedi."));
            });
            return;
        }
        // The token comes from RiderStatusApi.auth, and complete is passed as its second callback,
        // so that path also ends the save.
        RiderStatusApi.auth(token -> IO.execute(() -> {
            boolean ok = false;
            Request request = new Request.Builder().url(url)
                    .header("Authorization", RiderSecurity.bearer(token)).build();
            try (Response response = HTTP.newCall(request).execute()) {
                ResponseBody body = response.body();
                // Rejects non-2xx replies, a missing body, a declared length over MAX_BYTES and
                // any content type not exactly video/mp4; OkHttp reports an unknown length as -1,
                // which passes here and is then bounded by copy.
                if (!response.isSuccessful() || body == null
                        || body.contentLength() > MAX_BYTES
                        || body.contentType() == null
                        || !"video/mp4".equals(body.contentType().toString())) {
                    throw new IOException("Video unavailable");
                }
                try (InputStream input = body.byteStream()) {
                    writeGallery(input);
                }
                ok = true;
            } catch (IOException | RuntimeException failure) {
            }
            boolean result = ok;
            host.runOnUiThread(() -> complete(result
                    ? "Video galeriye kaydedildi." : "Video indirilemedi."));
        }), this::complete);
    }

    private void message(String text) {
        if (host instanceof MainActivity) ((MainActivity) host).message(text);
        else Toast.makeText(host, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the busy flag and runs finished before messaging, so cleanup happens even when the
     * activity is gone and the message is skipped.
     */
    private void complete(String message) {
        saving = false;
        finished.run();
        if (!host.isDestroyed()) message(message);
    }

    private void writeGallery(InputStream input) throws IOException {
        // A random UUID in the name keeps each saved file distinct.
        String name = "RiderChat-" + UUID.randomUUID() + ".mp4";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = host.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/RiderChat");
            // IS_PENDING 1 keeps the entry hidden while bytes are written; setting it back to 0
            // publishes the file.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            android.net.Uri item = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (item == null) throw new IOException("Could not create gallery entry");
            try {
                try (OutputStream output = resolver.openOutputStream(item)) {
                    copy(input, output);
                }
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                // The publish update must touch exactly one row; any failure deletes the half-made
                // entry before the exception is passed on.
                if (resolver.update(item, values, null, null) != 1) {
                    throw new IOException("Could not publish gallery entry");
                }
            } catch (IOException | RuntimeException failure) {
                resolver.delete(item, null, null);
                throw failure;
            }
            return;
        }
        // Older versions write into the public Movies/RiderChat folder, creating it when missing.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "RiderChat");
        if (!album.isDirectory() && !album.mkdirs()) throw new IOException("Could not create album");
        File file = new File(album, name);
        try (OutputStream output = new FileOutputStream(file)) {
            copy(input, output);
        } catch (IOException | RuntimeException failure) {
            // Remove the partial file before passing the failure on.
            file.delete();
            throw failure;
        }
        // Scanning adds the finished file to the media index so the gallery lists it.
        MediaScannerConnection.scanFile(host, new String[]{file.getAbsolutePath()},
                new String[]{"video/mp4"}, null);
    }

    /**
     * Streams in 32 KiB chunks and fails on null output, on empty input, or once the running total
     * passes MAX_BYTES, before that chunk is written. Example: after 396 full chunks 12,976,128
     * bytes are written; one more full chunk makes 13,008,896 and throws.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        if (output == null) throw new IOException("Gallery output is unavailable");
        byte[] buffer = new byte[32 * 1024];
        int copied = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            copied += count;
            if (copied > MAX_BYTES) throw new IOException("Video size limit exceeded");
            output.write(buffer, 0, count);
        }
        if (copied == 0) throw new IOException("Empty video");
    }
}
