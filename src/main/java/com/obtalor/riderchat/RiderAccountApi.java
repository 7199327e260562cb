/*
 * Sends an authenticated JSON POST to a route under BASE and reports the outcome as
 * result.accept(data, error), where error is null only on success. The current Firebase user's ID
 * token goes in the Authorization header. Failure messages start with a code before the colon,
 * such as NET_OFFLINE, SERVER_DOWN or AUTH_EXPIRED. Replies from the network are posted to the
 * main thread and dropped if the signed-in user has changed since the request began.
 */
package com.obtalor.riderchat;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class RiderAccountApi {
    private static final String BASE =
            "https://chat-api.example/api/oracle/status/data/";
    /**
     * callTimeout limits the whole call, from connecting through reading the body, to 18 seconds.
     */
    private static final OkHttpClient HTTP =
            RiderHttpClient.builder().callTimeout(18, TimeUnit.SECONDS).build();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private RiderAccountApi() {
    }

    static void request(String route, JSONObject body, RiderPremiumApi.Result result) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            // Posted rather than called directly, so the callback arrives later even when no user
            // is signed in.
            UI.post(() -> result.accept(
                    null,
                    "Oturum açılmamış."
            ));
            return;
        }
        user.getIdToken(false).addOnCompleteListener(task -> {
            // A sign-out or account switch while the token loads ends the request silently, and no
            // callback follows.
            if (user != FirebaseAuth.getInstance().getCurrentUser()) {
                return;
            }
            if (!task.isSuccessful() || task.getResult() == null
                    || task.getResult().getToken() == null) {
                result.accept(
                        null,
                        "Oturum doğrulanamadı."
                );
                return;
            }
            Request req = new Request.Builder()
                    .url(BASE + route)
                    .header("Authorization",
                            RiderSecurity.bearer(task.getResult().getToken()))
                    .post(RequestBody.create(body.toString(), JSON))
                    .build();
            HTTP.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // An unknown host, no route, or a connect failure mentioning ENETUNREACH
                    // counts as offline. Any other I/O failure reports the server as down.
                    boolean offline = e instanceof java.net.UnknownHostException
                            || e instanceof java.net.NoRouteToHostException
                            || (e instanceof java.net.ConnectException
                            && e.getMessage() != null
                            && e.getMessage().contains("ENETUNREACH"));
                    deliver(null, RiderLanguage.t(offline
                            ? "NET_OFFLINE:İnternet bağlantını kontrol et."
                            : "SERVER_DOWN:Sunucu şu an yanıt vermiyor, birazdan tekrar dene."));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Try-with-resources closes the response, and the body is read before the
                    // status checks.
                    try (Response reply = response) {
                        int code = reply.code();
                        String raw = reply.body() == null
                                ? "{}" : reply.body().string();
                        if (code == 401) {
                            deliver(null,
                                    "AUTH_EXPIRED:Oturumun sona erdi, tekrar giriş yap.");
                            return;
                        }
                        if (code >= 502 && code <= 504) {
                            deliver(null, "SERVER_DOWN:Sunucu şu an yanıt vermiyor, birazdan tekrar dene.");
                            return;
                        }
                        // A body that is not a JSON object, including an empty one, throws and is
                        // reported as SERVER_DOWN below. A non-2xx reply such as 500 with
                        // {"error":"x"} passes data with error "x". Without an error field, the
                        // message ends in the status code.
                        JSONObject data = new JSONObject(raw);
                        deliver(data, reply.isSuccessful() ? null :
                                data.optString("error", RiderLanguage.t("Sunucu hatası: ") + code));
                    } catch (Exception e) {
                        deliver(null, "SERVER_DOWN:Sunucu şu an yanıt vermiyor, birazdan tekrar dene.");
                    }
                }

                private void deliver(JSONObject data, String error) {
                    UI.post(() -> {
                        // Checked again at delivery, because the network reply can arrive after
                        // the user has changed.
                        if (user == FirebaseAuth.getInstance().getCurrentUser()) {
                            result.accept(data, error);
                        }
                    });
                }
            });
        });
    }
}
