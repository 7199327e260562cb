/*
 * Sends direct-conversation message actions (delivered, seen, reply, undo) to a chat server as
 * authenticated JSON POSTs. Every action builds a payload with SocialApi.data and goes through
 * request, which checks that the signed-in Firebase user still matches myUid, fetches an ID token
 * and enqueues the call on a shared OkHttp client. Results come back as Play Services Tasks
 * completed from the OkHttp callback. delivered also keeps the last delivered id per conversation
 * in shared preferences so the same message is not reported twice in a row.
 */
package com.obtalor.riderchat;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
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

final class DirectMessageReceipts {
    /**
     * Shared client with short timeouts: 3 seconds to connect and 6 seconds for the whole call.
     */
    private static final OkHttpClient NETWORK = RiderHttpClient.builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .callTimeout(6, TimeUnit.SECONDS)
            .build();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private DirectMessageReceipts() {}

    /**
     * True only for a non-null string of exactly 20 ASCII letters or digits.
     */
    static boolean messageId(String value) {
        return value != null && value.matches("[A-Za-z0-9]{20}");
    }

    /** Marks a message delivered, skipping the one already recorded for this conversation. */
    static Task<Void> delivered(Context context, String myUid, String otherUid, String mid) {
        // The application context ties the preferences to the app rather than to the calling
        // component.
        SharedPreferences marker = context.getApplicationContext()
                .getSharedPreferences("rider_delivery_receipts", Context.MODE_PRIVATE);
        // One marker per conversation, keyed by both uids in this order, holding only the most
        // recent delivered id.
        String key = myUid + ":" + otherUid;
        // mid must not be null, since equals is called on it; a match returns an already-completed
        // task with no network call.
        if (mid.equals(marker.getString(key, null))) return Tasks.forResult(null);
        // The marker is written only after the server accepts the request, so a failed send is
        // retried on the next call with the same id.
        return mark(myUid, otherUid, mid, false)
                .addOnSuccessListener(ignored -> marker.edit().putString(key, mid).apply());
    }

    /**
     * seen only selects the action name; both kinds share the same endpoint and payload shape.
     */
    static Task<Void> mark(String myUid, String otherUid, String mid, boolean seen) {
        return request(myUid, SocialApi.data(
                "action", seen ? "seen" : "delivered", "peer", otherUid, "id", mid));
    }

    /** Sends a reply to the given message. */
    static Task<Void> reply(
            String myUid,
            String otherUid,
            String mid,
            String replyToMid,
            String text
    ) {
        // Sends the sender's writing language along with the reply text.
        return request(myUid, SocialApi.data(
                "action", "reply", "peer", otherUid, "id", mid,
                "replyId", replyToMid, "text", text,
                "senderLanguage", RiderLanguage.writing()));
    }

    /** Asks the server to undo the given message. */
    static Task<Void> undo(String myUid, String otherUid, String mid) {
        return request(myUid, SocialApi.data(
                "action", "undo", "peer", otherUid, "id", mid));
    }

    private static Task<Void> request(String myUid, JSONObject payload) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // Fails at once with an IOException when no user is signed in or the signed-in uid differs
        // from myUid, so no request goes out under another account.
        if (user == null || !myUid.equals(user.getUid())) {
            return Tasks.forException(new IOException(RiderLanguage.t("Oturum değişti.")));
        }
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        // false returns the cached token unless it needs refreshing.
        user.getIdToken(false).addOnCompleteListener(tokenTask -> {
            // The uid is checked again because the session can change while the token is being
            // fetched.
            if (!tokenTask.isSuccessful() || !myUid.equals(auth.getUid())
                    || tokenTask.getResult().getToken() == null) {
                result.trySetException(new IOException(
                        RiderLanguage.t("Oturum doğrulanamadı.")));
                return;
            }
            Request request = new Request.Builder()
                    .url("https://chat-server.example/api/oracle/status/data/message-receipt")
                    .header("Authorization", RiderSecurity.bearer(
                            tokenTask.getResult().getToken()))
                    .post(RequestBody.create(payload.toString(), JSON))
                    .build();
            NETWORK.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    // trySet is used because the task completes only once; later attempts are
                    // ignored.
                    result.trySetException(e);
                }

                @Override public void onResponse(Call call, Response response) {
                    // try-with-resources closes the response, and with it the body, on every path.
                    try (Response owned = response) {
                        if (owned.isSuccessful()) {
                            result.trySetResult(null);
                            return;
                        }
                        String error = RiderLanguage.t("Mesaj işlemi tamamlanamadı (")
                                + owned.code() + ").";
                        try {
                            if (owned.body() != null) {
                                // A JSON body with an error field replaces the status-code
                                // message; a missing field keeps the fallback.
                                error = new org.json.JSONObject(owned.body().string())
                                        .optString("error", error);
                            }
                        } catch (Exception ignored) {
                            // Preserve the HTTP status-only fallback.
                        }
                        result.trySetException(new IOException(error));
                    }
                }
            });
        });
        // Returned at once; it completes later from the token listener or the OkHttp callback.
        return result.getTask();
    }
}
