/*
 * Calls a server action by POSTing the caller's data plus action, a Firebase ID token and
 * RiderSecurity.proof() as one JSON body. The token is fetched first; the blocking HTTP call then
 * runs on a three-thread pool, and callbacks are posted to the main thread. A 401 or a failed
 * token fetch triggers exactly one retry with a forced token refresh; a second failure goes to the
 * failure consumer. Every delivery is skipped once the signed-in uid no longer matches the
 * starting one.
 */
package com.obtalor.riderchat;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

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

import org.json.JSONException;
import org.json.JSONObject;

final class SocialApi {
    private static final String URL = "https://voice-server.example/api/oracle/token";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient HTTP = RiderHttpClient.builder()
            .callTimeout(40, TimeUnit.SECONDS)
            .build();
    /**
     * At most three requests run at once; further ones queue.
     */
    private static final ExecutorService NETWORK = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SocialApi() {}

    /**
     * Takes alternating key/value pairs: data("room", "a", "count", 2) gives
     * {"room":"a","count":2}. An odd count throws ArrayIndexOutOfBoundsException and a non-String
     * key throws ClassCastException.
     */
    static JSONObject data(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < values.length; i += 2) {
                object.put((String) values[i], values[i + 1]);
            }
            return object;
        } catch (JSONException error) {
            // JSON errors from put are rethrown unchecked so callers need no try block.
            throw new IllegalArgumentException(error);
        }
    }

    static void request(String action, JSONObject data, Consumer<JSONObject> success, Consumer<String> failure) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // With no user, failure is called synchronously on the caller's thread.
        if (user == null) {
            failure.accept(RiderLanguage.t("Oturum bulunamadı."));
            return;
        }
        executeWithToken(auth, user, user.getUid(), action, data, false, success, failure);
    }

    private static void executeWithToken(FirebaseAuth auth, FirebaseUser user, String uid, String action,
            JSONObject data, boolean forceRefresh, Consumer<JSONObject> success, Consumer<String> failure) {
        // The token callback hands off to the pool because execute() below blocks.
        user.getIdToken(forceRefresh).addOnSuccessListener(result -> NETWORK.execute(() -> {
            // Skips the request if the user signed out or switched while the token was fetched.
            if (!uid.equals(auth.getUid())) return;
            try {
                // Copies data so the added fields never change the caller's object, which a retry
                // reuses.
                JSONObject body = new JSONObject(data.toString())
                        .put("action", action)
                        .put("firebaseToken", result.getToken())
                        .put("mfaProof", RiderSecurity.proof());
                Request request = new Request.Builder()
                        .url(URL)
                        .post(RequestBody.create(body.toString(), JSON))
                        .build();
                try (Response response = HTTP.newCall(request).execute()) {
                    // Only the first attempt retries. With forceRefresh true, a second 401 reaches
                    // the failure branch below.
                    if (response.code() == 401 && !forceRefresh) {
                        MAIN.post(() -> {
                            if (uid.equals(auth.getUid())) {
                                executeWithToken(auth, user, uid, action, data, true, success, failure);
                            }
                        });
                        return;
                    }
                    // The body is read on the pool thread before posting. The response is closed
                    // when the try block ends, but its status code stays available.
                    JSONObject payload = response.body() == null
                            ? new JSONObject()
                            : new JSONObject(response.body().string());
                    MAIN.post(() -> {
                        if (!uid.equals(auth.getUid())) return;
                        if (response.isSuccessful()) success.accept(payload);
                        else failure.accept(payload.optString("error", RiderLanguage.t("İşlem tamamlanamadı.")));
                    });
                }
            } catch (IOException | JSONException error) {
                MAIN.post(() -> {
                    if (uid.equals(auth.getUid())) {
                        failure.accept(RiderLanguage.t("Sunucuya erişilemedi. Tekrar dene."));
                    }
                });
            }
        })).addOnFailureListener(error -> {
            // The first token failure retries with a forced refresh; a failure on that retry is
            // reported.
            if (!forceRefresh && uid.equals(auth.getUid())) {
                executeWithToken(auth, user, uid, action, data, true, success, failure);
            } else if (uid.equals(auth.getUid())) {
                failure.accept(RiderLanguage.t("Oturum doğrulanamadı."));
            }
        });
    }
}
