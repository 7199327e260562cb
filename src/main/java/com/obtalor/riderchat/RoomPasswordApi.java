/*
 * Sends a room-password JSON body to the server as a POST with a bearer token obtained through
 * RiderStatusApi.auth. Results, server error messages and network failures are posted to the main
 * thread. They are delivered only if the same user is still signed in as when the request began.
 */
package com.obtalor.riderchat;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class RoomPasswordApi {
    /**
     * Shared client whose 20-second call timeout covers the whole request, including reading the
     * body.
     */
    private static final OkHttpClient NETWORK = RiderHttpClient.builder()
            .callTimeout(20, TimeUnit.SECONDS)
            .build();
    private static final Handler MAIN =
            new Handler(Looper.getMainLooper());
    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    private RoomPasswordApi() {}

    static void request(JSONObject body, Consumer<JSONObject> success,
            Consumer<String> failure) {
        // Captured here so deliver can drop results after a sign-out or account switch.
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            failure.accept(RiderLanguage.t("Oturum bulunamadı."));
            return;
        }
        // The same failure consumer is passed to auth, so token errors reach the caller as well.
        RiderStatusApi.auth(token -> {
            Request request = new Request.Builder()
                    .url("https://voice-server.example/api/oracle/status/data/room-password")
                    .header("Authorization", RiderSecurity.bearer(token))
                    .post(RequestBody.create(body.toString(), JSON))
                    .build();
            NETWORK.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException error) {
                    deliver(uid, () -> failure.accept(RiderLanguage.t("Sunucuya erişilemedi.")));
                }
                @Override public void onResponse(Call call, Response response) {
                    // Try-with-resources closes the response. A missing body counts as an empty
                    // object, and a non-JSON body throws into the catch.
                    try (response) {
                        JSONObject data = new JSONObject(response.body() == null
                                ? "{}" : response.body().string());
                        if (response.isSuccessful()) {
                            deliver(uid, () -> success.accept(data));
                        } else {
                            // Uses the server's error field when present, otherwise a generic
                            // message.
                            deliver(uid, () -> failure.accept(data.optString(
                                    "error", RiderLanguage.t("Oda işlemi tamamlanamadı."))));
                        }
                    } catch (Exception error) {
                        deliver(uid, () -> failure.accept(RiderLanguage.t("Oda işlemi tamamlanamadı.")));
                    }
                }
            });
        }, failure);
    }

    /**
     * Runs the action on the main looper, only if the signed-in uid still matches the one captured
     * at request time.
     */
    private static void deliver(String uid, Runnable action) {
        MAIN.post(() -> {
            if (uid.equals(FirebaseAuth.getInstance().getUid())) action.run();
        });
    }
}
