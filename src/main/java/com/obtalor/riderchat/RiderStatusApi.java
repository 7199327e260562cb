/*
 * Talks to the status HTTP service through OkHttp: it uploads photo or video statuses, deletes
 * them, records views and downloads a status photo. Every call except the photo download goes
 * through request, which first gets a Firebase ID token, then runs the call on a three-thread pool
 * and posts success or an error message to the main thread. The photo download instead authorizes
 * with a view token supplied by the caller and decodes the response into a Bitmap. Error bodies
 * are read as JSON and their error field is shown; a generic message is used when that field is
 * missing or the body cannot be parsed.
 */
package com.obtalor.riderchat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Sends authenticated requests to the status service. */
final class RiderStatusApi {
    private static final String ROOT =
            "https://media-server.example/api/oracle/status";
    private static final MediaType BINARY = MediaType.get("application/octet-stream");
    /**
     * A shared zero-length body for POSTs that carry no data, since OkHttp requires a body for
     * POST.
     */
    private static final RequestBody EMPTY = RequestBody.create(new byte[0], null);
    /**
     * At most three requests run at once; any further ones wait in the pool's queue.
     */
    private static final ExecutorService NETWORK = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A whole call may take up to 180 seconds, with up to 100 seconds between reads. Connection
     * failures are not retried automatically, so a failed POST is reported rather than sent again.
     */
    private static final OkHttpClient HTTP = RiderHttpClient.builder()
            .callTimeout(180, TimeUnit.SECONDS).readTimeout(100, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false).build();

    private RiderStatusApi() {}

    /**
     * Both segments are URI-encoded, so an id containing "/" stays a single path segment.
     */
    static String url(String owner, String id) {
        return ROOT + "/" + Uri.encode(owner) + "/" + Uri.encode(id);
    }

    /**
     * A missing user fails at once. getIdToken(false) may return a cached token; it is passed on
     * only if the same user is still signed in when it arrives, and otherwise failure is called.
     */
    static void auth(Consumer<String> success, Consumer<String> failure) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
            failure.accept(RiderLanguage.t("Oturum bulunamadı."));
            return;
        }
        user.getIdToken(false).addOnSuccessListener(result -> {
            if (user.getUid().equals(auth.getUid()) && result.getToken() != null) {
                success.accept(result.getToken());
            } else {
                failure.accept(RiderLanguage.t("Oturum doğrulanamadı."));
            }
        }).addOnFailureListener(error ->
                failure.accept(RiderLanguage.t("Oturum doğrulanamadı.")));
    }

    static void uploadPhoto(byte[] image, int hours, Runnable done,
                            Consumer<String> failure) {
        // The photo bytes go as octet-stream, with the kind and the lifetime in hours sent as
        // headers.
        request(new Request.Builder().url(ROOT + "/multi")
                .post(RequestBody.create(image, BINARY))
                .header("X-Status-Kind", "photo")
                .header("X-Status-Hours", Integer.toString(hours)), done, failure);
    }

    static void uploadVideo(File video, int hours, Runnable done,
                            Consumer<String> failure) {
        request(new Request.Builder().url(ROOT + "/multi")
                .post(RequestBody.create(video, MediaType.get("video/mp4")))
                .header("X-Status-Kind", "video")
                .header("X-Status-Hours", Integer.toString(hours))
                // The client already prepared this file.
                .header("X-Rider-Prepared-Video", "1"), done, failure);
    }

    /**
     * The arguments reach url in order, giving ROOT/id/riderId with both parts encoded.
     */
    static void remove(String id, String riderId, Runnable done, Consumer<String> failure) {
        request(new Request.Builder().url(url(id, riderId)).delete(), done, failure);
    }

    /**
     * The view token goes in X-View-Session, while Authorization carries the user's ID token added
     * by request.
     */
    static void viewed(String id, String riderId, String token,
                       Runnable done, Consumer<String> failure) {
        request(new Request.Builder().url(url(id, riderId) + "/view")
                .post(EMPTY).header("X-View-Session", token), done, failure);
    }

    static void photo(String id, String riderId, String viewToken,
                      Consumer<Bitmap> success, Consumer<String> failure) {
        // The whole download runs on the pool. An HTTP error, a missing body or an undecodable
        // image is turned into an IOException, and all of them reach failure as one generic
        // message rather than the server's text.
        NETWORK.execute(() -> {
            Request request = new Request.Builder().url(url(id, riderId) + "/media")
                    .header("Authorization", RiderSecurity.bearer(viewToken)).build();
            try (Response response = HTTP.newCall(request).execute()) {
                if (!response.isSuccessful()) throw new IOException(errorText(response));
                if (response.body() == null) {
                    throw new IOException(RiderLanguage.t("Fotoğraf açılamadı."));
                }
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                if (bitmap == null) {
                    throw new IOException(RiderLanguage.t("Fotoğraf açılamadı."));
                }
                MAIN.post(() -> success.accept(bitmap));
            } catch (IOException ex) {
                MAIN.post(() -> failure.accept(RiderLanguage.t("Fotoğraf açılamadı veya durum kaldırıldı.")));
            }
        });
    }

    /**
     * The builder is completed here by adding Authorization. failure receives auth errors through
     * the Task listeners, which run on the main thread, and HTTP errors posted to MAIN.
     */
    private static void request(Request.Builder builder, Runnable success,
                                Consumer<String> failure) {
        auth(token -> NETWORK.execute(() -> {
            try (Response response = HTTP.newCall(builder
                    .header("Authorization", RiderSecurity.bearer(token)).build()).execute()) {
                // Success depends only on a 2xx status code; the response body is not read.
                if (response.isSuccessful()) MAIN.post(success);
                else {
                    // The error text is read on the pool thread before posting, because reading it
                    // consumes the response body.
                    String message = errorText(response);
                    MAIN.post(() -> failure.accept(message));
                }
            } catch (IOException ex) {
                MAIN.post(() -> failure.accept(RiderLanguage.t("Durum servisine erişilemedi. Tekrar dene.")));
            }
        }), failure);
    }

    /**
     * body().string() consumes the body, so this can run only once per response. A missing error
     * field, an empty body or a non-JSON body all produce the generic message.
     */
    private static String errorText(Response response) {
        try {
            if (response.body() != null) return new JSONObject(response.body().string())
                    .optString("error", RiderLanguage.t("İşlem tamamlanamadı."));
        } catch (Exception error) {
            Log.w("RiderChat", "RiderStatusApi:103", error);
        }
        return RiderLanguage.t("İşlem tamamlanamadı.");
    }
}
